/*
 * Lets the user create or edit one DIY light effect (a name, a list of colors, a brightness gear,
 * a speed gear and a gradient or jump mode), then adds it remotely, syncs it or deletes it through
 * the model. Slider, color-dialog, delete and mode callbacks write the para fields, and the save
 * action reads them. Colors live in one string of r_g_b entries joined by commas, and each change
 * to it is mirrored into the dot list by rebuilding the shared adapter items. A model in the
 * launch Intent means edit mode; none means a new entry.
 */
package com.prinotia.diy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;
import com.prinotia.util.custom.LL_CTColorView;
import com.prinotia.util.custom.LL_CTSlider;
import com.prinotia.util.custom.LockableScrollView;
import com.prinotia.util.custom.YBPoint;
import com.prinotia.view.nav.ToolConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class DiyEditActivity extends BaseActivity {

    private static final String TAG = DiyEditActivity.class.getSimpleName();
    private static final String EXTRA_MODEL = "EXTRA_MODEL";
    /**
     * NEW_TASK lets a non-Activity Context start the screen; a null model leaves the extra out,
     * which initExtraData reads as a new DIY.
     */
    public static void launch(Context context, PanelDiyModel model) {
        Intent intent = new Intent(context, DiyEditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(model != null){
            intent.putExtra(EXTRA_MODEL, model);
        }
        context.startActivity(intent);
    }

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ColorDotsAdapter mAdapter;
    /**
     * Shared with the adapter: one item per stored color, always followed by a ColorDotsModel with
     * a null color that serves as the add entry.
     */
    private List<ColorDotsModel> mItems;

    /**
     * True when no model arrived; it picks the title and hides the delete control.
     */
    private boolean isNewAdd;
    private PanelDiyModel mModel;

    private TextView titleTv, navDeleteTv;
    private LockableScrollView mScroll;
    private EditText inputEt;
    private RelativeLayout colorDotRl;
    private LL_CTColorView panelColorView;
    private LL_CTSlider brightSlider;
    private LL_CTSlider speedSlider;
    private TextView brightValueTv, speedValueTv;
    private TextView brightHeadTv, speedHeadTv;
    private TextView color1Tv, color2Tv;
    private Button mainBtn;
    private RelativeLayout modeRl;
    private TextView modeGradientTv;
    private ImageView modeGradientImg;
    private TextView modeJumpTv;
    private ImageView modeJumpImg;
    private RelativeLayout loadingRl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diy_edit);

        // Must run first, because every setup step below reads isNewAdd or mModel.
        initExtraData();

        mItems = new ArrayList<>();
        // Seeds the list before the adapter is built, so the add entry exists before
        // initUILastData rebuilds the items.
        mItems.add(new ColorDotsModel(null));   // 添加颜色的入口

        findView();
        initSlideView();
        // The adapter must exist before initUILastData, whose call to updateDotsListBasePara
        // passes it the items.
        initRecyclerView();
        initUIDefaultValue();
        // Runs after the defaults, so the stored or fallback values replace the placeholder color
        // and set the para fields that save reads.
        initUILastData();
    }

    /**
     * Labels are set again on every resume, so the LanUtils words are re-read each time the screen
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        navDeleteTv.setText(LanUtils.ybWord(R.string.R1218_REMOVE));
        inputEt.setHint(LanUtils.ybWord(R.string.R1218_ENTER_A));
        color1Tv.setText(LanUtils.ybWord(R.string.R1218_SET_COLOR));
        color2Tv.setText(LanUtils.ybWord(R.string.R1218_SET_COLOR));
        speedHeadTv.setText(LanUtils.ybWord(R.string.R1218_SPEED));
        brightHeadTv.setText(LanUtils.ybWord(R.string.R1218_DIMMING));
        mainBtn.setText(LanUtils.ybWord(R.string.R1218_SAVE));
    }

    private void initExtraData() {
        Intent intent = getIntent();
        mModel = (PanelDiyModel) intent.getSerializableExtra(EXTRA_MODEL);
        isNewAdd = (mModel == null);
    }

    private void findView() {
        titleTv = findViewById(R.id.de_name_tv);
        navDeleteTv = findViewById(R.id.de_more_tv);
        mScroll = (LockableScrollView)findViewById(R.id.de_sv);
        inputEt = findViewById(R.id.de_input_et);
        colorDotRl = findViewById(R.id.de_dot_list_rl);
        mRecyclerView = findViewById(R.id.de_dot_recycler);

        panelColorView = findViewById(R.id.de_circle_color);
        brightSlider = findViewById(R.id.de_bright_slider);
        speedSlider = findViewById(R.id.de_speed_slider);
        brightValueTv = findViewById(R.id.de_bright_value_tv);
        speedValueTv = findViewById(R.id.de_speed_value_tv);
        brightHeadTv = findViewById(R.id.de_head_light_tv);
        speedHeadTv = findViewById(R.id.de_head_speed_tv);
        color1Tv = findViewById(R.id.edit_title_color1_tv);
        color2Tv = findViewById(R.id.edit_title_color2_tv);
        mainBtn = findViewById(R.id.de_main_btn);

        modeGradientTv = findViewById(R.id.de_mode_gradient_tv);
        modeGradientImg = findViewById(R.id.de_mode_gradient_img);
        modeJumpTv = findViewById(R.id.de_mode_jump_tv);
        modeJumpImg = findViewById(R.id.de_mode_jump_img);

        loadingRl = findViewById(R.id.de_progress_circular);
    }

    private void initSlideView() {
        brightSlider.dragStatus = new LL_CTSlider.DragStatus(){

            @Override
            public void statusChanged(boolean status) {
                // The scroll view is locked while the thumb is held, so the page does not scroll
                // during a drag; the speed slider and the color wheel do the same.
                mScroll.setScrollingEnabled(!status);
            }

            @Override
            public void didMoveValue(float value) {
                // Maps the 0–1 slider position to gears 1–5 for the label only: 0.33 × 5 = 1.65
                // rounds to 2; 0.05 × 5 = 0.25 rounds to 0 and is raised to 1.
                value = Math.round(value*5);
                value = Math.max(Math.min(value, 5.0f), 1.0f);
                brightValueTv.setText((int)value+LanUtils.ybWord(R.string.R1218_GEAR));
            }

            @Override
            public void didEndValue(float value) {
                // Same mapping as the live label, but the result goes into paraBright, which save
                // sends; a drag that never ends leaves paraBright unchanged.
                value = Math.round(value*5);
                if(value < 1){
                    value = 1;
                }
                if(value > 5){
                    value = 5;
                }
                paraBright = "" + (int)value;
            }
        };
        speedSlider.dragStatus = new LL_CTSlider.DragStatus(){

            @Override
            public void statusChanged(boolean status) {
                mScroll.setScrollingEnabled(!status);
            }

            @Override
            public void didMoveValue(float value) {
                // Speed has ten gears: 0.74 × 10 = 7.4 rounds to 7.
                value = Math.round(value*10);
                value = Math.max(Math.min(value, 10.0f), 1.0f);
                speedValueTv.setText((int)value+LanUtils.ybWord(R.string.R1218_GEAR));
            }

            @Override
            public void didEndValue(float value) {
                value = Math.round(value*10);
                if(value < 1){
                    value = 1;
                }
                if(value > 10){
                    value = 10;
                }
                // Stored as the decimal string that diySpeedValue carries.
                paraSpeed = "" + (int)value;
            }
        };

        panelColorView.colorDragStatus = new LL_CTColorView.ColorDragStatus(){

            @Override
            public void onDragValue(YBPoint point, int touchPointColor) {

            }

            @Override
            public void didEndValue(YBPoint point, int touchPointColor) {

            }

            @Override
            public void statusChanged(boolean status) {
                mScroll.setScrollingEnabled(!status);
            }

            @Override
            public void didMoveValue(YBPoint point, int touchPointColor) {
                // Only the numeric r/g/b readout follows the finger; dragging the wheel changes
                // neither the color list nor the para fields.
                int r = Color.red(touchPointColor);
                int g = Color.green(touchPointColor);
                int b = Color.blue(touchPointColor);
                panelColorView.fillNumData(""+r, ""+g, ""+b);
            }
        };
    }

    private void initRecyclerView() {
        mLayoutManager = new GridLayoutManager(this, 1,LinearLayoutManager.HORIZONTAL,false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ColorDotsAdapter(R.layout.vh_diy_dot, mItems);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter.callback = new ColorDotsAdapter.DotsAdapterCallback() {
            @Override
            public void didTouchAdd() {
                // The dialog opens prefilled with the wheel's last color, split into decimal
                // channel strings.
                int lastColor = panelColorView.getLastColor();
                int r = Color.red(lastColor);
                int g = Color.green(lastColor);
                int b = Color.blue(lastColor);
                String[] oldColor = new String[]{""+r, ""+g, ""+b};
                ColorAddDialog mDialog = new ColorAddDialog(DiyEditActivity.this, false, ""
                        , oldColor, LanUtils.ybWord(R.string.R1218_CANCEL), LanUtils.ybWord(R.string.R1218_CONFIRM));
                mDialog.showDialog(new ColorAddDialog.ToolAddColorCallback() {

                    @Override
                    public void onInputFinish(String[] colors) {

                        // Channels are joined by underscores, so {"255","0","0"} becomes 255_0_0,
                        // and appended to the comma list: "0_0_255" becomes "0_0_255,255_0_0".
                        // Indices 0–2 are read next, so the array must hold at least three values.
                        String dotColorStr = String.join("_", colors);
                        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " " + dotColorStr);
                        panelColorView.fillNumData(colors[0], colors[1], colors[2]);
                        if(StrUtil.isEmpty(paraDotColorStr)){
                            paraDotColorStr = dotColorStr;
                        }else {
                            paraDotColorStr = paraDotColorStr + "," + dotColorStr;
                        }
                        updateDotsListBasePara();
                    }
                });
            }

            @Override
            public void didTouchDelete(String removeColor) {
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " " + removeColor);
                // The adapter's string replaces the whole color list as given; mItems is not
                // rebuilt here, only the value that save reads.
                paraDotColorStr = removeColor;
            }
        };
    }

    private void initUIDefaultValue() {
        titleTv.setText(LanUtils.ybWord(isNewAdd?R.string.R1218_NEW_DIY:R.string.R1218_EDIT_DIY));
        // An invisible view takes no clicks, so delete can only be reached when a model was passed
        // in.
        navDeleteTv.setVisibility(isNewAdd ? View.INVISIBLE : View.VISIBLE);

        // Placeholder numbers; initUILastData overwrites them with the stored first color or with
        // 0,0,0.
        panelColorView.fillNumData("10", "20", "30");
        brightSlider.fillInitData("OFF", "5"+LanUtils.ybWord(R.string.R1218_GEAR));
        speedSlider.fillInitData("OFF", "10"+LanUtils.ybWord(R.string.R1218_GEAR));
    }

    private void initUILastData() {
        // Defaults for a new DIY: positions 0.4 and 0.8 are gear 2 of 5 and gear 8 of 10, matching
        // paraBright "2" and paraSpeed "8", with gradient mode and no colors.
        float brightValue = 0.4f;
        float speedValue = 0.8f;
        String r = "0";
        String g = "0";
        String b = "0";
        paraMode = "0";
        paraDotColorStr = "";
        paraBright = "2";
        paraSpeed = "8";
        YBPoint finalOldPoint = new YBPoint(0.5f, 0.5f);
        if(!isNewAdd){
            boolean isJumpMode = false;
            inputEt.setText(StrUtil.safeStr(mModel.diyName));
            // Stored gears become slider positions: brightness "3" gives 3 / 5 = 0.6, and speed
            // "7" gives 0.7. The para fields keep the stored strings, so an unchanged save sends
            // them back.
            brightValue = StrUtil.safeInt(mModel.diyBrightnessValue)/5.0f;
            paraBright = mModel.diyBrightnessValue;
            speedValue = StrUtil.safeInt(mModel.diySpeedValue)/10.0f;
            paraSpeed = mModel.diySpeedValue;

            // 颜色圆圈
            r = "0";
            g = "0";
            b = "0";
            // Only the first color seeds the readout: "255_0_0,0_0_255" gives 255, 0, 0. A first
            // entry that does not split into exactly three parts leaves 0, 0, 0.
            String[] dots = mModel.diyColorsStr.split(",");
            if(dots.length > 0){
                String[] cans = dots[0].split("_");
                if(cans.length == 3){
                    r = cans[0];
                    g = cans[1];
                    b = cans[2];
                }
            }
            // Kept as stored; updateDotsListBasePara below turns it into dot items.
            paraDotColorStr = mModel.diyColorsStr;

            // 模式
            if(StrUtil.safeInt(mModel.diyFlickerType) == 1){
                isJumpMode = true;
            }
            // Any flicker type other than 1 is treated as gradient, "0".
            paraMode = isJumpMode ? "1" : "0";
        }
        modeGradientTv.setText("     "+LanUtils.ybWord(R.string.R1218_GRADUALCHANGE_MODE));
        modeJumpTv.setText("     "+LanUtils.ybWord(R.string.R1218_JUMPCHANGE_MODE));
        updateDotsListBasePara();
        panelColorView.fillNumData(r, g, b);
        // The cast truncates, so the label is derived from the position: 0.4 × 5 gives 2.
        int barValue = (int)(brightValue * 5);
        brightValueTv.setText(barValue+LanUtils.ybWord(R.string.R1218_GEAR));
        brightSlider.setInitPosition(brightValue);

        barValue = (int)(speedValue * 10);
        speedValueTv.setText(barValue+LanUtils.ybWord(R.string.R1218_GEAR));
        speedSlider.setInitPosition(speedValue);

        // paraMode now holds the default or stored mode, and applying it draws the matching button
        // state.
        boolean isJumpMode = paraMode.contentEquals("1");
        actionChangeMode(isJumpMode);

        // The Handler is bound to the main looper. The wheel marker is set 600 ms after the rest
        // of setup, at the center point 0.5, 0.5 whatever color is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                panelColorView.setInitPosition(finalOldPoint);
            }
        }, 600);
    }

    public void actionTouchBackBtn(View view) {
        finish();
    }

    public void actionTouchGradientMode(View view) {
        actionChangeMode(false);
    }

    public void actionTouchJumpMode(View view) {
        actionChangeMode(true);
    }

    /**
     * Each branch sets paraMode and restyles both buttons, so the last call wins and only one
     * button looks selected.
     */
    private void actionChangeMode(boolean isJumpMode) {
        if(isJumpMode){
            paraMode = "1";
            modeGradientImg.setImageResource(R.drawable.diy_btn_bg_no);
            modeGradientTv.setTextColor(Color.parseColor("#999999"));
            modeJumpImg.setImageResource(R.drawable.diy_btn_bg);
            modeJumpTv.setTextColor(Color.parseColor("#ffffff"));
        }else {
            paraMode = "0";
            modeGradientImg.setImageResource(R.drawable.diy_btn_bg);
            modeGradientTv.setTextColor(Color.parseColor("#ffffff"));
            modeJumpImg.setImageResource(R.drawable.diy_btn_bg_no);
            modeJumpTv.setTextColor(Color.parseColor("#999999"));
        }
    }

    /**
     * The confirm dialog reports false on cancel, and then nothing is removed.
     */
    public void actionTouchNavDeleteBtn(View view) {
        ToolConfirmDialog mDialog = new ToolConfirmDialog(this,true, LanUtils.ybWord(R.string.R1218_REMOVE), ""
                , LanUtils.ybWord(R.string.R1218_CANCEL), LanUtils.ybWord(R.string.R1218_CONFIRM));
        mDialog.showDialog(new ToolConfirmDialog.ToolConfirmCallback() {

            @Override
            public void onConfirmFinish(boolean btnClick) {
                if(btnClick){
                    justDelete();
                }
            }
        });
    }

    /**
     * mModel is set here, since the delete control is only visible in edit mode. The loading
     * overlay stays until the callback; on failure the screen stays open and the list is not
     * flagged.
     */
    private void justDelete() {
        loadingRl.setVisibility(View.VISIBLE);
        mModel.rmFromRemote(new PanelDiyModel.DiyNetCallback() {
            @Override
            public void didGetResult(boolean isOK) {
                loadingRl.setVisibility(View.INVISIBLE);
                if(isOK){
                    HJDataManager.getShared().diyListNeedRefresh = true;
                    finish();
                }
            }
        });
    }

    /**
     * Values that save sends: mode "0" or "1", the comma list of r_g_b colors, and gear strings
     * "1"–"5" and "1"–"10". initUILastData fills them before any user action.
     */
    private String paraMode;
    private String paraDotColorStr;
    private String paraBright, paraSpeed;
    public void actionTouchMainBtn(View view) {
        // Name and colors are both required; an empty name shows the field's own hint text as the
        // prompt.
        if(StrUtil.isEmpty(inputEt.getText().toString())){
            ToastUtil.showToast(YBApplication.getContext(), inputEt.getHint());
            return;
        }
        if(StrUtil.isEmpty(paraDotColorStr)){
            ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_SET_COLOR));
            return;
        }
        PanelDiyModel tempModel;
        // In edit mode the loaded model itself is changed, so mModel carries the new values into
        // syncToRemote.
        if(mModel == null){
            tempModel = new PanelDiyModel();
        }else {
            tempModel = mModel;
        }
        tempModel.diyName = StrUtil.safeStr(inputEt.getText().toString());
        tempModel.diyColorsStr = StrUtil.safeStr(paraDotColorStr);
        tempModel.diyBrightnessValue = StrUtil.safeStr(paraBright);
        tempModel.diySpeedValue = StrUtil.safeStr(paraSpeed);
        tempModel.diyFlickerType = StrUtil.safeStr(paraMode);

        if(mModel == null){
            // New entries start switched on.
            tempModel.isSwitchOn = "1";
            loadingRl.setVisibility(View.VISIBLE);
            tempModel.addToRemote(new PanelDiyModel.DiyNetCallback() {
                @Override
                public void didGetResult(boolean isOK) {
                    loadingRl.setVisibility(View.INVISIBLE);
                    // Flags the list screen to reload on its next resume. The screen closes only
                    // once saved; on failure the model has shown the server's message or the
                    // network error, and the input stays.
                    HJDataManager.getShared().diyListNeedRefresh = true;
                    if(isOK){
                        finish();
                    }
                }
            });
        }else {
            loadingRl.setVisibility(View.VISIBLE);
            tempModel.syncToRemote(new PanelDiyModel.DiyNetCallback() {
                @Override
                public void didGetResult(boolean isOK) {
                    loadingRl.setVisibility(View.INVISIBLE);
                    // Flags the list screen to reload on its next resume, also after a failure, so
                    // it shows what the server holds rather than the model changed above. The
                    // screen closes only once saved, as in the add branch.
                    HJDataManager.getShared().diyListNeedRefresh = true;
                    if(isOK){
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Clears and refills the shared list from paraDotColorStr. "1_2_3,4_5_6" gives two color items
     * plus the trailing null add item; an empty string gives only the add item.
     */
    private void updateDotsListBasePara() {
        mItems.clear();
        String tempStr = paraDotColorStr;
        if(!StrUtil.isEmpty(tempStr)){
            String[] dots = tempStr.split(",");
            for (int i = 0; i < dots.length; i++) {
                ColorDotsModel model0 = new ColorDotsModel(dots[i]);
                mItems.add(model0);
            }
        }
        ColorDotsModel model = new ColorDotsModel(null);
        mItems.add(model);
        mAdapter.updateListDate(mItems);
    }

}
