/*
 * Lets the user pick the weekdays a timer repeats on and returns the choice to the caller. The
 * incoming EXTRA_DAY string marks which of the seven TimerRepeatCell rows start checked; each
 * row's index matches the day numbers 1 to 7, starting from Monday. On confirm, the checked rows
 * are turned back into a comma-separated day string and sent back as EXTRA_TIME with RESULT_OK.
 * findView must run before initData, which collects the cells in order, and initViewData depends
 * on that order.
 */
package com.prinotia.timer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class TimerRepeatActivity extends BaseActivity {
    private static final String TAG = TimerRepeatActivity.class.getSimpleName();
    private static final String EXTRA_DAY = "EXTRA_DAY";

    private TextView titleTv;
    private TextView topSureTv;
    private TimerRepeatCell cell1;
    private TimerRepeatCell cell2;
    private TimerRepeatCell cell3;
    private TimerRepeatCell cell4;
    private TimerRepeatCell cell5;
    private TimerRepeatCell cell6;
    private TimerRepeatCell cell7;

    /**
     * Index i holds the cell for day number i + 1.
     */
    List<TimerRepeatCell> cellList;
    private String originString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_repeat);

        findView();
        initData();
        initViewData();
    }

    private void findView() {
        cell1 = (TimerRepeatCell) findViewById(R.id.tr_row1_rl);
        cell2 = (TimerRepeatCell) findViewById(R.id.tr_row2_rl);
        cell3 = (TimerRepeatCell) findViewById(R.id.tr_row3_rl);
        cell4 = (TimerRepeatCell) findViewById(R.id.tr_row4_rl);
        cell5 = (TimerRepeatCell) findViewById(R.id.tr_row5_rl);
        cell6 = (TimerRepeatCell) findViewById(R.id.tr_row6_rl);
        cell7 = (TimerRepeatCell) findViewById(R.id.tr_row7_rl);
        titleTv = (TextView) findViewById(R.id.tr_title_tv);
        topSureTv = (TextView) findViewById(R.id.tr_more_tv);

        titleTv.setText(LanUtils.ybWord(R.string.R1218_REPETITION));
        topSureTv.setText(LanUtils.ybWord(R.string.R1218_CONFIRM));
    }

    private void initData(){
        cellList = new ArrayList<>();
        cellList.add(cell1);
        cellList.add(cell2);
        cellList.add(cell3);
        cellList.add(cell4);
        cellList.add(cell5);
        cellList.add(cell6);
        cellList.add(cell7);
    }

    private void initViewData() {
        // The extra must be present, since contains is called on it directly.
        originString = getIntent().getStringExtra(EXTRA_DAY);
        String[] numberArr = new String[]{"1", "2", "3", "4", "5", "6", "7"};
        String[] chineseArr = new String[]{LanUtils.ybWord(R.string.R1218_MONDAY), LanUtils.ybWord(R.string.R1218_TUESDAY),
                LanUtils.ybWord(R.string.R1218_WEDNESDAY), LanUtils.ybWord(R.string.R1218_THURSDAY),
                LanUtils.ybWord(R.string.R1218_FRIDAY), LanUtils.ybWord(R.string.R1218_SATURDAY),
                LanUtils.ybWord(R.string.R1218_SUNDAY)};
        for(int i = 0; i < chineseArr.length; i++){
            // A day counts as selected when its digit appears anywhere in the string. For example,
            // "1,3,5" checks Monday, Wednesday and Friday.
            boolean oneSelect = originString.contains(numberArr[i]);
            cellList.get(i).fillInitData(chineseArr[i], oneSelect);
        }
    }

    @Override
    protected  void onResume() {
        super.onResume();
    }

    public void actionTouchBackBtn(View v){
        finish();
    }

    public void actionSetRepeat(View v){
        List<String> numberList = new ArrayList<>();
        String[] numberArr = new String[]{"1", "2", "3", "4", "5", "6", "7"};

        for(int i = 0; i < cellList.size(); i++){
            if(cellList.get(i).getIsSelect()){
                numberList.add(numberArr[i]);
            }
        }
        // "0" stands for no day selected, the same value that formatRepeatText shows as never.
        String result = "0";
        if (numberList.size() != 0) {
            // For example, Monday and Friday checked gives "1,5".
            result = String.join(",", numberList);
        }
        Intent intent = new Intent();
        intent.putExtra("EXTRA_TIME", result);
        setResult(RESULT_OK, intent);
        // Logs the name of the running method, read from the first stack frame, with the value
        // sent.
        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 发送值 " + result);
        finish();
    }
}
