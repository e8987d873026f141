/*
 * Reads and writes the timer list of the panel being shown. The panel is either a group, when
 * HJDataManager's panelGModel is set, or else the first device in panelModels. A BLE panel keeps
 * its timers in a JSON object stored through FastSP, keyed by the group iid or the device's WiFi
 * ID. Any other panel goes through the HTTP API, built with Retrofit and HJInterceptor. Both
 * public methods report through a one-method callback: the BLE branch calls it before returning,
 * and the HTTP branch calls it later from the enqueued call. After a BLE save, the switched-on
 * timers are also pushed to every panel device as a command.
 */
package com.prinotia.timer;

import com.prinotia.group.GroupModel;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.http.ApiService;
import com.prinotia.http.HJInterceptor;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.FastSP;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LogUtil;
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class TimerUtils {
    private static final String TAG = TimerUtils.class.getSimpleName();

    /**
     * Receives whether at least one timer is switched on, plus the parsed list. The list is null
     * on every failure path but is an empty list when nothing is stored.
     */
    public interface TimerCheckCallback {
        void onTimerValidResult(boolean isTimerValid, List<TimerListModel> timerList);
    }

    /**
     * Receives true only when the list was persisted locally or the server answered with code 200.
     */
    public interface TimerUpdateCallback {
        void onTimerUpdateResult(boolean success);
    }

    /**
     * Loads the panel's timers and marks the result valid when any timer has isSwitchOn equal to
     * 1. With no group selected, panelModels must hold at least one device, since its first
     * element's WiFi ID picks the timers.
     */
    public static void checkTimerValid(final TimerCheckCallback callback) {
        GroupModel panelGModel = HJDataManager.getShared().panelGModel;
        boolean isGroup = panelGModel != null;
        if(HJDataManager.getShared().panelIsBle()){
            // The stored string must parse as a JSON object; otherwise the JSONException path
            // reports false with a null list.
            String timerStr = FastSP.getTimerStr();
            try {
                JSONObject json = new JSONObject(timerStr);
                // optJSONArray returns null for a missing key, so a panel without saved timers
                // yields false with an empty list rather than an error.
                JSONArray arr = json.optJSONArray(isGroup ? panelGModel.iid :
                        HJDataManager.getShared().panelModels.get(0).getWifiID());
                boolean isValid = false;
                List<TimerListModel> timerList = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        TimerListModel model = new TimerListModel();
                        model.initLocalObj(obj);
                        timerList.add(model);

                        // Example: switch values "0", "1", "0" give true; all "0" gives false,
                        // while the full list is still returned.
                        if (StrUtil.safeInt(model.isSwitchOn) == 1) {
                            isValid = true;
                        }
                    }
                }
                if(callback!=null){
                    callback.onTimerValidResult(isValid, timerList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(callback!=null){
                    callback.onTimerValidResult(false, null);
                }
            }
        } else {
            // A fresh client and Retrofit instance are built on every call; the request runs
            // asynchronously, and this method returns before the callback fires.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new HJInterceptor())
                    .build();
            Retrofit retrofit = new Retrofit.Builder().client(client)
                    .baseUrl(YBApplication.URL_HJ_BASE)
                    .build();
            ApiService apiService = retrofit.create(ApiService.class);
            Call<ResponseBody> call;
            if (isGroup) {
                call = apiService.timer_list_group(HJDataManager.getHeaderToken(),
                        StrUtil.safeStr(panelGModel.iid),
                        "android");
            } else {
                BindDeviceModel bindDeviceModel = HJDataManager.getShared().panelModels.get(0);
                call = apiService.timer_list_single(HJDataManager.getHeaderToken(),
                        StrUtil.safeStr(bindDeviceModel.getWifiID()),
                        "android");
            }
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // Any parse problem, including a response without a body, lands in the
                        // generic catch below and is reported as false with a null list.
                        JSONObject m = new JSONObject(response.body().string());
                        if (m.optInt("code") == 200) {
                            JSONArray arr = m.optJSONArray("data");
                            // Also false when "data" is missing or not an array, since
                            // optJSONArray then gives null.
                            if (arr instanceof JSONArray) {
                                List<TimerListModel> timerList = new ArrayList<>();
                                boolean isTimerValid = false;
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject json = arr.optJSONObject(i);
                                    TimerListModel model = new TimerListModel();
                                    // Server entries are read with initWifiObj, not with the local
                                    // format used by the BLE branch.
                                    model.initWifiObj(json);
                                    timerList.add(model);
                                    if (StrUtil.safeInt(model.isSwitchOn) == 1) {
                                        isTimerValid = true;
                                    }
                                }
                                if(callback!=null){
                                    callback.onTimerValidResult(isTimerValid, timerList);
                                }
                            } else {
                                if(callback!=null){
                                    callback.onTimerValidResult(false, null);
                                }
                            }
                        } else {
                            if(callback!=null){
                                callback.onTimerValidResult(false, null);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(callback!=null){
                            callback.onTimerValidResult(false, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(callback!=null){
                        callback.onTimerValidResult(false, null);
                    }
                }
            });
        }
    }

    /**
     * Saves the given timers for the current panel; in the BLE branch the given list replaces the
     * panel's stored list entirely.
     */
    public static void updateTimerList(List<TimerListModel> listModels, final TimerUpdateCallback callback) {
        GroupModel panelGModel = HJDataManager.getShared().panelGModel;
        boolean isGroup = panelGModel != null;
        boolean isBleDevice = HJDataManager.getShared().panelIsBle();

        // Collected from every panel device, but only the group request sends them.
        List<String> wifiIDArr = new ArrayList<>();
        for (BindDeviceModel model : HJDataManager.getShared().panelModels) {
            wifiIDArr.add(model.getWifiID());
        }

        if (isBleDevice) {
            JSONArray arr = new JSONArray();
            // Each timer is converted to its local storage form before being stored under the
            // panel key.
            for (TimerListModel minModel : listModels) {
                arr.put(minModel.convertToLocalObj());
            }

            String timerStr = FastSP.getTimerStr();
            try {
                JSONObject json = new JSONObject(timerStr);
                // put overwrites only this panel's key, leaving other panels' timers in the stored
                // object untouched.
                json.put(isGroup ? panelGModel.iid :
                        HJDataManager.getShared().panelModels.get(0).getWifiID(), arr);

                FastSP.setTimerStr(json.toString());
                // Success is reported once the list is persisted, before the command is built and
                // sent, so it does not reflect delivery to the devices.
                if(callback!=null){
                    callback.onTimerUpdateResult(true);
                }
                // Reached only after a successful save; a JSONException above skips it.
                oth_sendTimerCmd(listModels);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 蓝牙定时更新出错");
                if(callback!=null){
                    callback.onTimerUpdateResult(false);
                }
            }
        } else {
            JSONArray arr = new JSONArray();
            for (TimerListModel minModel : listModels) {
                JSONObject obj = minModel.convertToWifiObj();
                arr.put(obj);
            }

            String timerValueStr = arr.toString();
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new HJInterceptor())
                    .build();
            Retrofit retrofit = new Retrofit.Builder().client(client)
                    .baseUrl(YBApplication.URL_HJ_BASE)
                    .build();
            ApiService apiService = retrofit.create(ApiService.class);

            Call<ResponseBody> call;

            if (isGroup) {
                // Example: devices with WiFi IDs "A1" and "B2" produce "A1,B2".
                String wifiIDs = String.join(",", wifiIDArr);
                call = apiService.timer_update_group(HJDataManager.getHeaderToken(),
                        StrUtil.safeStr(panelGModel.iid),
                        wifiIDs,
                        timerValueStr,
                        "android"
                );
            } else {
                BindDeviceModel bindDeviceModel = HJDataManager.getShared().panelModels.get(0);
                call = apiService.timer_update_single(HJDataManager.getHeaderToken(),
                        StrUtil.safeStr(bindDeviceModel.getWifiID()),
                        timerValueStr,
                        "android");
            }

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        JSONObject m = new JSONObject(response.body().string());
                        // On a non-200 code, the server's "message" text is shown as a toast after
                        // the callback has run.
                        if (m.optInt("code") == 200) {
                            if(callback!=null){
                                callback.onTimerUpdateResult(true);
                            }
                        } else {
                            if(callback!=null){
                                callback.onTimerUpdateResult(false);
                            }
                            String msg = m.optString("message");
                            ToastUtil.showToast(YBApplication.getContext(),msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(callback!=null){
                            callback.onTimerUpdateResult(false);
                        }
                        // Parse errors and transport failures both show the same fixed
                        // network-error toast.
                        ToastUtil.showToast(YBApplication.getContext(),"网络错误");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(callback!=null){
                        callback.onTimerUpdateResult(false);
                    }
                    ToastUtil.showToast(YBApplication.getContext(),"网络错误");
                }
            });
        }
    }


    /**
     * Builds one SETOFFLINE command from the switched-on timers and hands the same JSON object to
     * every device in panelModels. Timers with isSwitchOn other than 1 are left out, so an all-off
     * list sends an empty TASK array. A JSONException is only printed, and nothing is sent.
     */
    private static void oth_sendTimerCmd(List<TimerListModel> listModels) {
        JSONObject cmdJSON = new JSONObject();
        try {
            // Current epoch time in milliseconds with the last three digits dropped, giving whole
            // seconds; for example, "1234567" becomes "1234".
            String nowTime = new Date().getTime() + "";
            if (nowTime.length() > 3) {
                nowTime = nowTime.substring(0, nowTime.length() - 3);
            }

            JSONArray taskArr = new JSONArray();
            for (TimerListModel model : listModels) {
                if (StrUtil.safeInt(model.isSwitchOn) == 1) {
                    JSONObject j = new JSONObject();
                    j.put("timestart", StrUtil.safeStr(model.ble_timeStart));
                    j.put("timeend", StrUtil.safeStr(model.ble_timeEnd));

                    j.put("cmdstart", StrUtil.safeStr(model.cmdStart));
                    j.put("cmdend", StrUtil.safeStr(model.cmdEnd));

                    taskArr.put(j);
                }
            }

            cmdJSON.put("CMD", "SETOFFLINE");
            cmdJSON.put("TIMESET", nowTime);
            cmdJSON.put("TASK", taskArr);


            // send
            for (BindDeviceModel deviceModel : HJDataManager.getShared().panelModels) {
                deviceModel.cmd_setTimerObj(cmdJSON);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
