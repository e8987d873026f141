/*
 * Reports whether BLE can be used right now. The runtime permissions the current Android version
 * needs must be granted, and the default Bluetooth adapter must exist and be switched on.
 */
package com.prinotia.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.prinotia.hjlights.YBApplication;

import pub.devrel.easypermissions.EasyPermissions;

public class BleAuthUtils {

    public static boolean isBleOk(){

        boolean privacyBLEAuth_isOk;
        boolean blueToothState_isOk;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            //android 12 only check this
            String[] perms = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_ADVERTISE};
            privacyBLEAuth_isOk = EasyPermissions.hasPermissions(YBApplication.getContext(), perms);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 through API 30, BLE scanning relies on location permission, so both fine
            // and coarse location must be granted.
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            privacyBLEAuth_isOk = EasyPermissions.hasPermissions(YBApplication.getContext(), perms);
        } else {
            // Before API 23, permissions are granted at install time, so no runtime check is made.
            privacyBLEAuth_isOk = true;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth, which counts as not ready.
        if (bluetoothAdapter != null) {
            blueToothState_isOk = bluetoothAdapter.isEnabled();
        } else {
            blueToothState_isOk = false;
        }


        if(!privacyBLEAuth_isOk || !blueToothState_isOk){
            return false;
        } else {
            return true;
        }
    }
}
