/*
 * Shows a consent dialog with a title, an agreement message and agree and disagree buttons, and
 * reports the choice through a callback. The constructor fills the default texts, showDialog shows
 * the dialog and stores the callback, and onCreate binds the views. initAgreeTv then replaces the
 * message with a version in which the two document titles are clickable and each opens a web page
 * in a browser. Agree reports true and dismisses; disagree reports false and leaves the dialog
 * open.
 */
package com.prinotia.view.nav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.binaryfork.spanny.Spanny;
import com.draberix.light.R;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.util.LogUtil;
import com.prinotia.util.StrUtil;

public class ToolPrivacyDialog extends AlertDialog implements View.OnClickListener {

    private static final String TAG = ToolPrivacyDialog.class.getSimpleName();

    Context mContext;
    boolean mCanBack;
    String textName;
    String textSubname;
    String textSure;
    String textCancel;

    TextView nameTv;
    TextView subNameTv;
    Button mBtnSure;
    Button mBtnNo;
    RelativeLayout cancelRl;

    /**
     * Set by showDialog after show(); button handlers check it for null, so clicks without a
     * callback still work.
     */
    ToolPrivacyCallback mCall;

    public ToolPrivacyDialog(Context context, boolean isCanBack) {
        super(context);
        mContext = context;
        mCanBack = isCanBack;
        textName = "个人信息保护指引";
        textSubname = "欢迎使用Smart Pool Light！我们将通过《隐私政策》和《用户服务协议》，帮助你了解我们为你提供的服务，以及收集、处理个人信息的方式。点击【同意】按钮代表您已同意前述协议。";
        textSure = "同意";
        textCancel = "不同意";
    }

    public void showDialog(ToolPrivacyCallback callback) {
        this.show();
        mCall = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_privacy);
        nameTv = (TextView) this.findViewById(R.id.confirm_name_tv);
        subNameTv = (TextView) this.findViewById(R.id.dp_main_tv);
        cancelRl = (RelativeLayout) this.findViewById(R.id.confirm_cancel_rl);
        this.setCancelable(mCanBack);

        mBtnNo = (Button) this.findViewById(R.id.confirm_cancel_btn);
        mBtnNo.setOnClickListener(this);
        mBtnSure = (Button) this.findViewById(R.id.confirm_sure_btn);
        mBtnSure.setOnClickListener(this);


        nameTv.setText(textName);
        // textSubname only decides visibility here; its text is overwritten by initAgreeTv right
        // after, which builds the shown message from its own template.
        if (!StrUtil.isEmpty(textSubname)) {
            subNameTv.setText(textSubname);
            subNameTv.setVisibility(View.VISIBLE);
        } else {
            subNameTv.setVisibility(View.GONE);
        }
        // Runs after subNameTv is bound and made visible, because it sets the text and movement
        // method on that view.
        this.initAgreeTv();
        mBtnSure.setText(textSure);

        // An empty cancel label hides the whole cancel container, leaving agree as the only
        // choice.
        if (!StrUtil.isEmpty(textCancel)) {
            mBtnNo.setText(textCancel);
            cancelRl.setVisibility(View.VISIBLE);
        } else {
            cancelRl.setVisibility(View.GONE);
        }
    }

    private void initAgreeTv() {
        String userAgreement = "《用户服务协议》";
        String privacyPolicy = "《隐私政策》";
        String allText = "欢迎使用Smart Pool Light！我们将通过%s和%s，帮助你了解我们为你提供的服务，以及收集、处理个人信息的方式。点击【同意】按钮代表您已同意前述协议。";
        // The first %s becomes the user agreement title and the second the privacy title; each
        // title occurs once in the result, so the indexOf calls below find the right ranges.
        String readAndAgreeStr = String.format(allText, userAgreement, privacyPolicy);
        Spanny spanny = new Spanny(readAndAgreeStr, new StyleSpan(Typeface.NORMAL));
        // The span runs from the title's start for its full length, brackets included, so the
        // brackets are clickable and colored too.
        int startPos = readAndAgreeStr.indexOf(userAgreement);
        spanny.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Logs the name of the method at the top of the stack trace, which is this
                // onClick, with a suffix telling which link was tapped.
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 1");
                Uri uri = Uri.parse("https://www.zybuluo.com/sampleuser/note/2471900");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The page opens only if the application reports a current activity; otherwise the
                // tap does nothing.
                if (YBApplication.getCurrentActivity() != null) {
                    YBApplication.getCurrentActivity().startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);//去掉下划线
                ds.setColor(ContextCompat.getColor(YBApplication.getContext(), R.color.color_app_theme));
            }
        }, startPos, startPos + userAgreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int startPos1 = readAndAgreeStr.indexOf(privacyPolicy);
        // Same clickable handling as the first span, applied to the privacy title range and
        // opening a different page.
        spanny.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 2");
                Uri uri = Uri.parse("https://www.zybuluo.com/sampleuser/note/2470812");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (YBApplication.getCurrentActivity() != null) {
                    YBApplication.getCurrentActivity().startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);//去掉下划线
                ds.setColor(ContextCompat.getColor(YBApplication.getContext(), R.color.color_app_theme));
            }
        }, startPos1, startPos1 + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView does not pass touches to ClickableSpan, so the
        // titles would be colored but could not be tapped.
        subNameTv.setMovementMethod(LinkMovementMethod.getInstance());
        subNameTv.setText(spanny);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Disagree reports false but does not dismiss, so the dialog stays open unless the
            // callback closes it or ends the screen.
            case R.id.confirm_cancel_btn:
                if (mCall != null) {
                    mCall.onConfirmFinish(false);
                }
                break;
            case R.id.confirm_sure_btn:
                if (mCall != null) {
                    mCall.onConfirmFinish(true);
                }
                ToolPrivacyDialog.this.dismiss();
                break;

            default:
                break;
        }
    }

    public interface ToolPrivacyCallback {
        void onConfirmFinish(boolean isSure);
    }


}
