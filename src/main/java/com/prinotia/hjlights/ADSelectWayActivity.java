/*
 * Lets the user choose Wi-Fi or Bluetooth setup for a new device; both paths need Bluetooth, so
 * each first checks BleAuthUtils.isBleOk. If that check fails, the tap only starts preparation
 * (runtime permissions on API 23 and later, then a request to enable Bluetooth), and the user must
 * tap again once it succeeds. When ready, the wait screen opens with true for Wi-Fi and false for
 * Bluetooth. Permission results go through EasyPermissions, which reruns the annotated
 * requestPermission once everything is granted, leading on to openBluetooth.
 */
package com.prinotia.hjlights;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.util.BleAuthUtils;
import com.prinotia.util.LanUtils;
import com.prinotia.util.ToastUtil;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

//选择方式模块
public class ADSelectWayActivity extends BaseActivity {
    
    private static final int     REQUEST_ENABLE_BLUETOOTH = 100;
    /**
     * The same code goes to requestPermissions and the AfterPermissionGranted annotation;
     * EasyPermissions matches them to rerun requestPermission once everything is granted.
     */
    public static final int      REQUEST_PERMISSION_CODE  = 9527;                       //请求权限
    private TextView             tipLab;
    private TextView             wifiLab;
    private TextView             bleLab;
    private BluetoothAdapter     bluetoothAdapter;
    private boolean              isRequesting;
    private int                  screenWidth;
    
    public static void launch(Context context) {
        Intent intent = new Intent(context, ADSelectWayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_selectway);
        findView();
        initScreenWidth();
    }
    
    private void findView() {
        tipLab = findViewById(R.id.select_title_tv);
        wifiLab = findViewById(R.id.sw_wifi_name);
        bleLab = findViewById(R.id.sw_ble_name);
    }
    
    private void initScreenWidth() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        tipLab.setText(LanUtils.ybWord(R.string.R1218_SELECT_CONNECTION));
        wifiLab.setText(LanUtils.ybWord(R.string.R1218_WIFI_CONNECTION));
        bleLab.setText(LanUtils.ybWord(R.string.R1218_BLUETOOTH_CONNECTION));
    }
    
    public void actionTouchBackBtn(View view) {
        ADSelectWayActivity.this.finish();
    }
    
    public void actionTouchWifi(View view) {
        boolean isBleOK=BleAuthUtils.isBleOk();
        // A failed check does not open the wait screen; it only starts preparing Bluetooth.
        if(isBleOK == false) {
            ADSelectWayActivity.this.checkAndPrepareBle();
            return;
        }
        
        // Wi-Fi setup still goes through the Bluetooth wait screen, with true marking the Wi-Fi
        // path for the later screens.
        ADBleWaitActivity.launch(view.getContext(), true);
    }
    
    public void actionTouchBle(View view) {
        boolean isBleOK=BleAuthUtils.isBleOk();
        if(isBleOK == false) {
            this.checkAndPrepareBle();
            return;
        }
        ADBleWaitActivity.launch(view.getContext(), false);
    }
    
    public void checkAndPrepareBle() {
        // Below API 23 there are no runtime permissions, so the code goes straight to enabling
        // Bluetooth.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            this.requestPermission();
        } else {
             this.openBluetooth();
        }
    }
    
    public void openBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, which leads to the toast
        // instead.
        if (bluetoothAdapter != null) {
            // If Bluetooth is already on, nothing is shown and the user must tap a connection
            // option again.
            if (!bluetoothAdapter.isEnabled()) {
                //检查手机蓝牙是否开启,没开启则弹出,提示用户开启蓝牙连接
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The system's enable prompt reports back through onActivityResult with
                // REQUEST_ENABLE_BLUETOOTH.
                startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
            }
        } else {
            ToastUtil.showToast(YBApplication.getContext(), "unsupport ble");
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            bluetoothAdapter.isEnabled();
        }
    }
    
    
    // 请求动态权限
    @AfterPermissionGranted(REQUEST_PERMISSION_CODE)
    private void requestPermission() {
        //需要的权限
        // SDK above 30 means API 31 and later, where scanning needs the Bluetooth runtime
        // permissions. Older versions need location permission to find Bluetooth devices.
        boolean isSdk31OrAbove = Build.VERSION.SDK_INT > Build.VERSION_CODES.R;
        String[] mPermissionOld = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,//定位权限
                Manifest.permission.ACCESS_COARSE_LOCATION};
        String[] mPermissionSDK31 = new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE};
        
        String[] mPermissionAry=isSdk31OrAbove? mPermissionSDK31: mPermissionOld;
        // hasPermissions is true only when every permission in the chosen array is already
        // granted.
        if (EasyPermissions.hasPermissions(ADSelectWayActivity.this, mPermissionAry)) {
            openBluetooth();//有此权限就去开启蓝牙
        } else {
            // The rationale text shown by EasyPermissions is chosen by the same version check as
            // the permission array.
            EasyPermissions.requestPermissions(
                    ADSelectWayActivity.this,
                    isSdk31OrAbove?"查询周边设备":"App需要定位权限来发现蓝牙设备",
                    REQUEST_PERMISSION_CODE,
                    mPermissionAry);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the results lets EasyPermissions call the method annotated with
        // REQUEST_PERMISSION_CODE when all permissions are granted; without this line the rerun of
        // requestPermission would not happen.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    
}
