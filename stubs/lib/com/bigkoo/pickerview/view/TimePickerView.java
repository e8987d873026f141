/*
 * Stand-in for com.bigkoo.pickerview.view.TimePickerView (Android-PickerView, not served by any
 * registry here): shows the framework's DatePickerDialog, then its TimePickerDialog, for the
 * fields the type asks for, and hands the chosen Date to the OnTimeSelectListener.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;

public class TimePickerView {
    private final PickerOptions options;

    public TimePickerView(PickerOptions options) {
        this.options = options;
    }

    public void show() {
        final Calendar cal = options.date != null ? (Calendar) options.date.clone() : Calendar.getInstance();
        boolean[] type = options.type;
        final boolean pickTime = type[3] || type[4] || type[5];
        if (!type[5]) {
            cal.set(Calendar.SECOND, 0);
        }
        cal.set(Calendar.MILLISECOND, 0);
        if (type[0] || type[1] || type[2]) {
            DatePickerDialog dialog = new DatePickerDialog(options.context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    cal.set(year, month, dayOfMonth);
                    // In this stub, a time picked after a date comes from a second framework
                    // dialog. The library sets all fields on one wheel screen and reports once on
                    // submit.
                    if (pickTime) {
                        showTime(cal);
                    } else {
                        deliver(cal, view);
                    }
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            showStyled(dialog, dialog);
        } else if (pickTime) {
            showTime(cal);
        }
    }

    private void showTime(final Calendar cal) {
        TimePickerDialog dialog = new TimePickerDialog(options.context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                deliver(cal, view);
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        showStyled(dialog, dialog);
    }

    /**
     * In this stub v is the framework DatePicker or TimePicker, unlike the library, which hands
     * back the view passed to show(View).
     */
    private void deliver(Calendar cal, View v) {
        if (options.timeSelectListener != null) {
            options.timeSelectListener.onTimeSelect(cal.getTime(), v);
        }
    }

    /**
     * Title, button texts, colours and sizes from the options. The buttons keep the dialog itself
     * as their listener, so its own handling reports the picked value.
     */
    private void showStyled(AlertDialog dialog, DialogInterface.OnClickListener self) {
        if (options.textContentTitle != null) {
            TextView title = new TextView(options.context);
            title.setText(options.textContentTitle);
            title.setGravity(Gravity.CENTER);
            int pad = (int) (16 * options.context.getResources().getDisplayMetrics().density);
            title.setPadding(pad, pad, pad, pad / 2);
            if (options.hasTitleColor) title.setTextColor(options.textColorTitle);
            if (options.textSizeTitle > 0) title.setTextSize(options.textSizeTitle);
            dialog.setCustomTitle(title);
        }
        if (options.textContentConfirm != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, options.textContentConfirm, self);
        }
        if (options.textContentCancel != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, options.textContentCancel, self);
        }
        dialog.show();
        Button submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (submit != null) {
            if (options.hasConfirmColor) submit.setTextColor(options.textColorConfirm);
            if (options.textSizeSubmitCancel > 0) submit.setTextSize(options.textSizeSubmitCancel);
        }
        if (cancel != null) {
            if (options.hasCancelColor) cancel.setTextColor(options.textColorCancel);
            if (options.textSizeSubmitCancel > 0) cancel.setTextSize(options.textSizeSubmitCancel);
        }
    }
}
