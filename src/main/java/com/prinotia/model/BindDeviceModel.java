package com.prinotia.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.draberix.light.R;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.util.ByteUtils;
import com.prinotia.util.FastSP;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LogUtil;
import com.prinotia.util.StrUtil;
import com.prinotia.util.WebSocketManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One lamp: what is stored about it (BLE lamps in FastSP's device list, Wi-Fi lamps in the cloud's
 * lamp list) and the commands sent to it.
 *
 * Lamp frame: 40 hex chars (20 bytes), built from the lamp's state and kept in lastCommandStr.
 *   0-1   FRAME_HEAD "a5"
 *   2-3   kind: KIND_STATE "01" (state only), KIND_MIXER "02" (mixer CH4 CH5 CH6 in chars 6-11) or
 *         KIND_MIXER_7_8 "03" (mixer CH7 CH8 in chars 6-9); the lamp applies the channels the kind names
 *   4-5   lamp type "03"/"04"/"05"
 *   6-17  mixer area (all "00" in state frames)
 *   18-35 state: power, brightness, speed, mode, R, G, B, spare "00", pause flag (2 chars each)
 *   36-39 FRAME_TAIL "5aa5" (a fixed end mark, no checksum: timers copy a frame and change its
 *         power byte)
 * Every frame carries the full state in 18-35, so any frame read back shows the lamp's state.
 *
 * BLE lamps (connectType "1"): frames as 20 raw bytes, JSON commands as UTF-8 text, written to
 * CHAR_WRITE in chunks of at most 20 bytes, one write at a time. Replies are text on CHAR_NOTIFY.
 * Wi-Fi lamps: frames go through the WebSocket as {"type":"1","did":"<getWifiID()>","data":"<frame>"}.
 */
public class BindDeviceModel {
    private static final String TAG = BindDeviceModel.class.getSimpleName();

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK_SIZE = 20;

    public static final String FRAME_HEAD = "a5";
    public static final String FRAME_TAIL = "5aa5";
    public static final String KIND_STATE = "01";
    public static final String KIND_MIXER = "02";
    public static final String KIND_MIXER_7_8 = "03";
    public static final int FRAME_LEN = 40;
    // State offsets inside chars 18-35.
    private static final int ST_POWER = 0, ST_BRIGHT = 2, ST_SPEED = 4, ST_MODE = 6, ST_FLAG = 16;
    // On, gear 2, gear 8, AUTO, white: what the panels show for a lamp that has no last command.
    private static final String DEFAULT_STATE = "010208" + "00" + "ffffff" + "00" + "00";
    private static final String MODE_COLOR = "0f";
    private static final List<String> TYPES = Arrays.asList("03", "04", "05");

    public interface DeviceStatusCallback {
        void onBleConnectChange(Boolean isConnect);
        void onBleWriteCharacterFind();
    }

    public interface SetWifiCallBack {
        void didReadPairResult(String result);
        void didReadStatusInfo(JSONObject statusDict);
        void didReadWifiInfo(String info);
    }

    public BluetoothDevice peripheral;
    public String uuidString = "";        // MAC
    public String connectType = "0";      // "1" BLE, otherwise Wi-Fi
    public String isDisable = "0";
    public String originName = "";
    public String laterName = "";
    public String wifiSSid = "";
    public String wifiPwd = "";
    public String remoteId = "";
    public String onlineStatus = "0";
    public String lastCommandStr = "";
    public String colorPoint = "";
    public boolean isSelected;
    public DeviceStatusCallback statusCallback;
    public SetWifiCallBack wifiCallBack;

    private String wifiID = "";
    private String deviceType = "";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private boolean connecting;
    private BluetoothGattCharacteristic writeChar;
    private final LinkedList<byte[]> writeQueue = new LinkedList<>();
    private boolean writing;
    private final StringBuilder rxBuffer = new StringBuilder();

    private List<String> diySteps;
    private int diyIndex;
    private int diyDelay;
    private final Runnable diyRunnable = new Runnable() {
        @Override
        public void run() {
            String step = diySteps.get(diyIndex);
            diyIndex = (diyIndex + 1) % diySteps.size();
            // A step is chars 20-31 of the state: brightness, speed, mode, R, G, B.
            changeState(ST_BRIGHT, step);
            mainHandler.postDelayed(this, diyDelay);
        }
    };

