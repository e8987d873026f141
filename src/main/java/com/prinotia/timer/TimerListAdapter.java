/*
 * Binds each TimerListModel to a vh_timer_cell row and reports taps through the
 * TimerAdapterCallback that TimerListActivity assigns. How a row shows its time depends on the
 * panel type. For a BLE panel, the start and end are second counts turned into clock and date
 * text. Otherwise, the Wi-Fi start and end strings are shown as stored, with the repeat-day
 * summary. Tapping the switch changes the model's isSwitchOn before the callback is told, so the
 * listener sees the new value.
 */
package com.prinotia.timer;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.draberix.light.R;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimerListAdapter extends BaseQuickAdapter<TimerListModel, BaseViewHolder> {
    private static final String TAG = TimerListAdapter.class.getSimpleName();
    /**
     * Package-private and assigned after construction; taps are ignored while it is null.
     */
    TimerAdapterCallback callback;

    public TimerListAdapter(int layoutResId) {
        super(layoutResId);
    }

    public TimerListAdapter(int layoutResId, List<TimerListModel> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, TimerListModel item) {
        TextView topTv = (TextView) helper.findView(R.id.vh_timer_name_tv);
        TextView subTv = (TextView) helper.findView(R.id.vh_timer_subname_tv);
        TextView switchTitleTv = (TextView) helper.findView(R.id.vh_timer_switch_tv);
        ImageView switchIv = (ImageView) helper.findView(R.id.vh_timer_switch_iv);
        RelativeLayout shapeRl= (RelativeLayout)helper.findView(R.id.vh_timer_shape_rl);

        // Example: a ble_timeStart of "3600" becomes 3600 s after the epoch, formatted as HH:mm in
        // the device's default time zone.
        if (HJDataManager.getShared().panelIsBle()) {
            Date startDate = TimerListModel.getBleData(item.ble_timeStart);
            Date endDate = TimerListModel.getBleData(item.ble_timeEnd);
            SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
            topTv.setText(formatTime.format(startDate) + "-" + formatTime.format(endDate));
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
            subTv.setText(item.alarmName + ", " + formatDate.format(startDate));
        } else {
            topTv.setText(item.wifi_timeStart + "-" + item.wifi_timeEnd);
            subTv.setText(item.alarmName + ", " + item.formatRepeatText());
        }

        // A value reading as 0 is the only off state; any other number displays as on.
        if (StrUtil.safeInt(item.isSwitchOn) == 0) {
            switchTitleTv.setText(LanUtils.ybWord(R.string.R1218_SWITCH_OFF));
            switchIv.setImageResource(R.drawable.swith_off);
        } else {
            switchTitleTv.setText(LanUtils.ybWord(R.string.R1218_SWITCH_ON_CP));
            switchIv.setImageResource(R.drawable.swith_on);
        }

        switchIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a value reading as 1 becomes "0"; any other value becomes "1".
                item.isSwitchOn = (StrUtil.safeInt(item.isSwitchOn) == 1) ? "0" : "1";
                // The icon and label are updated in place, without rebinding the row.
                if (StrUtil.safeInt(item.isSwitchOn) == 0) {
                    switchTitleTv.setText(LanUtils.ybWord(R.string.R1218_SWITCH_OFF));
                    switchIv.setImageResource(R.drawable.swith_off);
                } else {
                    switchTitleTv.setText(LanUtils.ybWord(R.string.R1218_SWITCH_ON_CP));
                    switchIv.setImageResource(R.drawable.swith_on);
                }

                if (callback != null) {
                    callback.didTouchSwitch(item);
                }
            }
        });
        shapeRl.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.didTouchModel(item);
                }
            }
        });
    }

    /**
     * setList replaces the adapter's data with the given list before the full redraw.
     */
    public void updateListDate(List<TimerListModel> list) {
        this.setList(list);
        this.notifyDataSetChanged();
    }

    /**
     * Implemented by TimerListActivity: a row tap opens editing, and a switch tap sends the list
     * to TimerUtils.updateTimerList.
     */
    public interface TimerAdapterCallback {
        void didTouchModel(TimerListModel aModel);
        void didTouchSwitch(TimerListModel aModel);
    }
}
