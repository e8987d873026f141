/*
 * Shows the user's DIY effects fetched from the server, one PanelDiyModel per JSON object, and
 * loads them again when the user pulls down or when the shared needs-refresh flag is set at
 * resume. The flag sits on HJDataManager's shared instance: the edit screen sets it after a save
 * attempt or a delete, and this screen clears it before fetching. An empty result shows the empty
 * view, and the add button opens the editor with no model.
 */
package com.prinotia.diy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiyListActivity extends BaseActivity {

    private static final String TAG = DiyListActivity.class.getSimpleName();
    private static final String EXTRA_GROUP = "EXTRA_GROUP";
    public static void launch(Context context, boolean group) {
        Intent intent = new Intent(context, DiyListActivity.class);
        intent.putExtra(EXTRA_GROUP, group);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private DiyListAdapter mAdapter;
    private List<PanelDiyModel> mItems;

    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout emptyRl;
    private boolean isGroup;
    private Button mainBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diy_list);

        initExtraData();
        mItems = new ArrayList<>();
        // Set before the first onResume, so the first load on opening takes the same path as later
        // reloads.
        HJDataManager.getShared().diyListNeedRefresh = true;
        findView();
        initListView();
        initRefreshLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(HJDataManager.getShared().diyListNeedRefresh){
            // Cleared before the request, so a flag set while the request runs causes another load
            // on the next resume.
            HJDataManager.getShared().diyListNeedRefresh = false;
            // setRefreshing shows the spinner for a load the user did not start by swiping. It
            // does not call the refresh listener, so the fetch is started directly.
            refreshLayout.setRefreshing(true);
            actionPullToRefresh();
        }
    }

    private void initExtraData() {
        Intent intent = getIntent();
        isGroup = intent.getBooleanExtra(EXTRA_GROUP, false);
    }

    private void findView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.diy_recycle_view);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.diy_refresh_layout);
        emptyRl = (RelativeLayout)findViewById(R.id.diy_empty_rl);
        mainBtn = (Button)findViewById(R.id.diy_main_btn);

        mainBtn.setText(LanUtils.ybWord(R.string.R1218_ADD_DIY));
    }

    private void initListView() {
        // A one-column grid, in effect a vertical list.
        mLayoutManager = new GridLayoutManager(DiyListActivity.this, 1);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new DiyListAdapter(mItems, DiyListActivity.this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void initRefreshLayout() {
        // The pull distance is given in pixels.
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

    public void actionTouchBackBtn(View view) {
        finish();
    }

    // 添加一个DIY
    public void actionMainBtn(View view) {
        // A null model opens the editor in add mode.
        DiyEditActivity.launch(DiyListActivity.this, null);
    }

    private void actionPullToRefresh() {
        // The shown rows stay until the answer: the list is cleared and refilled in the callback,
        // right before the adapter is told. A null result therefore leaves the list empty and
        // shows the empty view.
        HJDataManager.data_requestDiyList(new HJDataManager.DataDiyCallback() {
            @Override
            public void didGetList(JSONArray listData) {
                refreshLayout.setRefreshing(false);
                mItems.clear();
                if(listData instanceof JSONArray){
                    for (int i = 0; i < listData.length(); i++) {
                        JSONObject obj = (JSONObject)listData.opt(i);
                        PanelDiyModel model = new PanelDiyModel(obj);
                        mItems.add(model);
                    }
                }
                // Set after the refill, so the empty view matches the rows the adapter is about to
                // show.
                emptyRl.setVisibility(mItems.size()==0?View.VISIBLE:View.INVISIBLE);
                mAdapter.updateData(mItems);
            }
        });
    }

    private void reloadSimple() {
        emptyRl.setVisibility(mItems.size()==0?View.VISIBLE:View.INVISIBLE);
        mAdapter.updateData(mItems);
    }

}
