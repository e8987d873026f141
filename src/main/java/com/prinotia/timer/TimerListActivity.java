/*
 * Shows the user's timers as a single-column list, reloads them through
 * TimerUtils.checkTimerValid, and opens TimerEditActivity to add or edit one. The list mItems is
 * shared: the adapter displays it, and before the edit screen opens it is stored with the chosen
 * model in the HJDataManager singleton. A shared timerListNeedRefresh flag decides whether
 * onResume reloads. onCreate sets it, so the first resume always loads, and anything else that
 * sets it causes a reload on the next resume. A switch tap flips the model in its row, and the
 * whole list is then pushed through TimerUtils.updateTimerList.
 */
package com.prinotia.timer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class TimerListActivity extends BaseActivity {
    private static final String TAG = TimerListActivity.class.getSimpleName();

    /**
     * Starts the screen from any Context; FLAG_ACTIVITY_NEW_TASK is needed when the context is not
     * an Activity, such as the application context.
     */
    public static void launch(Context context) {
        Intent i = new Intent(context, TimerListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private RelativeLayout emptyRl;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView mRecyclerView;
    private TimerListAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Backing list given to the adapter at construction and refilled in place by each refresh.
     */
    private List<TimerListModel> mItems;
    private TextView titleTv;
    private Button mainBtn;
    private boolean isGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_list);

        mItems = new ArrayList<>();
        // Forces the first onResume to load the list.
        HJDataManager.getShared().timerListNeedRefresh = true;

        findView();
        initListView();
        initRefreshLayout();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(HJDataManager.getShared().timerListNeedRefresh == true){
            // The flag is cleared before loading, so one set yields one reload. The spinner is
            // shown by hand because setRefreshing does not call onRefresh.
            HJDataManager.getShared().timerListNeedRefresh = false;
            refreshLayout.setRefreshing(true);
            actionPullToRefresh();
        }
    }

    private void findView(){
        mRecyclerView = (RecyclerView) findViewById(R.id.timer_recycle_view);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.timer_refresh_layout);
        emptyRl = (RelativeLayout) findViewById(R.id.timer_empty_rl);
        titleTv = (TextView)findViewById(R.id.timer_title_tv);
        mainBtn = (Button)findViewById(R.id.timer_main_btn);
        titleTv.setText(LanUtils.ybWord(R.string.R1218_TIMING));
        mainBtn.setText(LanUtils.ybWord(R.string.R1218_ADD));
    }

    private void initListView() {

        // A span count of 1 makes the grid lay out as a vertical one-column list.
        mLayoutManager = new GridLayoutManager(this, 1);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new TimerListAdapter(R.layout.vh_timer_cell, mItems);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter.callback = new TimerListAdapter.TimerAdapterCallback() {
            @Override
            public void didTouchModel(TimerListModel model) {
                // The edit screen gets the list and the tapped model through the singleton rather
                // than through intent extras.
                HJDataManager.getShared().timerModels = mItems;
                HJDataManager.getShared().timerCurModel = model;

                TimerEditActivity.launch(YBApplication.getContext());
            }

            @Override
            public void didTouchSwitch(TimerListModel model) {
                // The adapter has already flipped isSwitchOn on the model, so the full list, with
                // that change, is sent with no result callback.
                TimerUtils.updateTimerList(mItems, null);
            }
        };
    }

    private void initRefreshLayout(){
        refreshLayout.setDistanceToTriggerSync(100);
        refreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        refreshLayout.setColorSchemeResources(R.color.color_app_theme);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                actionPullToRefresh();
            }
        });
    }

    public void actionTouchBackBtn(View v){
        finish();
    }

    public void actionMainBtn(View v){
        // On a BLE panel the limit is five timers: with 4 items the add goes ahead, and with 5 it
        // stops here with a toast.
        if ((HJDataManager.getShared().panelIsBle()) && (mItems.size() > 4)) {
            ToastUtil.showToast(YBApplication.getContext(), "超过最大数量");
            return;
        }
        HJDataManager.getShared().timerModels = mItems;
        // Clears any model left from an earlier row tap before the edit screen opens.
        HJDataManager.getShared().timerCurModel = null;

        TimerEditActivity.launch(YBApplication.getContext());
    }

    //下拉刷新
    private void actionPullToRefresh(){
        // Emptied before the check starts; the callback refills the same list object that the
        // adapter holds.
        mItems.clear();

        TimerUtils.checkTimerValid(new TimerUtils.TimerCheckCallback() {
            @Override
            public void onTimerValidResult(boolean isValidList, List<TimerListModel> resultList) {
                // Stops the spinner for both manual pulls and the flag-driven load in onResume.
                refreshLayout.setRefreshing(false);
                // A null result leaves the list empty, which shows the empty-state view.
                if (resultList != null) {
                    for (TimerListModel aModel : resultList) {
                        mItems.add(aModel);
                    }
                }
                // INVISIBLE keeps the empty view's space in the layout.
                emptyRl.setVisibility((mItems.size() == 0) ? View.VISIBLE : View.INVISIBLE);
                mAdapter.updateListDate(mItems);
            }
        });
    }

    /**
     * Redraws from mItems as it is, without calling TimerUtils.
     */
    private void reloadSimple() {
        emptyRl.setVisibility((mItems.size() == 0) ? View.VISIBLE : View.INVISIBLE);
        mAdapter.updateListDate(mItems);
    }
}
