/*
 * Loads a cached coin list from a file into the shared static list, then requests the list over
 * the network and parses each entry's id and name. If the parse yields any coins, it saves them
 * back to the file and copies them into the shared list only when the cache left that list empty.
 */
package com.prinotia.nouse;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinotia.model.CoinModel;
import com.prinotia.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchCoinsTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = FetchCoinsTask.class.getSimpleName();

    private Context mContext;
    /**
     * Static and shared by every task instance, so it outlives each task.
     */
    public static ArrayList<CoinModel> sCoins = new ArrayList<>();
    public static final String KEY_COINS_FILE_NAME = "key_coins_file_name";

    public FetchCoinsTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // read file first
            ArrayList<CoinModel> list = (ArrayList<CoinModel>) FileUtil.unSerializableFromFile(mContext, KEY_COINS_FILE_NAME);
            // The clear runs only after the file read and cast succeed, so a read that throws
            // leaves the earlier contents in place.
            sCoins.clear();
            sCoins.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        String request = NetUtil.requestData(mContext, "http://192.168.0.196:8888/v1/icos/list");
        LogUtil.i(tag, "doInBackground request = " + request);
        if (TextUtils.isEmpty(request)) {
            return null;
        }

        ArrayList<CoinModel> coins = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(request);
            JSONArray res = json.optJSONArray("res");
            LogUtil.i(tag, "onResponse json array = " + res.length());
            for (int i = 0; i < res.length(); i++) {
                JSONObject item = res.optJSONObject(i);
                CoinModel coin = new CoinModel();

                coin.id = item.optString("_id");
                coin.name = item.optString("name");

                coins.add(coin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty or unparsable response leaves the cached file as it was.
        if (coins.isEmpty()) {
            return null;
        }
        FileUtil.serializableToFile(mContext, KEY_COINS_FILE_NAME, coins);
        // When the cache already filled the list, the fresh coins are only written to the file,
        // where the next run's read picks them up.
        if (sCoins.isEmpty()) {
            sCoins.addAll(coins);
        }

        return null;
    }
}
