/*
 * A BaseQuickAdapter that binds each manual item to one row: its title, its creation time, a
 * localised "more" label, and a background colour chosen from the item's isDeepBgColor flag. A tap
 * on the row goes to the callback the owning activity assigns, and nothing happens while that
 * callback is null. updateListDate replaces the whole data set.
 */
package com.prinotia.manual;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.draberix.light.R;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;

import java.util.List;

public class ManualListAdapter extends BaseQuickAdapter<ManualListModel, BaseViewHolder> {
    private static final String TAG = ManualListAdapter.class.getSimpleName();

    public ManualListAdapter(int layoutResId) {
        super(layoutResId);
    }

    public ManualListAdapter(int layoutResId, @Nullable List<ManualListModel> data) {
        super(layoutResId, data);
    }

    public interface ManualAdapterCallback {
        void didClick(ManualListModel model);

    }

    /**
     * This is public and may be null, and each click checks it at the moment it happens, so it can
     * be assigned after the adapter is created.
     */
    public ManualAdapterCallback callback;

    @Override
    protected void convert(BaseViewHolder helper, ManualListModel item) {
        TextView nameTv = helper.findView(R.id.vh_ml_name_tv);
        TextView tiemTv = helper.findView(R.id.vh_ml_time_tv);
        TextView moreTv = helper.findView(R.id.vh_ml_more_tv);
        RelativeLayout allRl = helper.findView(R.id.vh_ml_color_rl);

        nameTv.setText(StrUtil.safeStr(item.title));
        tiemTv.setText(StrUtil.safeStr(item.created_at));
        moreTv.setText(LanUtils.ybWord(R.string.R1218_MORE));
        // Shaded rows get "#EEF2FA" and all other rows get white; ManualListActivity sets the flag
        // so that alternate rows are shaded.
        allRl.setBackgroundColor(Color.parseColor(item.isDeepBgColor ? "#EEF2FA" : "#ffffff"));
        // A new listener is attached on every bind, and it captures this bind's item, so a
        // recycled row always reports the model it is currently showing.
        allRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback!=null){
                    callback.didClick(item);
                }
            }
        });


    }
    /**
     * The whole list is replaced and then a full redraw is requested; there are no per-item change
     * notifications.
     */
    public void updateListDate(List<ManualListModel> data) {
        this.setList(data);
        notifyDataSetChanged();
    }


}
