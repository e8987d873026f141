/*
 * An empty colour string turns the entry into the add-button placeholder with colorString left
 * null; otherwise the entry holds that colour.
 */
package com.prinotia.diy;

import com.prinotia.model.BaseModel;
import com.prinotia.util.StrUtil;

public class ColorDotsModel extends BaseModel {
    public String colorString = null;
    // 添加按钮标注
    public boolean isAddModel = false;
    public ColorDotsModel(String colorString) {
        if (StrUtil.isEmpty(colorString)) {
            this.isAddModel = true;
        } else {
            this.colorString = colorString;
        }
    }
}
