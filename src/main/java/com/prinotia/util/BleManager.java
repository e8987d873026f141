/*
 * Keeps one shared manager for BLE lights whose advertised name starts with "LED_". A scan fills
 * discoverDevices. hj_autoConnectBlueToothIfHaveBind moves scanned devices whose address matches a
 * saved "uuidString" into boundDevices, and hj_bindModel adds one directly. The saved device
 * strings in FastSP drive the home list: bind and unbind edit that set and then call
 * hj_getLatestHomeArr. That method rebuilds homeModels, attaches bound peripherals, connects
 * enabled ones and returns them ordered for display. Obtain the instance through getShared, since
 * the lists are only created there.
 */
package com.prinotia.util;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.prinotia.hjlights.YBApplication;
import com.prinotia.model.BindDeviceModel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.json.JSONException;
import org.json.JSONObject;

public class BleManager {
    private static final String TAG = BleManager.class.getSimpleName();
    private ScanCallback scanCallback;
    private boolean isScanning;
    private static final String BLE_PREFIX_NAME = "LED_";

    public List<BluetoothDevice> discoverDevices; //这是扫描得到的设备，具有active特性
    private List<BluetoothDevice> boundDevices; // 这里是已绑定的导出来的设备，被绑定后会被存储在此。 不具有active特性
    private List<BindDeviceModel> homeModels; // 综合上面2个，以及存储给界面来展示

    private String nowBindMacAddress;

    private static BleManager bleManager = null;

    //每次使用前调用下这个即可
    public static synchronized BleManager getShared() {
        // initCallBack must run after the static field is assigned, because the callback it builds
        // writes through bleManager.
        if (bleManager == null) {
            bleManager = new BleManager();
            bleManager.initCallBack();

            bleManager.discoverDevices = new ArrayList<BluetoothDevice>();
            bleManager.boundDevices = new ArrayList<BluetoothDevice>();
            bleManager.homeModels = new ArrayList<>();
        }
        return bleManager;
    }

    private BleManager() {
    }

