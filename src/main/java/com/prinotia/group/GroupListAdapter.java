/*
 * Binds each GroupModel to a row showing its connection icon, name and enabled switch, and
 * forwards row and switch taps to a GroupAdapterCallback. A switch tap flips group_enable on the
 * model and redraws the row's own views before calling didSwitch, so the caller receives the
 * already-changed model. Corner rounding depends on the isFirstOne and isLastOne flags the model
 * carries, which must be set before the list is bound.
 */
package com.prinotia.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.draberix.light.R;
import com.hjq.shape.layout.ShapeRelativeLayout;
import com.prinotia.util.DeviceUtil;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;

import java.util.List;

public class GroupListAdapter extends BaseQuickAdapter<GroupModel, BaseViewHolder> {
    private static final String TAG = GroupListAdapter.class.getSimpleName();
    /**
     * Receives row and switch taps; when null, taps still change the model but nobody is told.
     */
    public GroupAdapterCallback callback;

    public GroupListAdapter(int layoutResId) {
        super(layoutResId);
    }

    public GroupListAdapter(int layoutResId, List<GroupModel> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, GroupModel groupModel) {
        final ImageView typeIcon = holder.findView(R.id.vh_gc_type_icon);
        final TextView nameTv = holder.findView(R.id.vh_gc_name_tv);
        final ImageView onIcon = holder.findView(R.id.vh_gc_switch_iv);
        final TextView offTv = holder.findView(R.id.vh_gc_switch_tv);
        final ShapeRelativeLayout mRl = holder.findView(R.id.vh_gc_shape_rl);

        //1.Base Data
        boolean group_link_is_ble = StrUtil.safeInt(groupModel.group_link_type) == 1;
        //在线类型 0:wifi 1:蓝牙
        typeIcon.setImageResource(group_link_is_ble ? R.drawable.group_ble : R.drawable.group_wifi);
        nameTv.setText(StrUtil.safeStr(groupModel.group_name));
        boolean group_enable_is_on = StrUtil.safeInt(groupModel.group_enable) == 1;//启用类型 0:禁用 1:启用
        onIcon.setImageResource(group_enable_is_on ? R.drawable.swith_on : R.drawable.swith_off);
        offTv.setText(LanUtils.ybWord(group_enable_is_on ? R.string.R1218_SWITCH_ON_CP : R.string.R1218_SWITCH_OFF));

        //2.Round Radius
        float normalRadius = DeviceUtil.dip2px(getContext(), 14.0f);
        if (groupModel.isLastOne && groupModel.isFirstOne) {
            mRl.getShapeDrawableBuilder().setRadius(normalRadius).intoBackground();
        } else if (groupModel.isFirstOne) {
            mRl.getShapeDrawableBuilder().setRadius(normalRadius, normalRadius, 0.0f, 0.0f).intoBackground();
        } else if (groupModel.isLastOne) {
            mRl.getShapeDrawableBuilder().setRadius(0.0f, 0.0f, normalRadius, normalRadius).intoBackground();
        } else {
            mRl.getShapeDrawableBuilder().setRadius(0.0f).intoBackground();
        }

        //3.Action
        onIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 1, such as "0" or an empty one, becomes "1"; only "1"
                // becomes "0".
                int rawValue = StrUtil.safeInt(groupModel.group_enable);
                groupModel.group_enable = rawValue == 1 ? "0" : "1";

                boolean group_enable_is_on_local = StrUtil.safeInt(groupModel.group_enable) == 1;//启用类型 0:禁用 1:启用
                onIcon.setImageResource(group_enable_is_on_local ? R.drawable.swith_on : R.drawable.swith_off);
                offTv.setText(LanUtils.ybWord(group_enable_is_on_local ? R.string.R1218_SWITCH_ON_CP : R.string.R1218_SWITCH_OFF));

                // The adapter itself sends nothing; persisting the new enabled state is left to
                // the callback.
                if (callback != null) callback.didSwitch(groupModel);
            }
        });
        mRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.didClick(groupModel);
            }
        });
    }

    /**
     * Replaces the shown groups and redraws every row, which also recomputes corner rounding from
     * the new flags.
     */
    public void updateListDate(List<GroupModel> sampleItems) {
        setList(sampleItems);
        notifyDataSetChanged();
    }

    /**
     * didClick fires for a tap on the row body, didSwitch for a tap on the switch icon.
     */
    public interface GroupAdapterCallback {
        abstract void didClick(GroupModel groupModel);

        abstract void didSwitch(GroupModel groupModel);
    }
}
