/*
 * Holds app-wide state in one lazily created instance and wraps four server requests: user info,
 * diy list, group list and manual list. Each request method builds its own Retrofit client with
 * HJInterceptor and the base URL. It sends the token from getHeaderToken plus the value "android",
 * and enqueues the call, so the result arrives later through a callback interface. Every response
 * envelope is read the same way: a "code" of 200 means success, and the payload sits under "data".
 * The public fields are shared mutable state that other code reaches through getShared().
 */
package com.prinotia.util;

import com.prinotia.group.GroupModel;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.http.ApiService;
import com.prinotia.http.HJInterceptor;
import com.prinotia.manual.ManualListModel;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.timer.TimerListModel;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class HJDataManager {

    public interface UserInfoCallback {
        void onRequestOk(boolean success);
    }
    /**
     * The three list callbacks share one shape. The array passed may be the server array, an empty
     * array or null, and which of these a caller gets differs per request method.
     */
    public interface DataDiyCallback {
        void didGetList(JSONArray jsonArray);
    }
    public interface DataGroupCallback {
        void didGetList(JSONArray jsonArray);
    }
    public interface DataManualCallback {
        void didGetList(JSONArray jsonArray);
    }

    /**
     * Null until the first getShared call creates the instance.
     */
    private static HJDataManager dataManager = null;

    private static final String TAG = HJDataManager.class.getSimpleName();

    /**
     * Like the refresh flags and current-model fields further down, these are only stored here;
     * nothing in this class reads or writes them.
     */
    public List<BindDeviceModel> homeWifiItems;
    public boolean homeWifiListChanged;
    public boolean homeDeviceNameChanged;

    /**
     * Read by panelIsBle. When panelIsGroup is true only panelGModel matters; otherwise only the
     * first element of panelModels is used.
     */
    public List<BindDeviceModel> panelModels;
    public boolean panelIsGroup;
    public GroupModel panelGModel;

    public boolean groupListNeedRefresh;
    public boolean diyListNeedRefresh;
    public boolean timerListNeedRefresh;

    public List<TimerListModel> timerModels;

    public TimerListModel timerCurModel;

    public ManualListModel manualCurModel;


    /**
     * Synchronized so two first callers at once cannot each create an instance; every later call
     * returns the same object.
     */
    public static synchronized  HJDataManager getShared() {
        if (dataManager == null) {
            dataManager = new HJDataManager();
        }
        return dataManager;
    }

    private BindDeviceModel curDeviceModel;
    private HJDataManager() {
    }

    public void setCurDeviceModel(BindDeviceModel model) {
        this.curDeviceModel = model;
    }

    public BindDeviceModel getCurDeviceModel() {
        return this.curDeviceModel;
    }




    /**
     * True when the chosen type string equals "1". For example, with panelIsGroup false and
     * panelModels.get(0).connectType "1" the result is true, and with "0" it is false. The chosen
     * value must be non-null, and in the single-device case panelModels must hold at least one
     * element, or this throws. getShared() is the same object as this, since the private
     * constructor is only called from getShared.
     */
    public boolean panelIsBle() {
        return  (getShared().panelIsGroup ? getShared().panelGModel.group_link_type : getShared().panelModels.get(0).connectType).equals("1");
    }


    /**
     * Stores the "data" object through FastSP. onRequestOk(true) is reported only when the body's
     * "code" is 200; any other outcome reports false.
     */
    public static void data_requestUserInfo(final UserInfoCallback cb) {
        // A new OkHttpClient and Retrofit are built on every call, each with HJInterceptor
        // attached, so every request passes through it.
        Retrofit retrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new HJInterceptor())
                        .build())
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();
        ApiService service = retrofit.create(ApiService.class);

        // The token is read from FastSP at call time, so the value stored at that moment is the
        // one sent.
        Call<ResponseBody> result = service.user_info(HJDataManager.getHeaderToken(), "android");

        // enqueue returns at once, and one of the two callback methods runs later with the
        // outcome.
        result.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // For a non-2xx HTTP status Retrofit leaves body() null, so this throws and
                    // the catch reports false. For example, a 401 reply never reaches the code
                    // check.
                    JSONObject obj = new JSONObject(response.body().string());
                    // optInt yields 0 when "code" is absent or not convertible to a number, which
                    // takes the false branch.
                    int code = obj.optInt("code");
                    if (code == 200) {
                        // If "data" is missing, objData is null and toString throws. That lands in
                        // the catch and reports false.
                        JSONObject objData = obj.optJSONObject("data");
                        String str = objData.toString();
                        // Storing happens before the callback, so it is finished by the time true
                        // is reported.
                        FastSP.setUsrInfo(str);
                        LogUtil.i(TAG, str);

                        if (cb != null) {
                            cb.onRequestOk(true);
                        }
                    } else if (cb != null) {
                        cb.onRequestOk(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(cb!=null){
                        cb.onRequestOk(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport problems such as no connection or a timeout arrive here rather than in
                // onResponse.
                LogUtil.i("网络错误", "type onFailure Throwable == " + t);
                if(cb!=null){
                    cb.onRequestOk(false);
                }
            }
        });
    }

    public static String getHeaderToken() {
        return "Bearer  " + FastSP.getToken();
    }

    /**
     * Only the language part of the app resources' locale, read through the application context.
     * For example, "zh" for zh_CN.
     */
    public static String getLanguagePara () {
        return LanUtils.getAppLocale(YBApplication.getContext()).getLanguage();
    }

    /**
     * A code of 200 with data.data present passes that array, and a missing or non-array inner
     * value passes []. Any other code, a parse error, a missing "data" object or a transport
     * failure passes null.
     */
    public static void data_requestDiyList(final DataDiyCallback cb) {
        Retrofit retrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new HJInterceptor())
                        .build())
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();
        ApiService service = retrofit.create(ApiService.class);

        Call<ResponseBody> result = service.diy_list(HJDataManager.getHeaderToken(),"android");

        result.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    int code = obj.optInt("code");
                    if (code == 200) {
                        // optJSONObject("data") is null when "data" is absent, so this line throws
                        // and the catch passes null. optJSONArray is null when the inner key is
                        // missing or not an array.
                        JSONArray array = obj.optJSONObject("data").optJSONArray("data");
                        if (cb!=null){
                            // instanceof is false only for null, so this turns a missing inner
                            // array into an empty one.
                            if (array instanceof JSONArray){
                                cb.didGetList(array);
                            }else {
                                cb.didGetList(new JSONArray("[]"));
                            }
                        }
                    } else {
                        if (cb!=null){
                            cb.didGetList(null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (cb!=null){
                        cb.didGetList(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogUtil.i("网络错误", "type onFailure Throwable == " + t);
                if (cb!=null){
                    cb.didGetList(null);
                }
            }
        });
    }

    /**
     * Same flow as data_requestDiyList, except that a non-200 code passes an empty array instead
     * of null. Null still means a parse error, a missing "data" object or a transport failure.
     */
    public static void data_requestGroupList(final DataGroupCallback cb) {
        Retrofit retrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new HJInterceptor())
                        .build())
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();
        ApiService service = retrofit.create(ApiService.class);

        Call<ResponseBody> result = service.group_list(HJDataManager.getHeaderToken(),"android");

        result.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    int code = obj.optInt("code");
                    if (code == 200) {
                        JSONArray array = obj.optJSONObject("data").optJSONArray("data");
                        if (cb!=null){
                            if (array instanceof JSONArray){
                                cb.didGetList(array);
                            }else {
                                cb.didGetList(new JSONArray("[]"));
                            }

                        }
                    } else {
                        if (cb!=null){
                            cb.didGetList(new JSONArray("[]"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (cb!=null){
                        cb.didGetList(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogUtil.i("网络错误", "type onFailure Throwable == " + t);
                if (cb!=null){
                    cb.didGetList(null);
                }
            }
        });
    }

    /**
     * Same result rules as data_requestGroupList: [] for a non-200 code or a missing inner array,
     * and null for exceptions and transport failure.
     */
    public static void data_requestManualList(final DataManualCallback cb) {
        Retrofit retrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new HJInterceptor())
                        .build())
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();
        ApiService service = retrofit.create(ApiService.class);

        Call<ResponseBody> result = service.manual_list(HJDataManager.getHeaderToken(),"android");

        result.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    int code = obj.optInt("code");
                    if (code == 200) {
                        JSONArray array = obj.optJSONObject("data").optJSONArray("data");
                        if (cb!=null){
                            if (array instanceof JSONArray){
                                cb.didGetList(array);
                            }else {
                                cb.didGetList(new JSONArray("[]"));
                            }
                        }
                    } else {
                        if (cb!=null){
                            cb.didGetList(new JSONArray("[]"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (cb!=null){
                        cb.didGetList(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogUtil.i("网络错误", "type onFailure Throwable == " + t);
                if (cb!=null){
                    cb.didGetList(null);
                }
            }
        });
    }


}
