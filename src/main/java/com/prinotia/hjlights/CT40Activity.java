/*
 * Drives a control panel for one light device or a group, and fans every command out to each
 * BindDeviceModel in the shared panel list. onCreate copies the group flag, the member list and
 * the group model from HJDataManager, then builds the views. It applies defaults and then overlays
 * the state decoded from the first member's last command. Brightness, speed, auto and preset
 * actions all pass through oth_isDeviceReady, which blocks them while the power button shows off.
 * curRgbModelTag holds the selected preset, and rgb_updateSelectStatus mirrors it into the grid;
 * onResume refreshes the timer button and, for groups, schedules the member check that onPause
 * cancels.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.R;
import com.hjq.shape.layout.ShapeRelativeLayout;
import com.taltatia.base.BaseActivity;
import com.prinotia.diy.DiyListActivity;
import com.prinotia.group.GroupEditActivity;
import com.prinotia.group.GroupModel;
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
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;
import com.prinotia.util.custom.LL_CTPanelBtn;
import com.prinotia.util.custom.LL_CTSlider;
import com.prinotia.util.custom.LockableScrollView;
import com.prinotia.view.nav.ToolConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CT40Activity extends BaseActivity {

    private static final String TAG = CT40Activity.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RgbRecyclerAdapter mAdapter;

    private LL_CTPanelBtn panelPowerBtn, panelTimerBtn, panelAutoBtn;
    private TextView brightValueTv, speedValueTv, topNameTv, headBrightTv, headSpeedTv;
    private LockableScrollView mScroll;
    private LL_CTSlider brightSlider, speedSlider;
    private ShapeRelativeLayout rgb_rl;
    private JSONArray rawDiyArr;

    private List<RgbBtnModel> list;
    /**
     * Type number of the selected preset, compared with each RgbBtnModel.modelTag; -1, set by
     * rgb_unSelectAll, matches no button because every grid tag is between 1 and 12.
     */
    private int curRgbModelTag;

    private GroupModel gModel;
    /**
     * Same list object that HJDataManager holds, not a copy; with no entries every command loop
     * below sends nothing.
     */
    private List<BindDeviceModel> panelModels;
    /**
     * needUpdateRgbView is set in onCreate and by the DIY button, and is cleared on the next
     * resume.
     */
    private boolean isRequesting, isGroup, needUpdateRgbView;
    ToolConfirmDialog checkOnDialog;
    /**
     * Created with the main thread's looper when the activity is constructed; onPause clears every
     * runnable posted to it.
     */
    private final Handler memberCheckHandler = new Handler();
    /**
     * FLAG_ACTIVITY_NEW_TASK lets the caller pass a non-activity context, such as the application
     * context.
     */
    public static void launch(Context context) {
        Intent i = new Intent(context, CT40Activity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ct_40);
        // These must be set in HJDataManager before launch: gModel is read for the title when
        // isGroup is true, and every command loop iterates panelModels.
        isGroup = HJDataManager.getShared().panelIsGroup;
        panelModels = HJDataManager.getShared().panelModels;
        gModel = HJDataManager.getShared().panelGModel;

        needUpdateRgbView = true;
        // Order matters: views must be found before the slider callbacks and grid are wired, and
        // initUILastData runs after initUIDefaultValue so decoded state replaces the defaults.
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
            needUpdateRgbView = false;
        }
        // Only groups get the member check. It runs 700 ms after resume, unless the screen pauses
        // first, and warns when the group has no members.
        if (isGroup) {
            memberCheckHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    oth_checkMemberNum();
                }
            }, 700);
        }
        // The callback sets the timer button from isValid, replacing the selected default given in
        // initUIDefaultValue.
        TimerUtils.checkTimerValid(new TimerUtils.TimerCheckCallback() {
            @Override
            public void onTimerValidResult(boolean isValid, List<TimerListModel> arr) {
                panelTimerBtn.setIsSelected(isValid);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null removes every pending runnable, so the 700 ms member check cannot open its
        // dialog after this screen has paused.
        memberCheckHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The transport is decided by the first member only: connectType 1 makes every member sync
        // its sandbox data, and then each member has its DIY timer closed; with no members nothing
        // runs.
        if (panelModels.size() > 0) {
            boolean isBle = StrUtil.safeInt(panelModels.get(0).connectType) == 1;
            if (isBle) {
                for (BindDeviceModel model : panelModels) {
                    model.syncSandboxData();
                }
            }
            for (BindDeviceModel model : panelModels) {
                model.diy_closeTimer();
            }
        }
    }

    private void findView() {
        topNameTv = findViewById(R.id.ct_40_name_tv);
        mScroll = findViewById(R.id.ct_40_sv);
        panelPowerBtn = findViewById(R.id.panel_btn_power);
        panelTimerBtn = findViewById(R.id.panel_btn_timer);
        panelAutoBtn = findViewById(R.id.panel_btn_auto);
        brightSlider = findViewById(R.id.ct_bright_slider);
        speedSlider = findViewById(R.id.ct_speed_slider);
        brightValueTv = findViewById(R.id.ct_bright_value_tv);
        speedValueTv = findViewById(R.id.ct_speed_value_tv);
        headBrightTv = findViewById(R.id.ct_40_head_bright_tv);
        headSpeedTv = findViewById(R.id.ct_40_head_speed_tv);
        rgb_rl = findViewById(R.id.ct_rgb_rl);
        mRecyclerView = (RecyclerView)findViewById(R.id.ct_rgb_recycler);

        headBrightTv.setText(LanUtils.ybWord(R.string.R1218_DIMMING));
        headSpeedTv.setText(LanUtils.ybWord(R.string.R1218_SPEED));
    }

    private void initSlideView() {
        // Both sliders report a 0 to 1 position; while a finger is down the outer scroll view is
        // locked, so vertical drags move the slider instead of the page.
        brightSlider.dragStatus = new LL_CTSlider.DragStatus() {
            @Override
            public void statusChanged(boolean isDragging) {
                mScroll.setScrollingEnabled(!isDragging);
            }

            @Override
            public void didMoveValue(float value) {
                // Maps the position to gears 1 to 5: 0.05 gives round(0.25) = 0, clamped up to 1,
                // and 0.5 gives round(2.5) = 3; moving only updates the label, and the command is
                // sent once in didEndValue.
                int v = Math.round(value * 5);
                v = Math.max(Math.min(v, 5), 1);
                brightValueTv.setText(v + LanUtils.ybWord(R.string.R1218_GEAR));
            }

            @Override
            public void didEndValue(float value) {
                int v = Math.round(value * 5);
                v = Math.max(Math.min(v, 5), 1);
                actionSetBrightness(v);
            }
        };

        speedSlider.dragStatus = new LL_CTSlider.DragStatus() {
            @Override
            public void statusChanged(boolean isDragging) {
                mScroll.setScrollingEnabled(!isDragging);
            }

            @Override
            public void didMoveValue(float value) {
                // Same scheme with 10 gears: 0.36 gives round(3.6) = 4, and 0 clamps up to 1.
                int v = Math.round(value * 10);
                v = Math.min(Math.max(v, 1), 10);
                speedValueTv.setText(v + LanUtils.ybWord(R.string.R1218_GEAR));
            }

            @Override
            public void didEndValue(float value) {
                int v = Math.round(value * 10);
                v = Math.min(Math.max(v, 1), 10);
                actionSetSpeed(v);
            }
        };
    }

    private void initRgbView() {
        // Display order of the twelve preset types; each number is also the button's modelTag, the
        // value curRgbModelTag is compared with.
        int[] eNums = new int[] {3, 1, 2, 5, 6, 4, 7, 8, 9, 10, 11, 12};
        list = new ArrayList<>();
        for (int i = 0; i < eNums.length; i++) {
            RgbBtnModel m = new RgbBtnModel(eNums[i]);
            m.modelTag = eNums[i];
            list.add(m);
        }

        // Rows are the item count divided by 4 columns, rounded up: 12 items give 3 rows, so the
        // container is 33 + 3 × 68 = 237 dp tall.
        int rowCount = list.size() / 4;
        rowCount = list.size() % 4 > 0 ? rowCount + 1 : rowCount;
        rgb_rl.getLayoutParams().height = DeviceUtil.dip2px(YBApplication.getContext(), 33 + rowCount * 68);

        // The grid cannot scroll in either direction, so the container height above must fit every
        // row, and the page's scroll view handles scrolling.
        mLayoutManager = new GridLayoutManager(getApplicationContext(), 4) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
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
        // Groups show their name and device type joined by a dash, which needs a non-null gModel.
        topNameTv.setText(isGroup ? (gModel.group_name + "-" + gModel.group_device_type):LanUtils.ybWord(R.string.R1218_PANEL));

        LL_CTPanelBtn[] pBtns = new LL_CTPanelBtn[] {panelPowerBtn, panelTimerBtn, panelAutoBtn};
        String[] eShowStrs = new String[] {
                LanUtils.ybWord(R.string.R1218_SWITCH_ON),
                LanUtils.ybWord(R.string.R1218_TIMING),
                "AUTO"
        };
        // All three buttons start selected; initUILastData may then clear power and auto, and
        // onResume sets the timer button from the timer check.
        Boolean[] eIsSelected = new Boolean[] { true, true, true};
        int[] eResIds = new int[] {R.drawable.panel_off, R.drawable.panel_timer, R.drawable.panel_auto};
        for (int i = 0; i < pBtns.length; i++) {
            pBtns[i].fillInitData(eShowStrs[i], eResIds[i], eIsSelected[i]);
        }

        brightSlider.fillInitData("OFF", "5" + LanUtils.ybWord(R.string.R1218_GEAR));
        speedSlider.fillInitData("OFF", "10" + LanUtils.ybWord(R.string.R1218_GEAR));
    }

    private void initUILastData() {
        // Only the first member's last command is read, even for a group; with no members or no
        // stored command, the defaults below stand.
        String lastCommandStr = "", stateStr = "";
        if (panelModels.size() > 0) {
            if (panelModels.get(0).lastCommandStr != null) {
                lastCommandStr = panelModels.get(0).lastCommandStr;
            }
        }
        // Defaults are slider positions: 0.4 is gear 2 of 5 and 0.8 is gear 8 of 10.
        float bValue = 0.4f, sValue = 0.8f;
        // The string must be longer than 36 characters, so one of exactly 36 is not parsed;
        // characters 18 to 36 hold nine two-digit hex bytes.
        if (lastCommandStr != null && lastCommandStr.length() > 36) {
            // state segment: power, brightness, speed and mode as hex bytes
            stateStr = lastCommandStr.substring(18, 36);
            // Each field is one byte written as two hex digits; byte 7 (characters 14 to 16) is
            // not read.
            String powerStr = stateStr.substring(0, 2);
            String brightStr = stateStr.substring(2, 4);
            String speedStr = stateStr.substring(4, 6);
            String typeStr = stateStr.substring(6, 8);
            String redStr = stateStr.substring(8, 10);
            String greenStr = stateStr.substring(10, 12);
            String blueStr = stateStr.substring(12, 14);
            String pauseStr = stateStr.substring(16, 18);

            // Only a power byte of 1 shows the power button as on.
            boolean isOn = StrUtil.safeInt(ByteUtils.base16toBase10(powerStr)) == 1;
            panelPowerBtn.setIsSelected(isOn);
            // Stored gears become slider positions: brightness 05 gives 5 / 5 = 1.0 and speed 0a
            // gives 10 / 10 = 1.0.
            bValue = StrUtil.safeInt(ByteUtils.base16toBase10(brightStr)) / 5.0f;
            sValue = StrUtil.safeInt(ByteUtils.base16toBase10(speedStr)) / 10.0f;
            int rawNum = StrUtil.safeInt(ByteUtils.base16toBase10(typeStr));
            // Type 0 selects the auto button; the same number marks the matching preset, so type 0
            // selects no grid button, since none has tag 0.
            curRgbModelTag = rawNum;
            panelAutoBtn.setIsSelected(rawNum == 0);
        }

        // Labels reverse the mapping with a truncating cast, e.g. 0.4 × 5 gives 2 gears.
        brightValueTv.setText((int)(bValue * 5) + LanUtils.ybWord(R.string.R1218_GEAR));
        brightSlider.setInitPosition(bValue);
        speedValueTv.setText((int)(sValue * 10) + LanUtils.ybWord(R.string.R1218_GEAR));
        speedSlider.setInitPosition(sValue);
        rgb_updateSelectStatus();
    }

    public void actionTouchBackBtn(View v) {
        finish();
    }

    /**
     * Groups open the group editor; single devices open CTMoreActivity, which reads the first
     * entry of panelModels.
     */
    public void actionTouchNavMoreBtn(View v) {
        if (isGroup) {
            GroupEditActivity.launch(v.getContext());
        } else {
            CTMoreActivity.launch(CT40Activity.this);
        }
    }

    /**
     * Rebuilds every selection flag from curRgbModelTag, so at most one button is selected because
     * the tags are distinct, then hands the whole list to the adapter.
     */
    private void rgb_updateSelectStatus() {
        for (RgbBtnModel model : list) {
            if (model.modelTag == curRgbModelTag) {
                model.isSelected = true;
            } else {
                model.isSelected = false;
            }
        }
        mAdapter.updateRgbData(list);
    }

    private void rgb_unSelectAll() {
        curRgbModelTag = -1;
        for (RgbBtnModel model : list) {
            model.isSelected = false;
        }
        mAdapter.updateRgbData(list);
    }

    /**
     * Any preset tap clears auto mode and moves the selection to the tapped button; only non-DIY
     * buttons send their hex preset to each member.
     */
    private void rgb_preset_action(RgbBtnModel model) {
        if (!oth_isDeviceReady()) {return;}
        panelAutoBtn.setIsSelected(false);
        if (model.btnType == RgbBtnModel.RgbType_DIY) {
            curRgbModelTag = model.modelTag;
            ToastUtil.showToast(YBApplication.getContext(), "err");
        } else {
            curRgbModelTag = model.modelTag;
            for (BindDeviceModel m : panelModels) {
                m.cmd_panelColorPreset(model.hexStr);
            }
        }
        rgb_updateSelectStatus();
    }

    /**
     * The button flips before anything is sent, and its new state decides whether every member
     * gets power on or power off; this action has no ready check, since it is how the panel gets
     * switched on.
     */
    public void actionTouchPanelPower(View v) {
        AnimateUtil.use_smallScaleAnimation(v);
        panelPowerBtn.setIsSelected(!panelPowerBtn.getIsSelected());
        if (panelPowerBtn.getIsSelected()) {
            for (BindDeviceModel m : panelModels) {
                m.cmd_panelPowerOn();
            }
        } else {
            for (BindDeviceModel m : panelModels) {
                m.cmd_panelPowerOff();
            }
        }
    }

    public void actionTouchPanelTimer(View v) {
        AnimateUtil.use_smallScaleAnimation(v);
        boolean isBle = HJDataManager.getShared().panelIsBle();
        if (isBle) {
            TimerListActivity.launch(CT40Activity.this);
        } else {
            TimerListActivity.launch(CT40Activity.this);
        }
    }

    /**
     * Marks the preset view for refresh on return and opens the DIY list, passing whether the
     * panel is a group.
     */
    public void actionTouchPanelDiy(View v) {
        AnimateUtil.use_smallScaleAnimation(v);
        needUpdateRgbView = true;
        DiyListActivity.launch(CT40Activity.this,isGroup);
    }

    /**
     * The preset selection is cleared even when auto is already active, but a second tap sends
     * nothing; otherwise an auto-type RgbBtnModel supplies the hex preset sent to each member.
     */
    public void actionTouchPanelAuto(View v) {
        AnimateUtil.use_smallScaleAnimation(v);
        if (!oth_isDeviceReady()) {return;}
        rgb_unSelectAll();
        if (panelAutoBtn.getIsSelected()) {return;}
        panelAutoBtn.setIsSelected(true);
        RgbBtnModel m = new RgbBtnModel(RgbBtnModel.RgbType_Auto);
        for (BindDeviceModel model : panelModels) {
            model.cmd_panelColorPreset(m.hexStr);
        }
    }

    /**
     * Builds a two-digit hex byte: 1 to 9 become 01 to 09, and any value above 9 becomes 0a; the
     * slider already limits values to 1 to 10.
     */
    private void actionSetSpeed(int v) {
        if (!oth_isDeviceReady()) {return;}
        if (v < 1) v = 1;
        String ss = "0" + v;
        if (v > 9) ss = "0a";
        for (BindDeviceModel m : panelModels) {
            m.cmd_panelSetSpeed(ss);
        }
    }

    /**
     * Clamped to 1 to 5 and zero-padded, so 3 is sent as 03.
     */
    private void actionSetBrightness(int v) {
        if (!oth_isDeviceReady()) {return;}
        if (v < 1) v = 1;
        if (v > 5) v = 5;
        String ss = "0" + v;
        for (BindDeviceModel m : panelModels) {
            m.cmd_panelSetBrightness(ss);
        }
    }

    /**
     * Readiness means only that the power button shows on; the warning dialog is built once and
     * reused, and its callback is empty, so it only informs while the caller returns without
     * sending.
     */
    private boolean oth_isDeviceReady() {
        if (!panelPowerBtn.getIsSelected()) {
            if (checkOnDialog == null) {
                checkOnDialog = new ToolConfirmDialog(CT40Activity.this,
                        true,
                        LanUtils.ybWord(R.string.R1218_PLEASE_TURN), "", "",
                        LanUtils.ybWord(R.string.R1218_CONFIRM));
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

    /**
     * Reached only from the delayed group check in onResume; with no members, confirming opens the
     * group editor and the other choice closes this screen.
     */
    private void oth_checkMemberNum() {
        if (panelModels.size() == 0) {
            new ToolConfirmDialog(CT40Activity.this,
                    false,
                    LanUtils.ybWord(R.string.R1218_NO_VALID), "",
                    LanUtils.ybWord(R.string.R1218_BACK),
                    LanUtils.ybWord(R.string.R1218_ADD)).showDialog(new ToolConfirmDialog.ToolConfirmCallback() {
                @Override
                public void onConfirmFinish(boolean isConfirm) {
                    if (isConfirm) {
                        GroupEditActivity.launch(panelPowerBtn.getContext());
                    } else {
                        finish();
                    }
                }
            });
        }
    }
}
