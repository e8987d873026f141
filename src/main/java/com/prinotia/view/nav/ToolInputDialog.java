/*
 * Shows a modal text-entry dialog and hands the typed text to a caller-supplied callback. A caller
 * builds it with optional hint and button labels, then calls showDialog, which shows it (running
 * onCreate to inflate the layout and apply those labels) and stores the callback. Confirming with
 * empty text leaves the dialog open, confirming with text calls the callback and dismisses, and
 * cancelling dismisses without calling it.
 */
package com.prinotia.view.nav;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.draberix.light.R;
import com.prinotia.util.StrUtil;

public class ToolInputDialog extends AlertDialog implements View.OnClickListener {

    Context mContext;
    boolean mCanBack;
    String textHint;
    String textSure;
    String textCancel;

    EditText mEtPasswd;
    Button mBtnSure;
    Button mBtnCancel;

    ToolInputCallback mCall;

    public ToolInputDialog(Context context, boolean isCansel) {
        super(context);
        mContext = context;
        mCanBack = isCansel;
        textHint = "请输入";
        textSure = "确定";
        textCancel = "取消";
    }

    /**
     * The label arguments come in hint, cancel, sure order, which differs from the field order, so
     * callers must pass the cancel text before the confirm text.
     */
    public ToolInputDialog(Context context, boolean isCansel, String sHint, String sCansel, String sSure) {
        super(context);
        mCanBack = isCansel;
        mContext = context;
        textHint = sHint;
        textSure = sSure;
        textCancel = sCansel;
    }

    /**
     * Storing the callback after show() is enough because it is only read inside onClick, which
     * cannot fire until the user taps a button.
     */
    public void showDialog(ToolInputCallback callback) {
        this.show();
        mCall = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_input);
        mEtPasswd = (EditText) this.findViewById(R.id.input_et);
        // AlertDialog sets this flag when its own content has no focusable view, which keeps the
        // soft keyboard from opening for the EditText in a custom layout, so clearing it lets the
        // user type.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        this.setCancelable(mCanBack);

        mBtnCancel = (Button) this.findViewById(R.id.input_cancel_btn);
        mBtnCancel.setOnClickListener(this);
        mBtnSure = (Button) this.findViewById(R.id.input_sure_btn);
        mBtnSure.setOnClickListener(this);
        mEtPasswd.setHint(textHint);
        mBtnSure.setText(textSure);
        mBtnCancel.setText(textCancel);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.input_cancel_btn:
                ToolInputDialog.this.dismiss();
                break;
            case R.id.input_sure_btn:
                // An empty entry neither calls the callback nor dismisses, so the user stays in
                // the dialog until they type something or cancel.
                if(StrUtil.isEmpty(mEtPasswd.getText().toString())){
                    return;
                }

                if (mCall != null) {
                    mCall.onInputFinish(mEtPasswd.getText().toString());
                }
                ToolInputDialog.this.dismiss();
                break;

            default:
                break;
        }
    }

    public interface ToolInputCallback {
        void onInputFinish(String text);
    }


}
