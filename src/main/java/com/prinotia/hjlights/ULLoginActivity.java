/*
 * Runs a sign-in screen that takes an email or a phone number plus a password and posts them with
 * Retrofit. onCreate binds the views and builds the agreement text with two tappable links. It
 * then flips the login mode once, so the screen opens in email mode, and a second later shows a
 * privacy dialog; refusing that dialog quits the app. actionTouchMainBtn checks the fields and the
 * agreement dot, then picks the email or phone call from isWayMail. A reply code of 200 passes its
 * data object to loginSucceed, which stores the token and login flags, asks for user info and
 * closes the screen.
 */
package com.prinotia.hjlights;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.binaryfork.spanny.Spanny;
import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.http.ApiService;
import com.prinotia.http.HJInterceptor;
import com.prinotia.util.FastSP;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;
import com.prinotia.util.QuitAppUtil;
import com.prinotia.util.ToastUtil;
import com.prinotia.util.WebSocketManager;
import com.prinotia.view.nav.ToolPrivacyDialog;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ULLoginActivity extends BaseActivity {

    private static final String TAG = ULLoginActivity.class.getSimpleName();

    private TextView navRegLab, titleLab, pwdHeadTv, areaCodeTv, accountHeadTv;
    private EditText accountEt, pwdEt;
    private Button changebtn, mainBtn, forgetBtn;
    private ImageView dotIv, accountHeadIv;
    private TextView agreeTv;
    private RelativeLayout circleLoadingRl;

    private int screenWidth;
    /**
     * Starts false, so the login request is refused until the dot has been tapped an odd number of
     * times.
     */
    private boolean isDotChecked;
    /**
     * True means email login. It starts false, but onCreate toggles it once, so the screen opens
     * in email mode.
     */
    private boolean isWayMail;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
     * Activity, such as the application context.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, ULLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ul_login);
        findView();
        initScreenWidth();
        // Toggling here moves isWayMail from its default false to true and fills in the email
        // labels. changebtn is passed only to satisfy the View parameter, which the method does
        // not read.
        actionTouchChangeWayBtn(changebtn);

        // The no-argument Handler posts to the looper of the thread running onCreate, which is the
        // main thread, so the dialog is shown there about 1000 ms after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                actionShowPrivacyAlert();
            }
        }, 1000);
    }

    private void findView() {
        navRegLab = findViewById(R.id.login_register_btn);
        titleLab = findViewById(R.id.login_main_name);
        accountEt = findViewById(R.id.login_input1_et);
        pwdEt = findViewById(R.id.login_input2_et);
        changebtn = findViewById(R.id.login_change_way_btn);
        accountHeadIv = findViewById(R.id.login_input1_head_icon);
        accountHeadTv = findViewById(R.id.login_input1_head_tv);
        pwdHeadTv = findViewById(R.id.login_input2_head_tv);
        areaCodeTv = findViewById(R.id.login_area_code_tv);
        dotIv = findViewById(R.id.login_agree_check_icon);
        circleLoadingRl = findViewById(R.id.sn_progress_circular);
        agreeTv = findViewById(R.id.login_agree_tv);
        mainBtn = findViewById(R.id.login_main_btn);
        forgetBtn = findViewById(R.id.login_forget_btn);

        // Must run after agreeTv has been bound above, since initAgreeTv writes into it.
        initAgreeTv();

        // Tapping the area code only shows a toast. Its text is still sent unchanged with every
        // phone login.
        areaCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_CHINESE_MAINLAND));
            }
        });
    }

    private void initAgreeTv() {

        String allText = LanUtils.ybWord(R.string.R1218_I_HAVE);
        String userAgreement = LanUtils.ybWord(R.string.R1218_USER_AGREEMENT);
        String privacyAgreement = LanUtils.ybWord(R.string.R1218_PRIVACY_AGREEMENT);

        String readAndAgreeStr = String.format(allText, userAgreement, privacyAgreement);
        Spanny spanny = new Spanny(readAndAgreeStr, new StyleSpan(Typeface.NORMAL));
        // An empty label gets no span, which avoids making a zero-length clickable range.
        if (userAgreement.length() > 0) {

            int start = readAndAgreeStr.indexOf(userAgreement);
            int end = start + userAgreement.length();
            spanny.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The stack frame at index 0 is the method that creates the Throwable, so the
                    // log names onClick.
                    LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 1");

                    Uri uri = Uri.parse("https://legal.example/note/2471900");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(YBApplication.getContext(), R.color.color_app_theme));
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (privacyAgreement.length() > 0) {

            int start = readAndAgreeStr.indexOf(privacyAgreement);
            int end = start + privacyAgreement.length();
            spanny.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 2");

                    Uri uri = Uri.parse("https://legal.example/note/2470812");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(YBApplication.getContext(), R.color.color_app_theme));
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpans, and
        // the links would not respond.
        agreeTv.setMovementMethod(LinkMovementMethod.getInstance());
        agreeTv.setText(spanny);
    }

    private void initScreenWidth() {
        // Stores the width of the default display in pixels.
        screenWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
        // The labels are set on every resume rather than once, so a language change made on
        // another screen shows up when the user comes back.
        navRegLab.setText(LanUtils.ybWord(R.string.R1218_SIGN_UP));
        titleLab.setText(LanUtils.ybWord(R.string.R1218_LOG_IN));
        pwdHeadTv.setText(LanUtils.ybWord(R.string.R1218_PASSWORD));
        pwdEt.setHint(LanUtils.ybWord(R.string.R1218_ENTER_PASSWORD));
        mainBtn.setText(LanUtils.ybWord(R.string.R1218_LOG_IN));
        forgetBtn.setText(LanUtils.ybWord(R.string.R1218_RESET_PASSWORD));

        // INVISIBLE keeps the button's layout space. Because onCreate has already switched to
        // email mode, users outside the Chinese app language cannot leave email login.
        int vis = LanUtils.isChineseAppLanguage(YBApplication.getContext()) ? View.VISIBLE : View.INVISIBLE;
        changebtn.setVisibility(vis);
    }

    private void actionShowPrivacyAlert() {

        ToolPrivacyDialog privacyDialog = new ToolPrivacyDialog(ULLoginActivity.this, false);
        privacyDialog.showDialog(new ToolPrivacyDialog.ToolPrivacyCallback() {
            @Override
            public void onConfirmFinish(boolean isOk) {

                // declining the privacy terms quits the app
                if (!isOk) {

                    // The application's current activity is used rather than this screen, and
                    // nothing is quit when it is null.
                    Activity activity = YBApplication.getCurrentActivity();
                    if(activity != null){
                        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "退出app");
                        QuitAppUtil.justQuit(activity, null);
                    }

                }
            }
        });
    }

    private void refreshUI() {

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //判断是否为返回键

        if(keyCode == KeyEvent.KEYCODE_BACK){

            // Back is consumed here: QuitAppUtil handles it, and returning true stops the default
            // finish of this screen.
            QuitAppUtil.quitApp(this, new QuitAppUtil.QuitAppListener() {
                @Override
                public void quitApp(Context context) {
                    LogUtil.i(context, LanUtils.ybWord(R.string.R1218_BACK));
                }
            });
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void actionTouchRegisterBtn(View view) {
        ULRegisterActivity.launch(view.getContext());
    }

    public void actionTouchForgetBtn(View view) {
        ULForgetActivity.launch(view.getContext());
    }

    public void actionTouchChangeWayBtn(View view) {

        // Each tap flips the mode, and the branch below rewrites the icon, label and hint for the
        // new mode.
        isWayMail = !isWayMail;

        if (isWayMail) {
            changebtn.setText(LanUtils.ybWord(R.string.R1218_MOBILE_PHONE));
            accountHeadIv.setImageResource(R.drawable.login_mail);
            accountHeadTv.setText(LanUtils.ybWord(R.string.R1218_EMAIL));
            accountEt.setHint(LanUtils.ybWord(R.string.R1218_ENTER_EMAIL));
            // The area code is sent only with the phone request, so it is hidden in email mode.
            areaCodeTv.setVisibility(View.GONE);
        } else {
            changebtn.setText(LanUtils.ybWord(R.string.R1218_EMAIL_LOGIN));
            accountHeadIv.setImageResource(R.drawable.login_phone);
            accountHeadTv.setText(LanUtils.ybWord(R.string.R1218_PHONE_NUMBER));
            accountEt.setHint(LanUtils.ybWord(R.string.R1218_ENTER_PHONE));
            areaCodeTv.setVisibility(View.VISIBLE);
        }

    }

    public void actionTouchDotBtn(View view) {

        // The checked state lives only in this field; the icon just mirrors it.
        isDotChecked = !isDotChecked;
        if (isDotChecked) {
            dotIv.setImageResource(R.drawable.agreement_check_yes);
        } else {
            dotIv.setImageResource(R.drawable.agreement_check_no_);
        }

    }

    public void actionTouchMainBtn(View view) {

        // Checks run in order: account, then password, then agreement. The first failure stops the
        // request, and the field's hint is reused as the toast text, so the toast names the empty
        // field.
        if (accountEt.getText().toString().length() == 0) {
            ToastUtil.showToast(YBApplication.getContext(), accountEt.getHint());
            return;
        }
        if (pwdEt.getText().toString().length() == 0) {
            ToastUtil.showToast(YBApplication.getContext(), pwdEt.getHint());
            return;
        }
        if (!isDotChecked) {
            ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_USER_AGREEMENT));
            return;
        }

        //请求
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build();
        Retrofit retrofit = new Retrofit.Builder().client(client).baseUrl(YBApplication.URL_HJ_BASE).build();
        ApiService service = retrofit.create(ApiService.class);
        String token = HJDataManager.getHeaderToken();
        // Both calls send the header token, the account text, the password and the literal
        // "android"; the phone call also sends the area code text.
        final Call<ResponseBody> call = isWayMail ?
                                        service.user_email_login(token, accountEt.getText().toString(), pwdEt.getText().toString(), "android") :
                                        service.user_pwd_login(token, accountEt.getText().toString(), pwdEt.getText().toString(), areaCodeTv.getText().toString(), "android");

        // The spinner is shown before enqueue and hidden again in both onResponse and onFailure,
        // so every outcome clears it.
        circleLoadingRl.setVisibility(View.VISIBLE);
        // On Android, Retrofit delivers these callbacks on the main thread, which is why they can
        // change views directly.
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                ULLoginActivity.this.circleLoadingRl.setVisibility(View.INVISIBLE);

                try {
                    // A missing body, bad JSON, or a throw inside loginSucceed all land in the
                    // catch below, which shows the network-error toast.
                    JSONObject json = new JSONObject(response.body().string());
                    // optInt gives 0 when "code" is absent, so such a reply takes the else branch
                    // and toasts "message", which optString turns into an empty string if it is
                    // missing.
                    int code = json.optInt("code");
                    if (code == 200) {
                        JSONObject data = json.optJSONObject("data");
                        loginSucceed(data);

                    } else {
                        String msg = json.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                ULLoginActivity.this.circleLoadingRl.setVisibility(View.INVISIBLE);
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
            }
        });

    }

    /**
     * Runs only after a reply with code 200. Nothing checks the token: optString stores an empty
     * string when "access_token" is absent.
     */
    private void loginSucceed(JSONObject data) {

        String token = data.optString("access_token");
        FastSP.setToken(token);
        FastSP.setIsLogin(true);
        FastSP.setIsEmail(isWayMail);
        // Marks the home WiFi list as changed on the shared data manager.
        HJDataManager.getShared().homeWifiListChanged = true;

        // The WebSocket updates its user id and connects only after the user info request reports
        // success.
        HJDataManager.data_requestUserInfo(new HJDataManager.UserInfoCallback(){
            @Override
            public void onRequestOk(boolean ok) {
                if(ok){
                    WebSocketManager.getShared().ws_updateUserid();
                    WebSocketManager.getShared().ws_connectServer();
                }
            }
        });

        // finish is called right after the user info request starts, without waiting for its
        // callback. That callback touches only WebSocketManager, not this screen's views.
        finish();
    }

}
