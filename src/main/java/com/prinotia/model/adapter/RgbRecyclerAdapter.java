/*
 * RecyclerView adapter for the grid of RgbBtnModel buttons. A row shows the name alone in the
 * centre when subName is empty, or otherwise the name on top and subName below. Its colours and
 * highlight follow the model's isSelected flag. Taps go to the optional rgbCallback with the
 * tapped model. The adapter never changes isSelected itself, so the highlight moves only after
 * callers update the flag and the row is bound again.
 */
package com.prinotia.model.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.R;
import com.hjq.shape.layout.ShapeRelativeLayout;
import com.prinotia.model.RgbBtnModel;

import java.util.List;

public class RgbRecyclerAdapter extends RecyclerView.Adapter<RgbRecyclerAdapter.RGBViewHolder> {

    public  interface  ClickCallback {
        public void didClick(RgbBtnModel model);
    }

    private Context context;
    private List<RgbBtnModel> mList;

    /**
     * Read at click time, so it can be set after binding; while it is null, taps do nothing.
     */
    public ClickCallback rgbCallback;

    public class RGBViewHolder extends RecyclerView.ViewHolder {

        public TextView topTv;
        public TextView centerTv;
        public TextView botTv;
        public ShapeRelativeLayout shapeRl;
        public ShapeRelativeLayout shapeColorRl;

        /**
         * Mirrors the last value passed to setIsSelect; the model's isSelected is never written
         * from here.
         */
        private boolean isSelect;

        public RGBViewHolder(View itemView) {
            super(itemView);
            topTv = itemView.findViewById(R.id.vh_rgb_top_tv);
            botTv = itemView.findViewById(R.id.vh_rgb_bottom_tv);
            centerTv = itemView.findViewById(R.id.vh_rgb_center_tv);
            shapeRl = itemView.findViewById(R.id.vh_shape_rl);
            shapeColorRl = itemView.findViewById(R.id.vh_shape_color_rl);
        }

        /**
         * Selected rows get white text and show the colour layer; unselected rows get dark text
         * and hide the layer while keeping its space.
         */
        public void setIsSelect(boolean isSelected) {
            isSelect = isSelected;
            if (isSelect) {

                topTv.setTextColor(Color.parseColor("#FFFFFF"));
                botTv.setTextColor(Color.parseColor("#FFFFFF"));
                centerTv.setTextColor(Color.parseColor("#FFFFFF"));

                shapeColorRl.setVisibility(View.VISIBLE);
            } else {
                topTv.setTextColor(Color.parseColor("#2F3E58"));
                botTv.setTextColor(Color.parseColor("#2F3E58"));
                centerTv.setTextColor(Color.parseColor("#2F3E58"));

                shapeColorRl.setVisibility(View.INVISIBLE);
            }
        }

        public boolean getIsSelect() {
            return  isSelect;
        }
    }

    public RgbRecyclerAdapter(List<RgbBtnModel> list, Context context) {
        this.mList = list;
        this.context =  context;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public RGBViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_rgb_btn,parent,false);
        RGBViewHolder holder = new RGBViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RGBViewHolder holder, int position) {
        final RgbBtnModel rgbModel = mList.get(position);
        holder.topTv.setText(rgbModel.name);
        holder.botTv.setText(rgbModel.subName);
        // The name goes into both the top and centre views; the visibility step below picks which
        // one shows.
        holder.centerTv.setText(rgbModel.name);

        // Auto and DIY have an empty subName and show only the centred name; e.g. R shows "R" over
        // "Red".
        if (rgbModel.subName.length() == 0) {
            holder.topTv.setVisibility(View.INVISIBLE);
            holder.botTv.setVisibility(View.INVISIBLE);
            holder.centerTv.setVisibility(View.VISIBLE);
        } else {
            holder.topTv.setVisibility(View.VISIBLE);
            holder.botTv.setVisibility(View.VISIBLE);
            holder.centerTv.setVisibility(View.INVISIBLE);
        }

        // Applied on every bind, so a recycled holder does not keep the previous row's selection
        // look.
        holder.setIsSelect(rgbModel.isSelected);

        // A new listener on each bind so the tap reports the model this row shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rgbCallback != null) {
                    rgbCallback.didClick(rgbModel);
                }
            }
        });
    }

    public void addData(int position) {
        // New rows are DIY buttons, with hexStr "0f" and an empty subName.
        mList.add(position,new RgbBtnModel(RgbBtnModel.RgbType_DIY));
        notifyItemInserted(position);
    }

    public void removeData(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }

    public void clearALL() {
        mList.clear();
        notifyDataSetChanged();
    }

    public void updateRgbData(List<RgbBtnModel> list) {
        // Replaces the list reference; addData, removeData and clearALL then act on this new list.
        mList = list;
        notifyDataSetChanged();
    }
}
