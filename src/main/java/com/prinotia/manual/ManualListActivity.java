/*
 * Lists the manual articles and opens one when it is tapped. onCreate shows the spinner and starts
 * a load, and a pull-to-refresh starts the same load. The isInRequesting flag lets only one
 * request run at a time. The callback turns each JSON entry into a ManualListModel, marks
 * alternate rows for a darker background, toggles the empty view, and hands the list to the
 * adapter. A tap stores the chosen model in HJDataManager's shared manualCurModel, which
 * ManualDetailActivity then reads, so the store must happen before the launch.
 */
package com.prinotia.manual;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class ManualListActivity extends BaseActivity {
    private static final String tag = ManualListActivity.class.getSimpleName();
    public static void launch(Context context) {
        Intent intent = new Intent(context, ManualListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ManualListAdapter mAdapter;
    private List<ManualListModel> mItems;

    /**
     * This is true from the moment a request starts until its callback runs, and while it is true
     * further refresh calls return without doing anything.
     */
    private boolean isInRequesting;

    private SwipeRefreshLayout refreshLayout;

    private TextView titleTv;
    private RelativeLayout emptyRl;
    private TextView emptyTv;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItems = new ArrayList<ManualListModel>();
        setContentView(R.layout.activity_ab_manuallist);
        findView();
        initRecyclerView();
        initRefreshLayout();
        // Setting the spinner by hand is needed here because a refresh started from code, rather
        // than by a swipe, does not show the indicator on its own.
        refreshLayout.setRefreshing(true);
        actionPullToRefresh();

    }

    @Override
    public void onResume() {
        super.onResume();
        titleTv.setText(LanUtils.ybWord(R.string.R1218_SET_MANUAL));
        emptyTv.setText("");
    }

    private void findView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.ml_recycle_view);
        titleTv=findViewById(R.id.ml_title_tv);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.ml_refresh_layout);
        emptyRl=findViewById(R.id.ml_empty_rl);
        emptyTv=findViewById(R.id.tab_2_empty_tv);
    }



    private void initRecyclerView() {
        // A GridLayoutManager with a span count of 1 in the vertical direction lays the rows out
        // as a plain single-column list.
        mLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ManualListAdapter(R.layout.vh_manual_cell);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter.callback =new ManualListAdapter.ManualAdapterCallback() {
            @Override
            public void didClick(ManualListModel model) {
                actionManualModel(model);

            }
        };

    }


    private void initRefreshLayout() {
        // The user must drag 100 (in the layout's units) before a refresh fires.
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


    private void actionManualModel(ManualListModel md) {
        // The model has to be stored before the launch, because ManualDetailActivity reads
        // manualCurModel in its onCreate.
        HJDataManager.getShared().manualCurModel=md;
        ManualDetailActivity.launch(ManualListActivity.this);
    }


    private void actionPullToRefresh() {
        if (isInRequesting) {
            return;
        }
        isInRequesting = true;

        // The old items are dropped before the request goes out, so the rows shown on screen are
        // replaced only when the callback calls updateListDate.
        mItems.clear();

        HJDataManager.data_requestManualList(new HJDataManager.DataManualCallback() {
            @Override
            public void didGetList(JSONArray response) {
                refreshLayout.setRefreshing(false);

                // The instanceof check is also false for null, so a null response skips the loop
                // and leaves the list empty, which then shows the empty view.
                if (response instanceof JSONArray) {
                    for (int i=0; i< response.length(); i++) {
                        // Each element is cast straight to JSONObject, so the response is expected
                        // to be an array of objects, one per article.
                        JSONObject jso = (JSONObject) response.opt(i);
                        ManualListModel listModel = new ManualListModel(jso);
                        // Rows at even indexes get the deep background, so rows 0, 2 and 4 are
                        // shaded and rows 1, 3 and 5 are white.
                        listModel.isDeepBgColor = i%2==0;
                        mItems.add(listModel);
                    }
                }
                // INVISIBLE hides the empty view but keeps its space in the layout, whereas GONE
                // would remove it from the layout.
                emptyRl.setVisibility(mItems.size()==0 ? View.VISIBLE : View.INVISIBLE);
                mAdapter.updateListDate(mItems);

                // The flag is cleared only inside this callback, so any refresh attempted before
                // the response arrives is ignored.
                isInRequesting = false;
            }
        });

    }


    private void reloadSimple() {
        emptyRl.setVisibility(mItems.size()==0 ? View.VISIBLE : View.INVISIBLE);
        mAdapter.updateListDate(mItems);
    }

    public void actionTouchBackBtn(View view) {
        finish();
    }
}
