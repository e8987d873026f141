/*
 * Collects the name and password of the Wi-Fi network the device should join, stores them on the
 * shared BindDeviceModel, and opens ADSetNameActivity in Wi-Fi mode. On the first resume it reads
 * the phone's current connection and fills in the SSID, locking the field. If no SSID is known, a
 * dialog offers a delayed retry or manual entry, and only the manual choice makes the field
 * editable.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;
import com.prinotia.view.nav.ToolConfirmDialog;

// 选择wifi页面
public class ADWifiSelectActivity extends BaseActivity {
    private static final String TAG = ADWifiSelectActivity.class.getSimpleName();
    /**
     * Set on the first onResume so that SSID detection runs once; later resumes only refresh the
     * labels.
     */
    private boolean firstLoad;// 第一次加载
    private boolean isPwdHide;

    private TextView tipTv;
    private TextView curWifiTv;
    private EditText ssidEt;
    private EditText pwdEt;
    private TextView mainBtn;
    private ImageView eyeImg;


    /******************** 系统响应 ********************/
    public static void launch(Context context) {
        Intent intent = new Intent(context, ADWifiSelectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_wifiselect);
        // The password starts masked, matching the login_eye_hide state that actionTouchEyeBtn
        // toggles from.
        isPwdHide = true;
        findView();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Labels are set on every resume from LanUtils rather than from the layout.
        tipTv.setText(LanUtils.ybWord(R.string.R1218_THIS_DEVICE));
        curWifiTv.setText(LanUtils.ybWord(R.string.R1218_CURRENT_WIFI));

        ssidEt.setHint(LanUtils.ybWord(R.string.R1218_WIFI_NAME));
        pwdEt.setHint(LanUtils.ybWord(R.string.R1218_ENTER_PASSWORD));

        mainBtn.setText(LanUtils.ybWord(R.string.R1218_NEXT_STEP));

        if (!firstLoad) {
            firstLoad = true;
            initCurSsidName();
        }
    }
    private void findView() {
        eyeImg = (ImageView)findViewById(R.id.ws_eye_img);
        ssidEt = (EditText)findViewById(R.id.ws_input_ssid);
        pwdEt = (EditText)findViewById(R.id.sw_input_pwd);
        tipTv = (TextView)findViewById(R.id.ws_tip_tv);
        curWifiTv = (TextView)findViewById(R.id.ws_cur_tip_tv);
        mainBtn = (TextView) findViewById(R.id.ws_main_btn_tv);
    }

    // 设置当前ssid
    private void initCurSsidName() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // Android reports "<unknown ssid>" when the network name is not available to the app.
        if (wifiManager == null || info.getSSID().equals("<unknown ssid>")) {
            showNoSSidDialog();
            return;
        }

        String ssid = info.getSSID();
        // Android wraps UTF-8 SSIDs in double quotes; the pattern strips one leading and one
        // trailing quote, so "\"Home\"" becomes Home.
        ssid = ssid.replaceAll("^\"|\"$", "");

        ssidEt.setText(ssid);
        // A detected SSID is locked against editing; only the manual choice in showNoSSidDialog
        // unlocks it.
        ssidEt.setFocusable(false);
    }

    private void showNoSSidDialog() {
        String title = "未获取到当前wifi信息";
        String tip = "";
        String leftTip = "手动输入";
        String rightTip = "重试";
        ToolConfirmDialog dialog = new ToolConfirmDialog(this, true, title, tip, leftTip, rightTip);
        dialog.showDialog(new ToolConfirmDialog.ToolConfirmCallback() {
            @Override
            public void onConfirmFinish(boolean isConfirm) {
                // A confirm result retries detection after 1 second, which can show this dialog
                // again; any other result makes the SSID field editable for typing.
                if (isConfirm) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initCurSsidName();
                        }
                    }, 1000);
                } else {
                    ssidEt.setFocusableInTouchMode(true);
                }
            }
        });
    }

    /******************** 交互 ********************/
    public void actionTouchEyeBtn(View sender) {
        // PasswordTransformationMethod masks the text, while HideReturnsTransformationMethod shows
        // it in plain characters.
        isPwdHide = !isPwdHide;
        eyeImg.setImageResource(isPwdHide ? R.drawable.login_eye_hide : R.drawable.login_eye_show);
        if(isPwdHide) {
            pwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            pwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }
    public void actionTouchBackBtn(View sender) {
        finish();
    }
    public void actionTouchMainBtn(View sender) {
        // Each field's hint doubles as the toast text telling the user what is missing.
        if (StrUtil.isEmpty(ssidEt.getText().toString())) {
            ToastUtil.showToast(YBApplication.getContext(), ssidEt.getHint().toString());
            return;
        }
        if (StrUtil.isEmpty(pwdEt.getText().toString())) {
            ToastUtil.showToast(YBApplication.getContext(), pwdEt.getHint().toString());
            return;
        }

        // These values stay on the shared model for ADSetNameActivity, whose wifi_2_setWifiInfo
        // sends them to the device.
        BindDeviceModel model = HJDataManager.getShared().getCurDeviceModel();
        model.wifiSSid = ssidEt.getText().toString();
        model.wifiPwd = pwdEt.getText().toString();

        ADSetNameActivity.launch(this, true);
    }

    public void actionDebugFillPwd(View sender) {
    }
}
