/*
 * RecyclerView adapter listing BindDeviceModel devices, each with its original name, a thumbnail
 * and a "bound" label shown only when checkIsBind is true. Row taps go to the optional callback
 * with that row's model. The adapter keeps a reference to the caller's list, so addData,
 * removeData and clearALL change that list and then notify the view of the matching change.
 */
package com.prinotia.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.R;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.LanUtils;

import java.util.List;

public class ADRecyclerAdapter extends RecyclerView.Adapter<ADRecyclerAdapter.ADViewHolder> {

    public  interface  ADAdapterCallBack {
        public void didClickItem(BindDeviceModel device);
    }

    private Context context;
    private List<BindDeviceModel> mList;

    /**
     * Read at click time, so it can be set or replaced after binding; while it is null, taps do
     * nothing.
     */
    public ADAdapterCallBack callBack;

    public class ADViewHolder extends RecyclerView.ViewHolder {

        public TextView nameTv;
        public TextView bindTv;
        public ImageView deviceImg;

        public ADViewHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.vh_ble_tv);
            bindTv = itemView.findViewById(R.id.vh_ble_bind_tv);
            deviceImg = itemView.findViewById(R.id.vh_ble_iv);
            // The label text is set once per holder; onBindViewHolder only toggles its visibility.
            bindTv.setText("(" + LanUtils.ybWord(R.string.R1218_BOUND) + ")");
        }
    }

    public ADRecyclerAdapter(List<BindDeviceModel> list, Context context) {
        this.mList = list;
        this.context =  context;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ADViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_ble_device,parent,false);
        ADViewHolder holder = new ADViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ADViewHolder holder, int position) {
        final BindDeviceModel model = mList.get(position);
        holder.nameTv.setText(model.originName);
        holder.deviceImg.setImageResource(model.getImgThumbResId());
        boolean isBind = model.checkIsBind();
        // INVISIBLE keeps the label's space in the row layout, unlike GONE.
        holder.bindTv.setVisibility(isBind?View.VISIBLE:View.INVISIBLE);

        // A new listener is set on every bind so a recycled row reports the model it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.didClickItem(model);
                }
            }
        });
    }

    public void addData(int position) {
        // Inserts an empty BindDeviceModel; position must be between 0 and the size, or List.add
        // throws IndexOutOfBoundsException.
        mList.add(position,new BindDeviceModel());
        notifyItemInserted(position);
    }

    public void removeData(int position) {
        // position must be between 0 and size minus 1.
        mList.remove(position);
        notifyItemRemoved(position);
    }

    public void clearALL() {
        mList.clear();
        notifyDataSetChanged();
    }
}
