/*
 * ListView adapter that filters a list of CoinModel by name. The constructor copies the given
 * items into mArrayList as a full snapshot. filter rebuilds the shown list mItems from that
 * snapshot using case-insensitive substring matching, or restores every item for an empty query.
 * mItems is the caller's own list, so filtering changes that list as well.
 */
package com.prinotia.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draberix.light.R;
import com.prinotia.model.CoinModel;

import java.util.ArrayList;

/**
 * 搜索适配器
 */
public class SearchAdapter  extends BaseAdapter {
    private ArrayList<CoinModel> mItems;
    private Context mContext;
    /**
     * Full list kept for filtering, so a later, wider query can bring back items that an earlier
     * query removed.
     */
    private ArrayList<CoinModel> mArrayList;
    public SearchAdapter( Context context, ArrayList<CoinModel> items) {
        this.mContext = context;
        this.mItems = items;
        this.mArrayList = new ArrayList<>();
        this.mArrayList.addAll(mItems);
    }
    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public CoinModel getItem(int position) {
        // Returns null for positions at or past the end instead of throwing.
        return (mItems!=null && position < mItems.size())? mItems.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.ll_coin_item, null, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.coin_title_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The "" prefix turns a null name into the text "null".
        holder.titleView.setText(""+getItem(position).name);
        return convertView;
    }

    /**
     * 关键词匹配,更新搜索列表,关键词为空时显示全部
     * @param text 查询关键字
     */
    public void filter(String  text) {
        // Cleared first, then refilled only from the snapshot, so results never pile up across
        // queries.
        mItems.clear();
        if (text.length() == 0) {
            mItems.addAll(mArrayList);
        } else {
            for (CoinModel item : mArrayList) {
                // Example: the query "BIT" matches the names "Bitcoin" and "Orbit".
                if (item.name.toLowerCase().contains(text.toLowerCase())) {
                    mItems.add(item);
                }
            }
        }
        this.notifyDataSetChanged();
    }


    class ViewHolder {
        TextView titleView;
    }
}
