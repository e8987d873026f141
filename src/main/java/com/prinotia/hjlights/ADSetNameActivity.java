/*
 * Collects a display name for the device held by HJDataManager and binds it, either through
 * BleManager directly or through a Wi-Fi provisioning sequence over Bluetooth. The Wi-Fi path is
 * driven by callbacks installed on the shared BindDeviceModel: a BLE connect leads to
 * onBleWriteCharacterFind, which sends the network settings, and the device's pair reply and
 * status reply then advance curBindStep until the device is posted to the server. curBindStep
 * records how far the sequence got, so the main button or the 2-second auto retry resumes from
 * that point instead of starting over. Both back paths drop an open BLE link before finishing.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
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
import com.prinotia.util.LogUtil;
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ADSetNameActivity extends BaseActivity {
    private static final String TAG = ADSetNameActivity.class.getSimpleName();
    private BindDeviceModel model;
    // 是否wifi
    private boolean isWifi;
    private int screenWidth;
    // 自动重试
    private boolean needAutoTry;
    // 是否请求中
    private boolean isRequesting;
    // wifi模式下的绑定步骤: 0.初始化 1.wifi信息设置中 2.wifi信息设置OK 3.状态请求/后台添加请求
    private int curBindStep;

    private TextView tipTv;
    private EditText inputEt;
    private RelativeLayout circleLoadingRl;
    private ImageView iconIv;
    private TextView nameTv;
    private TextView mainBtnTv;

    /******************** 系统响应 ********************/
    private static final String EXTRA_WIFI = "EXTRA_WIFI";
    /**
     * isWifi picks Wi-Fi provisioning or a direct BLE bind; FLAG_ACTIVITY_NEW_TASK lets callers
     * start this from a non-Activity context.
     */
    public static void launch(Context context, boolean isWifi) {
        Intent intent = new Intent(context, ADSetNameActivity.class);
        intent.putExtra(EXTRA_WIFI, isWifi);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_setname);

        // findView must run first because it reads isWifi and the model that setViewData and
        // initCallback depend on.
        findView();
        setViewData();
        initScreenWidth();
        initCallback();
    }
    private void findView() {
        isWifi = getIntent().getBooleanExtra(EXTRA_WIFI, false);
        model = HJDataManager.getShared().getCurDeviceModel();

        nameTv = (TextView) findViewById(R.id.sn_name_tv);
        tipTv = (TextView) findViewById(R.id.sn_tip_tv);
        inputEt = (EditText) findViewById(R.id.sn_input_et);
        circleLoadingRl = (RelativeLayout) findViewById(R.id.sn_progress_circular);
        iconIv = (ImageView) findViewById(R.id.sn_big_iv);
        mainBtnTv = (TextView) findViewById(R.id.sn_main_btn_tv);

        mainBtnTv.setText(LanUtils.ybWord(R.string.R1218_NEXT_STEP));
    }
    private void setViewData() {
        // With no current model, the name and icon keep their layout defaults.
        if (model != null) {
            nameTv.setText(model.originName);
            iconIv.setImageResource(model.getImgBigResId());
        }

        if (isWifi) {
            tipTv.setText(LanUtils.ybWord(R.string.R1218_CONFIRM_CONNECTION));
        } else {
            tipTv.setText(LanUtils.ybWord(R.string.R1218_CONFIRM_CONNECTION_CP));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    private void initScreenWidth() {
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        screenWidth = display.getWidth();
    }
    private void initCallback() {
        if (!isWifi) {// 非wifi 不初始化相关回调
            return;
        }
        BindDeviceModel model = HJDataManager.getShared().getCurDeviceModel();
        // Assigning these fields replaces whatever callbacks the shared model held before, so the
        // replies reach this screen's step methods.
        model.wifiCallBack = new BindDeviceModel.SetWifiCallBack() {
            @Override
            public void didReadPairResult(final String result) {
                // The pair reply is moved to the UI thread because wifi_3_readWifiInfo changes
                // views and creates a Handler.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        needAutoTry = false;// 收到反馈 取消自动重试
                        wifi_3_readWifiInfo(result);
                    }
                });
            }
            @Override
            public void didReadStatusInfo(JSONObject statusDict) {
                // Called directly here because wifi_4_WifiPwdVerifyOK posts its own work to the UI
                // thread.
                wifi_4_WifiPwdVerifyOK(statusDict);
            }
            @Override
            public void didReadWifiInfo(String info) {
            }
        };
        model.statusCallback = new BindDeviceModel.DeviceStatusCallback() {
            @Override
            public void onBleConnectChange(Boolean isConnect){
            }

            @Override
            public void onBleWriteCharacterFind() {
                // Once the BLE write characteristic is found, the settings are sent and a single
                // 2-second retry is armed; if no pair reply has cleared needAutoTry by then,
                // oth_connectWifi runs again and, with curBindStep already 1, resends the
                // settings.
                wifi_2_setWifiInfo();
                needAutoTry = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Handler is created inside runOnUiThread so it binds to the main
                        // looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (needAutoTry) {
                                    LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "自动重试");
                                    oth_connectWifi();
                                }
                            }
                        }, 2000);
                    }
                });
            }
        };
    }
    /**
     * Drops the BLE link only if it is still connected, then closes the screen.
     */
    public void actionTouchBackBtn(View sender) {
        BindDeviceModel model = HJDataManager.getShared().getCurDeviceModel();
        if (BleManager.isConnected(model.peripheral)) {
            model.ble_disConnectDevice();
            LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "自动断开蓝牙");
        }
        finish();
    }
    /**
     * getText().toString() yields an empty string for a blank field, so an empty name makes the
     * button do nothing.
     */
    public void actionTouchMainBtn(View sender) throws JSONException {
        String name = inputEt.getText().toString();
        if(name == null || name.length() == 0) {
            return;
        }

        model.laterName = name;

        if (isWifi) { // WIFI
            oth_connectWifi();
        } else { // 非Wifi
            oth_connectBle();
        }
    }


    /******************** 功能 ********************/
    // 添加非wifi设备
    private void oth_connectBle() throws JSONException {
        BindDeviceModel model = HJDataManager.getShared().getCurDeviceModel();
        model.connectType = "1";
        model.isDisable = "0";
        // Binding is handed to BleManager and no result is awaited; after 500 ms the spinner hides
        // and the main screen is shown whatever the outcome.
        BleManager.getShared().hj_bindModel(model);

        // 界面表象
        circleLoadingRl.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                circleLoadingRl.setVisibility(View.INVISIBLE);

                // 跳转
                Intent intent = new Intent(YBApplication.getContext(), ABMainActivity.class);
                // CLEAR_TOP brings back an existing ABMainActivity and finishes the screens
                // stacked above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        },500);
    }


    // 添加wifi设备
    private void oth_connectWifi() {
        BindDeviceModel model = HJDataManager.getShared().getCurDeviceModel();
        // Re-read here so that the auto retry, which bypasses actionTouchMainBtn, also carries the
        // current text.
        model.laterName = inputEt.getText().toString();

        circleLoadingRl.setVisibility(View.VISIBLE);
        // Example: if the pair reply was "OK" but the status read gave WIFI_FAIL, curBindStep is
        // still 2, so pressing again only re-reads the status instead of reconnecting BLE.
        if (curBindStep == 0) {
            wifi_1_connectBLE();
        } else if (curBindStep == 1) {
            wifi_2_setWifiInfo();
        } else if (curBindStep == 2) {
            model.cmd_readDeviceStatus();
        } else if (curBindStep ==3) {
            wifi_5_postDevice();
        }
    }

    private void wifi_1_connectBLE() {
        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "");
        BindDeviceModel model = HJDataManager.getShared().getCurDeviceModel();
        model.ble_connectDevice();
    }
    private void wifi_2_setWifiInfo() {
        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "");
        BindDeviceModel model = HJDataManager.getShared().getCurDeviceModel();
        // Set before sending so that any retry lands back here and resends the same settings.
        curBindStep = 1;

        // The SSID and password come from ADWifiSelectActivity via the shared model; safeStr
        // guards against them being unset.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SSID", StrUtil.safeStr(model.wifiSSid));
            jsonObject.put("PASSWD", StrUtil.safeStr(model.wifiPwd));
            jsonObject.put("CMD", "SETPAR");
            jsonObject.put("HOST", YBApplication.TCP_IP);
            jsonObject.put("PORT", YBApplication.TCP_PORT);
            jsonObject.put("BAUD", "115200");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        model.cmd_setWifiWithDict(jsonObject);
    }
    private void wifi_3_readWifiInfo(String result) {
        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "");
        // Anything but the exact string "OK", including null, counts as failure: the spinner
        // hides, a toast follows after 400 ms, and curBindStep stays 1, so the next press resends
        // the settings.
        if(result == null || !result.equals("OK")) {
            circleLoadingRl.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_NETWORK_CONFIGURATION));
                }
            }, 400);
            return;
        }

        curBindStep = 2;
        // The status read is delayed by 3100 ms; a button press in the meantime issues one
        // immediately through step 2.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                HJDataManager.getShared().getCurDeviceModel().cmd_readDeviceStatus();
            }
        }, 3100);
    }
    private void wifi_4_WifiPwdVerifyOK(JSONObject obj) {
        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "");
        // optString returns an empty string when STATUS is missing, so equals never meets null; a
        // value other than the three checked leaves the step and views unchanged.
        String status = obj.optString("STATUS");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status.equals("WIFI_FAIL")) {
                    circleLoadingRl.setVisibility(View.INVISIBLE);
                    ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_UNABLE_TO));
                } else if (status.equals("TCP_FAIL")) {
                    circleLoadingRl.setVisibility(View.INVISIBLE);
                    ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_WIFI_IS));
                } else if (status.equals("CONNECTED")) {
                    // Set before posting so that a failed post can be retried by the button
                    // without provisioning the device again.
                    curBindStep = 3;
                    ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_THE_DEVICE));
                    wifi_5_postDevice();// real run it.
                }
            }
        });
    }
    private void wifi_5_postDevice() {
        BindDeviceModel model = HJDataManager.getShared().getCurDeviceModel();

        // 网络请求前的必要准备
        OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
        okhttpBuilder.addInterceptor(new HJInterceptor());
        OkHttpClient okhttpClient = okhttpBuilder.build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(okhttpClient)
                .baseUrl(YBApplication.URL_HJ_BASE)
                .build();

        ApiService apiService = retrofit.create(ApiService.class);
        Call<ResponseBody> call = apiService.device_add(HJDataManager.getHeaderToken(), StrUtil.safeStr(model.originName), StrUtil.safeStr(model.laterName), StrUtil.safeStr(model.getWifiID()), StrUtil.safeStr(model.getDeviceType()), "0", StrUtil.safeStr(model.wifiSSid), "android");
        // enqueue runs the request in the background; Retrofit on Android delivers the callbacks
        // on the main thread, which is why they touch views directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A null body, such as on an HTTP error status, throws here and falls through
                    // to the generic network-error toast below.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Success is judged by the JSON "code" field in the body, not by the HTTP
                    // status; otherwise the server's "message" is shown.
                    if (jsonObject.optInt("code") == 200) {
                        wifi_final_postDeviceOK();
                    } else {
                        circleLoadingRl.setVisibility(View.INVISIBLE);
                        String msg = jsonObject.optString("message");
                        ToastUtil.showToast(YBApplication.getContext(), msg);
                    }
                } catch (Exception e) {
                    circleLoadingRl.setVisibility(View.INVISIBLE);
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
    private void wifi_final_postDeviceOK() {
        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "");
        BindDeviceModel model = HJDataManager.getShared().getCurDeviceModel();
        // The BLE link is dropped once the server has accepted the device; the home list flag is
        // set just before the main screen is shown.
        model.ble_disConnectDevice();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                HJDataManager.getShared().homeWifiListChanged = true;
                circleLoadingRl.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(YBApplication.getContext(), ABMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }, 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors actionTouchBackBtn and returns true so the default back handling does not also
        // run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BindDeviceModel model = HJDataManager.getShared().getCurDeviceModel();
            if (BleManager.isConnected(model.peripheral)) {
                model.ble_disConnectDevice();
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "自动断开蓝牙");
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
