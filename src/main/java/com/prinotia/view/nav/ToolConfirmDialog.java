/*
 * Confirmation dialog with a title, an optional subtitle and confirm and cancel buttons, which
 * reports the choice through ToolConfirmCallback. Texts and cancelability are taken in the
 * constructor and applied when onCreate builds the view; showDialog shows the dialog and stores
 * the callback.
 */
package com.prinotia.view.nav;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberix.light.R;
import com.prinotia.util.LanUtils;
import com.prinotia.util.StrUtil;

public class ToolConfirmDialog extends AlertDialog implements View.OnClickListener{

    public interface ToolConfirmCallback {
        void onConfirmFinish(boolean isSure);
    }

    Context mContext;
    ToolConfirmCallback mCall;
    String textName,textSubname;
    String textCancel,textSure;

    Button mBtnCancel,mBtnSure;
    TextView nameTv,subNameTv;
    RelativeLayout cancelRl;
    boolean mCanBack;

    /**
     * Fills both button labels with localized default words.
     */
    public ToolConfirmDialog(Context context, boolean canBack,
                             String name, String subname) {
        super(context);
        mContext = context;
        mCanBack = canBack;
        textName = name;
        textSubname = subname;
        textSure = LanUtils.ybWord(R.string.R1218_CONFIRM);
        textCancel = LanUtils.ybWord(R.string.R1218_CANCEL);
    }

    public ToolConfirmDialog(Context context, boolean canBack,
                             String name, String subname, String cancel, String sure) {
        super(context);
        mCanBack = canBack;
        mContext = context;
        textName = name;
        textSubname = subname;
        textSure = sure;
        textCancel = cancel;
    }

    /**
     * The callback is stored after show(). Only the two buttons call it, so closing with the back
     * key reports nothing.
     */
    public void showDialog(ToolConfirmCallback callback) {
        show();
        mCall = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        nameTv = findViewById(R.id.confirm_name_tv);
        subNameTv = findViewById(R.id.confirm_subname_tv);
        cancelRl = findViewById(R.id.confirm_cancel_rl);

        // canBack decides whether the back key can close the dialog.
        setCancelable(mCanBack);
        mBtnCancel = findViewById(R.id.confirm_cancel_btn);
        mBtnCancel.setOnClickListener(this);
        mBtnSure = findViewById(R.id.confirm_sure_btn);
        mBtnSure.setOnClickListener(this);

        nameTv.setText(textName);
        // An empty subtitle hides its view entirely.
        if (!StrUtil.isEmpty(textSubname)) {
            subNameTv.setText(textSubname);
            subNameTv.setVisibility(View.VISIBLE);
        } else {
            subNameTv.setVisibility(View.GONE);
        }

        mBtnSure.setText(textSure);
        // An empty cancel text hides the whole cancel row, leaving a single confirm button.
        if (!StrUtil.isEmpty(textCancel)) {
            mBtnCancel.setText(textCancel);
            cancelRl.setVisibility(View.VISIBLE);
        } else {
            cancelRl.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each button reports its choice (cancel as false, confirm as true) and then dismisses;
        // with no callback set it still dismisses.
        if (id == R.id.confirm_cancel_btn) {
            if (mCall != null) {
                mCall.onConfirmFinish(false);
            }
            dismiss();
        } else if (id == R.id.confirm_sure_btn) {
            if (mCall != null) {
                mCall.onConfirmFinish(true);
            }
            dismiss();
        }
    }

}