    // 扫描
    // 扫描回调
    private void initCallBack() {
        bleManager.scanCallback = new ScanCallback() {
            // Only named devices with the prefix are kept, and an address already in
            // discoverDevices is not added twice; every result is logged either way.
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getDevice().getName();
                String address = result.getDevice().getAddress();

                if (name != null && name.startsWith(BLE_PREFIX_NAME)) {
                    boolean isContained = false;
                    for (BluetoothDevice device : discoverDevices) {
                        if (device.getAddress().equals(address)) {
                            isContained = true;
                            break;
                        }
                    }

                    if(!isContained){
                        discoverDevices.add(result.getDevice());
                    }
                }
                Log.d(TAG, "name：" + result.getDevice().getName() + "，rssi：" + result.getRssi() + ", address:" + result.getDevice().getAddress());
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Clearing the flag lets a later scan_start run again after a failed scan.
                bleManager.isScanning = false;
            }
        };
    }

    //开始扫描3s
    public void scan_start() {
        // A scan already in progress is not restarted, so overlapping calls share one scan window.
        if (isScanning) return;

        LogUtil.i(TAG, "开始扫描");
        isScanning = true;
        // Each scan starts from an empty list, so devices no longer advertising drop out.
        discoverDevices.clear();
        BluetoothLeScannerCompat.getScanner().startScan(scanCallback);
        // The no-argument Handler binds to the calling thread's Looper, so scan_start must be
        // called on a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scan_stop();
            }
        }, YBApplication.TIME_BLE_SCAN);
    }

    //停止扫描
    public void scan_stop() {
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        bleManager.isScanning = false;
    }

    /**
     * Does nothing when no devices are saved or BLE is not ready, and returns early if every saved
     * address already has a bound device. Otherwise it scans and, after the same TIME_BLE_SCAN
     * delay used to stop the scan, copies matching scanned devices into boundDevices.
     */
    public void hj_autoConnectBlueToothIfHaveBind() {
        if (FastSP.getDeviceList().size() == 0) return;

        if (!BleAuthUtils.isBleOk()) {
            LogUtil.i(TAG, "蓝牙权限不对,取消自动连接");
            return;
        }

        // 如果本地的设备和上面boundDevices都一样 就说明都有连接上了
        oth_getBindDeviceUuid();
        oth_getEnableDeviceUuid();
        if (oth_isOkWithBoundDevice()) {
            LogUtil.i(TAG,"1-0 已找到全部peripheral");
            return;
        }

        // 否则就是找不到全部设备或者没有连接上
        // 则下面逻辑 继续尝试扫描
        if (oth_isOkWithBoundDevice()) {
            LogUtil.i(TAG,"1-2 已找到全部peripheral");
            return;
        }

        scan_start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 2. 从扫描池中加入绑定池
                for (BluetoothDevice scanDevice : discoverDevices) {
                    LogUtil.i(TAG,"1-2 找到scan设备");

                    // 加入绑定池
                    boolean isEnable = oth_getBindDeviceUuid().contains(scanDevice.getAddress()) && !boundDevices.contains(scanDevice);
                    if (isEnable) {
                        boundDevices.add(scanDevice);
                        LogUtil.i(TAG,"1-3 add boundDevices");
                    }

                    boolean isInEnableList = oth_getEnableDeviceUuid().contains(scanDevice.getAddress());

                    if (isInEnableList) {
                        LogUtil.i(TAG,"1-3重连scan的设备:" + scanDevice.getName());
                    }
                }
            }
        }, YBApplication.TIME_BLE_SCAN);
    }

    // 连接
    public void hj_bindModel(BindDeviceModel bindModel) throws JSONException {
        // Requires a non-null peripheral. The device is bound and saved, then the home list is
        // refreshed, which also connects it when it is enabled.
        nowBindMacAddress = bindModel.peripheral.getAddress();

        // 加入boundDevices
        if (!boundDevices.contains(bindModel.peripheral)) {
            boundDevices.add(bindModel.peripheral);
        }

        //保存
        Set<String> deviceList = FastSP.getDeviceList();
        // The saved entry is the model's raw dictionary as a JSON string; the set keeps a single
        // copy of identical strings.
        deviceList.add(StrUtil.safeStr(bindModel.convertToRawDict().toString()));
        FastSP.setDeviceList(deviceList);

        // 刷新
        hj_getLatestHomeArr();
    }

    /**
     * Disconnects and drops the peripheral if there is one, then removes the first saved entry
     * whose WiFi ID matches and refreshes the home list. Every saved string is parsed first, so a
     * malformed entry throws JSONException out of this method.
     */
    public void hj_unbindModel(BindDeviceModel unBindModel) throws JSONException {
        // 断开连接
        if (unBindModel.peripheral != null) {
            unBindModel.ble_disConnectDevice();
            if (boundDevices.contains(unBindModel.peripheral)) {
                boundDevices.remove(unBindModel.peripheral);
            }
        }

        //移除本地存储
        String dictStr = null;
        Set<String> deviceList = FastSP.getDeviceList();
        for (String saveDict : deviceList) {
            JSONObject saveDictObj = new JSONObject(saveDict);
            BindDeviceModel bindModel = new BindDeviceModel(saveDictObj);
            if (bindModel.getWifiID().equals(unBindModel.getWifiID())) {
                dictStr = saveDict;
                break;
            }
        }
        if (dictStr != null) {
            deviceList.remove(dictStr);
        }
        // Written back even when no entry matched.
        FastSP.setDeviceList(deviceList);

        // 刷新
        hj_getLatestHomeArr();
    }

    // 更新最新的首页模型数组
    public List<BindDeviceModel> hj_getLatestHomeArr() throws JSONException {
        // 1. 读取本地的数据来刷新。
        List<BindDeviceModel> homeArr = new ArrayList<>();

        //对本地存储遍历
        Set<String> deviceList = FastSP.getDeviceList();
        // Rebuilds homeModels in the iteration order of the saved set. An existing model with the
        // same uuidString is reused, so its attached peripheral and connection state carry over;
        // models whose saved entry is gone are dropped.
        for (String saveStr : deviceList) {
            JSONObject saveJSON = new JSONObject(saveStr);
            BindDeviceModel freshModel = new BindDeviceModel(saveJSON);

            // 找到是否有旧数据
            boolean findVal = false;
            for (BindDeviceModel oldModel : homeModels) {
                if (oldModel.uuidString.equals(freshModel.uuidString)) {
                    findVal = true;
                    homeArr.add(oldModel); //有旧数据就用旧的，保持peripheral再说
                    break;
                }
            }
            if (!findVal) {
                homeArr.add(freshModel);
            }
        }

        // 赋值
        homeModels = homeArr;

        // 2. 再对boundedDevices遍历找到已经绑定的设备，就给homeModels对应设备赋值peripheral
        List<String> enableBindUuid = oth_getEnableDeviceUuid();
        for (BindDeviceModel homeModel : homeModels) {
            for (BluetoothDevice boundDevice : boundDevices) {
                if (boundDevice.getAddress().equals(homeModel.uuidString)) {
                    // Every enabled model with a bound device gets ble_connectDevice on each
                    // refresh, not only the first.
                    homeModel.initBleDevice(boundDevice);
                    if (enableBindUuid.contains(homeModel.uuidString)) {
                        // 连接
                        homeModel.ble_connectDevice();
                    }
                    break;
                }
            }
        }

        // 刷新顺序
        return oth_fixOrderForHomeArr();
    }

    public List<BindDeviceModel> hj_simpleGetCurHomeArr(){
        return oth_fixOrderForHomeArr();
    }

    // 重组homeModels
    public List<BindDeviceModel> oth_fixOrderForHomeArr(){
        // Returns a new list and leaves homeModels unchanged. Connected models come first, then
        // models whose peripheral is not connected, then models without a peripheral. Example: [A
        // no peripheral, B disconnected, C connected] gives [C, B, A].
        List<BindDeviceModel> fixedHomeArr = new ArrayList<BindDeviceModel>();

        // 把可用的设备丢进去
        for (BindDeviceModel homeModel : homeModels) {
            if (homeModel.peripheral == null) continue; //这些不算

            // 0-0 如果已连接
            if (isConnected(homeModel.peripheral)) {
                // 不管啥直接加入可用项
                fixedHomeArr.add(homeModel);
            }
        }

        // 丢进去不可用设备
        for (BindDeviceModel homeModel : homeModels) {
            if (homeModel.peripheral == null) continue; //这些不算

            // 0-1 如果未连接
            if (!isConnected(homeModel.peripheral)) {
                fixedHomeArr.add(homeModel);
            }
        }


        // 丢进去 P2
        for (BindDeviceModel homeModel : homeModels) {
            // 禁用的/非蓝牙/等 丢进去
            if (!fixedHomeArr.contains(homeModel)) {
                fixedHomeArr.add(homeModel);
            }
        }

        return fixedHomeArr;
    }

    // 封装一下判断畅通
    public static boolean isConnected(BluetoothDevice bluetoothDevice){
        // Looks up a public no-argument isConnected method on the device by reflection. Any lookup
        // or invoke failure is rethrown as IllegalStateException, which also reaches callers such
        // as oth_fixOrderForHomeArr.
        if(bluetoothDevice==null){
            return false;
        }
        try {
            Method isConnectedMethod = bluetoothDevice.getClass().getMethod("isConnected");
            return (boolean) isConnectedMethod.invoke(bluetoothDevice);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }


    // 局部
    // 获取已绑定的uuid
    private List<String> oth_getBindDeviceUuid() {
        // Entries that fail to parse are skipped, and an entry without "uuidString" contributes an
        // empty string.
        List<String> arr = new ArrayList<String>();

        Set<String> saveArr = FastSP.getDeviceList();
        for (String saveStr : saveArr) {
            try {
                JSONObject saveObj = new JSONObject(saveStr);
                String uuid = saveObj.optString("uuidString");
                arr.add(uuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return arr;
    }

    //获取启用的绑定页面
    private List<String> oth_getEnableDeviceUuid() {
        List<String> arr = new ArrayList<String>();

        Set<String> saveArr = FastSP.getDeviceList();
        for (String saveStr : saveArr) {
            try {
                JSONObject saveObj = new JSONObject(saveStr);
                String uuid = saveObj.optString("uuidString");
                // isDisable is read as a string and counts as disabled only when safeInt yields 1.
                boolean isDisable = StrUtil.safeInt(saveObj.optString("isDisable")) == 1;
                if (!isDisable) {
                    arr.add(uuid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return arr;
    }

    // 如果boundDevices都已获取到peripheral就true 反之false
    // 还是用uuid表确认
    private boolean oth_isOkWithBoundDevice() {
        // Counts saved uuids that have a bound device with the same address. With no saved
        // devices, 0 equals 0 and the result is true.
        List<String> uuidStringArr = oth_getBindDeviceUuid();
        int okCount = 0;
        for (String uuidString : uuidStringArr) {
            for (BluetoothDevice boundDevice : boundDevices) {
                if (boundDevice.getAddress().equals(uuidString)) {
                    okCount += 1;
                    break;
                }
            }
        }

        return okCount == uuidStringArr.size();
    }
}
