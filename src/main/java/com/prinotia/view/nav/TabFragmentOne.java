/*
 * Shows the home device grid by merging Bluetooth lamps from BleManager with Wi-Fi lamps fetched
 * from the server into one list for a two-column RecyclerView. A refresh can start on first view
 * creation, on a pull-down, through refreshData, or in onResume when something changed or 20
 * seconds have passed. Each refresh runs two branches: a delayed Bluetooth step after auto-connect
 * is triggered, and a Wi-Fi list request. Each branch sets its own done flag and calls
 * reloadDataAndRecyclerView, which merges and rebinds only once both flags are set. isInRequesting
 * keeps rounds from overlapping, and HJDataManager flags shared with other screens signal renames
 * and Wi-Fi list changes.
 */
package com.prinotia.view.nav;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draberix.light.R;
import com.prinotia.hjlights.ABMeActivity;
import com.prinotia.hjlights.ADSelectWayActivity;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.http.ApiService;
import com.prinotia.http.HJInterceptor;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.model.adapter.CTRecyclerAdapter;
import com.prinotia.util.BleManager;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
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

public class TabFragmentOne extends NavBaseFragment {
    private static final String TAG = TabFragmentOne.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private RelativeLayout emptyRl;

    private CTRecyclerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout refreshLayout;
    private TextView titleTv;

    private ImageView userIv, addIv;
    private TextView emptyTv;

    private boolean isInRequesting;//加标记位 防止重复刷新
    private Calendar lastUpdateDate;//上次刷新的时间

    /**
     * Bluetooth items from the last completed round; checkBleDataChange compares BleManager's
     * current list against this one by object identity.
     */
    private List<BindDeviceModel> mBleItems;
    /**
     * Wi-Fi items parsed from the last usable server reply. The same list object is also published
     * as HJDataManager.homeWifiItems, so later clears and refills show there too.
     */
    private List<BindDeviceModel> mWifItems;
    /**
     * Combined list handed to the adapter, with Bluetooth items first and then Wi-Fi items.
     */
    private List<BindDeviceModel> mItems;
    /**
     * Done flags for the two branches of one refresh round; both are reset whenever a round
     * starts.
     */
    private boolean mBleOk, mWifiOk;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists exist before any view is built, so the branch callbacks and onResume never
        // meet null lists.
        mBleItems = new ArrayList<>();
        mWifItems = new ArrayList<>();
        mItems = new ArrayList<>();

