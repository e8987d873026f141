/*
 * Shows a waiting screen while the shared BleManager scans for Bluetooth devices. The scan starts
 * on create, and a delayed runnable on the screen's Handler then opens the device list, passing on
 * the Wi-Fi flag.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.draberix.light.R;
import com.hjq.shape.layout.ShapeRelativeLayout;
import com.taltatia.base.BaseActivity;
import com.prinotia.util.BleManager;
import com.prinotia.util.LanUtils;

//蓝牙等待模块
public class ADBleWaitActivity extends BaseActivity {

    private static final String EXTRA_WIFI = "is_wifi_way";
    private TextView            tipTv;
    private boolean             isWifi;
    ShapeRelativeLayout circularProgressView;
    /**
     * Kept in a field so onDestroy can cancel the pending list launch; it is always set during
     * onCreate, before onDestroy can run.
     */
    private Handler             handler;

    public static void launch(Context context, boolean isWifi) {
        Intent intent = new Intent(context, ADBleWaitActivity.class);
        intent.putExtra(EXTRA_WIFI, isWifi);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_blewait);
        initBaseData();
        findView();
        showProgressDialog();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every callback and message queued on this handler, including the
        // pending list launch.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tipTv.setText(LanUtils.ybWord(R.string.R1218_DO_NOT));

    }

    private void findView() {
        tipTv = findViewById(R.id.bw_tip_tv);
        circularProgressView = findViewById(R.id.bw_progress_circular);
    }

    private void initBaseData() {
        isWifi = getIntent().getBooleanExtra(EXTRA_WIFI, false);
        // The scan starts before the timer is posted, so the whole TIME_BLE_SCAN window counts
        // toward discovery.
        BleManager.getShared().scan_start();
    }

    /**
     * After a fixed 3000 ms the list opens with whatever has been discovered so far, unless this
     * screen was closed first. There is no early exit on the first device found.
     */
    private void showProgressDialog() {
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ADBleWaitActivity.this.circularProgressView.setVisibility(View.INVISIBLE);
                ADBleWaitActivity.this.actionGoNextActivity();
            }
        }, YBApplication.TIME_BLE_SCAN);
    }

    private void actionGoNextActivity() {
        // The list is launched with the application context, which works because its launch method
        // adds the new-task flag. This screen is not finished, so going back from the list returns
        // here.
        ADBleListActivity.launch(YBApplication.getContext(), isWifi);
    }

    public void actionTouchBackBtn(View view) {
        ADBleWaitActivity.this.finish();
    }

}
