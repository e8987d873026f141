/*
 * Lists the Bluetooth devices gathered by the shared BleManager scan as a two-column grid. Tapping
 * a device that is already bound only shows a toast. Tapping any other device stores it as the
 * current device on HJDataManager, then continues either to Wi-Fi selection or to naming,
 * depending on the flag given at launch.
 */
package com.prinotia.hjlights;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.model.adapter.ADRecyclerAdapter;
import com.prinotia.util.BleManager;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

//蓝牙列表模块
public class ADBleListActivity extends BaseActivity {

    /**
     * This key string matches the one in ADBleWaitActivity, which forwards its own flag here.
     */
    private static final String   EXTRA_WIFI = "is_wifi_way";
    private TextView              titleTv;
    private boolean               isWifi;
    private RecyclerView          mRecyclerView;
    private ADRecyclerAdapter     mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private List<BindDeviceModel> list;

    public static void launch(Context context, boolean isWifi) {
        Intent intent = new Intent(context, ADBleListActivity.class);
        intent.putExtra(EXTRA_WIFI, isWifi);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_blelist);
        initExtraData();
        // findView must run before initListData, which attaches the layout manager and adapter to
        // the bound RecyclerView.
        findView();
        initListData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        titleTv.setText(LanUtils.ybWord(R.string.R1218_SELECT_DEVICE));
    }

    private void initExtraData() {
        isWifi = getIntent().getBooleanExtra(EXTRA_WIFI, false);
    }

    private void findView() {
        mRecyclerView = findViewById(R.id.bl_recycle_view);
        titleTv = findViewById(R.id.bl_title_tv);
    }

    private void initListData() {
        list = new ArrayList<>();
        // The discovered devices are copied once, on create; devices found later by the scan do
        // not appear until the screen is opened again.
        for (BluetoothDevice device : BleManager.getShared().discoverDevices) {
            BindDeviceModel model = new BindDeviceModel();
            model.initBleDevice(device);
            list.add(model);
        }

        // The span count of 2 gives two device cards per row.
        mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ADRecyclerAdapter(list, getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());//设置动画效果
        // The callback is set after the adapter is attached, and every tap is routed to
        // actionClickItem.
        mAdapter.callBack = new ADRecyclerAdapter.ADAdapterCallBack() {
            @Override
            public void didClickItem(BindDeviceModel model) {
                ADBleListActivity.this.actionClickItem(model);
            }
        };

    }

    private void actionClickItem(BindDeviceModel model) {
        // A bound device is rejected before the current device is changed, so the earlier
        // selection stays in place.
        if (model.checkIsBind()) {
            ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_BOUND));
            return;
        }
        // The current device is stored before launching the next screen, so that screen can read
        // it from HJDataManager.
        HJDataManager.getShared().setCurDeviceModel(model);
        if (isWifi) {
            ADWifiSelectActivity.launch(ADBleListActivity.this);
        } else {
            ADSetNameActivity.launch(ADBleListActivity.this, false);
        }
    }

    public void actionTouchBackBtn(View view) {
        ADBleListActivity.this.finish();
    }
}
