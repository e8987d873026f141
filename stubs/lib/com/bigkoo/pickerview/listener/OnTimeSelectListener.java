/*
 * Stand-in for com.bigkoo.pickerview.listener.OnTimeSelectListener (Android-PickerView, not served
 * by any registry here).
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /** date: what was picked; v: the picker view it was picked on. */
    void onTimeSelect(Date date, View v);
}