    public BindDeviceModel() {
    }

    /** From the dict written by convertToRawDict (FastSP device list). */
    public BindDeviceModel(JSONObject raw) {
        uuidString = raw.optString("uuidString");
        isDisable = raw.optString("isDisable", "0");
        connectType = raw.optString("connectType", "1");
        originName = raw.optString("originName");
        laterName = raw.optString("laterName");
        lastCommandStr = raw.optString("lastCommandStr");
        colorPoint = raw.optString("colorPoint");
    }

    public JSONObject convertToRawDict() throws JSONException {
        JSONObject raw = new JSONObject();
        raw.put("uuidString", StrUtil.safeStr(uuidString));
        raw.put("isDisable", StrUtil.safeStr(isDisable));
        raw.put("connectType", StrUtil.safeStr(connectType));
        raw.put("originName", StrUtil.safeStr(originName));
        raw.put("laterName", StrUtil.safeStr(laterName));
        raw.put("lastCommandStr", StrUtil.safeStr(lastCommandStr));
        raw.put("colorPoint", StrUtil.safeStr(colorPoint));
        return raw;
    }

    /** A lamp seen in a scan (its name is LED_<type>_...) or found again for a stored one. */
    public void initBleDevice(BluetoothDevice device) {
        peripheral = device;
        uuidString = device.getAddress();
        if (device.getName() != null) {
            originName = device.getName();
        }
    }

    /** One entry of the cloud's lamp list (/device/lamp/index data.data[]). */
    public void initWifiDict(JSONObject dict) {
        remoteId = dict.optString("id");
        originName = dict.optString("origin_name");
        laterName = dict.optString("later_name");
        wifiID = dict.optString("wifi_id");
        deviceType = dict.optString("type_id");
        connectType = dict.optString("link_type", "0");
        wifiSSid = dict.optString("wifi_name");
        onlineStatus = dict.optString("online_status", "0");
        lastCommandStr = dict.optString("last_command");
    }

    /** Wi-Fi lamps: the id the cloud holds; BLE lamps: the MAC. Never holds ':'. */
    public String getWifiID() {
        String id = StrUtil.isEmpty(wifiID) ? uuidString : wifiID;
        return StrUtil.safeStr(id).replace(":", "");
    }

    /** "03", "04" or "05": the cloud's type_id, else the digits after "LED_" in the name. */
    public String getDeviceType() {
        String type = deviceType;
        if (StrUtil.isEmpty(type) && originName != null && originName.length() >= 6) {
            type = originName.substring(4, 6);
        }
        return TYPES.contains(type) ? type : "03";
    }

    /** "0030" / "0040" / "0050", as the group screen labels the types. */
    public String getFixDeviceType() {
        return "0" + getDeviceType() + "0";
    }

    public int getImgThumbResId() {
        return getImgBigResId();
    }

    public int getImgBigResId() {
        switch (getDeviceType()) {
            case "04":
                return R.drawable.device_ct40;
            case "05":
                return R.drawable.device_ct50;
            default:
                return R.drawable.device_ct30;
        }
    }

