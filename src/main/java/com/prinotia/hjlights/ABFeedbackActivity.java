/*
 * Shows a feedback form whose confirm button posts the typed text to the feedback endpoint and
 * closes the screen on success. onCreate binds the views before onResume uses them, and onResume
 * sets the title, hint and button text from LanUtils each time the screen returns. On confirm, a
 * loading overlay is shown until the asynchronous reply or failure hides it. Code 200 toasts
 * success and finishes. Any other code toasts the server message and keeps the typed text for
 * another try.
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
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 关于和反馈等信息
 */
public class ABFeedbackActivity extends BaseActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the application
     * context.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, ABFeedbackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private int screenWidth;
    private TextView titleTv;
    private EditText inputEt;
    private Button mainBtn;
    private RelativeLayout circleLoadingRl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ab_feedback);

        findView();
        initViewData();
    }

    private void findView() {
        titleTv = (TextView) findViewById(R.id.sf_title_tv);
        inputEt = (EditText) findViewById(R.id.sf_input_et);
        mainBtn = (Button) findViewById(R.id.sf_main_btn);
        circleLoadingRl = (RelativeLayout) findViewById(R.id.sf_progress_circular);
    }

    private void initViewData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the texts are re-read from LanUtils whenever the screen comes
        // back to the front.
        titleTv.setText(LanUtils.ybWord(R.string.R1218_SET_FEEDBACK));
        inputEt.setHint(LanUtils.ybWord(R.string.R1218_PLEASE_ENTER_CP_CP_CP_CP));
        mainBtn.setText(LanUtils.ybWord(R.string.R1218_CONFIRM));
    }

    public void actionTouchBackBtn(View view) {
        finish();
    }

    public void actionTouchMainBtn(View view) {

        String content = inputEt.getText().toString();
        // Empty input sends nothing and shows no message.
        if (StrUtil.isEmpty(content)) {
            return;
        }

        // Stays visible until one of the two callbacks below hides it.
        circleLoadingRl.setVisibility(View.VISIBLE);

        Retrofit retrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder().addInterceptor(new HJInterceptor()).build())
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();

        ApiService service = retrofit.create(ApiService.class);
        // The text is sent exactly as typed, with no trimming.
        Call<ResponseBody> call = service.user_feedback(HJDataManager.getHeaderToken(), content, "android");

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Hidden before parsing, so every path below, including the exception path, leaves
                // the overlay hidden.
                circleLoadingRl.setVisibility(View.INVISIBLE);

                try {
                    JSONObject json = new JSONObject(response.body().string());

                    int responseCode = json.optInt("code");

                    if (responseCode == 200) {
                        ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_SUCCEED));
                        dismissActivity();
                    } else {
                        // A failure reply keeps the screen open with the user's text still in
                        // place.
                        String msg = json.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), msg);
                    }
                } catch (Exception ex) {
                    // A missing or unparsable body leaves the screen open with the network-error
                    // toast.
                    ex.printStackTrace();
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
     * Closes the screen after a successful send.
     */
    private void dismissActivity() {
        finish();
    }
}
