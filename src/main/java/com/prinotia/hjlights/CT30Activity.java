/*
 * Drives a control screen for one lighting panel or a group of panels. At creation it reads the
 * group flag, the panel list and the group model from the HJDataManager singleton, wires the
 * sliders and the color wheel, builds a four-column grid of preset buttons, and restores the
 * controls from the first panel's last stored command. Every user action except power is gated by
 * oth_isDeviceReady, which requires the power button to be selected, and then sends the same
 * command to each BindDeviceModel in panelModels. On resume, when needUpdateRgbView is set, the
 * DIY list is fetched and its enabled entries are appended after the twelve fixed presets, while
 * curRgbModelTag records which grid button is selected across rebuilds.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are assigned in findView, and mAdapter and list are assigned in initRgbView; the
 * handlers dereference them directly, so both methods must have run before any callback fires.
 */
public class CT30Activity extends BaseActivity {

    private static final String TAG = CT30Activity.class.getSimpleName();

    private boolean isRequesting;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RgbRecyclerAdapter mAdapter;
    /**
     * Holds the buttons shown in the grid. rgb_updateRgbInterView replaces the whole list, and the
     * selection helpers change the isSelected flags of its entries in place before handing it back
     * to the adapter.
     */
    private List<RgbBtnModel> list;

