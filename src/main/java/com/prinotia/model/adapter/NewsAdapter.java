/*
 * ListView adapter for NewsModel items that also triggers loading more: whenever a row near the
 * end of the list is drawn, it calls the optional LoadMoreListener. Rows reuse views, with each
 * view's ViewHolder kept in its tag.
 */
package com.prinotia.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draberix.light.R;
import com.prinotia.model.NewsModel;
import com.prinotia.util.LogUtil;

import java.util.List;

public class NewsAdapter extends BaseAdapter {
    private static final String tag = NewsAdapter.class.getSimpleName();
    private List<NewsModel> mItems;
    private Context mContext;
    private LoadMoreListener mListener;

    public LoadMoreListener getListener() {
        return mListener;
    }

    public void setListener(LoadMoreListener mListener) {
        this.mListener = mListener;
    }

    public NewsAdapter(Context context, List<NewsModel> items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView asks for no rows.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LogUtil.i(tag, "get view position = " + position + " view = " + view);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewHolder holder = null;
        if (view == null) {
            // Inflating with a null parent leaves the row root without layout params from a
            // parent.
            view = inflater.inflate(R.layout.news_item, null, false);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.news_title_tv);
            holder.desc= (TextView) view.findViewById(R.id.news_desc_tv);
            view.setTag(holder);
        } else {
            // A recycled view already carries the ViewHolder made when it was first inflated.
            holder = (ViewHolder) view.getTag();
        }
        holder.title.setText(mItems.get(position).title);//得到标题内容
        holder.desc.setText(mItems.get(position).desc);//得到描述内容

        // Example: with 20 items, positions 16 to 19 satisfy position + 5 > 20, so loadMore runs
        // on every draw of those rows, possibly several times before new items arrive.
        if (mListener != null && position + 5 > mItems.size()) {
            mListener.loadMore();
        }
        return view;
    }

    class ViewHolder {
        public TextView title;
        public TextView desc;
    }

    /**
     * 接近列表末尾时回调,用于加载更多
     */
    public interface LoadMoreListener {
        void loadMore();
    }
}
