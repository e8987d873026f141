/*
 * Shows the signed-in user's account screen: seven rows filled from the stored user info JSON,
 * with taps on five of them leading to password change, the language picker, the manual list,
 * feedback and a privacy page. Sign-out asks for confirmation, then calls the logout endpoint
 * through Retrofit, and every outcome ends in justLogOut, which clears stored user info, closes
 * the shared socket and finishes the screen. A language change stores the chosen index, applies it
 * app-wide, raises two refresh flags on the shared HJDataManager, and finishes the screen after a
 * 2000 ms spinner. Row labels are filled once in onCreate, while the title and button texts are
 * reset on every onResume.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.http.ApiService;
import com.prinotia.http.HJInterceptor;
import com.prinotia.manual.ManualListActivity;
import com.prinotia.util.CtxUtil;
import com.prinotia.util.FastSP;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;
import com.prinotia.util.ToastUtil;
import com.prinotia.util.WebSocketManager;
import com.prinotia.util.custom.LL_ABKeyRow;
import com.prinotia.view.nav.ToolConfirmDialog;
import com.prinotia.view.nav.ToolInputDialog;
import com.prinotia.view.nav.ToolLanguageDialog;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

//我的模块
public class ABMeActivity extends BaseActivity {
    
    private TextView           titleTv;
    /**
     * Rows 1 and 4 (account and version) are display-only and get no click listener; rows 2, 3, 5,
     * 6 and 7 open other screens or dialogs.
     */
    private LL_ABKeyRow        keyView1;
    private LL_ABKeyRow        keyView2;
    private LL_ABKeyRow        keyView3;
    private LL_ABKeyRow        keyView4;
    private LL_ABKeyRow        keyView5;
    private LL_ABKeyRow        keyView6;
    private LL_ABKeyRow        keyView7;
    private Button             mainBtn;
    private Button             rmBtn;
    /**
     * One spinner overlay is shared by the logout request, the account-removal wait and the
     * language change, so each flow must hide it again on every exit path.
     */
    private RelativeLayout     circleLoadingRl;
    private int                screenWidth;
    
    public static void launch(Context context) {
        Intent intent = new Intent(context, ABMeActivity.class);
        // The new-task flag lets callers start this screen from a non-Activity context, such as
        // the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ab_me);
        // Order matters: findView must bind the rows before initViewData and initLanguageValue
        // write into them. initLanguageValue also runs after initViewData, which gives row 3 an
        // empty value, so the language name is the last value written.
        findView();
        initViewData();
        initScreenWidth();
        initLanguageValue();
    }
    
    private void findView() {
        titleTv = findViewById(R.id.me_title_tv);
        keyView1 = findViewById(R.id.me_row1_rl);
        keyView2 = findViewById(R.id.me_row2_rl);
        keyView3 = findViewById(R.id.me_row3_rl);
        keyView4 = findViewById(R.id.me_row4_rl);
        keyView5 = findViewById(R.id.me_row5_rl);
        keyView6 = findViewById(R.id.me_row6_rl);
        keyView7 = findViewById(R.id.me_row7_rl);
        mainBtn = findViewById(R.id.me_main_btn);
        rmBtn = findViewById(R.id.me_delete_btn);
        circleLoadingRl = findViewById(R.id.sn_progress_circular);
        
        // Only rows with a follow-up action get listeners here; the sign-out, remove and back
        // buttons are wired through public View-taking methods, the form used for layout onClick
        // handlers.
        keyView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ULChangePwdActivity.launch(view.getContext());
            }
        });
        keyView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ABMeActivity.this.showLanguageAlert();
            }
        });
        keyView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ABMeActivity.this.actionGoManual();
            }
        });
        keyView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ABMeActivity.this.actionGoFeedback();
            }
        });
        keyView7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ABMeActivity.this.actionGoPrivacy();
            }
        });
    }
    
    private void initViewData() {
        // Calling length() requires getUsrInfo to return a string. An empty string skips all
        // filling, so every row keeps its layout default.
        String userInfoStr = FastSP.getUsrInfo();
        if (userInfoStr.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(userInfoStr);
                // The stored email flag picks which JSON field names the account; optString yields
                // an empty string when that field is absent.
                String usrName = FastSP.getIsEmail() ? jsonObject.optString("email") : jsonObject.optString("mobile");
                keyView1.fillInitData(LanUtils.ybWord(R.string.R1218_ACCOUNT), usrName, false);
                keyView2.fillInitData(LanUtils.ybWord(R.string.R1218_CHANGE_PASSWORD), "", true);
                keyView3.fillInitData(LanUtils.ybWord(R.string.R1218_SWITCH_LANGUAGE), "", true);
                // The version row joins name and code, e.g. version name 1.2.0 with code 15 shows
                // "v1.2.0 build15".
                keyView4.fillInitData(LanUtils.ybWord(R.string.R1218_VERSION), "v" + CtxUtil.getVersionName(YBApplication.getContext()) + " build" + CtxUtil.getVersionCode(this), false);
                keyView5.fillInitData(LanUtils.ybWord(R.string.R1218_SET_MANUAL), "", true);
                keyView6.fillInitData(LanUtils.ybWord(R.string.R1218_SET_FEEDBACK), "", true);
                keyView7.fillInitData(LanUtils.ybWord(R.string.R1218_SET_PRIVACY), "", true);
            } catch (Throwable tr) {
                LogUtil.i(ABMeActivity.this.getClass().getSimpleName(), "解析错误");
            }
        }
    }
    
    private void initLanguageValue() {
        // The array order must match the stored language index: 0 automatic, 1 Chinese, 2 English,
        // 3 Spanish.
        String[] valueAry = {LanUtils.ybWord(R.string.R1218_LANGUAGE_AUTO), LanUtils.ybWord(R.string.R1218_CHINESE), LanUtils.ybWord(R.string.R1218_ENGLISH), LanUtils.ybWord(R.string.R1218_SPANISH)};
        int langIdx = FastSP.getKeyLanguage();
        // A stored index of 4 or more leaves row 3's value unchanged instead of throwing.
        if (valueAry.length > langIdx) {
            keyView3.fillValueData(valueAry[langIdx]);
        }
    }
    
    private void initScreenWidth() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // These texts are set on every resume rather than once, so they pick up the current
        // language each time the screen comes back.
        titleTv.setText(LanUtils.ybWord(R.string.R1218_ME_CENTER));
        mainBtn.setText(LanUtils.ybWord(R.string.R1218_SIGN_OUT));
        rmBtn.setText(LanUtils.ybWord(R.string.R1218_ACCOUNT_RM));
    }
    
    public void actionTouchBackBtn(View view) {
        ABMeActivity.this.finish();
    }
    
    public void actionTouchQuitBtn(View view) {
        new ToolConfirmDialog(ABMeActivity.this, true, LanUtils.ybWord(R.string.R1218_SIGN_OUT), "", LanUtils.ybWord(R.string.R1218_CANCEL), LanUtils.ybWord(R.string.R1218_CONFIRM)).showDialog(new ToolConfirmDialog.ToolConfirmCallback() {
            @Override
            public void onConfirmFinish(boolean isSuccess) {
                // Only a true result from the dialog leads to the logout request; otherwise
                // nothing changes.
                if (isSuccess) {
                    ABMeActivity.this.requestQuitLogin();
                }
            }
        });
    }
    
    public void actionTouchRmBtn(View view) {
        new ToolConfirmDialog(ABMeActivity.this, true, LanUtils.ybWord(R.string.R1218_REMOVE), "", LanUtils.ybWord(R.string.R1218_CANCEL), LanUtils.ybWord(R.string.R1218_CONFIRM)).showDialog(new ToolConfirmDialog.ToolConfirmCallback() {
            @Override
            public void onConfirmFinish(boolean isSuccess) {
                if (isSuccess) {
                    circleLoadingRl.setVisibility(View.VISIBLE);
                    // The Handler binds to the main thread's looper here, so the delayed runnable
                    // can touch views. After 2000 ms the spinner hides and the verification-code
                    // dialog opens.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ABMeActivity.this.circleLoadingRl.setVisibility(View.INVISIBLE);
                            ABMeActivity.this.showFakeInputAlert();
                        }
                    }, 2000);
                }
            }
        });
    }
    
    private void showFakeInputAlert() {
        new ToolInputDialog(ABMeActivity.this, false, LanUtils.ybWord(R.string.R1218_VERIFICATION_CODE), LanUtils.ybWord(R.string.R1218_CANCEL), LanUtils.ybWord(R.string.R1218_CONFIRM)).showDialog(new ToolInputDialog.ToolInputCallback() {
            @Override
            public void onInputFinish(String inputVal) {
            }
        });
    }
    
    /**
     * The local logout happens whatever the server answers: code 200 logs out quietly, any other
     * code toasts the server message first, and a network failure or an unreadable reply toasts a
     * network error first.
     */
    private void requestQuitLogin() {
        circleLoadingRl.setVisibility(View.VISIBLE);
        // A new client is built for each logout call, with HJInterceptor applied to the request;
        // no converter is added, so the reply stays a raw ResponseBody.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build();
        Retrofit retrofit = new Retrofit.Builder().client(okHttpClient).baseUrl(YBApplication.URL_HJ_BASE).build();
        ApiService request = retrofit.create(ApiService.class);
        // The header token and the platform value "android" are sent with the logout call.
        final Call<ResponseBody> call = request.user_logout(HJDataManager.getHeaderToken(), "android");
        // enqueue runs the call off the main thread; on Android, Retrofit delivers these callbacks
        // on the main thread, which is why they can change the spinner directly.
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            // 请求成功时回调
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ABMeActivity.this.circleLoadingRl.setVisibility(View.INVISIBLE);
                // 请求处理,输出结果
                try {
                    // For a non-2xx HTTP status body() is null, so this line throws and the catch
                    // below shows the network-error toast before logging out.
                    JSONObject result = new JSONObject(response.body().string());
                    
                    // optInt yields 0 when "code" is missing, which takes the else branch and
                    // toasts whatever "message" holds, possibly an empty string.
                    final int code = result.optInt("code");
                    if (code == 200) {
                        ABMeActivity.this.justLogOut();
                    } else {
                        String msg = result.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), msg);
                        ABMeActivity.this.justLogOut();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                    ABMeActivity.this.justLogOut();
                }
            }
            
            // 请求失败时候的回调
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                ABMeActivity.this.circleLoadingRl.setVisibility(View.INVISIBLE);
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
                ABMeActivity.this.justLogOut();
            }
        });
    }
    
    /**
     * Only this screen is finished; clearing stored user info and closing the socket are what end
     * the session for the rest of the app.
     */
    private void justLogOut() {
        FastSP.clearUserInfo();
        WebSocketManager.getShared().ws_closeServer();
        ABMeActivity.this.finish();
    }
    
    private void showLanguageAlert() {
        ToolLanguageDialog languageDialog = new ToolLanguageDialog(ABMeActivity.this, true);
        languageDialog.showDialog(new ToolLanguageDialog.ToolLanguageCallback() {
            @Override
            public void onChangeLanguage(int langIdx) {
                // The index must be stored before initLanguageValue, which reads it back from
                // FastSP to pick the row text.
                FastSP.setKeyLanguage(langIdx);
                initLanguageValue();
                circleLoadingRl.setVisibility(View.VISIBLE);
                LanUtils.appUpdateLanguage(YBApplication.getContext());
                // Both flags live on the shared HJDataManager instance; this screen sets them but
                // never reads them back.
                HJDataManager.getShared().homeWifiListChanged = true;
                HJDataManager.getShared().groupListNeedRefresh = true;
                // The spinner stays up for a fixed 2000 ms after the language is applied; then
                // delayUpdateLanguage hides it and closes the screen.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ABMeActivity.this.delayUpdateLanguage();
                    }
                }, 2000);
            }
        });
    }
    
    private void delayUpdateLanguage() {
        circleLoadingRl.setVisibility(View.INVISIBLE);
        ABMeActivity.this.finish();
    }
    
    private void actionGoManual() {
        ManualListActivity.launch(ABMeActivity.this);
    }
    
    private void actionGoFeedback() {
        ABFeedbackActivity.launch(ABMeActivity.this);
    }
    
    private void actionGoPrivacy() {
        // The fixed address is handed to whichever app handles ACTION_VIEW for it; this screen
        // stays underneath.
        Uri uri = Uri.parse("https://docs.example/privacy");
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }
    
}
