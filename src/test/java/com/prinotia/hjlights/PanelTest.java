package com.prinotia.hjlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.AppDriver;
import com.draberix.light.R;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.BleManager;
import com.prinotia.util.ByteUtils;
import com.prinotia.util.FastSP;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.WebSocketManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The lamp panels CT30/CT40/CT50, opened from Home for a BLE lamp (faked GATT) or a Wi-Fi lamp (cloud stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    @BeforeClass
    public static void cloud() {
        AppDriver.useCloud();
    }

    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    /** A new account on the cloud stand-in. */
    public static String newAccount() throws Exception {
        String account = "p" + UUID.randomUUID().toString().substring(0, 8) + "@mail.test";
        AppDriver.CLOUD.addUser(account, "secret-9");
        return account;
    }

    /** Starts the app from the launcher and signs in through the login screen. */
    public static void signIn(AppDriver app, String account) {
        app.launch();
        app.idle(2000);
        app.idle(1100);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        app.idle(3000);   // a user reads and types; Home's first load (3.1 s) ends meanwhile
        Activity login = app.top();
        ((TextView) login.findViewById(R.id.login_input1_et)).setText(account);
        ((TextView) login.findViewById(R.id.login_input2_et)).setText("secret-9");
        app.click(R.id.login_agree_check_icon);
        app.click(R.id.login_main_btn);
        waitFor(app, () -> app.top() instanceof ABMainActivity && WebSocketManager.getShared().isRunning);
    }

    /** Waits for background work (HTTP, WebSocket) until the condition holds; fails if it never does. */
    public static void waitFor(AppDriver app, BooleanSupplier condition) {
        app.until(condition);
        assertTrue("waited in vain on " + app.top(), condition.getAsBoolean());
    }

    /** The frame the cloud keeps as the Wi-Fi lamp's last command. */
    public static String cloudFrame(String account, String wifiId) throws Exception {
        JSONArray lamps = AppDriver.CLOUD.lamps(account);
        for (int i = 0; i < lamps.length(); i++) {
            if (lamps.getJSONObject(i).optString("wifi_id").equals(wifiId)) return lamps.getJSONObject(i).optString("last_command");
        }
        return "";
    }

    /** A lamp near the phone, bound as the add-lamp screen binds it; its GATT answers once the app connects. */
    public static BluetoothDevice bleLamp(String type, String name) throws Exception {
        String mac = String.format("AA:BB:CC:%02X:%02X:%02X", (int) (Math.random() * 256), (int) (Math.random() * 256), (int) (Math.random() * 256));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("LED_" + type + "_" + mac.substring(12).replace(":", ""));
        BindDeviceModel model = new BindDeviceModel();
        model.initBleDevice(device);
        model.connectType = "1";
        model.laterName = name;
        BleManager.getShared().hj_bindModel(model);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BindDeviceModel.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BindDeviceModel.CHAR_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BindDeviceModel.CHAR_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(mac);
        return device;
    }

    /** The last frame the BLE lamp received. */
    public static String written(BluetoothDevice lamp) {
        List<BluetoothGatt> gatts = shadowOf(lamp).getBluetoothGatts();
        byte[] bytes = shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes();
        return bytes == null ? "" : ByteUtils.bytesToHex(bytes).toLowerCase();
    }

    /** Taps the lamp on Home whose name starts with name (after the list has loaded). */
    public static Activity openOnHome(AppDriver app, String name) {
        waitFor(app, () -> homeRow(app, name) != null);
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

    /** Taps the view showing this text on the top screen (or its nearest parent that takes taps). */
    public static Activity tap(AppDriver app, String text) {
        View v = find(app.top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no " + text + " in " + app.texts());
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        return app.idle(0);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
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
        float x = rate * (slider.getResources().getDisplayMetrics().widthPixels - 32 * density(slider)) - 16 * density(slider);
        drag(app, slider, (handle.getLeft() + handle.getRight()) / 2f, 10, x, 10);
    }

    static float density(View v) {
        return v.getResources().getDisplayMetrics().density;
    }

    static String state(String frame) {
        return frame.substring(18, 36);
    }

    /** The preset button showing this label (its lower one, or its only one). */
    static View preset(AppDriver app, String label) {
        RecyclerView grid = app.top().findViewById(R.id.ct_rgb_recycler);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            TextView sub = row.findViewById(R.id.vh_rgb_bottom_tv);
            TextView center = row.findViewById(R.id.vh_rgb_center_tv);
            if ((sub.getVisibility() == View.VISIBLE ? sub : center).getText().toString().equals(label)) return row;
        }
        throw new AssertionError("no preset " + label);
    }

    static boolean lit(View v) {
        View dot = v.findViewById(R.id.panel_dot_rl);
        return (dot != null ? dot : v.findViewById(R.id.vh_shape_color_rl)).getVisibility() == View.VISIBLE;
    }

    /** The R, G, B numbers the colour wheel shows, as hex. */
    static String wheelRgb(Activity a) {
        String hex = "";
        for (int id : new int[]{R.id.color_value_r, R.id.color_value_g, R.id.color_value_b}) {
            hex += ByteUtils.color_base10toBase16(((TextView) a.findViewById(id)).getText().toString());
        }
        return hex;
    }

    /** Drags the colour wheel's handle from the centre to the left. */
    static void pickColour(AppDriver app, Activity panel) {
        View touch = panel.findViewById(R.id.touch_rl);
        View handle = panel.findViewById(R.id.panel_center_iv);
        drag(app, touch, (handle.getLeft() + handle.getRight()) / 2f, (handle.getTop() + handle.getBottom()) / 2f,
                touch.getWidth() * 0.25f, touch.getHeight() * 0.4f);
    }

    static String panelFrame() {
        return HJDataManager.getShared().panelModels.get(0).lastCommandStr;
    }

    /** Waits until the cloud holds the panel lamp's last command; returns its state part. */
    static String cloudState(AppDriver app, String account, String wifiId) throws Exception {
        String frame = panelFrame();
        app.until(() -> {
            try {
                return frame.equals(cloudFrame(account, wifiId));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return state(cloudFrame(account, wifiId));
    }

    @Test
    public void ct30OnBleLampSendsEachControlAndReopensWithItsState() throws Exception {
        AppDriver app = new AppDriver();
        BluetoothDevice lamp = bleLamp("03", "Desk");
        signIn(app, newAccount());
        Activity panel = openOnHome(app, "Desk");
        assertTrue(panel instanceof CT30Activity);

        String before = written(lamp);
        preset(app, "Yellow").performClick();
        assertTrue(app.texts().contains("Please turn on the light first"));
        assertEquals(before, written(lamp));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();

        app.click(R.id.panel_btn_power);
        assertEquals("01" + "02" + "08" + "00" + "ffffff" + "00" + "00", state(written(lamp)));
        slide(app, R.id.ct_bright_slider, 0.6f);
        slide(app, R.id.ct_speed_slider, 1f);
        preset(app, "Yellow").performClick();
        app.idle(0);
        assertEquals("01" + "03" + "0a" + "04", state(written(lamp)).substring(0, 8));
        assertTrue(lit(preset(app, "Yellow")));
        app.click(R.id.panel_btn_auto);
        assertEquals("00", state(written(lamp)).substring(6, 8));

        pickColour(app, panel);
        String frame = written(lamp);
        assertEquals("0f" + wheelRgb(panel), state(frame).substring(6, 14));
        assertEquals(frame, panelFrame());

        app.back();
        assertTrue(FastSP.getDeviceList().iterator().next().contains(frame));
        panel = openOnHome(app, "Desk");
        assertTrue(lit(panel.findViewById(R.id.panel_btn_power)));
        assertTrue(app.texts().containsAll(Arrays.asList("3 level", "10 level")));
        assertEquals(state(frame).substring(8, 14), wheelRgb(panel));
    }

    @Test
    public void ct50OnWifiLampSendsPauseAndModesAndReopensWithTheCloudsLastCommand() throws Exception {
        AppDriver app = new AppDriver();
        String account = newAccount();
        AppDriver.CLOUD.addLamp(account, "C50A01", "05", "Hall");
        signIn(app, account);
        Activity panel = openOnHome(app, "Hall");
        assertTrue(panel instanceof CT50Activity);

        app.click(R.id.panel_btn_pause);
        assertTrue(app.texts().contains("Please turn on the light first"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        app.click(R.id.panel_btn_power);
        app.click(R.id.panel_btn_pause);
        assertEquals("01" + "02" + "08" + "00" + "ffffff" + "00" + "01", cloudState(app, account, "C50A01"));
        app.click(R.id.panel_btn_mode_add);
        assertEquals("08", cloudState(app, account, "C50A01").substring(6, 8));
        app.click(R.id.panel_btn_mode_sub);
        assertEquals("0c", cloudState(app, account, "C50A01").substring(6, 8));
        app.click(R.id.panel_btn_mode_add);
        assertEquals("08", cloudState(app, account, "C50A01").substring(6, 8));
        pickColour(app, panel);
        assertEquals("0f" + wheelRgb(panel), cloudState(app, account, "C50A01").substring(6, 14));
        app.click(R.id.panel_btn_mode_add);
        assertEquals("08", cloudState(app, account, "C50A01").substring(6, 8));

        BindDeviceModel shown = HJDataManager.getShared().panelModels.get(0);
        app.back();
        app.click(R.id.nav_first_ll);   // the Home tab tapped again reloads the cloud's lamps
        waitFor(app, () -> HJDataManager.getShared().homeWifiItems.size() == 1 && HJDataManager.getShared().homeWifiItems.get(0) != shown);
        panel = openOnHome(app, "Hall");
        assertTrue(lit(panel.findViewById(R.id.panel_btn_power)));
        assertTrue(lit(panel.findViewById(R.id.panel_btn_pause)));
        assertTrue(lit(panel.findViewById(R.id.panel_btn_mode_add)));
        assertTrue(!lit(panel.findViewById(R.id.panel_btn_auto)));
    }

    @Test
    public void ct40OnBleLampSendsPresetsAndReopensWithIt() throws Exception {
        AppDriver app = new AppDriver();
        BluetoothDevice lamp = bleLamp("04", "Shelf");
        signIn(app, newAccount());
        assertTrue(openOnHome(app, "Shelf") instanceof CT40Activity);

        app.click(R.id.panel_btn_power);
        slide(app, R.id.ct_speed_slider, 0.3f);
        preset(app, "Pulse").performClick();
        app.idle(0);
        assertEquals("01" + "02" + "03" + "0c", state(written(lamp)).substring(0, 8));
        app.back();
        openOnHome(app, "Shelf");
        assertTrue(lit(preset(app, "Pulse")));
        assertTrue(app.texts().contains("3 level"));
    }
}
