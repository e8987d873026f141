/*
 * Downloads a list of types from a remote service, keeps it on disk as an id-to-name map, and
 * answers lookups from that stored map. refreshLocalArray sends an asynchronous Retrofit request
 * and returns at once. On a parsed reply it overwrites the stored map and reports true to
 * resultListener; on a network failure or any parsing exception it reports false. haveTypeInfo and
 * typeForTypeid read the file again on each call through FileUtil, so they see a refresh as soon
 * as it is written. resultListener is read only when the reply arrives, so it may be set after the
 * call starts.
 */
package com.prinotia.nouse;

import android.content.Context;

import com.prinotia.http.ApiService;
import com.prinotia.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 利用该工具，获取云端返回的数据，统一以[id:name]的映射表存本地。
 */
public class TypeUtils {

    private static final String URL_TYPE = "http://service.qa.example";
    /**
     * The same key names the file for both the write in refreshLocalArray and the two reads.
     */
    private static final String KEY_TYPE_DICT = "key_tape_dictionary";

    /**
     * May be null; each outcome checks it before calling.
     */
    public ResultListener resultListener;

    /**
     * 本地是否已有类型的映射表
     */
    public static boolean haveTypeInfo(Context context) {
        Map<String, String> localTypesDict = (Map<String, String>) FileUtil.unSerializableFromFile(context, KEY_TYPE_DICT);
        boolean haveData = (localTypesDict != null);
        if (!haveData) {
            System.out.println("本地还没有类型的映射表");
        }
        return haveData;
    }

    /**
     * 获取typeid对应的name
     */
    public static String typeForTypeid(Context context, String typeid) {
        Map<String, String> localTypesDict = (Map<String, String>) FileUtil.unSerializableFromFile(context, KEY_TYPE_DICT);
        // Returns null when no dictionary is stored yet or the id is not in it. The file is read
        // again on every call.
        return localTypesDict == null ? null : localTypesDict.get(typeid);
    }

    /**
     * (类型)重新解析存本地，并通知变化
     */
    public void refreshLocalArray(Context context) {
        // No converter factory is added, so the service method yields the raw ResponseBody and the
        // JSON is parsed by hand below.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(URL_TYPE).build();
        ApiService apiService = retrofit.create(ApiService.class);
        Call<ResponseBody> call = apiService.list_type();
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                try {
                    // Any exception here ends in the catch, and the listener hears false. This
                    // includes an unsuccessful response with no body and a missing "res" array.
                    String responseStr = response.body().string();
                    JSONObject json = new JSONObject(responseStr);
                    JSONArray jsonArray = json.optJSONArray("res");
                    Map<String, String> mDict = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.optJSONObject(i);
                        // optString gives "" for a missing field, and a repeated id keeps the last
                        // name: two entries with id "3" named "A" then "B" leave "3" mapped to
                        // "B".
                        String name = obj.optString("name");
                        String id = obj.optString("id");
                        mDict.put(id, name);
                    }
                    // The whole stored map is replaced, so ids missing from this reply disappear,
                    // and the file is written before the listener hears true.
                    FileUtil.serializableToFile(context, KEY_TYPE_DICT, mDict);
                    if (resultListener != null) {
                        resultListener.resultChanged(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (resultListener != null) {
                        resultListener.resultChanged(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Only transport failures land here; an HTTP error status still arrives in
                // onResponse.
                LogUtil.i("网络错误", "type onFailure Throwable == " + t);
                if (resultListener != null) {
                    resultListener.resultChanged(false);
                }
            }
        });
    }

    /**
     * 监听拿到数据以后的对象
     */
    public interface ResultListener {
        /**
         * @param yesOrNo true-拿到数据，false-没拿到数据
         */
        void resultChanged(boolean yesOrNo);
    }
}
