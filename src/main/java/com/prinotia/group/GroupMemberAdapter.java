/*
 * Shows the candidate member devices of a group as rows with an icon, a "name(wifi id)" label and
 * a check mark, and toggles a device's isSelected when its row is tapped. The toggle writes
 * straight into the BindDeviceModel object, the same object the editing screen keeps in its list
 * and reads when saving.
 */
package com.prinotia.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.draberix.light.R;
import com.prinotia.model.BindDeviceModel;

import java.util.List;

public class GroupMemberAdapter extends BaseQuickAdapter<BindDeviceModel, BaseViewHolder> {
    private static final String TAG = GroupMemberAdapter.class.getSimpleName();

    public GroupMemberAdapter(int layoutResId) {
        super(layoutResId);
    }

    public GroupMemberAdapter(int layoutResId, List<BindDeviceModel> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, BindDeviceModel deviceModel) {
        final ImageView deviceIcon = holder.findView(R.id.vh_member_icon);
        final ImageView checkIcon = holder.findView(R.id.vh_member_check_iv);
        final TextView nameTv = holder.findView(R.id.vh_member_tv);
        final RelativeLayout mRl = holder.findView(R.id.vh_member_main_rl);

        deviceIcon.setImageResource(deviceModel.getImgThumbResId());
        // Label joins name and id, for example laterName "Desk" and id "A1" give "Desk(A1)".
        nameTv.setText(deviceModel.laterName + "(" + deviceModel.getWifiID() + ")");
        checkIcon.setImageResource(deviceModel.isSelected ? R.drawable.group_check_yes : R.drawable.group_check_no);

        mRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag on the model and redraws only this row's check icon; the choice
                // lives on the model, so it survives refiltering and rebinding.
                deviceModel.isSelected = !deviceModel.isSelected;
                checkIcon.setImageResource(deviceModel.isSelected ? R.drawable.group_check_yes : R.drawable.group_check_no);
            }
        });
    }

    /**
     * Replaces the shown devices and redraws every row from each model's current isSelected.
     */
    public void updateListDate(List<BindDeviceModel> sampleItems) {
        setList(sampleItems);
        notifyDataSetChanged();
    }

    /**
     * Holder that binds the same three views as convert; setModel draws icon, label and check
     * state from one device.
     */
    public class MemberViewHolder extends BaseViewHolder {
        public ImageView deviceIcon;
        public ImageView checkIcon;
        public TextView nameTv;

        public MemberViewHolder(View view) {
            super(view);
            this.deviceIcon = (ImageView) view.findViewById(R.id.vh_member_icon);
            this.checkIcon = (ImageView) view.findViewById(R.id.vh_member_check_iv);
            this.nameTv = (TextView) view.findViewById(R.id.vh_member_tv);
        }

        public void setModel(BindDeviceModel deviceModel) {
            this.deviceIcon.setImageResource(deviceModel.getImgThumbResId());
            this.nameTv.setText(deviceModel.laterName + "(" + deviceModel.getWifiID() + ")");
            this.checkIcon.setImageResource(deviceModel.isSelected ? R.drawable.group_check_yes : R.drawable.group_check_no);
        }

        /**
         * Changes only the check icon; the device's isSelected flag is left untouched.
         */
        public void setSelect(boolean isSelect) {
            this.checkIcon.setImageResource(isSelect ? R.drawable.group_check_yes : R.drawable.group_check_no);
        }
    }
}
