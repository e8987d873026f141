/*
 * Holds one device group read from a JSON object and sends create, update and remove requests for
 * it to the backend. The JSON constructor fills the string fields and the member array. The three
 * remote methods each build their own OkHttp client with HJInterceptor and a Retrofit ApiService
 * on YBApplication.URL_HJ_BASE, send the header token plus fields passed through StrUtil.safeStr,
 * and enqueue the call. Each outcome reports through GroupModelCallback: true only when the
 * response JSON has code 200, false otherwise. A non-200 code toasts the server message, a
 * transport failure toasts the network-error text, and a parse exception only logs.
 */
package com.prinotia.group;

import com.draberix.light.R;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.http.ApiService;
import com.prinotia.http.HJInterceptor;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/*
 {
 id;
 group_name;
 group_enable;
 group_link_type;
 group_device_type;
 group_member;
 }
 */
public class GroupModel {
    /**
     * Filled from the JSON key "id"; update and remove send it, create does not.
     */
    public String iid;
    public String group_name;
    public String group_enable;
    public String group_link_type;
    public String group_device_type;
    /**
     * Neither flag is set by either constructor or sent in any request here, so both stay false
     * unless assigned from outside.
     */
    public boolean isFirstOne;
    public boolean isLastOne;
    /**
     * Null when the key is missing or not an array, because optJSONArray returns null in those
     * cases.
     */
    public JSONArray group_member;

    /**
     * Leaves every string and the member array null and both flags false.
     */
    public GroupModel() {
    }

    public JSONObject convertToParaDict() {
        try {
            JSONObject paraDict = new JSONObject("{}");
            return paraDict;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * optString yields "" for a missing key instead of throwing. For example,
     * {"id":"7","group_name":"Hall"} gives iid "7", group_name "Hall", the other strings "" and
     * group_member null.
     */
    public GroupModel(JSONObject jsonObject) {
        this.iid = jsonObject.optString("id");
        this.group_name = jsonObject.optString("group_name");
        this.group_enable = jsonObject.optString("group_enable");
        this.group_link_type = jsonObject.optString("group_link_type");
        this.group_device_type = jsonObject.optString("group_device_type");
        this.group_member = jsonObject.optJSONArray("group_member");
    }

    /**
     * Called at most once per request, with true only for a code-200 reply.
     */
    public interface GroupModelCallback {
        void didFinishRequest(boolean succ);
    }

    public void updateToRemote(final GroupModelCallback callback) {
        // Members travel as the array's compact JSON text, so [3,5] is sent as "[3,5]"; with no
        // array an empty string is sent.
        String mbrsJsonStr = "";
        if (this.group_member != null) {
            mbrsJsonStr = this.group_member.toString();
        }

        // A new client and Retrofit instance are built on every call, so each request gets its own
        // HJInterceptor.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();

        ApiService service = retrofit.create(ApiService.class);
        // The argument order must match ApiService.group_update: token, id, enable, name, link
        // type, device type, members, then the platform tag "android". Note that enable comes
        // before name.
        Call<ResponseBody> call = service.group_update(HJDataManager
                        .getHeaderToken(),
                StrUtil.safeStr(iid),
                StrUtil.safeStr(group_enable),
                StrUtil.safeStr(group_name),
                StrUtil.safeStr(group_link_type),
                StrUtil.safeStr(group_device_type),
                StrUtil.safeStr(mbrsJsonStr),
                "android");
        // enqueue returns at once, and the result arrives later in onResponse or onFailure. On
        // Android, Retrofit delivers these on the main thread, where the toasts and the callback
        // run.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit gives a null body for non-2xx HTTP statuses, so those throw here
                    // and end in the catch below as false.
                    JSONObject json = new JSONObject(response.body().string());
                    // optInt returns 0 when "code" is absent or unparsable. A reply like
                    // {"message":"busy"} therefore takes the else branch and toasts "busy".
                    int responseCode = json.optInt("code");
                    if (responseCode == 200) {
                        if (callback != null) {
                            callback.didFinishRequest(true);
                        }
                    } else {
                        String msg = json.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), msg);
                        if (callback != null) {
                            callback.didFinishRequest(false);
                        }
                    }
                } catch (Exception e) {
                    // Only logs, so a malformed reply reports false with no toast.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.didFinishRequest(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached on transport errors such as no connection, not on HTTP error statuses.
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                if (callback != null) {
                    callback.didFinishRequest(false);
                }
            }
        });
    }

    /**
     * Creates the group remotely. It sends the same fields as update except the id.
     */
    public void newAddToRemote(final GroupModelCallback callback) {
        String mbrsJsonStr = "";
        if (this.group_member != null) {
            mbrsJsonStr = this.group_member.toString();
        }


        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();

        ApiService service = retrofit.create(ApiService.class);
        // Argument order for group_create: token, enable, name, link type, device type, members,
        // "android".
        Call<ResponseBody> call = service.group_create(HJDataManager
                        .getHeaderToken(),
                StrUtil.safeStr(group_enable),
                StrUtil.safeStr(group_name),
                StrUtil.safeStr(group_link_type),
                StrUtil.safeStr(group_device_type),
                StrUtil.safeStr(mbrsJsonStr),
                "android");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    int responseCode = json.optInt("code");
                    if (responseCode == 200) {
                        if (callback != null) {
                            callback.didFinishRequest(true);
                        }
                    } else {
                        String msg = json.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), msg);
                        if (callback != null) {
                            callback.didFinishRequest(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.didFinishRequest(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                if (callback != null) {
                    callback.didFinishRequest(false);
                }
            }
        });
    }

    /**
     * Removes the group by id alone; members and the other fields are not sent.
     */
    public void rmToRemote(final GroupModelCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();

        ApiService service = retrofit.create(ApiService.class);
        Call<ResponseBody> call = service.group_rm(HJDataManager.getHeaderToken(),
                StrUtil.safeStr(iid),
                "android");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    int responseCode = json.optInt("code");
                    if (responseCode == 200) {
                        if (callback != null) {
                            callback.didFinishRequest(true);
                        }
                    } else {
                        String msg = json.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), msg);
                        if (callback != null) {
                            callback.didFinishRequest(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.didFinishRequest(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                if (callback != null) {
                    callback.didFinishRequest(false);
                }
            }
        });
    }
}