    /** Already a stored BLE lamp or one of the cloud's Wi-Fi lamps. */
    public boolean checkIsBind() {
        for (String saved : FastSP.getDeviceList()) {
            try {
                if (new JSONObject(saved).optString("uuidString").equals(uuidString)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        List<BindDeviceModel> wifiItems = HJDataManager.getShared().homeWifiItems;
        if (wifiItems != null) {
            for (BindDeviceModel item : wifiItems) {
                if (item.getWifiID().equals(getWifiID())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Writes this lamp's stored entry again (name, switch, last state). */
    public void syncSandboxData() {
        Set<String> oldList = FastSP.getDeviceList();
        Set<String> newList = new HashSet<>(oldList);
        try {
            boolean found = false;
            for (String saved : oldList) {
                if (new JSONObject(saved).optString("uuidString").equals(uuidString)) {
                    newList.remove(saved);
                    found = true;
                }
            }
            if (found) {
                newList.add(convertToRawDict().toString());
                FastSP.setDeviceList(newList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /******************** BLE link ********************/
    private boolean isBle() {
        return "1".equals(connectType);
    }

    public void ble_connectDevice() {
        if (gatt != null) {
            return; // connecting or connected
        }
        BluetoothDevice device = peripheral;
        if (device == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(uuidString)) {
                return;
            }
            device = adapter.getRemoteDevice(uuidString);
        }
        connecting = true;
        gatt = device.connectGatt(YBApplication.getContext(), false, gattCallback);
    }

    public void ble_disConnectDevice() {
        if (gatt == null) {
            return;
        }
        BluetoothGatt old = gatt;
        linkLost();
        old.disconnect();
        old.close();
    }

    private void linkLost() {
        boolean wasConnected = gatt != null && !connecting;
        gatt = null;
        connecting = false;
        writeChar = null;
        writeQueue.clear();
        writing = false;
        if (wasConnected && statusCallback != null) {
            statusCallback.onBleConnectChange(false);
        }
    }

    // The stack calls back on its own thread; everything is handled on the main thread.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            mainHandler.post(() -> {
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connecting = false;
                    rxBuffer.setLength(0);
                    if (statusCallback != null) statusCallback.onBleConnectChange(true);
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    linkLost();
                    g.close();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mainHandler.post(() -> {
                if (g != gatt) return;
                BluetoothGattService service = g.getService(SERVICE_UUID);
                if (service == null) {
                    LogUtil.i(TAG, "no lamp service on " + uuidString);
                    return;
                }
                BluetoothGattCharacteristic notifyChar = service.getCharacteristic(CHAR_NOTIFY_UUID);
                writeChar = service.getCharacteristic(CHAR_WRITE_UUID);
                if (writeChar == null) return;
                BluetoothGattDescriptor cccd = notifyChar == null ? null : notifyChar.getDescriptor(CCCD_UUID);
                if (cccd == null) {
                    linkReady();
                    return;
                }
                g.setCharacteristicNotification(notifyChar, true);
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!g.writeDescriptor(cccd)) {
                    linkReady();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            mainHandler.post(() -> {
                if (g == gatt) linkReady();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            mainHandler.post(() -> {
                if (g != gatt) return;
                writing = false;
                writeNext();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            mainHandler.post(() -> {
                if (g == gatt) onReply(value);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    };

    private void linkReady() {
        if (statusCallback != null) {
            statusCallback.onBleWriteCharacterFind();
        }
        writeNext();
    }

    private void bleWrite(byte[] data) {
        if (gatt == null || writeChar == null) {
            LogUtil.i(TAG, "not connected, dropped " + uuidString);
            return;
        }
        for (int i = 0; i < data.length; i += CHUNK_SIZE) {
            writeQueue.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK_SIZE)));
        }
        writeNext();
    }

    private void writeNext() {
        if (writing || gatt == null || writeChar == null || writeQueue.isEmpty()) {
            return;
        }
        writing = true;
        writeChar.setValue(writeQueue.poll());
        if (!gatt.writeCharacteristic(writeChar)) {
            writing = false;
            writeQueue.clear();
        }
    }

    /**
     * Replies are text, possibly split over notifications: a JSON object is collected until it is
     * complete; {"STATUS":..} goes to didReadStatusInfo, other objects to didReadWifiInfo, plain
     * text ("OK" or an error word) to didReadPairResult.
     */
    void onReply(byte[] value) {
        if (value == null) return;
        rxBuffer.append(new String(value, StandardCharsets.UTF_8));
        String text = rxBuffer.toString().trim();
        JSONObject obj = null;
        if (text.startsWith("{")) {
            try {
                obj = new JSONObject(text);
            } catch (JSONException e) {
                return; // wait for the rest
            }
        }
        rxBuffer.setLength(0);
        if (text.isEmpty() || wifiCallBack == null) return;
        if (obj == null) {
            wifiCallBack.didReadPairResult(text);
        } else if (obj.has("STATUS")) {
            wifiCallBack.didReadStatusInfo(obj);
        } else {
            wifiCallBack.didReadWifiInfo(text);
        }
    }

    /******************** JSON commands (over BLE) ********************/
    private void sendJson(JSONObject cmd) {
        bleWrite(cmd.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void cmd_setWifiWithDict(JSONObject dict) {
        sendJson(dict);
    }

    public void cmd_readDeviceStatus() {
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("CMD", "STATUS");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(cmd);
    }

    public void cmd_setTimerObj(JSONObject timerObj) {
        sendJson(timerObj);
    }

    /******************** lamp frames ********************/
    /** The state part (chars 18-35) of the last command, or the default state. */
    String currentState() {
        String last = lastCommandStr;
        return last != null && last.length() == FRAME_LEN ? last.substring(18, 36) : DEFAULT_STATE;
    }

    static String buildFrame(String kind, String type, String mixer, String state) {
        return FRAME_HEAD + kind + type + mixer + state + FRAME_TAIL;
    }

    /** Replaces part of the state at offset, keeps it as lastCommandStr and sends it. */
    private void changeState(int offset, String value) {
        String state = currentState();
        if (value == null || offset + value.length() > state.length()) return;
        state = state.substring(0, offset) + value.toLowerCase() + state.substring(offset + value.length());
        lastCommandStr = buildFrame(KIND_STATE, getDeviceType(), "000000000000", state);
        sendFrame(lastCommandStr);
    }

    private void sendFrame(String frame) {
        if (isBle()) {
            bleWrite(ByteUtils.hexStringToBytes(frame));
            return;
        }
        JSONObject packet = new JSONObject();
        try {
            packet.put("type", "1");
            packet.put("did", getWifiID());
            packet.put("data", frame);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebSocketManager.getShared().ws_sendString(packet.toString());
    }

    public void cmd_panelPowerOn() {
        diy_closeTimer();
        changeState(ST_POWER, "01");
    }

    public void cmd_panelPowerOff() {
        diy_closeTimer();
        changeState(ST_POWER, "00");
    }

    public void cmd_panelSetBrightness(String hex) {
        diy_closeTimer();
        changeState(ST_BRIGHT, hex);
    }

    public void cmd_panelSetSpeed(String hex) {
        diy_closeTimer();
        changeState(ST_SPEED, hex);
    }

    public void cmd_panelColorPreset(String hex) {
        diy_closeTimer();
        changeState(ST_MODE, hex);
    }

    /** A picked colour (or mixer CH1-3): mode "0f" with that RGB, as DIY steps carry colours. */
    public void cmd_panelColorCirclePick(String rgb) {
        diy_closeTimer();
        changeState(ST_MODE, MODE_COLOR + rgb);
    }

    public void cmd_panel50PauseOn() {
        diy_closeTimer();
        changeState(ST_FLAG, "01");
    }

    public void cmd_panel50PauseOff() {
        diy_closeTimer();
        changeState(ST_FLAG, "00");
    }

    /** Mixer CH4-CH6 ("xxyyzz"). */
    public void cmd_panel50Slider4_6(String hex6) {
        sendMixer(KIND_MIXER, hex6);
    }

    /** Mixer CH7, CH8 and "00" ("xxyy00"). */
    public void cmd_panel50Slider7_8(String hex6) {
        sendMixer(KIND_MIXER_7_8, hex6);
    }

    private void sendMixer(String kind, String hex6) {
        diy_closeTimer();
        if (hex6 == null || hex6.length() != 6) return;
        sendFrame(buildFrame(kind, getDeviceType(), hex6.toLowerCase() + "000000", currentState()));
    }

    /** Plays the 12-hex steps one after another, every delayMs, until diy_closeTimer. */
    public void cmd_multiPanelDiy(List<String> steps, int delayMs) {
        diy_closeTimer();
        if (steps == null || steps.isEmpty()) return;
        diySteps = new ArrayList<>(steps);
        diyIndex = 0;
        diyDelay = delayMs > 0 ? delayMs : YBApplication.DIY_COLOR_INTERVAL;
        diyRunnable.run();
    }

    public void diy_closeTimer() {
        mainHandler.removeCallbacks(diyRunnable);
    }
}
