/*
 * Shows a pull-to-refresh list of news items fetched over HTTP. Creating the view starts an
 * automatic refresh that calls requestData(true), and the adapter's load-more callback calls
 * requestData(false). Both share mItems, the adapter and the isRequesting flag, so only one
 * request runs at a time. Each response is parsed from JSON into NewsModel entries appended to
 * mItems. When an error leaves nothing shown, a tappable network view appears that either opens
 * system settings or retries.
 */
package com.taltatia.view;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draberix.light.R;
import com.taltatia.base.BaseFragment;
import com.prinotia.http.ApiService;
import com.prinotia.model.NewsModel;
import com.prinotia.model.adapter.NewsAdapter;
import com.prinotia.nouse.NetUtil;
import com.prinotia.util.LogUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ContentFragment extends BaseFragment {
    public static final String KEY_TYPE = "key_type";
    public static final int TYPE_NEWS = 0;
    public static final int TYPE_WEIBO = 1;
    public static final int TYPE_TWITTER = 2;

    private static final String tag = ContentFragment.class.getSimpleName();

    private PtrClassicFrameLayout mPtrLayout;
    private ListView mListView;
    private List<NewsModel> mItems = new ArrayList<>();
    private NewsAdapter mAdapter;

    private int mResType;
    private boolean isRequesting = false;
    private TextView mNetworkView;

    /**
     * The type is kept in the fragment arguments, so onCreate can read it back even when the
     * system recreates the fragment.
     */
    public static ContentFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        ContentFragment fragment = new ContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResType = getArguments().getInt(KEY_TYPE);
        LogUtil.i(tag, "onCreate res type = " + mResType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so layout parameters from the container are not applied to
        // the root view.
        View view = inflater.inflate(R.layout.z_content_fragment, null, false);
        initView(view);
        // Starts the pull header animation and, through the handler set in initView, the first
        // requestData(true).
        mPtrLayout.autoRefresh();
        return view;
    }

    private void initView(View view) {
        mPtrLayout = (PtrClassicFrameLayout) view.findViewById(R.id.store_house_ptr_frame);
        mNetworkView = (TextView) view.findViewById(R.id.network_tv);
        mListView = (ListView) view.findViewById(R.id.content_listview);
        mNetworkView.setVisibility(View.GONE);
        mNetworkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network, a tap opens the system settings screen; with one, it retries
                // by refreshing.
                if (!NetUtil.isNetworkAvailable(v.getContext())) {
                    try {
                        Intent gpsOptionsIntent = new Intent(Settings.ACTION_SETTINGS);
                        v.getContext().startActivity(gpsOptionsIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    mPtrLayout.autoRefresh();
                }
            }
        });
        mAdapter = new NewsAdapter(getContext(), mItems);
        mAdapter.setListener(new NewsAdapter.LoadMoreListener() {
            @Override
            public void loadMore() {
                requestData(false);
            }
        });
        mListView.setAdapter(mAdapter);

        PtrHandler ptrHandler = new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                requestData(true);
            }
        };
        mPtrLayout.setPtrHandler(ptrHandler);
    }

    private void requestData(final boolean pull_request) {
        if (mNetworkView.getVisibility() == View.VISIBLE) {
            // The network view is hidden even when the call below is dropped because a request is
            // already running.
            mNetworkView.setVisibility(View.GONE);
        }
        // A load-more raised while a refresh is in flight, or the reverse, is ignored; the flag is
        // reset in both callbacks.
        if (isRequesting) return;
        isRequesting = true;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://service.news.example")
                .build();
        ApiService apiService = retrofit.create(ApiService.class);
        // A refresh starts from the first item, loading more continues after the items already shown
        Call<ResponseBody> call = apiService.list_news(pull_request ? 0 : mItems.size(), 20);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Reset first so that a parsing failure below does not block later requests.
                isRequesting = false;
                // Old items are cleared only once a response arrives, so a refresh that gets no
                // response keeps the current list.
                if (pull_request) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
                LogUtil.i(tag, "onResponse");
                // After a refresh that cannot be parsed the list stays empty, because it was
                // cleared above, and the error view shows as it does on a failure.
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Items come from the "news" array inside the "res" object; if either is
                    // missing, or Retrofit returns a null body for an error status, a null is
                    // dereferenced and the catch below handles it.
                    JSONArray jsonArray = jsonObject.optJSONObject("res").optJSONArray("news");
                    LogUtil.i(tag, "onResponse json array = " + jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject item = jsonArray.optJSONObject(i);
                        // optString yields an empty string for a missing name or title, so such
                        // items are still added.
                        NewsModel model = new NewsModel(item.optString("name"), item.optString("title"));
                        mItems.add(model);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Items appended before the exception stay in the list, and the error view
                    // appears only when none are shown.
                    if (mItems.isEmpty()) {
                        mNetworkView.setVisibility(View.VISIBLE);
                    }
                }
                mAdapter.notifyDataSetChanged();
                // Ends the pull header animation whether parsing succeeded or not.
                mPtrLayout.refreshComplete();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                isRequesting = false;
                LogUtil.i(tag, "onFailure Throwable == " + t);
                mPtrLayout.refreshComplete();
                // After a failed load-more the existing items stay visible and no error view is
                // shown.
                if (mItems == null || mItems.isEmpty()) {
                    mNetworkView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
