/*
 * Splash screen that shows loading text, waits two seconds after creation, and then opens
 * ABMainActivity. isRequesting keeps a second wait from being queued while one is pending. The
 * retry handler resets the text and asks for the wait again.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;

public class ABFirstActivity extends BaseActivity {

    private int screenWidth;
    private TextView tipLab;
    private boolean isRequesting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ab_first);

        findView();
        initScreenWidth();
        dataRequestConfig();
    }

    private void findView() {
        tipLab  = (TextView) findViewById(R.id.first_tip_tv);
    }

    private void initScreenWidth () {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tipLab.setText("加载中...");
    }

    private void dataRequestConfig() {
        // While a wait is pending, calls return here, so a retry tap then only resets the text.
        if (isRequesting) {
            return;
        }
        isRequesting = true;
        // The Handler is created in onCreate or a click handler, both on the main thread, so
        // configOK also runs there 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                configOK();
            }
        },2000);
    }
    private void configOK(){
        // Cleared before navigating so a later retry can schedule a new wait.
        isRequesting = false;
        startActivity(new Intent(this,ABMainActivity.class));
    }
    private void configFailed(){
        isRequesting = false;
        tipLab.setText("网络错误,点我重试");
        tipLab.setVisibility(View.VISIBLE);
    }

    public void actionTouchRetry(View view){
        tipLab.setText("加载中...");
        dataRequestConfig();
    }
}
