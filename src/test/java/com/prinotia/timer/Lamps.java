package com.prinotia.timer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.draberix.light.AppDriver;
import com.draberix.light.R;
import com.prinotia.hjlights.ABMainActivity;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.BleManager;
import com.prinotia.util.ByteUtils;
import com.prinotia.util.HJDataManager;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Test rig for timers and groups: signs in through the login screen, stores a BLE lamp as
 * BleManager stores a bound one and plays it with Robolectric's GATT shadow (every write kept),
 * and taps views by the text a user sees.
 */
public class Lamps {

    /** A BLE lamp: 40-hex frames and JSON texts it received, in order. */
    public static class BleLamp {
        public final BluetoothDevice device;
        public final List<String> frames = new ArrayList<>();
        public final List<JSONObject> commands = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();

        BleLamp(BluetoothDevice device) {
            this.device = device;
        }

        void received(byte[] chunk) {
            if (text.length() == 0 && chunk.length == 20 && (chunk[0] & 0xff) == 0xa5) {
                frames.add(ByteUtils.bytesToHex(chunk).toLowerCase());
                return;
            }
            text.append(new String(chunk, StandardCharsets.UTF_8));
            try {
                commands.add(new JSONObject(text.toString()));
                text.setLength(0);
            } catch (Exception notYet) {
                // the rest follows in the next chunk
            }
        }

        public JSONObject lastCommand() {
            return commands.isEmpty() ? null : commands.get(commands.size() - 1);
        }
    }

    /**
     * Signs in on the login screen, with an account made in the cloud stand-in unless it is there,
     * after reading it for readingMs (Home's first load, before sign-in, takes 3.1 s).
     */
    public static AppDriver signIn(String account, long readingMs) throws Exception {
        if (AppDriver.CLOUD.user(account) == null) AppDriver.CLOUD.addUser(account, "secret-1");
        AppDriver app = new AppDriver();
        app.launch();
        app.idle(2000);
        app.idle(1100);
        app.until(() -> ShadowDialog.getLatestDialog() != null);
        app.idle(readingMs);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        ((EditText) app.top().findViewById(R.id.login_input1_et)).setText(account);
        ((EditText) app.top().findViewById(R.id.login_input2_et)).setText("secret-1");
        app.click(R.id.login_agree_check_icon);
        app.click(R.id.login_main_btn);
        app.until(() -> app.top() instanceof ABMainActivity);
        return app;
    }

    /** A lamp LED_<type>_... bound and stored as the add-lamp screens do; linked: it answers its GATT link. */
    public static BleLamp bleLamp(String mac, String type, String name, boolean linked) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("LED_" + type + "_" + mac.substring(mac.length() - 2));
        BindDeviceModel model = new BindDeviceModel();
        model.initBleDevice(device);
        model.connectType = "1";
        model.laterName = name;
        BleManager.getShared().hj_bindModel(model);

        BleLamp lamp = new BleLamp(device);
        if (!linked) return lamp;
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BindDeviceModel.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BindDeviceModel.CHAR_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(write);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BindDeviceModel.CHAR_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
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
                lamp.received(shadowOf(g).getLatestWrittenBytes());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        shadow.addDiscoverableService(service);
        shadowOf(device).setConnected(true);
        shadow.notifyConnection(mac);
        shadowOf(Looper.getMainLooper()).idle();
        return lamp;
    }

    /** Taps the row or button whose text starts with this (the nearest view with a click listener). */
    public static Activity tap(AppDriver app, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : app.top().getWindow().getDecorView();
        View v = find(root, text);
        if (v == null) v = find(app.top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + app.texts());
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        return app.idle(0);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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

    /** Types into the input dialog that is showing and confirms it. */
    public static Activity type(AppDriver app, String value) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_et)).setText(value);
        d.findViewById(R.id.input_sure_btn).performClick();
        return app.idle(0);
    }
}
