/*
 * Resets a forgotten password by email or by phone: the user enters the account, asks for a
 * verification code, then submits the code with a new password. A boolean mode flag, toggled by
 * the change button, decides which Retrofit endpoints both requests use and whether the area code
 * is shown and sent. A successful code request starts a one-second Timer countdown that labels the
 * code button and blocks new requests until it runs out; onDestroy cancels the timer. A reply with
 * JSON code 200 to the reset request toasts success and closes the screen, while every other
 * outcome toasts a message and stays.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.http.ApiService;
import com.prinotia.http.HJInterceptor;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;
import com.prinotia.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

public class ULForgetActivity extends BaseActivity {

    private static final String TAG = ULForgetActivity.class.getSimpleName();
    private Button changeBtn;
    private TextView areaCodeTv;
    private TextView titleLab;
    private ImageView accountHeadIv;
    private TextView accountHeadTv;
    private TextView codeHeadTv;
    private TextView pwdHeadTv;
    private EditText accountEt;
    private EditText smsEt;
    private EditText pwdEt;
    private Button codeBtn;
    private Button mainBtn;
    private int screenWidth;

    /**
     * False when the activity is created; onCreate flips it once, so the screen opens in email
     * mode.
     */
    private boolean isWayMail;
    private Timer smsTimer;
    /**
     * Seconds left in the countdown; it is 0 before any code request and -1 after a countdown has
     * run out.
     */
    private int timerCount;
    private RelativeLayout circleLoadingRl;

    public static void launch(Context context) {
        Intent intent = new Intent(context, ULForgetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ul_forget);
        findView();
        initScreenWidth();
        // Called with changeBtn only to reuse the toggle; it needs findView to have run, and it
        // turns the initial false into email mode.
        actionTouchChangeWayBtn(changeBtn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread so no further ticks post to this finished activity.
        closeTimer();
    }

    private void findView() {
        changeBtn = (Button) findViewById(R.id.forget_change_btn);
        titleLab = (TextView) findViewById(R.id.forget_main_name);
        accountHeadIv = (ImageView) findViewById(R.id.forget_input1_head_icon);
        accountHeadTv = (TextView) findViewById(R.id.forget_input1_head_tv);
        accountEt = (EditText) findViewById(R.id.forget_input1_et);
        smsEt = (EditText) findViewById(R.id.forget_input2_et);
        pwdEt = (EditText) findViewById(R.id.forget_input3_et);
        areaCodeTv = (TextView) findViewById(R.id.forget_area_code_tv);
        codeBtn = (Button) findViewById(R.id.forget_forget_btn);
        circleLoadingRl = (RelativeLayout) findViewById(R.id.re_progress_circular);
        codeHeadTv = (TextView) findViewById(R.id.forget_input2_head_tv);
        pwdHeadTv = (TextView) findViewById(R.id.forget_input3_head_tv);
        mainBtn = (Button) findViewById(R.id.forget_main_btn);
        codeBtn.setText(LanUtils.ybWord(R.string.R1218_GET));
    }

    /**
     * Reads the default display's width in pixels into screenWidth.
     */
    private void initScreenWidth() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The mode switch is visible only when the app language is Chinese; otherwise it is
        // invisible and takes no taps, so the screen stays in email mode.
        changeBtn.setVisibility(LanUtils.isChineseAppLanguage(YBApplication.getContext()) ? View.VISIBLE : View.INVISIBLE);
        // The account heading and hint are not set here; actionTouchChangeWayBtn writes them for
        // the current mode.
        titleLab.setText(LanUtils.ybWord(R.string.R1218_RETRIEVE_PASSWORD));
        codeHeadTv.setText(LanUtils.ybWord(R.string.R1218_VERIFICATION_CODE));
        smsEt.setHint(LanUtils.ybWord(R.string.R1218_PLEASE_ENTER));
        pwdEt.setHint(LanUtils.ybWord(R.string.R1218_ENTER_PASSWORD_CP));
        pwdHeadTv.setText(LanUtils.ybWord(R.string.R1218_PASSWORD));
        mainBtn.setText(LanUtils.ybWord(R.string.R1218_RESET_PASSWORD_CP));
    }

    /**
     * Restarts the countdown; any running timer is cancelled first, so two timers never tick the
     * same count.
     */
    private void startTimer() {
        if (smsTimer != null) {
            smsTimer.cancel();
        }
        // With delay 0 and a 1000 ms period, the first tick runs at once and the button reads 59s,
        // then 58s and so on. The tick after 0s takes the count to -1, cancels the timer and
        // restores the Get label, about 60 seconds after the start.
        timerCount = 60;
        smsTimer = new Timer();
        smsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The count and the button are only touched on the UI thread, hence runOnUiThread,
                // so an old tick cannot write over the count a new countdown has just set.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timerCount--;
                        LogUtil.i(TAG, "还有多少秒：" + timerCount + "  " + Thread.currentThread().getName());
                        if (timerCount < 0) {
                            closeTimer();
                            codeBtn.setText(LanUtils.ybWord(R.string.R1218_GET));
                            codeBtn.setTextColor(Color.parseColor("#2F3E58"));
                        } else {
                            codeBtn.setText(timerCount + "s");
                            codeBtn.setTextColor(ContextCompat.getColor(YBApplication.getContext(), R.color.color_app_theme));
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Cancels without clearing smsTimer; later calls to Timer.cancel have no effect, so onDestroy
     * can call this after a countdown has already stopped it.
     */
    private void closeTimer() {
        if (smsTimer != null) {
            smsTimer.cancel();
        }
    }


    public void actionTouchBackBtn(View view) {
        finish();
    }

    public void actionTouchSmsSendBtn(View view) {
        // Blocks a new request while counting down; at 0 (shown as 0s) or at -1, a new code may be
        // requested.
        if (timerCount > 0) {
            return;
        }
        // Only emptiness is checked; no format check is made on the email address or phone number.
        if (accountEt.getText().toString().length() == 0) {
            ToastUtil.showToast(YBApplication.getContext(), accountEt.getHint());
            return;
        }
        // 获取验证码
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build();
        Retrofit retrofit = new Retrofit.Builder().client(client).baseUrl(YBApplication.URL_HJ_BASE).build();
        ApiService apiService = retrofit.create(ApiService.class);
        retrofit2.Call<ResponseBody> hcall;
        // The mode picks the endpoint; both calls pass the same fixed "3" argument, and only the
        // phone request sends the area code text.
        if (isWayMail) {
            hcall = apiService.code_email(
                    HJDataManager.getHeaderToken(),
                    accountEt.getText().toString(), "3", "android"
            );
        } else {
            hcall = apiService.code_sms(
                    HJDataManager.getHeaderToken(),
                    accountEt.getText().toString(),
                    "3", areaCodeTv.getText().toString(),
                    "android"
            );
        }

        // The overlay is shown before enqueue and hidden first in each callback, whatever the
        // outcome.
        circleLoadingRl.setVisibility(View.VISIBLE);
        hcall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                circleLoadingRl.setVisibility(View.INVISIBLE);
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Only a reply with code 200 starts the countdown; an error reply or a failure
                    // leaves timerCount as it was, so the user can try again at once.
                    if (jsonObject.optInt("code") != 200) {
                        String msg = jsonObject.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), msg);
                    } else {
                        startTimer();
                    }
                } catch (Exception e) {
                    ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                circleLoadingRl.setVisibility(View.INVISIBLE);
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
            }
        });
    }

    /**
     * Tapping the area code only shows a toast; nothing in this class changes the text of
     * areaCodeTv.
     */
    public void actionTouchAreaCode(View view) {
        ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_CHINESE_MAINLAND));
    }

    /**
     * Each call flips the mode and rewrites the account icon, heading and hint to match it; the
     * entered text is kept, so an address typed before switching stays in the field.
     */
    public void actionTouchChangeWayBtn(View view) {
        isWayMail = !isWayMail;
        if (isWayMail) {
            changeBtn.setText(LanUtils.ybWord(R.string.R1218_USE_PHONE));
            accountHeadIv.setImageResource(R.drawable.login_mail);
            accountHeadTv.setText(LanUtils.ybWord(R.string.R1218_EMAIL));
            accountEt.setHint(LanUtils.ybWord(R.string.R1218_ENTER_EMAIL));
            // GONE removes the area code from the layout in email mode; in phone mode it is shown
            // and its text is sent.
            areaCodeTv.setVisibility(View.GONE);
        } else {
            changeBtn.setText(LanUtils.ybWord(R.string.R1218_USE_EMAIL));
            accountHeadIv.setImageResource(R.drawable.login_phone);
            accountHeadTv.setText(LanUtils.ybWord(R.string.R1218_PHONE_NUMBER));
            accountEt.setHint(LanUtils.ybWord(R.string.R1218_ENTER_PHONE));
            areaCodeTv.setVisibility(View.VISIBLE);
        }
    }


    public void actionTouchMainBtn(View view) {
        // Fields are checked in screen order, and the first empty one's hint becomes the toast;
        // the countdown state is not consulted here.
        if (accountEt.getText().toString().length() == 0) {
            ToastUtil.showToast(YBApplication.getContext(), accountEt.getHint());
            return;
        }
        if (smsEt.getText().toString().length() == 0) {
            ToastUtil.showToast(YBApplication.getContext(), smsEt.getHint());
            return;
        }
        if (pwdEt.getText().toString().length() == 0) {
            ToastUtil.showToast(YBApplication.getContext(), pwdEt.getHint());
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build();
        Retrofit retrofit = new Retrofit.Builder().client(client).baseUrl(YBApplication.URL_HJ_BASE).build();
        ApiService apiService = retrofit.create(ApiService.class);
        retrofit2.Call<ResponseBody> hcall;
        // The same mode flag as the code request picks the endpoint, so switching mode after
        // requesting a code sends the reset to the other endpoint.
        if (isWayMail) {
            hcall = apiService.user_email_forget(
                    HJDataManager.getHeaderToken(),
                    accountEt.getText().toString(),
                    pwdEt.getText().toString(),
                    smsEt.getText().toString(),
                    "android"
            );
        } else {
            hcall = apiService.user_mobile_forget(
                    HJDataManager.getHeaderToken(),
                    accountEt.getText().toString(),
                    pwdEt.getText().toString(),
                    areaCodeTv.getText().toString(),
                    smsEt.getText().toString(),
                    "android"
            );
        }


        circleLoadingRl.setVisibility(View.VISIBLE);
        hcall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                circleLoadingRl.setVisibility(View.INVISIBLE);
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // optInt yields 0 for a missing or non-numeric code, which counts as an error
                    // and toasts message, which is empty when absent.
                    if (jsonObject.optInt("code") == 200) {
                        resetSucceed();
                    } else {
                        String msg = jsonObject.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                circleLoadingRl.setVisibility(View.INVISIBLE);
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
            }
        });

    }

    /**
     * Closing the activity runs onDestroy, which cancels any countdown still running.
     */
    private void resetSucceed() {
        ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_SUCCEED));
        finish();
    }

}