        // Only logs a JSON type check and the device API level; it changes no state.
        testReplace();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_1, null, false);
        findView(view);
        initListView(view);
        initRefreshLayout();
        // The spinner is shown by hand because setRefreshing(true) does not fire the refresh
        // listener; the next call starts the first round.
        refreshLayout.setRefreshing(true);
        actionPullToRefresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        titleTv.setText(LanUtils.ybWord(R.string.R1218_COMMON_DEVICE));
        emptyTv.setText(LanUtils.ybWord(R.string.R1218_NO_DEVICE));

        // Set by another screen when a device was renamed; the items already in mItems are rebound
        // without a new fetch.
        if (HJDataManager.getShared().homeDeviceNameChanged) {
            HJDataManager.getShared().homeDeviceNameChanged = false;

            reloadSimple();
            LogUtil.i(TAG, "resume 小刷新");
        }

        boolean isTimeout = false;
        // lastUpdateDate is set only when a round finishes, so there is no timeout before the
        // first completed round. Example: a round finished at t=0 and a resume at t=25000 ms gives
        // 25000, which is over 20000, so a full refresh runs; at t=15000 it only logs 15 seconds.
        if (lastUpdateDate != null) {
            Calendar curDate = Calendar.getInstance();
            long oriTime = lastUpdateDate.getTimeInMillis();
            long curTime = curDate.getTimeInMillis();
            long subTime = curTime - oriTime;
            if (subTime > 20000L) {
                isTimeout = true;
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 超过20秒 需要更新");
            } else {
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 距离上次刷新 " + subTime / 1000);
            }
        }

        // A full refresh runs when the Bluetooth list differs, when the Wi-Fi list was flagged as
        // changed elsewhere, or when the 20-second window has passed.
        boolean bleChanged = checkBleDataChange();
        if (bleChanged || HJDataManager.getShared().homeWifiListChanged || isTimeout) {
            // While a request is already running, actionPullToRefresh drops the call and the flag
            // stays set; reloadDataAndRecyclerView then refreshes again.
            if (!isInRequesting) HJDataManager.getShared().homeWifiListChanged = false;
            refreshLayout.setRefreshing(true);
            actionPullToRefresh();
            LogUtil.i(TAG, "resume 大刷新");
        }
    }

    private void findView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.tab_1_recycle_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        titleTv = (TextView) view.findViewById(R.id.tab_1_title_tv);
        emptyRl = (RelativeLayout) view.findViewById(R.id.home_empty_rl);
        userIv = (ImageView) view.findViewById(R.id.tab_first_user_iv);
        addIv = (ImageView) view.findViewById(R.id.tab_1_add_iv);
        emptyTv = (TextView) view.findViewById(R.id.tab_1_empty_tv);

        // Both header buttons launch their activities with the application context from
        // YBApplication.
        addIv.setOnClickListener(actionAddBtn);
        userIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ABMeActivity.launch(YBApplication.getContext());
            }
        });
    }

    private void initListView(View view) {
        mItems = new ArrayList<>();
        // Two columns per row.
        mLayoutManager = new GridLayoutManager(view.getContext().getApplicationContext(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // mItems is replaced here, so the adapter starts on an empty list that
        // reloadDataAndRecyclerView later clears and refills in place.
        mAdapter = new CTRecyclerAdapter(mItems, view.getContext().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /* ========= 刷新comp =========*/
    private void initRefreshLayout() {
        refreshLayout.setDistanceToTriggerSync(100);// 设置手指在屏幕下拉多少距离有效
        refreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);// 设置背景色
        refreshLayout.setColorSchemeResources(R.color.color_app_theme);//设置刷新图标颜色

        // A pull-down starts a round. While one is already running the call returns at once, and
        // the spinner is cleared when that round ends.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                actionPullToRefresh();
            }
        });

    }


    /* ========= action =========*/
    View.OnClickListener actionAddBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ADSelectWayActivity.launch(YBApplication.getContext());
        }
    };

    /**
     * Compares element by element with !=, so it detects a different object in any slot but not a
     * change inside the same object. Example: both lists hold 3 items but slot 1 is a new
     * instance, so it returns true; a length difference returns true without the loop.
     */
    private boolean checkBleDataChange() {
        boolean isChanged = false;
        List<BindDeviceModel> bleArr = BleManager.getShared().hj_simpleGetCurHomeArr();
        if (bleArr.size() == mBleItems.size()) {
            for (int i = 0; i < bleArr.size(); i++) {
                if (bleArr.get(i) != mBleItems.get(i)) {
                    isChanged = true;
                    break;
                }
            }
        } else {
            isChanged = true;
        }
        return isChanged;
    }


    @Override
    public void refreshData() {
        refreshLayout.setRefreshing(true);
        actionPullToRefresh();
    }

    /* ========= 数据源 =========*/
    private void actionPullToRefresh() {
        // Guards against overlapping rounds; the flag is cleared only in reloadDataAndRecyclerView
        // once both branches have reported.
        if (isInRequesting) {
            return;
        }
        isInRequesting = true;
        mBleOk = false;
        mWifiOk = false;

        // Asks BleManager to reconnect bound lamps. Nothing reports back, so the Bluetooth branch
        // counts as done after the fixed delay below and then reads whatever list BleManager
        // holds.
        BleManager.getShared().hj_autoConnectBlueToothIfHaveBind();

        // The Handler is built on the calling thread's looper, so the delayed step runs on the UI
        // thread that started the round.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    mBleOk = true;
                    reloadDataAndRecyclerView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, YBApplication.TIME_LIST_PULLING);

        // The Wi-Fi branch finishes through NetCallBack on every outcome (success, other code,
        // parse error, network failure), so the round can always complete.
        data_loadWifiList(new NetCallBack() {
            @Override
            public void onLoadFinish() {
                try {
                    mWifiOk = true;
                    reloadDataAndRecyclerView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void data_loadWifiList(NetCallBack callBack) {
        // A new OkHttp client with HJInterceptor and a new Retrofit instance are built for each
        // request.
        Retrofit retrofit = new Retrofit.Builder()
                .client(
                        new OkHttpClient.Builder()
                                .addInterceptor(new HJInterceptor())
                                .build()
                )
                .baseUrl(YBApplication.URL_HJ_BASE) //主机地址
                .build();
        ApiService request = retrofit.create(ApiService.class);
        // Sends the stored header token and the platform string "android".
        Call<ResponseBody> call = request.wifi_device_list(HJDataManager.getHeaderToken(), "android");

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The list is cleared only once a reply with the lamp array is read, so a
                    // non-200 code or an unreadable body keeps the lamps already shown.
                    JSONObject responseJSON = new JSONObject(response.body().string());
                    final int kStatus = responseJSON.optInt("code");
                    if (kStatus == 200) {
                        JSONObject dataDict = responseJSON.optJSONObject("data");
                        if (dataDict != null) {
                            JSONArray groupArr = dataDict.optJSONArray("data");
                            if (groupArr != null) {
                                // An empty array clears the list, so the grid then shows no Wi-Fi
                                // lamps.
                                mWifItems.clear();
                                for (int i = 0; i < groupArr.length(); i++) {
                                    JSONObject deviceDic = groupArr.optJSONObject(i);
                                    BindDeviceModel model = new BindDeviceModel();
                                    model.initWifiDict(deviceDic);
                                    mWifItems.add(model);
                                }

                                HJDataManager.getShared().homeWifiItems = mWifItems;
                            }
                        }
                        if (callBack != null) {
                            callBack.onLoadFinish();
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onLoadFinish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onLoadFinish();
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (callBack != null) {
                    callBack.onLoadFinish();
                }
            }
        });
    }


    /**
     * Runs after each branch: the first caller returns early and the second does the merge.
     * Example: the Wi-Fi reply arrives first, sets mWifiOk and returns here; the delayed Bluetooth
     * step then finds both flags set and rebuilds the list.
     */
    private void reloadDataAndRecyclerView() throws JSONException {
        if (!(mBleOk && mWifiOk)) {
            LogUtil.i(TAG, "两种数据 未全部刷新");
            return;
        }
        // The timestamp, spinner and guard are reset before hj_getLatestHomeArr, which can throw,
        // so a failure there still leaves the fragment able to refresh again.
        lastUpdateDate = Calendar.getInstance();
        LogUtil.i(TAG, "两种数据 全部刷新");
        refreshLayout.setRefreshing(false);
        isInRequesting = false;

        // mBleItems now references BleManager's latest list, which the next checkBleDataChange
        // compares against.
        mBleItems = BleManager.getShared().hj_getLatestHomeArr();

        mItems.clear();
        for (BindDeviceModel bleModel : mBleItems) {
            mItems.add(bleModel);
        }
        for (BindDeviceModel wifiModel : mWifItems) {
            mItems.add(wifiModel);
        }
        // Example: 2 Bluetooth and 3 Wi-Fi lamps give 5 items and hide the empty view; 0 and 0
        // show it.
        int emptyVisible = mItems.size() != 0 ? View.INVISIBLE : View.VISIBLE;
        emptyRl.setVisibility(emptyVisible);

        mAdapter.updateData(mItems);

        // A Wi-Fi list change flagged while this round ran is fetched now.
        if (HJDataManager.getShared().homeWifiListChanged && isResumed()) {
            HJDataManager.getShared().homeWifiListChanged = false;
            refreshData();
        }
    }


    private void reloadSimple() {
        // Re-applies the empty state and rebinds the current items without any fetch.
        int emptyVisible = (mItems.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        emptyRl.setVisibility(emptyVisible);

        mAdapter.updateData(mItems);
    }

    /* ========= 测试代码 =========*/
    private void testReplace() {
        String jsonStr = "[]";
        try {
            boolean isJSONArray = new JSONArray(jsonStr) instanceof JSONArray;
            LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 类型检查 " + isJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " api：" + sdkVersion);
    }

    /**
     * Signals only that the Wi-Fi request ended and carries no result; the data is read from
     * mWifItems.
     */
    public interface NetCallBack {
        void onLoadFinish();
    }
}
