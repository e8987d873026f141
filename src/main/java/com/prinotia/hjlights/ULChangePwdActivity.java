/*
 * Lets a signed-in user change the password: the user types the old password and then the new one
 * twice. A tap on the main button checks the three fields locally, then posts the old and new
 * password through a Retrofit call built for that tap. The labels and hints are filled in
 * onResume, and those hints double as the error toasts when a field is empty. A reply whose JSON
 * code is 200 shows a success toast and closes the screen. Any other reply, a body that cannot be
 * parsed or a failed request leaves the screen open with a toast.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.http.ApiService;
import com.prinotia.http.HJInterceptor;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.ToastUtil;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

public class ULChangePwdActivity extends BaseActivity {

    private TextView titleLab;
    private TextView headTv1;
    private TextView headTv2;
    private TextView headTv3;
    private Button mainBtn;
    private EditText newPwdEt1;
    private EditText newPwdEt2;
    private EditText oldPwdEt;
    private RelativeLayout circleLoadingRl;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the caller pass a non-Activity context, such as the application
     * context.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, ULChangePwdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ul_edit);
        findView();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Must run after setContentView, because findViewById looks in that layout; onResume and the
     * button handlers rely on these fields being set.
     */
    private void findView() {
        oldPwdEt = (EditText) findViewById(R.id.pwd_input1_et);
        newPwdEt1 = (EditText) findViewById(R.id.pwd_input2_et);
        newPwdEt2 = (EditText) findViewById(R.id.pwd_input3_et);
        titleLab = (TextView) findViewById(R.id.pwd_title_tv);
        headTv1 = (TextView) findViewById(R.id.pwd_input1_head_tv);
        headTv2 = (TextView) findViewById(R.id.pwd_input2_head_tv);
        headTv3 = (TextView) findViewById(R.id.pwd_input3_head_tv);
        mainBtn = (Button) findViewById(R.id.pwd_main_btn);
        circleLoadingRl = (RelativeLayout) findViewById(R.id.re_progress_circular);
    }

    /**
     * Texts are reapplied on every resume, so they follow the current app language when the user
     * comes back to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        titleLab.setText(LanUtils.ybWord(R.string.R1218_CHANGE_PASSWORD));
        headTv1.setText(LanUtils.ybWord(R.string.R1218_PWD_OLD));
        headTv2.setText(LanUtils.ybWord(R.string.R1218_NEW_PASSWORD));
        // Both new-password fields share the same heading; only their hints differ.
        headTv3.setText(LanUtils.ybWord(R.string.R1218_NEW_PASSWORD));
        oldPwdEt.setHint(LanUtils.ybWord(R.string.R1218_PLEASE_ENTER_CP));
        newPwdEt1.setHint(LanUtils.ybWord(R.string.R1218_PLEASE_ENTER_CP_CP));
        newPwdEt2.setHint(LanUtils.ybWord(R.string.R1218_PLEASE_ENTER_CP_CP_CP));
        mainBtn.setText(LanUtils.ybWord(R.string.R1218_CONFIRM_THE));
    }


    public void actionTouchBackBtn(View view) {
        finish();
    }


    public void actionTouchMainBtn(View view) {
        // Checks run in field order and stop at the first empty one, toasting that field's hint,
        // so with all three empty only the old-password hint is shown.
        if(oldPwdEt.getText().toString().length() == 0){
            ToastUtil.showToast(YBApplication.getContext(), oldPwdEt.getHint());
            return;
        }
        if(newPwdEt1.getText().toString().length() == 0){
            ToastUtil.showToast(YBApplication.getContext(), newPwdEt1.getHint());
            return;
        }
        if(newPwdEt2.getText().toString().length() == 0){
            ToastUtil.showToast(YBApplication.getContext(), newPwdEt2.getHint());
            return;
        }

        // Exact, case-sensitive comparison; only newPwdEt1 is sent, so this check is what ties the
        // second entry to the request.
        if(!newPwdEt2.getText().toString().equals(newPwdEt1.getText().toString())){
            ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_PWD_UNPAIR));
            return;
        }

        // A fresh client and Retrofit instance are built on each tap; no converter is added
        // because the call returns a raw ResponseBody.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build();
        Retrofit retrofit = new Retrofit.Builder().client(client).baseUrl(YBApplication.URL_HJ_BASE).build();
        ApiService apiService = retrofit.create(ApiService.class);
        retrofit2.Call<ResponseBody> hcall = apiService.user_pwd_edit(
                HJDataManager.getHeaderToken(), oldPwdEt.getText().toString(), newPwdEt1.getText().toString(), "android");


        // The loading overlay is shown before enqueue and hidden first thing in both callbacks, so
        // every outcome removes it.
        circleLoadingRl.setVisibility(View.VISIBLE);
        hcall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                circleLoadingRl.setVisibility(View.INVISIBLE);
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // optInt gives 0 when code is missing or not numeric, so such a reply falls
                    // into the error branch and toasts message, which is empty if absent.
                    if(jsonObject.optInt("code") == 200){
                        resetSucceed();
                    }else{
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
     * The toast uses the application context, so it stays visible after finish closes this screen.
     */
    private void resetSucceed() {
        ToastUtil.showToast(YBApplication.getContext(),LanUtils.ybWord(R.string.R1218_SUCCEED));
        finish();
    }

}
