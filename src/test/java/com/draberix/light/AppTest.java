package com.draberix.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prinotia.hjlights.ABMainActivity;
import com.prinotia.hjlights.ULLoginActivity;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.BleManager;
import com.prinotia.util.ByteUtils;
import com.prinotia.util.FastSP;
import com.prinotia.util.WebSocketManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * What the app's tests share: the cloud stand-in and a new app process before each test; accounts, signed in
 * through the login screen or stored as it stores them; a BLE lamp played by Robolectric's Bluetooth shadows;
 * Home's lamp list, the panels' sliders, the timers' pickers and an HTTP error for the app's next request.
 */
public abstract class AppTest {
    /** The password of the accounts made here. */
    public static final String PASSWORD = "secret-1";

    @BeforeClass
    public static void cloud() {
        AppDriver.useCloud();
    }

    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    /** Digits for an account no other test of the run uses. */
    public static String unique() {
        return String.valueOf(System.nanoTime() % 100000000L);
    }

    /** A new account on the cloud stand-in. */
    public static String newAccount() throws Exception {
        String account = "p" + unique() + "@mail.test";
        AppDriver.CLOUD.addUser(account, PASSWORD);
        return account;
    }

    /** A new account signed in as the app's login leaves it (token, flags) with its user info; returns its uid. */
    public static String signedIn(String account) throws Exception {
        String uid = AppDriver.CLOUD.addUser(account, PASSWORD);
        JSONObject info = AppDriver.CLOUD.user(account);
        info.remove("password");
        FastSP.setToken(AppDriver.CLOUD.signIn(account));
        FastSP.setIsLogin(true);
        FastSP.setIsEmail(true);
        FastSP.setUsrInfo(info.toString());
        return uid;
    }

    /** Launcher, splash, main, then the login screen with its privacy terms agreed to after reading them readingMs. */
    public static AppDriver openLogin(long readingMs) {
        AppDriver app = new AppDriver();
        app.launch();
        app.idle(2000);
        app.idle(1100);
        app.until(() -> ShadowDialog.getLatestDialog() != null);
        app.idle(readingMs);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        assertTrue(app.idle(0) instanceof ULLoginActivity);
        return app;
    }

    /** Fills the login screen, ticks the agreement and logs in; waits for Home and the cloud's socket. */
    public static void logIn(AppDriver app, String account, String password) {
        app.type(R.id.login_input1_et, account);
        app.type(R.id.login_input2_et, password);
        app.click(R.id.login_agree_check_icon);
        app.click(R.id.login_main_btn);
        app.waitFor(() -> app.top() instanceof ABMainActivity && WebSocketManager.getShared().isRunning);
    }

    /**
     * Signs in on the login screen, with an account made in the cloud stand-in unless it is there,
     * after reading the terms for readingMs (Home's first load, before sign-in, takes 3.1 s).
     */
    public static AppDriver signIn(String account, long readingMs) throws Exception {
        if (AppDriver.CLOUD.user(account) == null) AppDriver.CLOUD.addUser(account, PASSWORD);
        AppDriver app = openLogin(readingMs);
        logIn(app, account, PASSWORD);
        return app;
    }

