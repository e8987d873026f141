/*
 * Runs the sign-up screen: the user picks email or phone registration, requests a verification
 * code, then submits account, code and password. findView wires the views and builds the tappable
 * agreement text, onCreate flips the mode once so the screen opens in email mode, and onResume
 * relabels views in the current language. The code request and the register request each build a
 * Retrofit client, show the loading overlay and parse the JSON reply, treating code 200 as
 * success. A successful code request starts a once-per-second countdown on codeBtn, and that count
 * also blocks repeat requests until it falls to zero or below.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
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
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;
import com.prinotia.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ULRegisterActivity extends BaseActivity {
    private static final String TAG = ULRegisterActivity.class.getSimpleName();

    /**
     * Starts the screen from any Context; FLAG_ACTIVITY_NEW_TASK is what lets a non-activity
     * context, such as the application, start an activity.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, ULRegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ul_register);

        // findView must run before the mode toggle below, since that toggle writes into the views
        // it looks up.
        findView();
        initScreenWidth();
        // isWayMail starts false, so this single toggle makes it true and the screen opens in
        // email mode with the area code hidden.
        actionTouchChangeWayBtn(changeBtn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer post UI updates after the screen is gone.
        closeTimer();
    }

    private RelativeLayout circleLoadingRl;
    private Button changeBtn;
    private TextView titleLab;
    private ImageView accountHeadIv;
    private TextView accountHeadTv;
    private EditText accountEt;
    private EditText smsEt;
    private EditText pwdEt;
    private TextView areaCodeTv;
    private ImageView dotIv;
    private TextView agreeTv;
    private Button codeBtn;
    private TextView codeHeadTv;
    private TextView pwdHeadTv;
    private Button mainBtn;

    /**
     * Looks up every view into its field, builds the agreement line and sets the code button's
     * initial label; the mode-dependent texts are set by actionTouchChangeWayBtn and the
     * language-dependent ones by onResume.
     */
    private void findView() {
        changeBtn = (Button) findViewById(R.id.register_change_btn);
        titleLab = (TextView) findViewById(R.id.register_main_name);
        accountHeadIv = (ImageView) findViewById(R.id.register_input1_head_icon);
        accountHeadTv = (TextView) findViewById(R.id.register_input1_head_tv);
        accountEt = (EditText) findViewById(R.id.register_input1_et);
        smsEt = (EditText) findViewById(R.id.register_input2_et);
        pwdEt = (EditText) findViewById(R.id.register_input3_et);
        areaCodeTv = (TextView) findViewById(R.id.register_area_code_tv);
        dotIv = (ImageView) findViewById(R.id.register_agree_check_icon);
        codeBtn = (Button) findViewById(R.id.register_forget_btn);
        codeHeadTv = (TextView) findViewById(R.id.register_input2_head_tv);
        pwdHeadTv = (TextView) findViewById(R.id.register_input3_head_tv);
        mainBtn = (Button) findViewById(R.id.register_main_btn);
        circleLoadingRl = (RelativeLayout) findViewById(R.id.re_progress_circular);

        agreeTv = (TextView) findViewById(R.id.register_agree_tv);
        initAgreeTv();
        codeBtn.setText(LanUtils.ybWord(R.string.R1218_GET));
    }

    /**
     * Fills the agreement template with the two agreement names, then turns each name into a link
     * that has no underline, uses the theme colour and opens its URL through ACTION_VIEW. Each
     * span starts at the first occurrence of its name in the formatted text; for example, a name
     * of length 8 found at index 12 gets the span from 12 to 20. An empty name gets no span.
     */
    private void initAgreeTv() {
        String allText = LanUtils.ybWord(R.string.R1218_I_HAVE);
        String userAgreement = LanUtils.ybWord(R.string.R1218_USER_AGREEMENT);
        String privacyAgreement = LanUtils.ybWord(R.string.R1218_PRIVACY_AGREEMENT);
        String readAndAgreeStr = String.format(allText, userAgreement, privacyAgreement);
        Spanny spanny = new Spanny(readAndAgreeStr, new StyleSpan(Typeface.NORMAL));

        if (userAgreement.length() > 0) {
            ClickableSpan clickableSpan1 = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 1");

                    Uri uri = Uri.parse(YBApplication.URL_AGREEMENT);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(YBApplication.getContext(), R.color.color_app_theme));
                }
            };
            int start = readAndAgreeStr.indexOf(userAgreement);
            int end = userAgreement.length() + start;
            spanny.setSpan(clickableSpan1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (privacyAgreement.length() > 0) {
            ClickableSpan clickableSpan2 = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 2");

                    Uri uri = Uri.parse(YBApplication.URL_PRIVACY);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(YBApplication.getContext(), R.color.color_app_theme));
                }
            };

            int start = readAndAgreeStr.indexOf(privacyAgreement);
            int end = privacyAgreement.length() + start;
            spanny.setSpan(clickableSpan2, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Without LinkMovementMethod the TextView would ignore taps on the ClickableSpans.
        agreeTv.setMovementMethod(LinkMovementMethod.getInstance());
        agreeTv.setText(spanny);
    }

    private int screenWidth;
    private void initScreenWidth() {
        screenWidth = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not once, so the texts follow a language picked elsewhere while
        // this screen sat in the back stack.
        changeBtn.setVisibility(LanUtils.isChineseAppLanguage(YBApplication.getContext()) ? View.VISIBLE : View.INVISIBLE);  // 选其他语言后，就去掉切换页面功能
        titleLab.setText(LanUtils.ybWord(R.string.R1218_SIGN_UP_CP));
        codeHeadTv.setText(LanUtils.ybWord(R.string.R1218_VERIFICATION_CODE));
        smsEt.setHint(LanUtils.ybWord(R.string.R1218_PLEASE_ENTER));
        pwdEt.setHint(LanUtils.ybWord(R.string.R1218_ENTER_PASSWORD_CP));
        pwdHeadTv.setText(LanUtils.ybWord(R.string.R1218_PASSWORD));
        mainBtn.setText(LanUtils.ybWord(R.string.R1218_SIGN_UP));
    }

    private Timer smsTimer;
    private int timerCount;
    /**
     * Restarts the countdown at 60. With no initial delay the first tick fires at once and shows
     * 59s, then one tick per second counts down to 0s. The tick that takes the count to -1 stops
     * the timer and restores the Get label and the dark text colour. Any older timer is cancelled
     * first so that two never tick at once.
     */
    private void startTimer() {
        if (smsTimer != null) {
            smsTimer.cancel();
        }

        this.timerCount = 60;
        smsTimer = new Timer();
        smsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The count is only touched on the UI thread, so an old tick cannot write over the
                // count a new countdown has just set.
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
     * Cancels the countdown if one was ever started, without clearing the field or timerCount.
     * Timer.cancel has no effect on a timer that is already cancelled, so a later call from
     * onDestroy does nothing more.
     */
    private void closeTimer() {
        if (smsTimer != null) {
            smsTimer.cancel();
        }
    }

    public void actionTouchBackBtn(View v) {
        finish();
    }

    /**
     * Ignored while a countdown is above zero. timerCount starts at 0 and ends at -1, so the first
     * request and any request after a finished countdown go through.
     */
    public void actionTouchSmsSendBtn(View v) {
        if (timerCount > 0) return;

        // An empty account shows its current hint, which is the email or phone prompt set by the
        // mode toggle.
        if (accountEt.getText().toString().length() == 0) {
            ToastUtil.showToast(YBApplication.getContext(), accountEt.getHint());
            return;
        }

        // A fresh OkHttp client with HJInterceptor and a fresh Retrofit service are built on each
        // tap.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new HJInterceptor())
                .build();
        ApiService apiService = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build().create(ApiService.class);

        // Email mode asks for an email code for the account text; phone mode also sends the area
        // code shown in areaCodeTv.
        Call<ResponseBody> responseBodyCall = isWayMail ?
                apiService.code_email(HJDataManager.getHeaderToken(), accountEt.getText().toString(), "1", YBApplication.PARA_PLATFORM) :
                apiService.code_sms(HJDataManager.getHeaderToken(), accountEt.getText().toString(), "1", areaCodeTv.getText().toString(), YBApplication.PARA_PLATFORM);
        circleLoadingRl.setVisibility(View.VISIBLE);

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                circleLoadingRl.setVisibility(View.INVISIBLE);

                try {
                    // A null body or text that is not JSON throws and lands in the catch below,
                    // which shows the generic network error; any code other than 200 shows the
                    // server's message instead.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.optInt("code") == 200) {
                        // Only a successful reply starts the countdown, so a failed request leaves
                        // the button ready for another try.
                        startTimer();
                    } else {
                        String msg = jsonObject.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), msg);
                    }
                } catch (Exception e) {
                    ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                circleLoadingRl.setVisibility(View.INVISIBLE);
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
            }
        });
    }

    /**
     * Only shows a toast; this screen never changes the area code text.
     */
    public void actionTouchAreaCode(View v) {
        ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_CHINESE_MAINLAND));
    }

    private boolean isWayMail;
    /**
     * Flips between email and phone mode and swaps the icon, label, hint and area code visibility
     * to match; text already typed into the account field is kept.
     */
    public void actionTouchChangeWayBtn(View v) {
        isWayMail = !isWayMail;

        if (isWayMail) {
            changeBtn.setText(LanUtils.ybWord(R.string.R1218_MOBILE_REGISTRATION));
            accountHeadIv.setImageResource(R.drawable.login_mail);
            accountHeadTv.setText(LanUtils.ybWord(R.string.R1218_EMAIL));
            accountEt.setHint(LanUtils.ybWord(R.string.R1218_ENTER_EMAIL));
            areaCodeTv.setVisibility(View.GONE);
        } else {
            changeBtn.setText(LanUtils.ybWord(R.string.R1218_EMAIL_REGISTRATION));
            accountHeadIv.setImageResource(R.drawable.login_phone);
            accountHeadTv.setText(LanUtils.ybWord(R.string.R1218_PHONE_NUMBER));
            accountEt.setHint(LanUtils.ybWord(R.string.R1218_ENTER_PHONE));
            areaCodeTv.setVisibility(View.VISIBLE);
        }
    }

    private boolean isDotChecked;
    /**
     * Toggles the agreement checkbox; actionTouchMainBtn refuses to send while it is unchecked.
     */
    public void actionTouchDotBtn(View v) {
        isDotChecked = !isDotChecked;

        if (isDotChecked) {
            dotIv.setImageResource(R.drawable.agreement_check_yes);
        } else {
            dotIv.setImageResource(R.drawable.agreement_check_no_);
        }
    }

    /**
     * Checks account, code and password for emptiness in that order and shows the first empty
     * field's hint, then requires the agreement box; only then is the request sent.
     */
    public void actionTouchMainBtn(View v) {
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

        if (!isDotChecked) {
            // The prompt for an unchecked box reuses the user agreement name.
            ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_USER_AGREEMENT));
            return;
        }

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new HJInterceptor())
                .build();
        ApiService apiService = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build().create(ApiService.class);


        // The phone variant adds the area code between password and code; the email variant sends
        // account, password and code.
        Call<ResponseBody> responseBodyCall = isWayMail ?
                apiService.user_email_register(HJDataManager.getHeaderToken(), accountEt.getText().toString(), pwdEt.getText().toString(), smsEt.getText().toString(), YBApplication.PARA_PLATFORM) :
                apiService.user_mobile_register(HJDataManager.getHeaderToken(), accountEt.getText().toString(), pwdEt.getText().toString(), areaCodeTv.getText().toString(), smsEt.getText().toString(), YBApplication.PARA_PLATFORM);
        circleLoadingRl.setVisibility(View.VISIBLE);

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                circleLoadingRl.setVisibility(View.INVISIBLE);

                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.optInt("code") == 200) {
                        // A 200 code in the body counts as success; registerSucceed then shows a
                        // toast and closes the screen.
                        registerSucceed();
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
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                circleLoadingRl.setVisibility(View.INVISIBLE);
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
            }
        });
    }

    /**
     * Shows the success toast and finishes this activity; any running countdown is stopped by
     * onDestroy.
     */
    private void registerSucceed() {
        ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_SUCCEED));
        finish();
    }
}
