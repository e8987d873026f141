/*
 * Lets the user add, edit or delete one light timer for either a Bluetooth or a Wi-Fi panel, as
 * HJDataManager's panelIsBle decides. onCreate takes the timer to edit from the shared
 * timerCurModel, with null meaning a new one, and fills four rows: start, stop, repeat and remark.
 * Start and stop come from a time picker that writes "yyyy-MM-dd HH:mm" for Bluetooth or "HH:mm"
 * for Wi-Fi. Repeat days come back from TimerRepeatActivity through onActivityResult. Saving or
 * deleting builds the list of every other stored timer, adds the new one when saving, and hands
 * the list to TimerUtils.updateTimerList; on success it marks the shared list for refresh and
 * closes.
 */
package com.prinotia.timer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;
import com.prinotia.util.custom.LL_ABKeyRow;
import com.prinotia.view.nav.ToolConfirmDialog;
import com.prinotia.view.nav.ToolInputDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class TimerEditActivity extends BaseActivity {

    private static final String TAG = TimerEditActivity.class.getSimpleName();

    //导航栏
    private TextView topNameTv, topRmTv;
    private Button mainBtn;
    //4个cell
    private LL_ABKeyRow keyView1, keyView2, keyView3, keyView4;
    private TextView tipTv;
    private RelativeLayout circleLoadingRl;

    //自定义数据
    private static final String BLE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    private TimerListModel mModel;      //从上个页面带过来的数据，如果无则为新增。
    private boolean isEdit;             //是(编辑)还是(新增)
    /**
     * Set just before a picker opens; the picker title and the selection callback both read it to
     * decide which row gets the chosen time.
     */
    private boolean isPickStartTime;    //是(开始)还是(结束)
    /**
     * Starts as "0", is sent to TimerRepeatActivity as EXTRA_DAY and is saved only for Wi-Fi
     * timers.
     */
    private String paraRepeat;         //记录(重复)的参数

    /**
     * No extras are passed, so the timer to edit must already be in HJDataManager's timerCurModel,
     * or that field must be null for a new timer. FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context start this screen.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, TimerEditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**======Cycle Start=========================*/

    @Override
    protected void onResume() {
        super.onResume();
    }

    //选中以后返回的数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 999 is the request code actionTouchRepeat uses, and the result extra "EXTRA_TIME"
        // carries the repeat days.
        if (resultCode == RESULT_OK && requestCode == 999) {
            String getParaRepeat = data.getStringExtra("EXTRA_TIME");
            paraRepeat = getParaRepeat;
            // A throwaway model is built only to reuse formatRepeatText for the row's display
            // text.
            TimerListModel mT = new TimerListModel();
            mT.wifi_repeatDays = getParaRepeat;
            keyView3.fillValueData(mT.formatRepeatText());
            // Element 0 of a fresh stack trace is this method, so its name prefixes the log line.
            LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 收到值 " + getParaRepeat);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_edit);
        // Must come before the three setup calls, which all read isEdit.
        mModel = HJDataManager.getShared().timerCurModel;
        isEdit = (mModel != null);
        findView();
        initViewNav();
        initViewData();
    }

    /**======Cycle End=========================*/

    private void findView() {
        topNameTv = findViewById(R.id.te_title_tv);
        topRmTv = findViewById(R.id.te_more_tv);
        mainBtn = findViewById(R.id.te_main_btn);
        keyView1 = findViewById(R.id.te_row1_rl);
        keyView2 = findViewById(R.id.te_row2_rl);
        keyView3 = findViewById(R.id.te_row3_rl);
        keyView4 = findViewById(R.id.te_row4_rl);
        tipTv = findViewById(R.id.te_tip_tv);
        circleLoadingRl = findViewById(R.id.te_progress_circular);
    }

    private void initViewNav() {
        topNameTv.setText(LanUtils.ybWord(isEdit ? R.string.R1218_EDIT_THE : R.string.R1218_ADD_A));
        // INVISIBLE rather than GONE keeps the space of the remove link in the title bar, so the
        // layout is the same in both modes.
        topRmTv.setVisibility(isEdit ? View.VISIBLE : View.INVISIBLE);
        topRmTv.setText(LanUtils.ybWord(R.string.R1218_REMOVE));
        mainBtn.setText(LanUtils.ybWord(R.string.R1218_SAVE));
    }

    //默认值
    private void initViewData() {
        // Stays "0" for a new timer and for a Bluetooth edit, where repeat is not used.
        paraRepeat = "0";
        String value1 = "";
        String value2 = "";
        String value3 = "";
        String value4 = "";
        if (isEdit) {
            // Bluetooth timers keep start and end as stored timestamps, so they are turned into
            // dates with getBleData and shown in BLE_TIME_FORMAT, the same pattern the picker and
            // oth_getTimeStamp parse. Wi-Fi timers already hold "HH:mm" strings.
            if (HJDataManager.getShared().panelIsBle()) {
                SimpleDateFormat bleFm = new SimpleDateFormat(BLE_TIME_FORMAT);
                value1 = bleFm.format(TimerListModel.getBleData(mModel.ble_timeStart));
                value2 = bleFm.format(TimerListModel.getBleData(mModel.ble_timeEnd));
                value4 = mModel.alarmName;
            } else {
                value1 = mModel.wifi_timeStart;
                value2 = mModel.wifi_timeEnd;
                value3 = mModel.formatRepeatText();
                value4 = mModel.alarmName;
                paraRepeat = mModel.wifi_repeatDays;
            }
        }
        keyView1.fillInitData(LanUtils.ybWord(R.string.R1218_START_TIME), value1, true);
        keyView2.fillInitData(LanUtils.ybWord(R.string.R1218_STOP_TIME), value2, true);
        keyView3.fillInitData(LanUtils.ybWord(R.string.R1218_REPETITION), value3, true);
        keyView4.fillInitData(LanUtils.ybWord(R.string.R1218_REMARK), value4, true);
        tipTv.setText(LanUtils.ybWord(isEdit ? R.string.R1218_WHEN_THE : R.string.R1218_WHEN_TIMED));
        if (HJDataManager.getShared().panelIsBle()) {//蓝牙版没有"重复",隐藏该项
            keyView3.setVisibility(View.GONE);
        }
    }

    public void actionTouchBackBtn(View v) {
        finish();
    }

    public void actionTouchStart(View v) {
        isPickStartTime = true;
        if (HJDataManager.getShared().panelIsBle()) {
            // The picker opens at the current time unless the row parses; a parse failure is only
            // printed, and the current time stays.
            Calendar curDate = Calendar.getInstance();
            //String -> date
            String dateStr = keyView1.getValueText();
            if (!StrUtil.isEmpty(dateStr)) {
                SimpleDateFormat df = new SimpleDateFormat(BLE_TIME_FORMAT);
                try {
                    Date parseDate = df.parse(dateStr);
                    curDate.setTime(parseDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            time_openBle(curDate);
        } else {
            Calendar curDate = Calendar.getInstance();
            // Calendar months count from 0, so 8 is September; only hour and minute matter because
            // the Wi-Fi picker shows no date.
            curDate.set(2022, 8, 10, 0, 0); //随便填个日期，只用时分
            //当前值拆分成时、分
            String dateStr = keyView1.getValueText();
            // "07:30" splits into "07" and "30" and sets 7:30, while an empty row splits into one
            // element, so the picker opens at 00:00.
            String[] arrTmp = dateStr.split(":");
            if (arrTmp.length == 2) {
                int h = StrUtil.safeInt(arrTmp[0]);
                int m = StrUtil.safeInt(arrTmp[1]);
                curDate.set(2022, 8, 10, h, m);
            }
            time_openWifi(curDate);
        }
    }

    public void actionTouchEnd(View v) {
        // Mirrors actionTouchStart for the stop row; the flag is cleared first because the picker
        // title and callback read it.
        isPickStartTime = false;
        if (HJDataManager.getShared().panelIsBle()) {
            Calendar curDate = Calendar.getInstance();
            //String -> date
            String dateStr = keyView2.getValueText();
            if (!StrUtil.isEmpty(dateStr)) {
                SimpleDateFormat df = new SimpleDateFormat(BLE_TIME_FORMAT);
                try {
                    Date parseDate = df.parse(dateStr);
                    curDate.setTime(parseDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            time_openBle(curDate);
        } else {
            Calendar curDate = Calendar.getInstance();
            curDate.set(2022, 8, 10, 0, 0); //随便填个日期，只用时分
            //当前值拆分成时、分
            String dateStr = keyView2.getValueText();
            String[] arrTmp = dateStr.split(":");
            if (arrTmp.length == 2) {
                int h = StrUtil.safeInt(arrTmp[0]);
                int m = StrUtil.safeInt(arrTmp[1]);
                curDate.set(2022, 8, 10, h, m);
            }
            time_openWifi(curDate);
        }
    }

    /**
     * setType turns on year through minute and leaves seconds off. The callback reads
     * isPickStartTime when a time is picked, not when the picker is built.
     */
    private void time_openBle(Calendar curDate) {
        TimePickerView pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {// 选中事件回调
                SimpleDateFormat df = new SimpleDateFormat(BLE_TIME_FORMAT);
                String bleStr = df.format(date);
                if (isPickStartTime) {
                    keyView1.fillValueData(bleStr);
                } else {
                    keyView2.fillValueData(bleStr);
                }
            }
        }).setType(new boolean[]{true, true, true, true, true, false})// 年月日时分秒
                .setTitleText(LanUtils.ybWord(isPickStartTime ? R.string.R1218_START_TIME : R.string.R1218_STOP_TIME))
                .setTitleColor(Color.parseColor("#333333")).setTitleSize(15)
                .setSubmitText(LanUtils.ybWord(R.string.R1218_CONFIRM))
                .setSubmitColor(ContextCompat.getColor(this, R.color.color_app_theme))
                .setCancelText(LanUtils.ybWord(R.string.R1218_CANCEL)).setCancelColor(Color.parseColor("#666666"))
                .setSubCalSize(14).setItemVisibleCount(11).setLineSpacingMultiplier(2f)
                .setDate(curDate).build();
        pvTime.show();
    }

    /**
     * Only the hour and minute columns show, and the chosen time is written as "HH:mm", so the
     * date part is dropped.
     */
    private void time_openWifi(Calendar curDate) {
        TimePickerView pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {// 选中事件回调
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                String bleStr = df.format(date);
                if (isPickStartTime) {
                    keyView1.fillValueData(bleStr);
                } else {
                    keyView2.fillValueData(bleStr);
                }
            }
        }).setType(new boolean[]{false, false, false, true, true, false})// 年月日时分秒
                .setTitleText(LanUtils.ybWord(isPickStartTime ? R.string.R1218_START_TIME : R.string.R1218_STOP_TIME))
                .setTitleColor(Color.parseColor("#333333")).setTitleSize(15)
                .setSubmitText(LanUtils.ybWord(R.string.R1218_CONFIRM))
                .setSubmitColor(ContextCompat.getColor(this, R.color.color_app_theme))
                .setCancelText(LanUtils.ybWord(R.string.R1218_CANCEL)).setCancelColor(Color.parseColor("#666666"))
                .setSubCalSize(14).setItemVisibleCount(11).setLineSpacingMultiplier(2f)
                .setDate(curDate).build();
        pvTime.show();
    }

    public void actionTouchRepeat(View v) {
        Intent intent = new Intent(this, TimerRepeatActivity.class);
        // The current repeat days go to TimerRepeatActivity, and its answer returns through
        // onActivityResult with code 999.
        intent.putExtra("EXTRA_DAY", StrUtil.safeStr(paraRepeat));
        startActivityForResult(intent, 999);
    }

    public void actionTouchName(View v) {
        ToolInputDialog dlg = new ToolInputDialog(this, false, "",
                LanUtils.ybWord(R.string.R1218_CANCEL), LanUtils.ybWord(R.string.R1218_CONFIRM));
        // Whatever text the dialog passes back becomes the remark in row 4.
        dlg.showDialog(value -> keyView4.fillValueData(value));
    }

    public void actionDeleteTimer(View v) {
        ToolConfirmDialog dlg = new ToolConfirmDialog(this, true, LanUtils.ybWord(R.string.R1218_REMOVE), "",
                LanUtils.ybWord(R.string.R1218_CANCEL), LanUtils.ybWord(R.string.R1218_CONFIRM));
        dlg.showDialog(isConfirm -> {
            // Deletion starts only when the dialog reports a confirm.
            if (isConfirm) justDelete();
        });
    }

    private void justDelete() {
        HJDataManager.getShared().panelIsBle();
        // The list sent holds every stored timer whose alarmId differs from this one, so the timer
        // is removed by leaving it out; with mModel null nothing is left out.
        List<TimerListModel> waitPangList = new ArrayList<>();
        for (TimerListModel tmpM : HJDataManager.getShared().timerModels) {
            if (mModel == null || !mModel.alarmId.equals(tmpM.alarmId)) {
                waitPangList.add(tmpM);
            }
        }
        circleLoadingRl.setVisibility(View.VISIBLE);
        // The overlay hides on either outcome; on failure the screen stays open with the user's
        // input.
        TimerUtils.updateTimerList(waitPangList, isSuc -> {
            circleLoadingRl.setVisibility(View.INVISIBLE);
            if (isSuc) {
                HJDataManager.getShared().timerListNeedRefresh = true;
                finish();
            }
        });
    }

    public void actionSaveTimer(View v) {
        //必填检测
        String str1 = keyView1.getValueText();
        String str2 = keyView2.getValueText();
        String str4 = keyView4.getValueText();
        //蓝牙wifi通用,
        if (StrUtil.isEmpty(str1)) {
            ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_START_TIME));
            return;
        }
        if (StrUtil.isEmpty(str2)) {
            ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_STOP_TIME));
            return;
        }
        if (StrUtil.isEmpty(str4)) {
            ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_REMARK));
            return;
        }
        if (!isEdit){ //新增时要检测灯光命令是否有效
            // A new timer copies the first panel's last command, so that command must have exactly
            // FRAME_LEN characters before characters 18 and 19 are rewritten. An edit reuses its
            // stored commands and skips this check. panelModels must hold at least one panel here.
            String tmpCmd = HJDataManager.getShared().panelModels.get(0).lastCommandStr;
            if(StrUtil.isEmpty(tmpCmd) || tmpCmd.length()!=BindDeviceModel.FRAME_LEN){
                ToastUtil.showToast(YBApplication.getContext(), LanUtils.ybWord(R.string.R1218_PLEASE_SET));
                return;
            }
        }
        if (HJDataManager.getShared().panelIsBle()) {
            oth_saveBleChange();
        } else {
            oth_saveWifiChange();
        }
    }

    /**
     * 蓝牙情况的,添加、编辑定时器
     */
    private void oth_saveBleChange() {
        List<TimerListModel> waitPangList = new ArrayList<>();
        TimerListModel curTimer = new TimerListModel();
        curTimer.alarmName = keyView4.getValueText();
        // Both times become second-based timestamps via oth_getTimeStamp; a row that does not
        // parse yields "".
        curTimer.ble_timeStart = oth_getTimeStamp(keyView1.getValueText());
        curTimer.ble_timeEnd = oth_getTimeStamp(keyView2.getValueText());
        // An edit keeps the old commands, connection type, switch state and id, so only the times
        // and name change.
        if (isEdit) {//编辑时沿用原有的命令和状态
            curTimer.cmdStart = mModel.cmdStart;
            curTimer.cmdEnd = mModel.cmdEnd;
            curTimer.connectType = mModel.connectType;
            curTimer.isSwitchOn = mModel.isSwitchOn;
            curTimer.alarmId = mModel.alarmId;
        } else { //curTimer.cmdStart、curTimer，cmdEnd需要根据当前灯的灯光数据进行复制，并修改开关状态(18、19位)
            String centerCmd = HJDataManager.getShared().panelModels.get(0).lastCommandStr;
            //修改开关状态，并保存值
            StringBuffer str01 = new StringBuffer(centerCmd).replace(18, 20, "01");//18，19位改成01
            StringBuffer str00 = new StringBuffer(centerCmd).replace(18, 20, "00");//18，19位改成00
            curTimer.cmdStart = StrUtil.safeStr(str01.toString());
            curTimer.cmdEnd = StrUtil.safeStr(str00.toString());
            curTimer.connectType = "1";//类型:蓝牙
            curTimer.isSwitchOn = "0";
            // A new Bluetooth timer gets its id here (an edited one keeps its own). It is the
            // absolute value of a random int, as a decimal string.
            int alarmIdInt = new Random().nextInt();//新增时随机生成一个id
            alarmIdInt = Math.abs(alarmIdInt);
            curTimer.alarmId = alarmIdInt + "";
        }
        //上面是新的model，下面的构造提交云端的数据模型，要排除本身
        List<TimerListModel> tmpArray = HJDataManager.getShared().timerModels;
        for (TimerListModel tmpM : tmpArray) {
            if (mModel == null || !mModel.alarmId.equals(tmpM.alarmId)) {
                waitPangList.add(tmpM);
            }
        }
        waitPangList.add(curTimer);
        circleLoadingRl.setVisibility(View.VISIBLE);
        // Same completion handling as justDelete: the overlay hides either way, and only success
        // flags the shared list and closes.
        TimerUtils.updateTimerList(waitPangList, isSuc -> {
            circleLoadingRl.setVisibility(View.INVISIBLE);
            if (isSuc) {
                HJDataManager.getShared().timerListNeedRefresh = true;
                finish();
            }
        });
    }

    /**
     * wifi情况的,添加、编辑定时器
     */
    private void oth_saveWifiChange() {
        // Same flow as the Bluetooth save, but the times are stored as the "HH:mm" row text and
        // the repeat days are saved too.
        List<TimerListModel> waitPangList = new ArrayList<>();
        TimerListModel curTimer = new TimerListModel();
        curTimer.alarmName = keyView4.getValueText();
        curTimer.wifi_timeStart = keyView1.getValueText();
        curTimer.wifi_timeEnd = keyView2.getValueText();
        curTimer.wifi_repeatDays = StrUtil.safeStr(paraRepeat);
        if (isEdit) {//编辑时沿用原有的命令和状态
            curTimer.cmdStart = mModel.cmdStart;
            curTimer.cmdEnd = mModel.cmdEnd;
            curTimer.connectType = mModel.connectType;
            curTimer.isSwitchOn = mModel.isSwitchOn;
        } else { //curTimer.cmdStart、curTimer，cmdEnd需要根据当前灯的灯光数据进行复制，并修改开关状态(18、19位)
            String centerCmd = HJDataManager.getShared().panelModels.get(0).lastCommandStr;
            //修改开关状态，并保存值
            StringBuffer str01 = new StringBuffer(centerCmd).replace(18, 20, "01");//18，19位改成01
            StringBuffer str00 = new StringBuffer(centerCmd).replace(18, 20, "00");//18，19位改成00
            curTimer.cmdStart = StrUtil.safeStr(str01.toString());
            curTimer.cmdEnd = StrUtil.safeStr(str00.toString());
            // connectType "0" marks the timer as Wi-Fi, against "1" for Bluetooth.
            curTimer.connectType = "0";//类型:wifi
            curTimer.isSwitchOn = "0";
        }
        //上面是新的model，下面的构造提交云端的数据模型，要排除本身
        List<TimerListModel> tmpArray = HJDataManager.getShared().timerModels;
        for (TimerListModel tmpM : tmpArray) {
            if (mModel == null || !mModel.alarmId.equals(tmpM.alarmId)) {
                waitPangList.add(tmpM);
            }
        }
        waitPangList.add(curTimer);
        circleLoadingRl.setVisibility(View.VISIBLE);
        TimerUtils.updateTimerList(waitPangList, isSuc -> {
            circleLoadingRl.setVisibility(View.INVISIBLE);
            if (isSuc) {
                HJDataManager.getShared().timerListNeedRefresh = true;
                finish();
            }
        });
    }

    /**
     * 手机的某个时刻，转时间戳(秒)
     */
    private String oth_getTimeStamp(String dateStr) {
        // Parses in the device's default time zone, since the formatter sets none.
        SimpleDateFormat df = new SimpleDateFormat(BLE_TIME_FORMAT);
        try {
            Date parseDate = df.parse(dateStr);
            String millSeconds = "" + parseDate.getTime();
            // Dropping the last three digits divides by 1000 for any value of four or more digits,
            // so 1700000000123 ms gives "1700000000". A value of three digits or fewer is kept as
            // is.
            if (millSeconds.length() > 3) {//转成秒级单位
                millSeconds = millSeconds.substring(0, millSeconds.length() - 3);
            }
            LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 时间戳:" + millSeconds);
            return millSeconds;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure returns an empty string, which the caller stores as the timestamp.
        return "";
    }
}
