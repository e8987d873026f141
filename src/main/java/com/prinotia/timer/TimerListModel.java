/*
 * Holds one timer rule and converts it to and from two JSON layouts. The local layout is keyed by
 * field names and carries the BLE start and end seconds. The Wi-Fi layout uses keys such as id,
 * enable, remark, time_start and repeat. Only the Wi-Fi layout carries the repeat days and clock
 * times, and only the local one carries alarmId and the BLE times. Every value is kept as a
 * string, read through StrUtil.safeInt where a number is needed, and getBleData and
 * formatRepeatText turn stored strings into display values.
 */
package com.prinotia.timer;

import com.draberix.light.R;
import com.prinotia.model.BaseModel;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerListModel extends BaseModel {
    private static final String TAG = TimerListModel.class.getSimpleName();

    public String alarmId;
    public String isSwitchOn; //开关
    public String alarmName; //名称

    //主要-规则信息
    public String connectType;
    public String cmdStart; //开启命令
    public String cmdEnd; //结束命令

    //-----------------wifi作用
    public String wifi_repeatDays; //重复天数 3,4,5,6,7

    //-----------------wifi作用
    public String wifi_timeStart;
    public String wifi_timeEnd;

    //-----------------ble作用
    public String ble_timeStart;
    public String ble_timeEnd;

    /**
     * The Wi-Fi-only fields are left out, so a round trip through this format drops them.
     */
    public JSONObject convertToLocalObj() {
        JSONObject result = new JSONObject();
        try {
            result.put("alarmId", StrUtil.safeStr(this.alarmId));
            result.put("isSwitchOn", StrUtil.safeStr(this.isSwitchOn));
            result.put("alarmName", StrUtil.safeStr(this.alarmName));
            result.put("connectType", StrUtil.safeStr(this.connectType));
            result.put("cmdStart", StrUtil.safeStr(this.cmdStart));
            result.put("cmdEnd", StrUtil.safeStr(this.cmdEnd));
            result.put("ble_timeStart", StrUtil.safeStr(this.ble_timeStart));
            result.put("ble_timeEnd", StrUtil.safeStr(this.ble_timeEnd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void initLocalObj(JSONObject obj) {
        // optString gives an empty string for a missing key, so absent fields never become null
        // here.
        alarmId = obj.optString("alarmId");
        isSwitchOn = obj.optString("isSwitchOn");
        alarmName = obj.optString("alarmName");
        connectType = obj.optString("connectType");
        cmdStart = obj.optString("cmdStart");
        cmdEnd = obj.optString("cmdEnd");
        ble_timeStart = obj.optString("ble_timeStart");
        ble_timeEnd = obj.optString("ble_timeEnd");
    }

    /**
     * Reads the string as whole seconds since the epoch. For example, "86400" gives 86,400,000 ms,
     * one day after the epoch. The multiplication is done on a long, so the millisecond value does
     * not overflow int.
     */
    public static Date getBleData(String nowSSSString) {
        long curIntSSS = StrUtil.safeInt(nowSSSString);
        long curUnixSS = curIntSSS * 1000;
        Date curDate = new Date(curUnixSS);
        return curDate;
    }


    public void initWifiObj(JSONObject obj) {
        // Maps the Wi-Fi keys onto the same fields, so one model type serves both panel kinds.
        alarmId = obj.optString("id");
        isSwitchOn = obj.optString("enable");
        alarmName = obj.optString("remark");
        connectType = obj.optString("connectType");
        cmdStart = obj.optString("cmd_start");
        cmdEnd = obj.optString("cmd_end");
        wifi_timeStart = obj.optString("time_start");
        wifi_timeEnd = obj.optString("time_end");
        wifi_repeatDays = obj.optString("repeat");
    }

    public JSONObject convertToWifiObj() {
        JSONObject result = new JSONObject();
        try {
            result.put("enable", StrUtil.safeStr(this.isSwitchOn));
            result.put("remark", StrUtil.safeStr(this.alarmName));
            // connectType is always sent as "0", whatever the field holds, and alarmId is not
            // sent.
            result.put("connectType", "0");
            result.put("cmd_start", StrUtil.safeStr(this.cmdStart));
            result.put("cmd_end", StrUtil.safeStr(this.cmdEnd));
            result.put("time_start", StrUtil.safeStr(this.wifi_timeStart));
            result.put("time_end", StrUtil.safeStr(this.wifi_timeEnd));
            result.put("repeat", StrUtil.safeStr(this.wifi_repeatDays));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Turns the comma-separated day numbers, 1 for Monday through 7 for Sunday, into localized
     * text.
     */
    public String formatRepeatText() {
        if (StrUtil.isEmpty(wifi_repeatDays) || (wifi_repeatDays.equals("0"))) {
            return LanUtils.ybWord(R.string.R1218_NEVER);
        }
        // Any seven entries count as every day, for example "1,2,3,4,5,6,7".
        if (wifi_repeatDays.split(",").length == 7) {
            return LanUtils.ybWord(R.string.R1218_EVERYDAY);
        }
        String resultText = wifi_repeatDays;
        List<String> numberList = Arrays.asList("1", "2", "3", "4", "5", "6", "7");
        List<String> textList = Arrays.asList(LanUtils.ybWord(R.string.R1218_MONDAY), LanUtils.ybWord(R.string.R1218_TUESDAY), LanUtils.ybWord(R.string.R1218_WEDNESDAY), LanUtils.ybWord(R.string.R1218_THURSDAY), LanUtils.ybWord(R.string.R1218_FRIDAY), LanUtils.ybWord(R.string.R1218_SATURDAY), LanUtils.ybWord(R.string.R1218_SUNDAY));

        // Each digit is replaced by its day name. For example, "1,3,5" becomes the Monday,
        // Wednesday and Friday words, still joined by commas.
        for (int i = 0; i < numberList.size(); i++) {
            if (resultText.contains(numberList.get(i))) {
                resultText = resultText.replace(numberList.get(i), textList.get(i));
            }
        }

        // The commas are then swapped for spaces, giving the three day words separated by spaces.
        if (resultText.contains(",")) {
            resultText = resultText.replace(",", " ");
        }

        return resultText;
    }
}
