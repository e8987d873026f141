/*
 * Collects red, green and blue values in three text fields and hands them back as strings. The
 * caller constructs the dialog and calls showDialog with a callback; onCreate then inflates the
 * layout, optionally pre-fills the fields from the rgb array and wires both buttons to onClick.
 * Confirm closes the dialog only after all three fields are non-empty and numeric, and passes
 * their texts to the callback in red, green, blue order. Cancel just hides the keyboard and
 * dismisses.
 */
package com.prinotia.diy;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.draberix.light.R;
import com.prinotia.util.StrUtil;

public class ColorAddDialog extends AlertDialog implements View.OnClickListener {
    EditText mRedEt;
    EditText mGreenEt;
    EditText mBlueEt;
    Button mBtnCancel;
    Button mBtnSure;
    ToolAddColorCallback mCall;
    Context mContext;
    /**
     * Passed to setCancelable in onCreate, so false stops the back key from closing the dialog.
     */
    boolean mCanBack;
    String textHint;
    String textCancel;
    String textSure;
    /**
     * Optional initial values; when non-null, onCreate reads indices 0 to 2, so it needs at least
     * three entries.
     */
    String[] rgbStringArr;

    public interface ToolAddColorCallback {
        /**
         * Receives the three field texts exactly as typed, in red, green, blue order.
         */
        void onInputFinish(String[] inpText);
    }

    public ColorAddDialog(Context context, boolean canBack, String textHint, String[] rgb, String textCancel, String textSure) {
        super(context);
        this.mCanBack = canBack;
        this.mContext = context;
        this.textHint = textHint;
        this.rgbStringArr = rgb;
        this.textSure = textSure;
        this.textCancel = textCancel;
    }
    /**
     * Leaves rgbStringArr null, so all three fields start empty.
     */
    public ColorAddDialog(Context context, boolean canBack) {
        super(context);
        this.mContext = context;
        this.mCanBack = canBack;
        this.textHint = "请输入";
        this.textSure = "确定";
        this.textCancel = "取消";
    }

    /**
     * Storing the callback after show() still works because onCreate never reads mCall; it is only
     * used when confirm is clicked.
     */
    public void showDialog(ToolAddColorCallback cb) {
        this.show();
        this.mCall = cb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_color);
        this.mRedEt = findViewById(R.id.ac_r_et);
        this.mGreenEt = findViewById(R.id.ac_g_et);
        this.mBlueEt = findViewById(R.id.ac_b_et);
        // 允许输入框弹出软键盘
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        this.setCancelable(this.mCanBack);

        this.mBtnCancel = findViewById(R.id.input_cancel_btn);
        this.mBtnCancel.setOnClickListener(this);
        this.mBtnSure = findViewById(R.id.input_sure_btn);
        this.mBtnSure.setOnClickListener(this);
        if (this.rgbStringArr != null) {
            this.mRedEt.setText(StrUtil.safeStr(this.rgbStringArr[0]));
            this.mGreenEt.setText(StrUtil.safeStr(this.rgbStringArr[1]));
            this.mBlueEt.setText(StrUtil.safeStr(this.rgbStringArr[2]));
        }
        this.mBtnSure.setText(textSure);
        this.mBtnCancel.setText(textCancel);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.input_cancel_btn:
                closeKeyBoard();
                dismiss();
                break;
            case R.id.input_sure_btn:
                boolean empty =
                        StrUtil.isEmpty(this.mRedEt.getText().toString()) ||
                                StrUtil.isEmpty(this.mGreenEt.getText().toString()) ||
                                StrUtil.isEmpty(this.mBlueEt.getText().toString());
                boolean isNumStr = StrUtil.safeIsNumeric(this.mRedEt.getText().toString()) &&
                        StrUtil.safeIsNumeric(this.mGreenEt.getText().toString()) &&
                        StrUtil.safeIsNumeric(this.mBlueEt.getText().toString())
                        ;
                // Any blank or non-numeric field makes confirm do nothing: the dialog stays open
                // and the callback is not called.
                if (empty || !isNumStr) return;
                // Without a callback the input is still validated and the dialog still closes.
                if (this.mCall != null) {
                    String[] rgb = {this.mRedEt.getText().toString(),this.mGreenEt.getText().toString(),this.mBlueEt.getText().toString()};
                    this.mCall.onInputFinish(rgb);
                }
                closeKeyBoard();
                dismiss();
                break;
        }
    }

    /**
     * Hides the soft keyboard using the window token of the currently focused view; if nothing has
     * focus, there is no token and the keyboard is left alone.
     */
    private void closeKeyBoard() {
        View view = ColorAddDialog.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
