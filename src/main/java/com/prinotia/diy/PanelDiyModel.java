/*
 * Holds one DIY lighting entry as strings and sends create, update and delete requests for it to
 * the server. Each remote method builds a new Retrofit client with HJInterceptor and the base URL.
 * It calls the matching ApiService endpoint with the header token, the fields passed through
 * StrUtil.safeStr and the tag "android", and enqueues the call asynchronously. Every reply is
 * judged the same way: a JSON body whose code is 200 means success. Any other code shows the
 * server's message as a toast, and parse errors or network failures report false. The optional
 * DiyNetCallback receives the outcome, and each method checks it for null first.
 */
package com.prinotia.diy;

import com.draberix.light.R;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.http.ApiService;
import com.prinotia.http.HJInterceptor;
import com.prinotia.model.BaseModel;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PanelDiyModel extends BaseModel {
    /**
     * Sent by syncToRemote and rmFromRemote to name the entry; addToRemote sends no id.
     */
    public String diyId;

    public String diyName;

    /**
     * Stored as text; DiyListAdapter treats the parsed value 1 as on and flips it between "0" and
     * "1".
     */
    public String isSwitchOn;

    public String diyBrightnessValue;

    public String diySpeedValue;

    public String diyFlickerType;

    /**
     * Passed to and from the server as one opaque string.
     */
    public String diyColorsStr;

    /**
     * All fields start as null; the remote methods turn them into strings with safeStr before
     * sending.
     */
    public PanelDiyModel() {
    }

    /**
     * optString returns "" for a missing key, so after parsing a non-null object no field is null.
     * A null object leaves every field null.
     */
    public PanelDiyModel(JSONObject object) {
        if (object != null) {
            diyId = object.optString("id");
            diyName = object.optString("diy_name");
            isSwitchOn = object.optString("diy_enable");
            diyBrightnessValue = object.optString("diy_bright");
            diySpeedValue = object.optString("diy_speed");
            diyFlickerType = object.optString("diy_flicker_type");
            diyColorsStr = object.optString("diy_colors");
        }
    }


    /**
     * Sends the id together with every editable field, so the server gets the full current state,
     * not only the changed field.
     */
    public void syncToRemote(DiyNetCallback callback) {
        // A new client and interceptor are built on each call, so no connection state is shared
        // between requests.
        Retrofit retrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build())
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();

        ApiService apiService = retrofit.create(ApiService.class);

        Call<ResponseBody> call = apiService.diy_update(
                HJDataManager.getHeaderToken(),
                StrUtil.safeStr(diyId),
                StrUtil.safeStr(isSwitchOn),
                StrUtil.safeStr(diyName),
                StrUtil.safeStr(diyBrightnessValue),
                StrUtil.safeStr(diySpeedValue),
                StrUtil.safeStr(diyFlickerType),
                StrUtil.safeStr(diyColorsStr),
                "android"
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // For a non-2xx HTTP status Retrofit leaves body() null. The
                    // NullPointerException that follows lands in the catch below and reports
                    // false.
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    // optInt returns 0 when "code" is missing, so such a reply is a failure.
                    // Example: {"code":200} gives true, {"message":"x"} toasts "x" and gives
                    // false.
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        if(callback != null){
                            callback.didGetResult(true);
                        }
                    } else {
                        String message = jsonObject.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), message);
                        if(callback != null){
                            callback.didGetResult(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(callback != null){
                        callback.didGetResult(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On Android, Retrofit delivers callbacks on the main thread, so the toast and the
                // callback run there.
                ToastUtil.showToast(YBApplication.getContext(),
                        LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                if(callback != null){
                    callback.didGetResult(false);
                }
            }
        });
    }



    /**
     * Sends only the id. Any code other than 200 leaves the entry on the server and reports false.
     */
    public void rmFromRemote(DiyNetCallback callback){
        Retrofit retrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build())
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();

        ApiService apiService = retrofit.create(ApiService.class);

        Call<ResponseBody> call = apiService.diy_rm(
                HJDataManager.getHeaderToken(),
                StrUtil.safeStr(diyId),
                "android"
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Parsed the same way as in syncToRemote: code 200 is success, and other codes
                    // toast the server message.
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        if(callback != null){
                            callback.didGetResult(true);
                        }
                    } else {
                        String message = jsonObject.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), message);
                        if(callback != null){
                            callback.didGetResult(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(callback != null){
                        callback.didGetResult(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ToastUtil.showToast(YBApplication.getContext(),
                        LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                if(callback != null){
                    callback.didGetResult(false);
                }
            }
        });
    }


    /**
     * Sends every field except diyId. The reply is checked only for its code, so no id is read
     * back into this model.
     */
    public void addToRemote(DiyNetCallback callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build())
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();

        ApiService apiService = retrofit.create(ApiService.class);

        Call<ResponseBody> call = apiService.diy_create(
                HJDataManager.getHeaderToken(),
                StrUtil.safeStr(isSwitchOn),
                StrUtil.safeStr(diyName),
                StrUtil.safeStr(diyBrightnessValue),
                StrUtil.safeStr(diySpeedValue),
                StrUtil.safeStr(diyFlickerType),
                StrUtil.safeStr(diyColorsStr),
                "android"
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        if(callback != null){
                            callback.didGetResult(true);
                        }
                    } else {
                        String message = jsonObject.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), message);
                        if(callback != null){
                            callback.didGetResult(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(callback != null){
                        callback.didGetResult(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ToastUtil.showToast(YBApplication.getContext(),
                        LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                if(callback != null){
                    callback.didGetResult(false);
                }
            }
        });
    }



    /**
     * Receives true only when the server replied with code 200; false covers error codes, bad
     * bodies and network failures.
     */
    public interface DiyNetCallback{
        void didGetResult(boolean success);
    }
}
