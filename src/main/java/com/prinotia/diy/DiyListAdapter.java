/*
 * Shows a list of PanelDiyModel entries as RecyclerView rows, each with a name and an on/off
 * switch. onBindViewHolder reads a model, draws the switch through DiyViewHolder.initSwitchStatus
 * and sets two click handlers. Tapping the switch icon flips the model's isSwitchOn, redraws the
 * row and pushes the whole model to the server through syncToRemote. Tapping the row opens
 * DiyEditActivity for that model. The adapter keeps the caller's list object itself, so removeData
 * and clearALL change that list, while updateData swaps in another one.
 */
package com.prinotia.diy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.R;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;

import java.util.List;

public class DiyListAdapter extends RecyclerView.Adapter<DiyListAdapter.DiyViewHolder> {
    /**
     * This is the caller's list, not a copy, so changes made here are seen by the caller.
     */
    private List<PanelDiyModel> mList;
    private Context context;

    public DiyListAdapter(List<PanelDiyModel> mList, Context context) {
        this.mList = mList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public DiyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        return new DiyViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vh_diy_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(DiyViewHolder holder, int position) {
        PanelDiyModel model = mList.get(position);

        String diyName = StrUtil.safeStr(model.diyName);

        holder.nameTv.setText(
                StrUtil.safeStr(diyName)
        );

        int inState = StrUtil.safeInt(model.isSwitchOn);
        // Only a parsed value of 1 counts as on; any other result of safeInt shows the row as off.
        boolean isOff = (inState == 1 ? false : true);
        holder.initSwitchStatus(isOff);

        holder.switchIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "0" becomes "1", and any other value, "1" included, becomes "0". The model is
                // changed before the request is sent, and the null callback means the local state
                // stays flipped whatever the server replies.
                model.isSwitchOn = model.isSwitchOn.equals("0") ? "1" : "0";
                int inState = StrUtil.safeInt(model.isSwitchOn);
                boolean isNeedOff = (inState == 1 ? false : true);
                holder.initSwitchStatus(isNeedOff);
                model.syncToRemote(null);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the application context, not the adapter's own context field.
                DiyEditActivity.launch(YBApplication.getContext(), model);
            }
        });
    }

    public class DiyViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTv;
        public TextView switchTv;
        public ImageView switchIv;

        public DiyViewHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.vh_diy_name_tv);
            switchTv = itemView.findViewById(R.id.vh_diy_switch_tv);
            switchIv = itemView.findViewById(R.id.vh_diy_switch_iv);
        }

        /**
         * true shows the off text and the swith_off image; false shows the on text and the
         * swith_on image.
         */
        public void initSwitchStatus(boolean isOff) {
            if (isOff) {
                switchTv.setText(
                        LanUtils.ybWord(R.string.R1218_SWITCH_OFF)
                );
                switchIv.setImageResource(R.drawable.swith_off);
            } else {
                switchTv.setText(
                        LanUtils.ybWord(R.string.R1218_SWITCH_ON_CP)
                );
                switchIv.setImageResource(R.drawable.swith_on);
            }
        }
    }

    public void addData(int position) {
    }

    public void removeData(int position) {
        // The list is changed before notifyItemRemoved, so the RecyclerView animates only that
        // row. A position outside the list makes List.remove throw IndexOutOfBoundsException.
        mList.remove(position);
        notifyItemRemoved(position);
    }

    public void clearALL() {
        mList.clear();
        notifyDataSetChanged();
    }

    public void updateData(List<PanelDiyModel> list) {
        // From now on, removeData and clearALL act on the new list object.
        mList = list;
        notifyDataSetChanged();
    }
}
