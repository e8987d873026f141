/*
 * Lists coins and narrows them as the user types: the coins in FetchCoinsTask.sCoins are copied
 * into mItems when the view is built, and each text change passes the whole search text to the
 * adapter's filter.
 */
package com.taltatia.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.model.CoinModel;
import com.prinotia.model.adapter.SearchAdapter;
import com.prinotia.nouse.FetchCoinsTask;
import com.prinotia.util.LogUtil;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity {
    private static final String tag = SearchActivity.class.getSimpleName();
    private ListView mListView;
    private EditText editsearch;
    private ArrayList<CoinModel> mItems = new ArrayList<>();
    private SearchAdapter adapter;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, SearchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_activity_search);
        initView();
        // Runs after initView because the listener uses editsearch and adapter, which initView
        // assigns.
        initData();
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.search_listview);
        editsearch = (EditText) findViewById(R.id.search_auto_text);
        LogUtil.i(tag, "s coins = " + FetchCoinsTask.sCoins);
        // Copies the static list's contents at creation, so coins added to it later are not shown
        // until the activity is created again.
        mItems.addAll(FetchCoinsTask.sCoins);
        adapter = new SearchAdapter(this, mItems);
        mListView.setAdapter(adapter);
    }

    private void initData() {

        editsearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editsearch.getText().toString();
                // Called after every edit, including one that empties the field, with the full
                // current text.
                adapter.filter(text);
            }
        });
    }
}
