/*
 * Shows the lamp groups in a one-column list and opens a control screen for a tapped group. A
 * refresh can run on first view creation, on a pull-down, through refreshData, or in onResume when
 * HJDataManager's groupListNeedRefresh flag is set. Each refresh asks HJDataManager for the group
 * list and rebuilds GroupModel items in its callback, and isInRequesting keeps requests from
 * overlapping. A tap resolves the group's members against the Bluetooth or Wi-Fi device list and
 * toasts any that are offline. It then hands the members and the group to HJDataManager's panel
 * fields before launching a screen chosen by the group's device type.
 */
package com.prinotia.view.nav;

import android.graphics.Color;
import android.os.Bundle;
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
import com.prinotia.group.GroupEditActivity;
import com.prinotia.group.GroupListAdapter;
import com.prinotia.group.GroupModel;
import com.prinotia.hjlights.ABMeActivity;
import com.prinotia.hjlights.CT30Activity;
import com.prinotia.hjlights.CT40Activity;
import com.prinotia.hjlights.CT50Activity;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.BleManager;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabFragmentTwo extends NavBaseFragment {
    private static final String tag = TabFragmentTwo.class.getSimpleName();

    private RecyclerView mRecyclerView;

    private GroupListAdapter mAdapter;
    /**
     * GroupModel items rebuilt from each reply; the list is cleared whenever a request starts.
     */
    private List<GroupModel> mItems;
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout refreshLayout;
    private TextView titleTv;
    private ImageView userIv, addIv;
    private TextView emptyTv;
    private RelativeLayout emptyRl;

    private boolean isInRequesting;//加标记位 防止重复刷新

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItems = new ArrayList<>();

    }

    @Override
    public void onResume() {
        super.onResume();
        titleTv.setText(LanUtils.ybWord(R.string.R1218_DEVICE_GROUPING));
        emptyTv.setText(LanUtils.ybWord(R.string.R1218_NO_GROUP));

        // There is no timer here: the list is fetched on resume only when another screen set this
        // flag, and the flag is cleared first.
        if (HJDataManager.getShared().groupListNeedRefresh) {
            HJDataManager.getShared().groupListNeedRefresh = false;

            refreshLayout.setRefreshing(true);
            actionPullToRefresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_2, null, false);
        findView(view);
        initRecyclerView();
        initRefreshLayout();
        refreshLayout.setRefreshing(true);
        actionPullToRefresh();


        return view;
    }

    private void findView(View view) {
        userIv = (ImageView) view.findViewById(R.id.tab_second_user_iv);
        addIv = (ImageView) view.findViewById(R.id.tab_2_add_iv);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.gl_recycle_view);
        titleTv = (TextView) view.findViewById(R.id.tab_2_title_tv);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.gl_refresh_layout);
        emptyRl = (RelativeLayout) view.findViewById(R.id.gl_empty_rl);
        emptyTv = (TextView) view.findViewById(R.id.tab_2_empty_tv);

        userIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ABMeActivity.launch(YBApplication.getContext());
            }
        });

        addIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HJDataManager.getShared().panelGModel = null;//空代表 新建组
                GroupEditActivity.launch(v.getContext());
            }
        });
    }

    private void initRecyclerView() {
        // One column, vertical, not reversed.
        mLayoutManager = new GridLayoutManager(getContext(), 1, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new GroupListAdapter(R.layout.vh_group_cell);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // A row tap opens the group panel; the switch calls the model's updateToRemote with a null
        // argument.
        mAdapter.callback = new GroupListAdapter.GroupAdapterCallback() {
            @Override
            public void didClick(GroupModel m) {
                actionClickGroup(m);
            }

            @Override
            public void didSwitch(GroupModel m) {
                m.updateToRemote(null);
            }
        };
    }

    private void initRefreshLayout() {
        refreshLayout.setDistanceToTriggerSync(100);// 设置手指在屏幕下拉多少距离有效
        refreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);// 设置背景色
        refreshLayout.setColorSchemeResources(R.color.color_app_theme);//设置刷新图标颜色

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                actionPullToRefresh();
            }
        });
    }

    private void actionClickGroup(GroupModel model) {
        String deviceType = StrUtil.safeStr(model.group_device_type);
        List<BindDeviceModel> gArr = oth_getModelForGroupModel(model);

        // The opened screen reads the group flag, the members and the group from these shared
        // fields, so they are set before launching.
        HJDataManager.getShared().panelIsGroup = true;
        HJDataManager.getShared().panelModels = gArr;
        HJDataManager.getShared().panelGModel = model;
        // Only these three type codes open a screen; any other code leaves the panel fields set
        // but launches nothing.
        if (deviceType.equals("03")) {
            CT30Activity.launch(getContext());
        } else if (deviceType.equals("04")) {
            CT40Activity.launch(getContext());
        } else if (deviceType.equals("05")) {
            CT50Activity.launch(getContext());
        }
    }

    /**
     * Returns the group's members found in the current device list, in group order, with offline
     * ones included. Example: members A, B and C against a list holding A connected and B
     * disconnected yields [A, B]; C is dropped silently, and the toast names only B.
     */
    private List<BindDeviceModel> oth_getModelForGroupModel(GroupModel model) {
        List<BindDeviceModel> arr = new ArrayList<>();
        List<String> notFoundArr = new ArrayList<>();//记录离线的设备

        // A link type of 1 selects the Bluetooth list. Any other value uses the Wi-Fi list last
        // stored by the device tab, which may be null before that tab has loaded.
        int iBlue = StrUtil.safeInt(model.group_link_type);
        boolean isBlo = (iBlue == 1);

        List<BindDeviceModel> sourceArr;
        if (isBlo) {
            try {
                sourceArr = BleManager.getShared().hj_getLatestHomeArr();
            } catch (JSONException e) {
                e.printStackTrace();
                sourceArr = new ArrayList<>();
            }
        } else {
            sourceArr = HJDataManager.getShared().homeWifiItems;
        }
        for (int i = 0; i < model.group_member.length(); i++) {
            JSONObject deviceJson = model.group_member.optJSONObject(i);
            // Members are matched by their Wi-Fi ID against getWifiID, for Bluetooth groups too.
            String devID = deviceJson.optString("device_wifi_id");//同 wifiID
            // With a null or empty source nothing is matched and no toast is shown.
            if (sourceArr != null && sourceArr.size() > 0) {
                for (BindDeviceModel tDevice : sourceArr) {
                    if (tDevice.getWifiID().equals(devID)) {
                        arr.add(tDevice);
                        // Offline means no peripheral or no connection for Bluetooth, and an
                        // onlineStatus of 0 for Wi-Fi.
                        if (isBlo) {
                            if (tDevice.peripheral == null || !BleManager.isConnected(tDevice.peripheral)) {
                                notFoundArr.add(StrUtil.safeStr(tDevice.getWifiID()));
                            }
                        } else {
                            if (StrUtil.safeInt(tDevice.onlineStatus) == 0) {
                                notFoundArr.add(StrUtil.safeStr(tDevice.getWifiID()));
                            }
                        }
                        // Only the first device with a matching ID is taken.
                        break;
                    }
                }
            }
        }

        if (notFoundArr.size() > 0) {
            // All offline IDs go into one comma-joined toast, worded for a lost Bluetooth link or
            // for a dropped network connection.
            String nStr = String.join(",", notFoundArr);
            if (isBlo) {
                nStr = "设备" + nStr + " 已断开蓝牙";
            } else {
                nStr = "设备" + nStr + " 已掉线";
            }
            ToastUtil.showToast(YBApplication.getContext(), nStr);
        }

        return arr;
    }


    @Override
    public void refreshData() {
        refreshLayout.setRefreshing(true);
        actionPullToRefresh();
    }

    /* ========= 数据源 =========*/
    private void actionPullToRefresh() {
        // Only the callback below clears this flag, so pulls made before the reply arrives are
        // ignored.
        if (isInRequesting) return;
        isInRequesting = true;
        // The old items are dropped before the request, so the callback builds the list from the
        // reply alone.
        mItems.clear();
        HJDataManager.data_requestGroupList(new HJDataManager.DataGroupCallback() {
            @Override
            public void didGetList(JSONArray arr) {
                refreshLayout.setRefreshing(false);

                // instanceof is false for null, so a null reply leaves the list empty and shows
                // the empty view.
                if (arr instanceof JSONArray) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject tempDic = (JSONObject) arr.opt(i);
                        GroupModel model = new GroupModel(tempDic);
                        // Edge flags for the adapter: with 3 groups, index 0 is first and index 2
                        // is last; a single group is both.
                        model.isFirstOne = (i == 0);
                        model.isLastOne = (i == arr.length() - 1);
                        mItems.add(model);
                    }
                }
                int emptyVisible = mItems.size() != 0 ? View.INVISIBLE : View.VISIBLE;
                emptyRl.setVisibility(emptyVisible);

                mAdapter.updateListDate(mItems);
                isInRequesting = false;
            }
        });
    }


    /**
     * Re-applies the empty state and rebinds the current items without any fetch.
     */
    private void reloadSimple() {
        int emptyVisible = (mItems.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        emptyRl.setVisibility(emptyVisible);

        mAdapter.updateListDate(mItems);
    }


}
