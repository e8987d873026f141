/*
 * Shows one manual article: the model the list screen stored in the shared HJDataManager is read
 * once in onCreate, its title fills a text view, and its HTML content is rendered in a WebView.
 * All the text is filled in onResume, so it is applied again each time the screen comes back into
 * view. If no model was stored, only the screen heading is set.
 */
package com.prinotia.manual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;

public class ManualDetailActivity extends BaseActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen. The article
     * itself is not passed in the intent; it must be put in manualCurModel before this is called.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, ManualDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private ManualListModel mModel;

    private TextView titleTv;

    private TextView nameTv;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ab_manualdetail);

        // The model is captured only here, so a later change to manualCurModel does not affect a
        // screen that is already open.
        mModel= HJDataManager.getShared().manualCurModel;
        findView();
        initViewData();


    }
    private void findView(){
        titleTv=findViewById(R.id.md_title_tv);
        nameTv=findViewById(R.id.md_name_tv);
        webView=findViewById(R.id.md_wv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        titleTv.setText(LanUtils.ybWord(R.string.R1218_SET_MANUAL));

        if (mModel!=null){
            nameTv.setText(mModel.title);
            // A title longer than 15 characters is left-aligned and a shorter one is centred; for
            // example, a 20-character title gives Gravity.LEFT. A null title counts as length 0.
            boolean isLongTitle =StrUtil.safeStr(mModel.title).length()>15;
            nameTv.setGravity(isLongTitle ? Gravity.LEFT:Gravity.CENTER);
            String content = mModel.content ;
            if (StrUtil.safeStr(content).length()>0) {
                // The HTML is Base64-encoded and loaded with the "base64" encoding, so characters
                // such as '#' or '%' in the content cannot be misread as URL syntax. getBytes uses
                // the platform default charset, and NO_PADDING drops the trailing '=' signs.
                String modelContent = Base64.encodeToString(content.getBytes(), Base64.NO_PADDING);
                webView.loadData(modelContent, "text/html", "base64");
            }
        }
    }

    private void initViewData() {
    }
    public void actionTouchBackBtn(View view) {
        finish();
    }
}
