package com.prinotia.hjlights;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draberix.light.AppDriver;
import com.draberix.light.R;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.FastSP;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** A lamp near the phone, played by Robolectric's Bluetooth shadows; plus sign-in and a new app process for the lamp tests. */
class Lamps {
    final BluetoothDevice device;
    BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyChar;
    private BluetoothGattCallback app;
    /** Text the app wrote to the lamp, all chunks joined. */
    final StringBuilder heard = new StringBuilder();

    /** A lamp advertising its name, found by any scan; Bluetooth is on and allowed. */
    Lamps(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /** Accepts the app's latest GATT connect: offers the ffe0 service and reports connected. */
    void accept() {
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
                heard.append(new String(c.getValue(), StandardCharsets.UTF_8));
                app.onCharacteristicWrite(g, c, status);
            }
        });
        shadowOf(device).setConnected(true);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** The lamp is one of the phone's stored BLE lamps, as the add screens leave it. */
    void bound(String name) throws Exception {
        BindDeviceModel stored = new BindDeviceModel();
        stored.initBleDevice(device);
        stored.connectType = "1";
        stored.laterName = name;
        FastSP.setDeviceList(Collections.singleton(stored.convertToRawDict().toString()));
    }

    /** The lamp answers with a notification. */
    void say(String text) {
        app.onCharacteristicChanged(gatt, notifyChar, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits out Home's refresh: the stored lamps' 3.1 s reconnect window and the cloud's lamp list. */
    static void homeLoaded(AppDriver app) {
        app.idle(3100);
        SwipeRefreshLayout spinner = app.top().findViewById(R.id.refresh_layout);
        app.until(() -> !spinner.isRefreshing());
    }

    /** A new account signed in as the login screen leaves it (token, flag). */
    static void signedIn(String account) throws Exception {
        AppDriver.CLOUD.addUser(account, "pw-" + account);
        FastSP.setToken(AppDriver.CLOUD.signIn(account));
        FastSP.setIsLogin(true);
        FastSP.setIsEmail(true);
    }

    /** Taps the view showing this text on the activity. */
    static void tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no " + text + " on " + a);
        v.performClick();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
