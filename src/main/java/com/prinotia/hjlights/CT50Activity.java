/*
 * Drives a light panel, or a group of panels, from one screen: power, timer, DIY, pause, auto and
 * MODE+/- buttons, brightness and speed sliders, a colour wheel, and a grid of preset and DIY
 * buttons. onCreate takes the device list, group flag and group model from HJDataManager's shared
 * state; every control then sends the same command to each BindDeviceModel in that list. The first
 * device's lastCommandStr is decoded at start to restore the controls. onResume fetches the DIY
 * list into rawDiyArr and rebuilds the grid, and onDestroy syncs BLE data and closes DIY timers.
 * curRgbModelTag and list are shared by the preset helpers, which keep the highlighted button in
 * step with the last command sent.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.R;
import com.hjq.shape.layout.ShapeRelativeLayout;
import com.taltatia.base.BaseActivity;
import com.prinotia.diy.DiyListActivity;
import com.prinotia.diy.PanelDiyModel;
import com.prinotia.group.GroupEditActivity;
import com.prinotia.group.GroupModel;
import com.prinotia.mixer.MixerActivity;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.model.RgbBtnModel;
import com.prinotia.model.adapter.RgbRecyclerAdapter;
import com.prinotia.timer.TimerListActivity;
import com.prinotia.timer.TimerListModel;
import com.prinotia.timer.TimerUtils;
import com.prinotia.util.AnimateUtil;
import com.prinotia.util.ByteUtils;
import com.prinotia.util.DeviceUtil;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;
import com.prinotia.util.StrUtil;
import com.prinotia.util.custom.LL_CTColorView;
import com.prinotia.util.custom.LL_CTPanelBtn;
import com.prinotia.util.custom.LL_CTSlider;
import com.prinotia.util.custom.LockableScrollView;
import com.prinotia.util.custom.YBPoint;
import com.prinotia.view.nav.ToolConfirmDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CT50Activity extends BaseActivity {

    private final static String TAG = CT50Activity.class.getSimpleName();

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
     * Activity.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, CT50Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Built on first use in oth_isDeviceReady and reused on later calls.
     */
    ToolConfirmDialog checkOnDialog ;

    private TextView topNameTv;
    private LockableScrollView mScroll;
    //logic part
    private boolean needUpdateRgbView;
    private boolean isRequesting;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ct_50);

        // These three fields must be read before the init calls below, which all use panelModels,
        // isGroup or gModel.
        isGroup = HJDataManager.getShared().panelIsGroup;
        panelModels = HJDataManager.getShared().panelModels;
        gModel = HJDataManager.getShared().panelGModel;

        needUpdateRgbView = true;

        // findView must run first because every later step uses the views it binds; initUILastData
        // runs last so restored values overwrite the defaults.
        findView();
        initSlideView();
        initRgbView();
        initUIDefaultValue();
        initUILastData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (needUpdateRgbView) {
            // Cleared before the request, so later resumes skip the fetch until
            // actionTouchPanelDiy sets the flag again.
            needUpdateRgbView = false;
            //读输入模式
            HJDataManager.data_requestDiyList(new HJDataManager.DataDiyCallback() {
                @Override
                public void didGetList(JSONArray arr) {

                    try {
                        //拿不来自定义时候
                        rawDiyArr = !(arr instanceof JSONArray) ? new JSONArray("[]") : arr;
                    } catch (JSONException e) {
                        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 不会走到这里");
                        e.printStackTrace();
                    }

                    // Order matters: rgb_updateRgbInterView replaces this.list, and
                    // rgb_updateSelectStatus then marks the selected entry in the new list.
                    rgb_updateRgbInterView();
                    rgb_updateSelectStatus();
                }
            });
        }

        // For a group, the member check runs 700 ms after each resume, unless the screen pauses
        // first, and offers to add devices or leave when the group is empty.
        if (isGroup) {
            memberCheckHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    oth_checkMemberNum();
                }
            }, 700);
        }

        //是否有定時器
        TimerUtils.checkTimerValid(new TimerUtils.TimerCheckCallback() {
            @Override
            public void onTimerValidResult(boolean isAvailable,List<TimerListModel> validA) {
                // The timer button is highlighted only while TimerUtils reports a valid timer.
                panelTimerBtn.setIsSelected(isAvailable);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        memberCheckHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (panelModels.size() > 0) {
            BindDeviceModel first = panelModels.get(0);
            // The first model's connectType decides for the whole list: when it is 1, every model
            // syncs its sandbox data before the timers are closed.
            boolean isBle = (StrUtil.safeInt(first.connectType)==1);
            //退出就保存数据
            if(isBle){
                for (BindDeviceModel cur : panelModels) {
                    cur.syncSandboxData();
                }
            }

            //退出关闭定时器
            for (BindDeviceModel cur : panelModels) {
                // Runs for every model whatever the connection type, so DIY colour cycling stops
                // when the screen is destroyed.
                cur.diy_closeTimer();
            }
        }
    }


    private boolean isGroup;
    /**
     * Used only for the delayed member check; onPause clears its queue.
     */
    private final Handler memberCheckHandler = new Handler();
    private List<BindDeviceModel> panelModels;
    private GroupModel gModel;

    private void findView() {
        topNameTv = findViewById(R.id.ct_50_name_tv);
        mScroll = findViewById(R.id.ct_50_sv);


        panelPowerBtn = findViewById(R.id.panel_btn_power);
        panelTimerBtn = findViewById(R.id.panel_btn_timer);
        panelDiyBtn = findViewById(R.id.panel_btn_diy);
        panelPauseBtn = findViewById(R.id.panel_btn_pause);
        panelAutoBtn = findViewById(R.id.panel_btn_auto);
        panelMixerBtn = findViewById(R.id.panel_btn_mixer);
        panelModeAddBtn = findViewById(R.id.panel_btn_mode_add);
        panelModeSubBtn = findViewById(R.id.panel_btn_mode_sub);


        panelColorView = findViewById(R.id.ct_circle_color);
        brightSlider = findViewById(R.id.ct_bright_slider);
        speedSlider = findViewById(R.id.ct_speed_slider);
        brightValueTv = findViewById(R.id.ct_bright_value_tv);
        speedValueTv = findViewById(R.id.ct_speed_value_tv);
        headBrightTv = findViewById(R.id.ct_50_head_bright_tv);
        headSpeedTv = findViewById(R.id.ct_50_head_speed_tv);

        rgb_rl = findViewById(R.id.ct_rgb_rl);
        mRecyclerView = (RecyclerView) findViewById(R.id.ct_rgb_recycler);

        //多语言
        headBrightTv.setText(LanUtils.ybWord(R.string.R1218_DIMMING));
        headSpeedTv.setText(LanUtils.ybWord(R.string.R1218_SPEED));
    }

    private LL_CTPanelBtn panelPowerBtn;
    private LL_CTPanelBtn panelTimerBtn;
    private LL_CTPanelBtn panelDiyBtn;
    private LL_CTPanelBtn panelPauseBtn;
    private LL_CTPanelBtn panelAutoBtn;
    private LL_CTPanelBtn panelMixerBtn;
    private LL_CTPanelBtn panelModeAddBtn;
    private LL_CTPanelBtn panelModeSubBtn;

    private LL_CTColorView panelColorView;
    private LL_CTSlider brightSlider;
    private LL_CTSlider speedSlider;
    private TextView brightValueTv;
    private TextView speedValueTv;
    private TextView headBrightTv;
    private TextView headSpeedTv;

    private ShapeRelativeLayout rgb_rl;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RgbRecyclerAdapter mAdapter;

    private List<RgbBtnModel> list;

    private void initSlideView() {
        //light slider callback
        brightSlider.dragStatus = new LL_CTSlider.DragStatus() {

            @Override
            public void statusChanged(boolean isDragging) {
                // Page scrolling is off while a slider is held, so vertical finger movement stays
                // with the slider.
                mScroll.setScrollingEnabled(!isDragging);
            }

            @Override
            public void didMoveValue(float process) {
                // Moving only updates the label; didEndValue sends the command. Progress maps to
                // gears 1..5, e.g. 0.46 * 5 = 2.3 rounds to 2, and 0 is lifted to 1.
                int val = Math.round(process * 5);
                val = Math.min(val, 5);
                val = Math.max(val, 1);
                brightValueTv.setText(val + LanUtils.ybWord(R.string.R1218_GEAR));
            }

            @Override
            public void didEndValue(float process) {
                int val = Math.round(process * 5);
                val = Math.min(val, 5);
                val = Math.max(val, 1);
                actionSetBrightness(val);
            }

        };

        //speed slider callback
        speedSlider.dragStatus = new LL_CTSlider.DragStatus() {

            @Override
            public void statusChanged(boolean isDragging) {
                mScroll.setScrollingEnabled(!isDragging);
            }

            @Override
            public void didMoveValue(float process) {
                // Speed uses gears 1..10, e.g. 0.34 gives 3 and 0.96 rounds to 10; as with
                // brightness, only didEndValue sends it.
                int val = Math.round(process * 10);
                val = Math.max(val, 1);
                val = Math.min(val, 10);
                speedValueTv.setText(val + LanUtils.ybWord(R.string.R1218_GEAR));
            }

            @Override
            public void didEndValue(float process) {
                int val = Math.round(process * 10);
                val = Math.max(val, 1);
                val = Math.min(val, 10);
                actionSetSpeed(val);
            }

        };

        //color status
        panelColorView.colorDragStatus = new LL_CTColorView.ColorDragStatus() {
            @Override
            public void statusChanged(boolean isDragging) {
                mScroll.setScrollingEnabled(!isDragging);
            }

            @Override
            public void didEndValue(YBPoint curPoint, int curColor) {
                for (BindDeviceModel eachModel : panelModels) {
                    // The point is stored as "x,y" on every model; initUILastData parses it back
                    // to restore the wheel position.
                    eachModel.colorPoint = curPoint.x + "," + curPoint.y;
                }
                //给设备
                actionPickCircleColor(curColor);

            }

            // Colour is sent on every drag step as well as at the end, so the lights follow the
            // finger.
            @Override
            public void onDragValue(YBPoint curPoint, int curColor) {
                //给设备
                actionPickCircleColor(curColor);
            }

            @Override
            public void didMoveValue(YBPoint curPoint, int curColor) {

            }


        };

    }

    private void initRgbView() {
        // Fixed preset types in display order; each tag equals its type so it can be compared with
        // curRgbModelTag. rgb_updateRgbInterView repeats this array, and both must stay identical.
        int[] defaultBtns = {3, 1, 2, 14, 5, 6, 4, 7, 13};

        list = new ArrayList<RgbBtnModel>();
        for (int i = 0; i < defaultBtns.length; i++) {
            RgbBtnModel model = new RgbBtnModel(defaultBtns[i]);
            model.modelTag = defaultBtns[i];
            list.add(model);
        }

        // Ceiling division over four columns: 9 buttons give 9 / 4 = 2 rows plus 1 for the
        // remainder, 3 rows, so the height is 68 * 3 + 33 = 237 dp.
        int rowCount = list.size() / 4;

        int left = list.size() % 4;
        if (left > 0) {
            rowCount += 1;
        }

        ViewGroup.LayoutParams layoutParams = rgb_rl.getLayoutParams();
        layoutParams.height = DeviceUtil.dip2px(YBApplication.getContext(), 68 * rowCount + 33);

        // Scrolling is off on both axes because the container is sized to show every row.
        mLayoutManager = new GridLayoutManager(getApplicationContext(), 4) {
            public boolean canScrollVertically() {
                return false;
            }

            public boolean canScrollHorizontally() {
                return false;
            }
        };

        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new RgbRecyclerAdapter(list, getApplicationContext());
        mAdapter.rgbCallback = new RgbRecyclerAdapter.ClickCallback() {
            @Override
            public void didClick(RgbBtnModel model) {
                rgb_preset_action(model);
            }
        };
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void initUIDefaultValue() {
        // Groups show "name-type" from gModel; a single panel shows the localised panel label.
        topNameTv.setText(isGroup ? gModel.group_name + "-" + gModel.group_device_type : LanUtils.ybWord(R.string.R1218_PANEL));

        // btns, names, isSelecteds and ids are parallel arrays read by the same index and must
        // keep the same length, eight.
        LL_CTPanelBtn[] btns = {panelPowerBtn, panelTimerBtn, panelDiyBtn, panelPauseBtn, panelAutoBtn, panelMixerBtn, panelModeAddBtn, panelModeSubBtn};
        String[] names = {LanUtils.ybWord(R.string.R1218_SWITCH_ON), LanUtils.ybWord(R.string.R1218_TIMING), "DIY", "PAUSE", "AUTO", "MIXER", "MODE+", "MODE-"};
        Boolean[] isSelecteds = {true, true, false, true, true, false, true, true};
        int[] ids = {R.drawable.panel_off, R.drawable.panel_timer, R.drawable.panel_magic, R.drawable.panel_pause, R.drawable.panel_auto,
                R.drawable.panel_mix, R.drawable.panel_add, R.drawable.panel_sub};

        for (int i = 0; i < btns.length; i++) {
            btns[i].fillInitData(names[i], ids[i], isSelecteds[i]);
        }

        panelColorView.fillNumData("10", "20", "30");
        brightSlider.fillInitData("OFF", "5" + LanUtils.ybWord(R.string.R1218_GEAR));
        speedSlider.fillInitData("OFF", "10" + LanUtils.ybWord(R.string.R1218_GEAR));
    }

    /**
     * Restores controls from the first device's last command. With no usable command the defaults
     * stay: brightness 0.4 (gear 2), speed 0.8 (gear 8) and the wheel centre.
     */
    private void initUILastData(){
        float light = 0.4f;
        float process = 0.8f;

        YBPoint oldPoint = new YBPoint(0.5f,0.5f);

        String str ;
        if (panelModels != null &&  panelModels.size() > 0) {
            BindDeviceModel fir = panelModels.get(0);
            str = fir.lastCommandStr;
        }else{
            str = "";
        }
        // Needs more than 36 characters; characters 18..35 hold two-hex-digit fields: power,
        // brightness, speed, preset index, red, green, blue, then pause at offset 16 of the slice
        // (offset 14 is skipped).
        if (str != null && str.length() > 36) {
            String sub = str.substring(18, 36);

            String power_base16 = sub.substring(0, 2);
            String bright_base16 = sub.substring(2, 4);
            String speed_base16 = sub.substring(4, 6);
            String index_base16 = sub.substring(6, 8);
            String r_base16 = sub.substring(8, 10);
            String g_base16 = sub.substring(10, 12);
            String b_base16 = sub.substring(12, 14);
            String pause_base16 = sub.substring(16,18);

            boolean power_hj = StrUtil.safeInt(ByteUtils.base16toBase10(power_base16)) == 1;
            panelPowerBtn.setIsSelected(power_hj);

            boolean pause_hj = StrUtil.safeInt(ByteUtils.base16toBase10(pause_base16)) == 1;
            panelPauseBtn.setIsSelected(pause_hj);

            int bright_hj = StrUtil.safeInt(ByteUtils.base16toBase10(bright_base16));
            // Fields become slider fractions, e.g. brightness "03" gives 3 / 5 = 0.6 and speed
            // "07" gives 0.7.
            light = bright_hj / 5.0f;

            int speed_hj = StrUtil.safeInt(ByteUtils.base16toBase10(speed_base16));
            process = speed_hj / 10.0f;

            // The index field becomes the selected preset tag; index 0 highlights AUTO instead of
            // any grid button.
            curRgbModelTag = StrUtil.safeInt(ByteUtils.base16toBase10(index_base16));
            panelAutoBtn.setIsSelected(curRgbModelTag == 0);

            String r10 = ByteUtils.base16toBase10(r_base16);
            String g10 = ByteUtils.base16toBase10(g_base16);
            String b10 = ByteUtils.base16toBase10(b_base16);
            panelColorView.fillNumData(r10, g10, b10);

            //oldColorPoint
            String colorPointStr = panelModels.get(0).colorPoint;
            // The point string must be two floats separated by a comma, as written by didEndValue.
            if(!StrUtil.isEmpty(colorPointStr) && colorPointStr.contains(",")){
                String[] sp = colorPointStr.split(",");
                float x = Float.parseFloat(sp[0]);
                float y = Float.parseFloat(sp[1]);
                oldPoint = new YBPoint(x,y);
            }

        }

        // Labels are rebuilt from the fractions, so the defaults show gear 2 (0.4 * 5) and gear 8
        // (0.8 * 10).
        int textValue = (int)(light * 5);
        brightValueTv.setText(textValue + LanUtils.ybWord(R.string.R1218_GEAR));
        brightSlider.setInitPosition(light);

        int textValue2 = (int)(process * 10);
        speedValueTv.setText(textValue2 + LanUtils.ybWord(R.string.R1218_GEAR));
        speedSlider.setInitPosition(process);

        YBPoint finalOldPoint = oldPoint;
        // The sliders are positioned at once, but the wheel position is applied 600 ms later
        // through a main-thread handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                panelColorView.setInitPosition(finalOldPoint);
            }
        },600);
    }

    public void actionTouchBackBtn(View v) {
        finish();
    }

    public void actionTouchNavMoreBtn(View v) {
        // Groups open the group editor; single panels open CTMoreActivity.
        if (isGroup) {
            GroupEditActivity.launch(v.getContext());
        } else {
            CTMoreActivity.launch(this);
        }
    }

    /**
     * Rebuilds the grid as the nine fixed presets followed by every switched-on DIY entry. DIY
     * tags are BTN_DIY_TAG plus the entry's position among the enabled entries, e.g. the second
     * gets BTN_DIY_TAG + 1. rgb_diy_action subtracts BTN_DIY_TAG to find it again.
     */
    private void rgb_updateRgbInterView() {
        List<RgbBtnModel> list = new ArrayList<>();
        int[] defaultBtns = {3, 1, 2, 14, 5, 6, 4, 7, 13};
        //拿自定义并且可开机的
        List<RgbBtnModel> diyModels = rgb_getAvailableDiyModels();

        int total = defaultBtns.length + diyModels.size();
        for (int i = 0; i < total; i++) {

            RgbBtnModel model;
            boolean isDiy = (i >= defaultBtns.length);
            if (!isDiy) {
                model = new RgbBtnModel(defaultBtns[i]);
                model.modelTag = defaultBtns[i];
            } else {
                model = diyModels.get(i - defaultBtns.length);
                model.modelTag = RgbBtnModel.BTN_DIY_TAG + i - defaultBtns.length;
            }
            list.add(model);
        }

        // Same ceiling division as initRgbView: 9 fixed plus 4 DIY buttons is 13, giving 4 rows
        // and 68 * 4 + 33 = 305 dp.
        int rowCount = list.size() / 4;
        int left = list.size() % 4;
        if (left > 0) {
            rowCount += 1;
        }
        ViewGroup.LayoutParams layoutParams = rgb_rl.getLayoutParams();
        layoutParams.height = DeviceUtil.dip2px(YBApplication.getContext(), 68 * rowCount + 33);

        // The field is replaced, so selection helpers and later clicks work on the rebuilt list.
        this.list = list;
        mAdapter.updateRgbData(this.list);
    }

    private void rgb_updateSelectStatus() {
        // Exactly the entries whose tag equals curRgbModelTag are marked; all others are cleared.
        for (RgbBtnModel model : this.list) {
            if (model.modelTag == curRgbModelTag) {
                model.isSelected = true;
            } else {
                model.isSelected = false;
            }
        }

        mAdapter.updateRgbData(this.list);

        // tags 8-12 belong to the MODE cycle
        if (curRgbModelTag >= 8 && curRgbModelTag <= 12) {
            panelModeAddBtn.setIsSelected(true);
        }

    }

    private void rgb_unSelectAll() {
        // A tag of -1 matches none of the fixed presets, so the grid shows no selection.
        this.curRgbModelTag = -1;

        for (RgbBtnModel eachModel : this.list) {
            eachModel.isSelected = false;
        }
        mAdapter.updateRgbData(this.list);
    }

    private List<RgbBtnModel> rgb_getAvailableDiyModels() {
        List<RgbBtnModel> list = new ArrayList<>();

        if (this.rawDiyArr != null && this.rawDiyArr.length() > 0) {
            for (int i = 0; i < this.rawDiyArr.length(); i++) {
                JSONObject eachData = (JSONObject) this.rawDiyArr.opt(i);
                PanelDiyModel diyModel = new PanelDiyModel(eachData);
                // Only entries with isSwitchOn equal to 1 get a button; rgb_diy_action must apply
                // the same filter so tag offsets line up.
                if (StrUtil.safeInt(diyModel.isSwitchOn) == 1) {
                    RgbBtnModel rgbModel = new RgbBtnModel(RgbBtnModel.RgbType_DIY);
                    rgbModel.name = StrUtil.safeStr(diyModel.diyName);
                    rgbModel.subName = "";

                    list.add(rgbModel);
                }
            }
        }

        return list;
    }

    /**
     * The highlighted preset's tag: decoded from the last command, set by a preset click, or -1
     * after rgb_unSelectAll.
     */
    private int curRgbModelTag;
    /**
     * Null until the first DIY fetch in onResume completes.
     */
    private JSONArray rawDiyArr;

    private void rgb_preset_action(RgbBtnModel model) {
        // Nothing is sent or selected while the power button shows off.
        if (!oth_isDeviceReady()) return;

        // A grid preset replaces AUTO and MODE, so their highlights are cleared first.
        panelAutoBtn.setIsSelected(false);
        panelModeAddBtn.setIsSelected(false);
        panelModeSubBtn.setIsSelected(false);

        boolean isDiy = (model.btnType == RgbBtnModel.RgbType_DIY);
        if (isDiy) {
            curRgbModelTag = model.modelTag;
            rgb_diy_action();
        } else {
            curRgbModelTag = model.modelTag;
            for (BindDeviceModel eachModel : panelModels) {
                // Fixed presets send the model's hexStr to every device; DIY entries go through
                // rgb_diy_action.
                eachModel.cmd_panelColorPreset(model.hexStr);
            }
        }

        rgb_updateSelectStatus();
    }

    private void rgb_diy_action() {
        // Turns the tag back into a position in the switched-on DIY list, rebuilt here with the
        // same filter as rgb_getAvailableDiyModels.
        int trueTag = curRgbModelTag - RgbBtnModel.BTN_DIY_TAG;
        JSONArray arr = this.rawDiyArr;
        List<PanelDiyModel> availableA = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject eachData = (JSONObject) arr.get(i);
                PanelDiyModel diyModel = new PanelDiyModel(eachData);
                if (StrUtil.safeInt(diyModel.isSwitchOn) == 1) {
                    availableA.add(diyModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PanelDiyModel model = availableA.get(trueTag);

        int lumInt = StrUtil.safeInt(model.diyBrightnessValue);
        // Brightness is clamped to 1..5 and written as two characters, e.g. 3 becomes "03".
        if (lumInt < 1) {
            lumInt = 1;
        } else if (lumInt > 5) {
            lumInt = 5;
        }
        String cmd_bright = "0" + lumInt;

        int speedInt = StrUtil.safeInt(model.diySpeedValue);
        // Speed 0..9 becomes "0" plus the digit; anything above 9 becomes "0a", the code for 10.
        String cmd_speed = "0" + speedInt;
        if (speedInt > 9) {
            cmd_speed = "0a";
        }

        List<String> cmds = new ArrayList<>();
        // Colours are stored as "r_g_b" decimal triples joined by commas. A triple without three
        // parts stops the whole action before any command is sent.
        String[] colors = model.diyColorsStr.split(",");

        for (int index = 0; index < colors.length; index++) {
            String curSub = colors[index];
            String[] rgbN = curSub.split("_");
            if (rgbN.length != 3) {

                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " diy指令 存储颜色不对" + curSub);
                return;
            }
            String r10Str = rgbN[0];
            String g10Str = rgbN[1];
            String b10Str = rgbN[2];

            String rgb_index = "0f";

            String r16Str = ByteUtils.color_base10toBase16(r10Str);
            String g16Str = ByteUtils.color_base10toBase16(g10Str);
            String b16Str = ByteUtils.color_base10toBase16(b10Str);

            // Each frame is brightness, speed, "0f", then red, green and blue in hex. Only
            // 12-character frames are kept, which needs two hex characters per colour.
            String fullStr = cmd_bright + cmd_speed + rgb_index + r16Str + g16Str + b16Str;
            if (fullStr.length() == 12) {
                cmds.add(fullStr);

                //更新UI
                panelColorView.fillNumData(r10Str, g10Str, b10Str);
            } else {
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " diy指令不对" + fullStr);
            }
        }

        //计算等待时间
        int tempo = speedInt * YBApplication.DIY_COLOR_INTERVAL / 10;
        // A higher speed gives a shorter wait: speed 4 leaves 60% of DIY_COLOR_INTERVAL and speed
        // 10 leaves 0. The call then adds 400 ms.
        int ms_delay_interval = YBApplication.DIY_COLOR_INTERVAL - tempo;

        for (BindDeviceModel eachModel : panelModels) {
            eachModel.cmd_multiPanelDiy(cmds, ms_delay_interval + 400);
        }

        //更新UI
        {
            // The UI uses the stored brightness and speed without clamping, so labels show the
            // saved values.
            int lightValue = StrUtil.safeInt(model.diyBrightnessValue);
            float tmplight = lightValue / 5.0f;
            int processValue = StrUtil.safeInt(model.diySpeedValue);
            float process = processValue / 10.0f;

            brightSlider.setInitPosition(tmplight);
            speedSlider.setInitPosition(process);
            brightValueTv.setText(model.diyBrightnessValue + LanUtils.ybWord(R.string.R1218_GEAR));
            speedValueTv.setText(model.diySpeedValue + LanUtils.ybWord(R.string.R1218_GEAR));
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ////-------------------panel btn actions----------------------------------------////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    // panel power
    public void actionTouchPanelPower(View view) {
        AnimateUtil.use_smallScaleAnimation(view);

        // Power is toggled locally first, and the new state picks on or off for every device. This
        // is the one control not gated by oth_isDeviceReady.
        panelPowerBtn.setIsSelected(!panelPowerBtn.getIsSelected());
        if (panelPowerBtn.getIsSelected()) {
            for (BindDeviceModel eachModel : panelModels) {
                eachModel.cmd_panelPowerOn();
            }


        } else {
            for (BindDeviceModel eachModel : panelModels) {
                eachModel.cmd_panelPowerOff();
            }


        }
    }

    // panel timer
    public void actionTouchPanelTimer(View view) {
        AnimateUtil.use_smallScaleAnimation(view);
        if(HJDataManager.getShared().panelIsBle()){
            TimerListActivity.launch(this);
        }else{
            TimerListActivity.launch(this);
        }


    }

    // panel diy
    public void actionTouchPanelDiy(View view) {
        AnimateUtil.use_smallScaleAnimation(view);

        // Makes the next onResume refetch DIY entries, so edits made in the DIY list show in the
        // grid.
        needUpdateRgbView = true;
        DiyListActivity.launch(this, isGroup);
    }

    // panel pause
    public void actionTouchPanelPause(View view) {
        AnimateUtil.use_smallScaleAnimation(view);
        if (!oth_isDeviceReady()) return;

        // Pause state is tracked only by the button's highlight and is flipped before the matching
        // command is sent.
        panelPauseBtn.setIsSelected(!panelPauseBtn.getIsSelected());

        if (panelPauseBtn.getIsSelected()) {
            for (BindDeviceModel eachModel : panelModels) {
                eachModel.cmd_panel50PauseOn();
            }

        } else {
            for (BindDeviceModel eachModel : panelModels) {
                eachModel.cmd_panel50PauseOff();
            }

        }
    }

    // panel auto
    public void actionTouchPanelAuto(View view) {
        AnimateUtil.use_smallScaleAnimation(view);

        if (!oth_isDeviceReady()) return;
        // MODE and grid highlights are cleared before the early return, so tapping an already
        // selected AUTO clears them and sends nothing.
        panelModeSubBtn.setIsSelected(false);

        panelModeAddBtn.setIsSelected(false);
        rgb_unSelectAll();

        if (panelAutoBtn.getIsSelected()) return;
        panelAutoBtn.setIsSelected(true);

        // AUTO sends the preset string of an RgbType_Auto button to every device.
        RgbBtnModel autoModel = new RgbBtnModel(RgbBtnModel.RgbType_Auto);
        for (BindDeviceModel eachModel : panelModels) {
            eachModel.cmd_panelColorPreset(autoModel.hexStr);
        }


    }

    // panel mixer
    public void actionTouchPanelMixer(View view) {
        AnimateUtil.use_smallScaleAnimation(view);

        MixerActivity.launch(this);
    }

    // panel mode add
    public void actionTouchPanelModeAdd(View view) {
        AnimateUtil.use_smallScaleAnimation(view);
        if (!oth_isDeviceReady()) return;

        panelAutoBtn.setIsSelected(false);
        panelModeSubBtn.setIsSelected(false);
        rgb_unSelectAll();

        // Steps forward through "08".."0c" from the index field of the first device's last
        // command: "0a" goes to "0b" and "0c" wraps to "08". An unknown index or a command of 36
        // characters or fewer sends "08".
        String curMode = "08";
        String str ;
        if (panelModels.size() > 0) {
            BindDeviceModel fir = panelModels.get(0);
            str = fir.lastCommandStr;
        }else{
            str = "";
        }
        if(str.length() > 36){
            String sub = str.substring(18, 36);
            String indexStr = sub.substring(6, 8);
            String[] list = {"08", "09", "0a", "0b", "0c"};
            List<String> indexList = Arrays.asList(list);
            int curIndex = 0;
            if (indexList.contains(indexStr)) {
                int indexInt = indexList.indexOf(indexStr);
                curIndex = (indexInt + 1) % indexList.size();
            }
            curMode = indexList.get(curIndex);

        }

        panelModeAddBtn.setIsSelected(true);
        for (BindDeviceModel eachModel : panelModels) {
            eachModel.cmd_panelColorPreset(curMode);
        }
    }

    // panel mode sub
    public void actionTouchPanelModeSub(View view) {
        AnimateUtil.use_smallScaleAnimation(view);

        if (!oth_isDeviceReady()) return;
        panelAutoBtn.setIsSelected(false);
        panelModeAddBtn.setIsSelected(false);
        rgb_unSelectAll();

        // Steps backward through the same cycle: "0a" goes to "09" and "08" wraps to "0c". An
        // unknown index or a short command sends "0c".
        String curMode = "0c";
        String str ;
        if (panelModels.size() > 0) {
            BindDeviceModel fir = panelModels.get(0);
            str = fir.lastCommandStr;
        }else{
            str = "";
        }
        if(str.length() > 36){

            String sub = str.substring(18, 36);
            String indexStr = sub.substring(6, 8);
            String[] list = {"08", "09", "0a", "0b", "0c"};
            List<String> indexList = Arrays.asList(list);
            int curIndex;
            if (indexList.contains(indexStr)) {
                int indexInt = indexList.indexOf(indexStr);
                if (indexInt != 0) {
                    // indexInt is at least 1 here, so the modulo never sees a negative value.
                    curIndex = (indexInt - 1) % indexList.size();
                } else {
                    curIndex = indexList.size() - 1;
                }
            } else {
                curIndex = indexList.size() - 1;
            }
            curMode = indexList.get(curIndex);
        }


        panelModeSubBtn.setIsSelected(true);
        for (BindDeviceModel eachModel : panelModels) {
            eachModel.cmd_panelColorPreset(curMode);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ////-------------------panel slide actions----------------------------------------////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private void actionSetSpeed(int val) {
        if (!oth_isDeviceReady()) return;

        //速度
        if (val < 1) {
            val = 1;
        }
        // Gear 1..9 becomes "01".."09" and gear 10 becomes "0a", matching the speed encoding in
        // rgb_diy_action.
        String cmd_speed = "0" + val;
        if (val > 9) {
            cmd_speed = "0a";
        }


        for (BindDeviceModel eachModel : panelModels) {
            eachModel.cmd_panelSetSpeed(cmd_speed);
        }
    }

    private void actionSetBrightness(int val) {
        if (!oth_isDeviceReady()) return;

        if (val < 1) {
            val = 1;
        }
        if (val > 5) {
            val = 5;
        }
        // Brightness is clamped to 1..5, so only "01".."05" are sent.
        String cmd_bright = "0" + val;

        for (BindDeviceModel eachModel : panelModels) {
            eachModel.cmd_panelSetBrightness(cmd_bright);
        }

    }

    private void actionPickCircleColor(int curColor) {
        if (!oth_isDeviceReady()) return;

        // A wheel colour replaces any preset, AUTO or MODE selection, so all their highlights are
        // cleared.
        panelAutoBtn.setIsSelected(false);
        panelModeSubBtn.setIsSelected(false);
        panelModeAddBtn.setIsSelected(false);
        rgb_unSelectAll();

        // Each channel is 0..255 and is converted with color_base10toBase16. The three results are
        // joined red, green, blue.
        int tmpRed = Color.red(curColor);
        int tmpGreen = Color.green(curColor);
        int tmpBlue = Color.blue(curColor);

        String redStr = ByteUtils.color_base10toBase16(tmpRed + "");
        String greenStr = ByteUtils.color_base10toBase16(tmpGreen + "");
        String blueStr = ByteUtils.color_base10toBase16(tmpBlue + "");
        String full = redStr + greenStr + blueStr;

        for (BindDeviceModel eachModel : panelModels) {
            eachModel.cmd_panelColorCirclePick(full);
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ////-------------------other------------------------------------------------------------////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean oth_isDeviceReady() {
        // Device readiness is read from the power button's highlight, not from the device. When it
        // is off, the reused prompt is shown, its callback does nothing, and false stops the
        // caller.
        if (!panelPowerBtn.getIsSelected()) {


            if(checkOnDialog==null){
                checkOnDialog = new ToolConfirmDialog(this, true, LanUtils.ybWord(R.string.R1218_PLEASE_TURN), "", "", LanUtils.ybWord(R.string.R1218_CONFIRM));
            }
            checkOnDialog.showDialog(new ToolConfirmDialog.ToolConfirmCallback() {
                @Override
                public void onConfirmFinish(boolean isConfirm) {

                }
            });

            return false;
        }

        return true;
    }

    private void oth_checkMemberNum() {
        // Only an empty device list prompts: Add opens the group editor and the other choice
        // closes this screen.
        if (panelModels.size() == 0) {
            new ToolConfirmDialog(this, false, LanUtils.ybWord(R.string.R1218_NO_VALID), "", LanUtils.ybWord(R.string.R1218_BACK), LanUtils.ybWord(R.string.R1218_ADD)
            ).showDialog(new ToolConfirmDialog.ToolConfirmCallback() {
                @Override
                public void onConfirmFinish(boolean isConfirm) {
                    if (isConfirm) {//add
                        GroupEditActivity.launch(panelPowerBtn.getContext());

                    } else {
                        finish();
                    }
                }
            });
        }
    }

}
