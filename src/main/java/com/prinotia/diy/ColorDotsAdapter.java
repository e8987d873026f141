/*
 * Shows colour dots from ColorDotsModel items. Each colour item is painted with its "r_g_b" colour
 * and a remove icon, while the placeholder item shows an add icon on a transparent background.
 * Tapping add asks the callback to add a colour unless the list already holds six items. Tapping
 * remove drops that item, rebinds the list and reports the remaining colours as one comma-joined
 * string. The callback field must be assigned from the same package for either tap to reach the
 * caller.
 */
package com.prinotia.diy;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.draberix.light.R;
import com.hjq.shape.layout.ShapeRelativeLayout;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.util.StrUtil;
import com.prinotia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ColorDotsAdapter extends BaseQuickAdapter<ColorDotsModel, BaseViewHolder> {
    private static final String TAG = ColorDotsAdapter.class.getSimpleName();

    // 点击回调
    public interface DotsAdapterCallback {
        void didTouchAdd();
        void didTouchDelete(String colorString);
    }

    public ColorDotsAdapter(int layoutResId) {
        super(layoutResId);
    }
    /**
     * Package-private and may be null; both tap handlers check it before calling.
     */
    DotsAdapterCallback callback;
    public ColorDotsAdapter(int layoutResId, List<ColorDotsModel> data) {
        super(layoutResId, data);
    }

    // 核心代码,给item组件赋值
    @Override
    protected void convert(BaseViewHolder helper, ColorDotsModel item) {
        ImageView rmImg = (ImageView) helper.findView(R.id.vh_dot_rm_img);
        ImageView addImg = (ImageView) helper.findView(R.id.vh_dot_add_img);
        ShapeRelativeLayout shapeRl = (ShapeRelativeLayout) helper.findView(R.id.vh_dot_rl);

        if (item.isAddModel) {
            addImg.setVisibility(View.VISIBLE);
            rmImg.setVisibility(View.INVISIBLE);
            // 透明色
            shapeRl.getShapeDrawableBuilder().setSolidColor(Color.TRANSPARENT).intoBackground();
        } else {
            addImg.setVisibility(View.INVISIBLE);
            rmImg.setVisibility(View.VISIBLE);
            String colorString = item.colorString;
            if (!StrUtil.isEmpty(colorString)) {
                // The colour string is expected as three underscore-separated channels, e.g.
                // "255_128_0" paints Color.rgb(255, 128, 0).
                String[] rgb = colorString.split("_");
                int color = Color.rgb(StrUtil.safeInt(rgb[0]), StrUtil.safeInt(rgb[1]), StrUtil.safeInt(rgb[2]));
                shapeRl.getShapeDrawableBuilder().setSolidColor(color).intoBackground();
            }
        }

        // add
        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size includes the add placeholder when it is in the list, so five colours
                // plus the placeholder already reach six and adding is refused.
                if (getData().size() >= 6) {
                    ToastUtil.showToast(YBApplication.getContext(), "超过最大颜色数量");
                } else {
                    if (callback != null) {
                        callback.didTouchAdd();
                    }
                }
            }
        });

        // rm
        rmImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ColorDotsModel> originList = getData();
                if (originList.contains(item)) {
                    originList.remove(item);
                }
                // The same list object returned by getData is handed back to setList, then every
                // row is redrawn.
                updateListDate(originList);
                // 组装字符串
                List<String> channelArr = new ArrayList<>();
                // Placeholders are skipped so only real colours are reported, e.g. remaining
                // "255_0_0" and "0_0_255" give "255_0_0,0_0_255"; with none left, an empty string
                // is sent.
                for (ColorDotsModel model : originList) {
                    if (model.isAddModel) continue;
                    channelArr.add(StrUtil.safeStr(model.colorString));
                }
                String joinStr = "";
                if (channelArr.size() > 0) {
                    joinStr = String.join(",", channelArr);
                }
                if (callback != null) {
                    callback.didTouchDelete(joinStr);
                }
            }
        });
    }

    // 更新集合用
    public void updateListDate(List<ColorDotsModel> _list) {
        setList(_list);
        notifyDataSetChanged();
    }
}
