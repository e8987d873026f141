/*
 * Shows settings for the first device in HJDataManager's panel list and lets the user rename or
 * remove it, returning to the main screen after a removal. onCreate takes that device into
 * curModel, which every other method reads and the rename writes back into. connectType 1 is
 * handled locally, through the model's sandbox sync or BleManager unbinding. Any other value goes
 * to the server through a Retrofit client built for each request with HJInterceptor and the header
 * token. A reply counts as success only when its JSON code is 200; otherwise its message is shown
 * in a toast, and successes set flags in HJDataManager rather than returning a result.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.http.ApiService;
import com.prinotia.http.HJInterceptor;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.BleManager;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;
import com.prinotia.util.custom.LL_ABKeyRow;
import com.prinotia.view.nav.ToolConfirmDialog;
import com.prinotia.view.nav.ToolInputDialog;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class CTMoreActivity extends BaseActivity {

    private TextView deviceTv, titleTv;
    private LL_ABKeyRow keyView1, keyView2;
    private ImageView deviceIv;
    private RelativeLayout circleLoadingRl;
    private BindDeviceModel curModel;
    private Button mainBtn;
    /**
     * Default display width in pixels, filled in during onCreate.
     */
    private int screenWidth;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen.
     */
    public static void launch(Context context) {
        Intent i = new Intent(context, CTMoreActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ct_more);

        // panelModels must hold at least one entry, because get(0) on an empty list throws before
        // the screen is built; the model is the shared object, so a rename shows wherever that
        // list is used.
        curModel = HJDataManager.getShared().panelModels.get(0);
        initScreenWidth();
        findView();
        updateViewForData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initScreenWidth() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        screenWidth = d.getWidth();
    }

    private void findView() {
        deviceIv = findViewById(R.id.ct_more_device_iv);
        deviceTv = findViewById(R.id.ct_more_device_tv);
        keyView1 = findViewById(R.id.ct_more_row1_rl);
        keyView2 = findViewById(R.id.ct_more_row2_rl);
        circleLoadingRl = findViewById(R.id.sn_progress_circular);
        titleTv = findViewById(R.id.ct_more_name_tv);
        mainBtn = findViewById(R.id.ct_more_main_btn);

        titleTv.setText(LanUtils.ybWord(R.string.R1218_MORE_SET));
        mainBtn.setText(LanUtils.ybWord(R.string.R1218_REMOVE_DEVICE));
    }

    private void updateViewForData() {
        if (curModel == null) {return;}
        deviceTv.setText(StrUtil.safeStr(curModel.originName));
        keyView1.fillInitData(LanUtils.ybWord(R.string.R1218_CUSTOM_NAME),
                StrUtil.safeStr(curModel.laterName),
                true);
        deviceIv.setImageResource(curModel.getImgBigResId());

        // connectType 1 devices have no Wi-Fi name row; INVISIBLE keeps the row's space, so the
        // layout does not shift.
        if (StrUtil.safeInt(curModel.connectType) == 1) {
            keyView2.setVisibility(View.INVISIBLE);
        } else {
            keyView2.fillInitData(LanUtils.ybWord(R.string.R1218_WIFI_NAME),
                    StrUtil.safeStr(curModel.wifiSSid),
                    true);
        }
    }

    public void actionTouchBackBtn(View v) {
        finish();
    }

    /**
     * The entered text goes straight to justChangName, with no trimming or empty check here.
     */
    public void actionChangeName(View v) {
        ToolInputDialog dialog = new ToolInputDialog(CTMoreActivity.this,
                false, LanUtils.ybWord(R.string.R1218_PLEASE_ENTER_CP_CP_CP_CP),
                LanUtils.ybWord(R.string.R1218_CANCEL),
                LanUtils.ybWord(R.string.R1218_CONFIRM));
        dialog.showDialog(new ToolInputDialog.ToolInputCallback() {
            @Override
            public void onInputFinish(String inputStr) {
                justChangName(inputStr);
            }
        });
    }

    /**
     * Local devices are renamed at once and saved with syncSandboxData; other devices change only
     * after the server answers code 200, with the spinner shown while the request runs.
     */
    private void justChangName(String inputStr) {
        if (curModel == null) {return;}
        if (StrUtil.safeInt(curModel.connectType) == 1) {
            curModel.laterName = inputStr;
            curModel.syncSandboxData();
            keyView1.fillValueData(inputStr);
            HJDataManager.getShared().homeDeviceNameChanged = true;
            return;
        }
        this.circleLoadingRl.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HJInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder().client(client).baseUrl(YBApplication.URL_HJ_BASE).build();
        ApiService apiService = retrofit.create(ApiService.class);
        // Sends the auth token, the platform tag, the device's remote id and the new name.
        Call<ResponseBody> call = apiService.device_update(HJDataManager.getHeaderToken(),"android", StrUtil.safeStr(curModel.remoteId), inputStr);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, so they can touch views directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                CTMoreActivity.this.circleLoadingRl.setVisibility(View.INVISIBLE);
                try {
                    // A missing body or unparsable JSON ends in the catch, which shows the
                    // network-error toast. The spinner is already hidden by then.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.optInt("code") == 200) {
                        // The shared model changes only here, so a failed request leaves the old
                        // name in place.
                        curModel.laterName = inputStr;
                        keyView1.fillValueData(inputStr);
                        HJDataManager.getShared().homeDeviceNameChanged = true;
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
                // Transport failures hide the spinner and show the same network-error toast as an
                // unreadable reply.
                CTMoreActivity.this.circleLoadingRl.setVisibility(View.INVISIBLE);
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
            }
        });
    }

    /**
     * Removal happens only after confirmation; a JSONException from justDeleteDevice is only
     * logged.
     */
    public void actionTouchMainBtn(View v) {
        ToolConfirmDialog dialog = new ToolConfirmDialog(CTMoreActivity.this,
                true, LanUtils.ybWord(R.string.R1218_REMOVE), "",
                LanUtils.ybWord(R.string.R1218_CANCEL),
                LanUtils.ybWord(R.string.R1218_CONFIRM));
        dialog.showDialog(new ToolConfirmDialog.ToolConfirmCallback() {
            @Override
            public void onConfirmFinish(boolean isConfirm) {
                if (isConfirm) {
                    try {
                        justDeleteDevice();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void justDeleteDevice() throws JSONException {
        if (curModel == null) {return;}
        // Local devices are unbound through BleManager with no server call, and no home flag is
        // set on this path.
        if (curModel.connectType.equals("1")) {
            BleManager.getShared().hj_unbindModel(curModel);

            oth_backRoot();
            return;
        }
        circleLoadingRl.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HJInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder().client(client).baseUrl(YBApplication.URL_HJ_BASE).build();
        ApiService apiService = retrofit.create(ApiService.class);
        Call<ResponseBody> call = apiService.device_delete(HJDataManager.getHeaderToken(),"android", StrUtil.safeStr(curModel.remoteId));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                CTMoreActivity.this.circleLoadingRl.setVisibility(View.INVISIBLE);
                try {
                    // Replies are handled as in the rename: a missing body or bad JSON lands in
                    // the catch and shows the network-error toast.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.optInt("code") == 200) {
                        HJDataManager.getShared().homeWifiListChanged = true;
                        oth_backRoot();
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
                CTMoreActivity.this.circleLoadingRl.setVisibility(View.INVISIBLE);
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_ERROR));
            }
        });
    }

    /**
     * Navigation runs 500 ms later on the main thread; with CLEAR_TOP, if an ABMainActivity is
     * already in the task, the activities above it close, this one included, and otherwise a new
     * one starts.
     */
    private void oth_backRoot() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(YBApplication.getContext(), ABMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }, 500);
    }
}
