/*
 * Holds one channel's label, its value as decimal text, and its tint colour.
 */
package com.prinotia.mixer;

import com.prinotia.model.BaseModel;

public class MixerSliderModel extends BaseModel {
    private static final String TAG = MixerSliderModel.class.getSimpleName();
	public String keyText;
    public String valueText;
    public int bgColor;
}