    /** The WebSocket hellos the cloud received for this uid. */
    private static List<JSONObject> hellos(String uid) {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (String p : AppDriver.CLOUD.packets()) {
                JSONObject o = new JSONObject(p);
                if (o.optString("type").equals("0") && o.optString("uid").equals(uid)) out.add(o);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** Waits for the n-th hello of this uid. */
    public static JSONObject awaitHello(AppDriver app, String uid, int n) {
        app.until(() -> hellos(uid).size() >= n);
        assertEquals("hellos for uid " + uid + " in " + AppDriver.CLOUD.packets(), n, hellos(uid).size());
        return hellos(uid).get(n - 1);
    }

    /** Waits out Home's refresh: the stored lamps' 3.1 s reconnect window and the cloud's lamp list. */
    public static void homeLoaded(AppDriver app) {
        app.idle(YBApplication.TIME_LIST_PULLING);
        SwipeRefreshLayout spinner = app.top().findViewById(R.id.refresh_layout);
        app.until(() -> !spinner.isRefreshing());
    }

    /** The app's next HTTP request gets this status and no body: it goes through a proxy that answers it, then steps aside. */
    public static void nextRequestAnswered(int status) throws IOException {
        ProxySelector direct = ProxySelector.getDefault();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            ProxySelector.setDefault(direct);
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        proxy.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    /** Taps the lamp on Home whose name starts with name (after the list has loaded). */
    public static Activity openOnHome(AppDriver app, String name) {
        app.waitFor(() -> homeRow(app, name) != null);
        homeRow(app, name).performClick();
        return app.idle(0);
    }

    private static View homeRow(AppDriver app, String name) {
        RecyclerView list = app.top().findViewById(R.id.tab_1_recycle_view);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.vh_home_name_tv)).getText().toString().startsWith(name + "(")) return row;
        }
        return null;
    }

    /** The frame the cloud keeps as the Wi-Fi lamp's last command. */
    public static String cloudFrame(String account, String wifiId) throws Exception {
        JSONArray lamps = AppDriver.CLOUD.lamps(account);
        for (int i = 0; i < lamps.length(); i++) {
            if (lamps.getJSONObject(i).optString("wifi_id").equals(wifiId)) return lamps.getJSONObject(i).optString("last_command");
        }
        return "";
    }

    /** A finger put down at (x0,y0) of v, moved to (x1,y1) and lifted. */
    public static void drag(AppDriver app, View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        app.idle(300);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
        app.idle(0);
    }

    /** Moves a panel slider's handle so that it reports rate (0..1). */
    public static void slide(AppDriver app, int sliderId, float rate) {
        View slider = app.top().findViewById(sliderId);
        View handle = slider.findViewById(R.id.slider_handle_rl);
        float density = slider.getResources().getDisplayMetrics().density;
        float x = rate * (slider.getResources().getDisplayMetrics().widthPixels - 32 * density) - 16 * density;
        drag(app, slider, (handle.getLeft() + handle.getRight()) / 2f, 10, x, 10);
    }

    /** Start or end row of a timer: the date (BLE only), then the time, each confirmed. */
    public static void pick(AppDriver app, int row, int y, int mo, int d, int h, int mi) {
        app.click(row);
        if (ShadowDialog.getLatestDialog() instanceof DatePickerDialog) {
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(y, mo, d);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.idle(0);
        }
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(h, mi);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(0);
    }

    /** A lamp LED_<type>_... bound and stored as the add-lamp screens do; linked: it answers its GATT link. */
    public static BleLamp bleLamp(String mac, String type, String name, boolean linked) throws Exception {
        BleLamp lamp = new BleLamp(mac, "LED_" + type + "_" + mac.substring(mac.length() - 2));
        BleManager.getShared().hj_bindModel(lamp.model(name));
        if (linked) {
            lamp.accept();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return lamp;
    }

    /** A lamp near the phone, played by Robolectric's Bluetooth shadows: what the app writes to it is kept, it answers. */
    public static class BleLamp {
        public final BluetoothDevice device;
        /** The app's GATT link the lamp accepted last. */
        public BluetoothGatt gatt;
        private BluetoothGattCharacteristic notifyChar;
        private BluetoothGattCallback app;
        /** Text the app wrote to the lamp, all chunks joined. */
        public final StringBuilder heard = new StringBuilder();
        /** 40-hex frames and JSON texts it received, in order. */
        public final List<String> frames = new ArrayList<>();
        public final List<JSONObject> commands = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();

        /** A lamp advertising its name, found by any scan; Bluetooth is on and allowed. */
        public BleLamp(String mac, String name) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
            device = adapter.getRemoteDevice(mac);
            shadowOf(device).setName(name);
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        }

        private BindDeviceModel model(String name) {
            BindDeviceModel model = new BindDeviceModel();
            model.initBleDevice(device);
            model.connectType = "1";
            model.laterName = name;
            return model;
        }

        /** The lamp is one of the phone's stored BLE lamps, as the add screens leave it. */
        public void bound(String name) throws Exception {
            FastSP.setDeviceList(Collections.singleton(model(name).convertToRawDict().toString()));
        }

        /** Accepts the app's latest GATT connect: offers the ffe0 service and reports connected. */
        public void accept() {
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            if (gatts.isEmpty() || gatts.get(gatts.size() - 1) == gatt) throw new AssertionError("the app did not connect");
            gatt = gatts.get(gatts.size() - 1);
            BluetoothGattService service = new BluetoothGattService(BindDeviceModel.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(BindDeviceModel.CHAR_WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notifyChar = new BluetoothGattCharacteristic(BindDeviceModel.CHAR_NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notifyChar.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifyChar);
            shadowOf(gatt).addDiscoverableService(service);
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {   // the app's callback, with the writes recorded
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    app.onDescriptorWrite(g, d, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    received(shadowOf(g).getLatestWrittenBytes());
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            shadowOf(device).setConnected(true);
            shadowOf(gatt).notifyConnection(device.getAddress());
        }

        private void received(byte[] chunk) {
            if (text.length() == 0 && chunk.length == 20 && (chunk[0] & 0xff) == 0xa5) {
                frames.add(ByteUtils.bytesToHex(chunk).toLowerCase());
                return;
            }
            heard.append(new String(chunk, StandardCharsets.UTF_8));
            text.append(new String(chunk, StandardCharsets.UTF_8));
            try {
                commands.add(new JSONObject(text.toString()));
                text.setLength(0);
            } catch (Exception notYet) {
                // the rest follows in the next chunk
            }
        }

        /** The lamp answers with a notification. */
        public void say(String text) {
            app.onCharacteristicChanged(gatt, notifyChar, text.getBytes(StandardCharsets.UTF_8));
        }

        public JSONObject lastCommand() {
            return commands.isEmpty() ? null : commands.get(commands.size() - 1);
        }

        /** The last bytes the lamp received, as hex ("" before any). */
        public String written() {
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            byte[] bytes = shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes();
            return bytes == null ? "" : ByteUtils.bytesToHex(bytes).toLowerCase();
        }
    }
}
