/*
 * Stand-in for com.bigkoo.pickerview.configure.PickerOptions (Android-PickerView, not served by
 * any registry here): the settings TimePickerBuilder hands to TimePickerView.
 */
package com.bigkoo.pickerview.configure;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {
    public Context context;
    public OnTimeSelectListener timeSelectListener;
    // year, month, day, hour, minute, second
    public boolean[] type = new boolean[]{true, true, true, false, false, false};
    public Calendar date;
    public String textContentTitle;
    public int textColorTitle;
    public boolean hasTitleColor;
    public int textSizeTitle;
    public String textContentConfirm;
    public int textColorConfirm;
    public boolean hasConfirmColor;
    public String textContentCancel;
    public int textColorCancel;
    public boolean hasCancelColor;
    public int textSizeSubmitCancel;
}