    /**
     * Holds the shared panel list. Every command loops over it, so an empty list turns each
     * command into a no-op, and in group mode it triggers the empty-member prompt.
     */
    private List<BindDeviceModel> panelModels;
    private GroupModel gModel;
    private boolean isGroup;
    /**
     * While true, the next onResume reloads the DIY list. It is set in onCreate and again just
     * before the DIY list screen opens, so the grid picks up DIY edits on return.
     */
    private boolean needUpdateRgbView;
    /**
     * Holds the tag of the selected grid button: fixed presets use 1..12 and DIY buttons use
     * BTN_DIY_TAG plus their index. The value is 0 when the stored command's type byte means auto,
     * and -1 after rgb_unSelectAll.
     */
    private int curRgbModelTag;
    /**
     * This handler is kept in a field so that onPause can cancel the pending group member check.
     */
    private final Handler memberCheckHandler = new Handler();

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
     * Activity.
     */
    public static void launch(Context context){
        Intent intent = new Intent(context, CT30Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shared state must be read before the init steps, and findView must run first because
        // initSlideView, initRgbView and the two UI fill methods all use the views it assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ct_30);
        isGroup = HJDataManager.getShared().panelIsGroup;
        panelModels = HJDataManager.getShared().panelModels;
        gModel = HJDataManager.getShared().panelGModel;
        // Setting the flag here makes the first onResume load the DIY list.
        needUpdateRgbView = true;
        findView();
        initSlideView();
        initRgbView();
        initUIDefaultValue();
        initUILastData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needUpdateRgbView){
            // The flag is cleared before the asynchronous request, so later resumes skip the fetch
            // unless actionTouchPanelDiy sets it again.
            needUpdateRgbView = false;
            HJDataManager.data_requestDiyList(new HJDataManager.DataDiyCallback() {
                @Override
                public void didGetList(JSONArray jsonArray) {
                    try {
                        // A null result fails the instanceof test and falls back to an empty
                        // array, so rawDiyArr is non-null after this callback.
                        rawDiyArr = jsonArray instanceof JSONArray ? jsonArray : new JSONArray("[]");
                    } catch (JSONException e) {
                        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 不会走到这里");
                        e.printStackTrace();
                    }
                    // The grid is rebuilt from new model objects, so the selection for
                    // curRgbModelTag has to be reapplied afterwards.
                    rgb_updateRgbInterView();
                    rgb_updateSelectStatus();
                }
            });
        }
        if (isGroup){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    oth_checkMemberNum();
                }
            };
            // The member check runs 700 ms after resume, unless the screen pauses first. An empty
            // group prompts to add members or to leave.
            memberCheckHandler.postDelayed(r, 700);
        }
        // The timer button is re-evaluated on every resume; it is highlighted when the valid
        // timers report that the panel needs to be open.
        TimerUtils.checkTimerValid(new TimerUtils.TimerCheckCallback() {
            @Override
            public void onTimerValidResult(boolean needOpen, List<TimerListModel> validModelList) {
                panelTimerBtn.setIsSelected(needOpen);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing all pending callbacks stops the delayed member check from showing its dialog
        // after this screen has left the foreground.
        memberCheckHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The first panel's connectType decides for the whole list. The value 1 makes each panel
        // sync its sandbox data first, and then every panel closes its DIY timer.
        if (panelModels.size() > 0){
            boolean isBle = StrUtil.safeInt(panelModels.get(0).connectType) == 1;
            if(isBle){
                for(BindDeviceModel model : panelModels){
                    model.syncSandboxData();
                }
            }
            for(BindDeviceModel model : panelModels){
                model.diy_closeTimer();
            }
        }
    }

    private void findView(){
        topNameTv = findViewById(R.id.ct_30_name_tv);

        mScroll = findViewById(R.id.ct_30_sv);

        panelPowerBtn = findViewById(R.id.panel_btn_power);
        panelTimerBtn = findViewById(R.id.panel_btn_timer);
        panelDiyBtn = findViewById(R.id.panel_btn_diy);
        panelAutoBtn = findViewById(R.id.panel_btn_auto);

        panelColorView = findViewById(R.id.ct_circle_color);
        brightSlider = findViewById(R.id.ct_bright_slider);
        speedSlider = findViewById(R.id.ct_speed_slider);

        brightValueTv = findViewById(R.id.ct_bright_value_tv);
        speedValueTv = findViewById(R.id.ct_speed_value_tv);

        headBrightTv = findViewById(R.id.ct_30_head_bright_tv);
        headSpeedTv = findViewById(R.id.ct_30_head_speed_tv);

        /** rgb */
        rgb_rl = findViewById(R.id.ct_rgb_rl);
        mRecyclerView = findViewById(R.id.ct_rgb_recycler);
        /** rgb */

        headBrightTv.setText(LanUtils.ybWord(R.string.R1218_DIMMING));
        headSpeedTv.setText(LanUtils.ybWord(R.string.R1218_SPEED));
    }

     /**
      * Scrolling is switched off while any slider or the color wheel is being dragged, so a
      * vertical drag adjusts the control instead of scrolling the page.
      */
     private LockableScrollView mScroll;
     private TextView topNameTv;

     private LL_CTPanelBtn panelPowerBtn;
     private LL_CTPanelBtn panelTimerBtn;
     private LL_CTPanelBtn panelDiyBtn;
     private LL_CTPanelBtn panelAutoBtn;

     private LL_CTColorView panelColorView;
     private LL_CTSlider brightSlider;
     private TextView headBrightTv;
     private TextView brightValueTv;
     private LL_CTSlider speedSlider;
     private TextView headSpeedTv;
     private TextView speedValueTv;

     private ShapeRelativeLayout rgb_rl;
     /**
      * Holds the last DIY list received in onResume and is null until the first callback.
      * rgb_getAvailableDiyModels and rgb_diy_action filter it with the same isSwitchOn == 1 test,
      * so the nth enabled entry corresponds to DIY tag BTN_DIY_TAG + n.
      */
     private JSONArray rawDiyArr;

     private void initSlideView(){
         brightSlider.dragStatus = new LL_CTSlider.DragStatus() {
             @Override
             public void statusChanged(boolean isDragging) {
                 mScroll.setScrollingEnabled(!isDragging);
             }

             @Override
             public void didMoveValue(float value) {
                 // Maps the 0..1 slider value to a gear from 1 to 5 by rounding value*5 and
                 // clamping. For example, 0.05 rounds 0.25 to 0 and is lifted to 1, and 0.62
                 // rounds 3.1 to 3.
                 int intGear = Math.round(value * 5);
                 int realGear = Math.min(intGear, 5);
                 int clipGear = Math.max(realGear, 1);
                 brightValueTv.setText(clipGear + LanUtils.ybWord(R.string.R1218_GEAR));
             }

             @Override
             public void didEndValue(float value) {
                 // This uses the same mapping as didMoveValue, so the shown label and the sent
                 // gear agree. Only the end of a drag sends a command.
                 int intGear = Math.round(value * 5);
                 int realGear = Math.min(intGear, 5);
                 int clipGear = Math.max(realGear, 1);
                 actionSetBrightness(clipGear);
             }
         };

         speedSlider.dragStatus = new LL_CTSlider.DragStatus() {
             @Override
             public void statusChanged(boolean isDragging) {
                 mScroll.setScrollingEnabled(!isDragging);
             }

             @Override
             public void didMoveValue(float value) {
                 // Maps the slider value to a speed gear from 1 to 10 by rounding value*10 and
                 // clamping. For example, 0.47 gives 5, 0.02 gives 0 and is lifted to 1, and 1.0
                 // gives 10.
                 int intGear = Math.round(value * 10);
                 int clipGear = Math.max(intGear, 1);
                 int realGear = Math.min(clipGear, 10);
                 speedValueTv.setText(realGear + LanUtils.ybWord(R.string.R1218_GEAR));
             }

             @Override
             public void didEndValue(float value) {
                 int intGear = Math.round(value * 10);
                 int clipGear = Math.max(intGear, 1);
                 int realGear = Math.min(clipGear, 10);
                 actionSetSpeed(realGear);
             }
         };

         panelColorView.colorDragStatus = new LL_CTColorView.ColorDragStatus() {
             @Override
             public void statusChanged(boolean isDragging) {
                 mScroll.setScrollingEnabled(!isDragging);
             }

             // The color is sent continuously while the user drags; didMoveValue deliberately does
             // nothing.
             @Override
             public void onDragValue(YBPoint point, int tinyColor) {
                 actionPickCircleColor(tinyColor);
             }

             @Override
             public void didMoveValue(YBPoint point, int tinyColor) {

             }

             @Override
             public void didEndValue(YBPoint point, int tinyColor) {
                 for(BindDeviceModel model : panelModels){
                     // The normalized wheel point is stored as "x,y" on each panel; initUILastData
                     // reads it back from the first panel to restore the wheel position.
                     model.colorPoint = point.x + "," + point.y;
                 }
                 actionPickCircleColor(tinyColor);
             }
         };
    }

    private void initUIDefaultValue(){
        // A group is titled with its name and device type joined by "-"; a single panel gets the
        // localized panel word.
        topNameTv.setText(isGroup ? (gModel.group_name + "-" + gModel.group_device_type) : LanUtils.ybWord(R.string.R1218_PANEL));

        // The button, name, status and image arrays are matched by index, so all four must stay in
        // the same order.
        LL_CTPanelBtn[] panelBtns = {panelPowerBtn , panelTimerBtn , panelAutoBtn , panelDiyBtn};
        String[] panelBtnName = {LanUtils.ybWord(R.string.R1218_SWITCH_ON), LanUtils.ybWord(R.string.R1218_TIMING), "AUTO", "DIY"};
        Boolean[] panelBtnStatus = {true,true,true,false};
        int[] panelBtnImgs = {R.drawable.panel_off, R.drawable.panel_timer, R.drawable.panel_auto, R.drawable.panel_magic};
        for(int a = 0;a < panelBtns.length;a++){
            LL_CTPanelBtn btn = panelBtns[a];
            btn.fillInitData(panelBtnName[a], panelBtnImgs[a], panelBtnStatus[a]);
        }

        // These placeholder channel numbers remain only when initUILastData finds no usable stored
        // command.
        panelColorView.fillNumData("10", "20", "30");
        brightSlider.fillInitData("OFF", "5" + LanUtils.ybWord(R.string.R1218_GEAR));
        speedSlider.fillInitData("OFF", "10" + LanUtils.ybWord(R.string.R1218_GEAR));
    }

    private void initUILastData(){
        // These defaults apply when no command is stored: the wheel is centered, brightness 0.4
        // shows 2 gears and speed 0.8 shows 8 gears.
        YBPoint oldPoint = new YBPoint(0.5f, 0.5f);
        float oldBright = 0.4f;
        float oldSpeed = 0.8f;
        String cmdStr = panelModels.size() > 0 ? panelModels.get(0).lastCommandStr : "";
        // The stored command must be longer than 36 characters. Characters 18..35 hold 9 hex
        // bytes: power, brightness, speed, type, red, green, blue, one skipped byte, then the
        // pause flag.
        if (cmdStr != null && cmdStr.length() > 36){
            String rawStr = cmdStr.substring(18, 36);
            String powerStr = rawStr.substring(0,2);
            String brightStr = rawStr.substring(2,4);
            String speedStr = rawStr.substring(4,6);
            String typeStr = rawStr.substring(6,8);

            String redStr = rawStr.substring(8,10);
            String greenStr = rawStr.substring(10,12);
            String blueStr = rawStr.substring(12,14);
            String pauseStr = rawStr.substring(16,18);

            // The power byte counts as on only when its decimal value is 1.
            boolean isPanelOn = StrUtil.safeInt(ByteUtils.base16toBase10(powerStr)) == 1;
            panelPowerBtn.setIsSelected(isPanelOn);

            // Stored gears become slider positions. For example, brightness byte "03" gives 3/5 =
            // 0.6 and speed byte "0a" gives 10/10 = 1.0.
            oldBright = StrUtil.safeInt(ByteUtils.base16toBase10(brightStr)) / 5f;
            oldSpeed = StrUtil.safeInt(ByteUtils.base16toBase10(speedStr)) / 10f;

            curRgbModelTag = StrUtil.safeInt(ByteUtils.base16toBase10(typeStr));
            // A type byte of 0 selects the AUTO button. Any other value stays in curRgbModelTag
            // and is matched against grid tags once the grid is built.
            boolean isAuto = curRgbModelTag == 0;
            panelAutoBtn.setIsSelected(isAuto);

            String colorR = ByteUtils.base16toBase10(redStr);
            String colorG = ByteUtils.base16toBase10(greenStr);
            String colorB = ByteUtils.base16toBase10(blueStr);
            panelColorView.fillNumData(colorR, colorG, colorB);

            String colorPointStr = panelModels.get(0).colorPoint;
            // Only the first two comma-separated parts are parsed as the x and y floats of the
            // wheel point.
            if (!StrUtil.isEmpty(colorPointStr) && colorPointStr.contains(",")){
                String[] arr = colorPointStr.split(",");
                float x = Float.parseFloat(arr[0]);
                float y = Float.parseFloat(arr[1]);
                oldPoint = new YBPoint(x,y);
            }
        }
        // Positions are converted back to gear counts by multiplying and truncating to an int for
        // the labels.
        brightValueTv.setText((int)(5 * oldBright) + LanUtils.ybWord(R.string.R1218_GEAR));
        brightSlider.setInitPosition(oldBright);
        speedValueTv.setText((int)(10 * oldSpeed) + LanUtils.ybWord(R.string.R1218_GEAR));
        speedSlider.setInitPosition(oldSpeed);

        Handler handler = new Handler();
        YBPoint finalOldPoint = oldPoint;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                panelColorView.setInitPosition(finalOldPoint);
            }
        };
        // The wheel position is applied 600 ms later on a main-thread Handler, after the sliders
        // have been set.
        handler.postDelayed(r, 600);
    }

    public void actionTouchBackBtn(View v){
        finish();
    }

    public void actionTouchNavMoreBtn(View v){
        // A group opens the group editor and a single panel opens CTMoreActivity.
        if (isGroup){
            GroupEditActivity.launch(v.getContext());
        }else {
            CTMoreActivity.launch(this);
        }
    }

    private void rgb_updateRgbInterView(){
        List<RgbBtnModel> new_list = new ArrayList<>();

        // This preset order must match the array in initRgbView, so that each fixed preset keeps
        // the same tag and position in both grids.
        int[] arr = new int[]{3, 1, 2, 5, 6, 4, 7, 8, 9, 10, 11, 12};

        List<RgbBtnModel> diyArr = rgb_getAvailableDiyModels();
        for(int a = 0;a < arr.length + diyArr.size();a++){
            boolean isDiy = a >= arr.length;
            RgbBtnModel model;
            if(!isDiy){
                model = new RgbBtnModel(arr[a]);
                model.modelTag = arr[a];
            }else {
                model = diyArr.get(a - arr.length);
                // DIY buttons are tagged from 1000 upwards
                model.modelTag = (a + RgbBtnModel.BTN_DIY_TAG) - arr.length;
            }
            new_list.add(model);
        }
        // The height is the number of rows times 68 dp plus 33 dp. For example, 12 presets and 3
        // DIY buttons make 15 buttons, which is 3 full rows plus 3 left over, so 4 rows and
        // 4*68+33 = 305 dp.
        int round = new_list.size() / 4;
        int left = new_list.size() % 4;
        int rowCount = left > 0 ? round + 1 : round;
        int hh = rowCount * 68;
        hh += 33;
        // The grid never scrolls, so its container has to be tall enough for every row.
        rgb_rl.getLayoutParams().height = DeviceUtil.dip2px(YBApplication.getContext() , hh);
        list = new_list;
        mAdapter.updateRgbData(list);
    }

    /**
     * A button is selected only when its tag equals curRgbModelTag; the values 0 and -1 match none
     * of the fixed presets.
     */
    private void rgb_updateSelectStatus(){
        for(RgbBtnModel existModel : list){
            if (existModel.modelTag == curRgbModelTag){
                existModel.isSelected = true;
            }else {
                existModel.isSelected = false;
            }
        }
        mAdapter.updateRgbData(list);
    }

    /**
     * Setting the tag to -1 keeps a later rgb_updateSelectStatus, for example after a DIY reload,
     * from selecting any button again.
     */
    private void rgb_unSelectAll(){
        curRgbModelTag = -1;
        for(RgbBtnModel existModel : list){
            existModel.isSelected = false;
        }
        mAdapter.updateRgbData(list);
    }

    /**
     * Builds the first grid from the fixed presets only: 12 buttons in 3 rows, which is 3*68+33 =
     * 237 dp.
     */
    private void initRgbView() {
        int[] arr = new int[]{3, 1, 2, 5, 6, 4, 7, 8, 9, 10, 11, 12};

        list = new ArrayList<>();
        for(int a = 0;a < arr.length;a++){
            RgbBtnModel model = new RgbBtnModel(arr[a]);
            model.modelTag = arr[a];
            list.add(model);
        }
        int round = list.size() / 4;
        int left = list.size() % 4;
        int rowCount = left > 0 ? round + 1 : round;
        int hh = rowCount * 68;
        hh += 33;
        rgb_rl.getLayoutParams().height = DeviceUtil.dip2px(YBApplication.getContext() , hh);

        // Scrolling is disabled on both axes so the outer scroll view handles all motion and the
        // grid shows every row.
        mLayoutManager = new GridLayoutManager(getApplicationContext(), 4) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new RgbRecyclerAdapter(list, getApplicationContext());
        // Each button tap goes to rgb_preset_action.
        mAdapter.rgbCallback = new RgbRecyclerAdapter.ClickCallback() {
            @Override
            public void didClick(RgbBtnModel model) {
                rgb_preset_action(model);
            }
        };
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private List<RgbBtnModel> rgb_getAvailableDiyModels(){
        List<RgbBtnModel> diyList = new ArrayList<>();
        if (rawDiyArr != null && rawDiyArr.length() > 0){
            for(int a = 0;a < rawDiyArr.length();a++){
                // Each entry is cast to JSONObject, and only entries whose isSwitchOn value is 1
                // become buttons, kept in list order. The names fall back through safeStr and the
                // sub-names are empty.
                JSONObject obj = (JSONObject) rawDiyArr.opt(a);
                PanelDiyModel diyModel = new PanelDiyModel(obj);
                boolean isValid = StrUtil.safeInt(diyModel.isSwitchOn) == 1;
                if (isValid){
                    RgbBtnModel rgbModel = new RgbBtnModel(RgbBtnModel.RgbType_DIY);
                    rgbModel.name = StrUtil.safeStr(diyModel.diyName);
                    rgbModel.subName = "";
                    diyList.add(rgbModel);
                }
            }
        }
        return diyList;
    }

    private void rgb_preset_action(RgbBtnModel selectModel){
        // Nothing is sent and the selection does not change while the power button is off.
        boolean available = oth_isDeviceReady();
        if (!available){
            return;
        }

        boolean isDiy = selectModel.btnType == RgbBtnModel.RgbType_DIY;
        panelAutoBtn.setIsSelected(false);
        if (isDiy){
            // The tag must be set before rgb_diy_action runs, because that method derives the DIY
            // index from curRgbModelTag.
            curRgbModelTag = selectModel.modelTag;
            rgb_diy_action();
        }else {
            curRgbModelTag = selectModel.modelTag;
            for(BindDeviceModel model : panelModels){
                model.cmd_panelColorPreset(selectModel.hexStr);
            }
        }
        rgb_updateSelectStatus();
    }

    private void rgb_diy_action(){
        // Turns the tag back into a position among the enabled DIY entries. For example, tag
        // BTN_DIY_TAG + 1 is the second enabled entry, because the list below is rebuilt with the
        // same filter as the grid.
        int diyIndex = curRgbModelTag - RgbBtnModel.BTN_DIY_TAG;
        List<PanelDiyModel> diyLocalList = new ArrayList<>();
        for(int a = 0;a < rawDiyArr.length();a++){
            try{
                JSONObject obj = (JSONObject) rawDiyArr.get(a);
                PanelDiyModel diyModel = new PanelDiyModel(obj);
                boolean isValid = StrUtil.safeInt(diyModel.isSwitchOn) == 1;
                if (isValid){
                    diyLocalList.add(diyModel);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PanelDiyModel selectModel = diyLocalList.get(diyIndex);
        // The DIY brightness is clamped to 1..5 and sent as two hex characters, e.g. 3 becomes
        // "03".
        int brightNum = StrUtil.safeInt(selectModel.diyBrightnessValue);
        if(brightNum < 1){
            brightNum = 1;
        }
        if(brightNum > 5){
            brightNum = 5;
        }
        int speedNum = StrUtil.safeInt(selectModel.diySpeedValue);
        // Speeds above 9 become "0a", the hex form of 10.
        String brightStr = "0" + brightNum;
        String speedStr = "0" + speedNum;
        if(speedNum > 9){
            speedStr = "0a";
        }

        List<String> cmdList = new ArrayList<>();
        // Each color is a decimal "r_g_b" triple. A single malformed triple stops the whole method
        // before anything is sent.
        String[] colors = selectModel.diyColorsStr.split(",");
        for(int a = 0;a < colors.length;a++){
            String colorStr = colors[a];
            String[] arr = colorStr.split("_");
            if(arr.length != 3){
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " diy指令 存储颜色不对" + colorStr);
                return;
            }
            String red = arr[0];
            String green = arr[1];
            String blue = arr[2];
            // Each step uses type "0f" and a 12-character string of six two-character fields:
            // brightness, speed, type, red, green, blue. Steps of any other length are logged and
            // left out.
            String typeStr = "0f";
            String redStr = ByteUtils.color_base10toBase16(red);
            String greenStr = ByteUtils.color_base10toBase16(green);
            String blueStr = ByteUtils.color_base10toBase16(blue);
            String buildStr = brightStr + speedStr + typeStr + redStr + greenStr + blueStr;
            if(buildStr.length() == 12){
                cmdList.add(buildStr);
                // The color view is refilled for each valid step, so it ends up showing the last
                // color in the sequence.
                panelColorView.fillNumData(red, green, blue);
            }else {
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " diy指令不对" + buildStr);
            }
        }

        // The step interval shrinks as speed rises: DIY_COLOR_INTERVAL * (1 - speed/10), using
        // integer division after the multiplication, plus 400 ms. Speed 10 therefore gives 400 ms,
        // and speed 5 gives half the interval plus 400.
        int delay = YBApplication.DIY_COLOR_INTERVAL - YBApplication.DIY_COLOR_INTERVAL * speedNum / 10;
        int finalDelay = 400 + delay;
        for(BindDeviceModel model : panelModels){
            model.cmd_multiPanelDiy(cmdList , finalDelay);
        }

        // The sliders and labels are moved to the chosen DIY entry's stored values; for example,
        // brightness 4 places the slider at 0.8.
        float newBright = StrUtil.safeInt(selectModel.diyBrightnessValue) / 5f;
        float newSpeed = StrUtil.safeInt(selectModel.diySpeedValue) / 10f;
        brightSlider.setInitPosition(newBright);
        speedSlider.setInitPosition(newSpeed);
        brightValueTv.setText(selectModel.diyBrightnessValue + LanUtils.ybWord(R.string.R1218_GEAR));
        speedValueTv.setText(selectModel.diySpeedValue + LanUtils.ybWord(R.string.R1218_GEAR));
    }

    public void actionTouchPanelPower(View v){
        AnimateUtil.use_smallScaleAnimation(v);
        // Power skips oth_isDeviceReady because it is the control that makes the device ready. The
        // button flips first and its new state picks the command.
        panelPowerBtn.setIsSelected(!panelPowerBtn.getIsSelected());
        if(panelPowerBtn.getIsSelected()){
            for(BindDeviceModel model : panelModels){
                model.cmd_panelPowerOn();
            }
        }else {
            for(BindDeviceModel model : panelModels){
                model.cmd_panelPowerOff();
            }
        }
    }

    public void actionTouchPanelTimer(View v){
        AnimateUtil.use_smallScaleAnimation(v);
        boolean isBle = HJDataManager.getShared().panelIsBle();
        if (isBle){
            TimerListActivity.launch(this);
        }else {
            TimerListActivity.launch(this);
        }
    }

    public void actionTouchPanelDiy(View v){
        AnimateUtil.use_smallScaleAnimation(v);
        // Setting the flag makes the grid reload the DIY list when this screen resumes.
        needUpdateRgbView = true;
        DiyListActivity.launch(this , isGroup);
    }

    public void actionTouchPanelAuto(View v){
        AnimateUtil.use_smallScaleAnimation(v);

        boolean available = oth_isDeviceReady();
        if (!available){
            return;
        }
        // The grid selection is cleared before the already-selected check, so a second tap only
        // clears the grid and sends nothing.
        rgb_unSelectAll();
        boolean isSelected = panelAutoBtn.getIsSelected();
        if(isSelected){
            return;
        }
        panelAutoBtn.setIsSelected(true);
        // Auto mode is sent as the preset hex string of an RgbType_Auto button model.
        RgbBtnModel model = new RgbBtnModel(RgbBtnModel.RgbType_Auto);
        for(BindDeviceModel panelModel : panelModels){
            panelModel.cmd_panelColorPreset(model.hexStr);
        }
    }

    public void actionTouchPanelMixer(View v){
        AnimateUtil.use_smallScaleAnimation(v);
        MixerActivity.launch(this);
    }

    private void actionSetSpeed(int speed){
        boolean available = oth_isDeviceReady();
        if (!available){
            return;
        }

        if (speed < 1){
            speed = 1;
        }
        // Speeds 1..9 become "01".."09" and anything above 9 becomes "0a". For example, 7 gives
        // "07"; values under 1 are first raised to 1.
        String speedStr = "0" + speed;
        if(speed > 9){
            speedStr = "0a";
        }
        for(BindDeviceModel model : panelModels){
            model.cmd_panelSetSpeed(speedStr);
        }
    }

    private void actionSetBrightness(int brightness){
        boolean isReady = oth_isDeviceReady();
        if(!isReady){
            return;
        }
        if (brightness < 1){
            brightness = 1;
        }
        // Brightness is clamped to 1..5, so a single leading "0" is enough for two characters; for
        // example, 3 gives "03".
        if (brightness > 5){
            brightness = 5;
        }
        String levelStr = "0" + brightness;
        for(BindDeviceModel model : panelModels){
            model.cmd_panelSetBrightness(levelStr);
        }
    }

    private void actionPickCircleColor(int tinyColor){
        boolean available = oth_isDeviceReady();
        if (!available){
            return;
        }
        // A free color replaces both auto mode and any preset, so both selections are cleared
        // before sending.
        panelAutoBtn.setIsSelected(false);
        rgb_unSelectAll();
        String redStr = "" + Color.red(tinyColor);
        String greenStr = "" + Color.green(tinyColor);
        String blueStr = "" + Color.blue(tinyColor);
        redStr = ByteUtils.color_base10toBase16(redStr);
        greenStr = ByteUtils.color_base10toBase16(greenStr);
        blueStr = ByteUtils.color_base10toBase16(blueStr);
        // Each 0..255 channel is converted by color_base10toBase16, and the three results are
        // concatenated red, green, blue.
        String colorStr = redStr + greenStr + blueStr;
        for(BindDeviceModel panelModel : panelModels){
            panelModel.cmd_panelColorCirclePick(colorStr);
        }
    }

    private void oth_checkMemberNum(){
        // The prompt appears only for an empty member list: confirming opens the group editor and
        // the other choice closes this screen.
        if(panelModels.size() == 0){
            new ToolConfirmDialog(this , false , LanUtils.ybWord(R.string.R1218_NO_VALID), "",
                    LanUtils.ybWord(R.string.R1218_BACK), LanUtils.ybWord(R.string.R1218_ADD))
                    .showDialog(new ToolConfirmDialog.ToolConfirmCallback() {
                        @Override
                        public void onConfirmFinish(boolean needConfirm) {
                            if(needConfirm){
                                GroupEditActivity.launch(panelPowerBtn.getContext());
                            }else {
                                finish();
                            }
                        }
                    });
        }
    }

    /**
     * The power prompt is created once and reused on later blocked actions.
     */
    ToolConfirmDialog checkOnDialog;
    private boolean oth_isDeviceReady(){
        // Readiness means only that the power button is selected; otherwise the prompt is shown
        // and false is returned, and its callback does nothing.
        if (!panelPowerBtn.getIsSelected()){
            if(checkOnDialog == null){
                checkOnDialog = new ToolConfirmDialog(this , true ,
                        LanUtils.ybWord(R.string.R1218_PLEASE_TURN), "",
                        "" , LanUtils.ybWord(R.string.R1218_CONFIRM));
            }
            checkOnDialog.showDialog(new ToolConfirmDialog.ToolConfirmCallback() {
                @Override
                public void onConfirmFinish(boolean needConfirm) {

                }
            });
            return false;
        }
        return true;
    }

}
