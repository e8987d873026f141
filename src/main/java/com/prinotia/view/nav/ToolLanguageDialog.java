/*
 * Lets the user pick one of four language choices and reports the chosen index to a callback on
 * confirm. onCreate reads the stored language index from FastSP, highlights the matching button
 * and fills every label through LanUtils. Tapping a language button only updates currentLanCode
 * and the highlight; nothing is saved here. The sure button passes currentLanCode to the callback
 * set by showDialog and dismisses, while cancel dismisses and drops the selection.
 */
package com.prinotia.view.nav;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.draberix.light.R;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.util.FastSP;
import com.prinotia.util.LanUtils;

public class ToolLanguageDialog extends AlertDialog implements View.OnClickListener {

    Context mContext;
    boolean mCanBack;

    Button mBtnSure;
    Button mBtnCancel;

    Button autoBtn;
    Button zhBtn;
    Button enBtn;
    Button esBtn;

    /**
     * Index of the selected choice: 0 auto, 1 Chinese, 2 English, 3 Spanish, matching the btns
     * array order in onCreate and the cases in actionChangeLanguage.
     */
    int currentLanCode;

    ToolLanguageCallback mCall;

    public ToolLanguageDialog(Context context, boolean isCansel) {
        super(context);
        mContext = context;
        mCanBack = isCansel;
    }

    /**
     * The callback is stored after show(); it is only read when the sure button is clicked, so it
     * is in place by then.
     */
    public void showDialog(ToolLanguageCallback callback) {
        this.show();
        mCall = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_language);
        autoBtn = (Button) this.findViewById(R.id.lan_auto_btn);
        zhBtn = (Button) this.findViewById(R.id.lan_zh_btn);
        enBtn = (Button) this.findViewById(R.id.lan_en_btn);
        esBtn = (Button) this.findViewById(R.id.lan_es_btn);
        this.setCancelable(mCanBack);

        mBtnCancel = (Button) this.findViewById(R.id.language_cancel_btn);
        mBtnCancel.setOnClickListener(this);
        mBtnSure = (Button) this.findViewById(R.id.language_sure_btn);
        mBtnSure.setOnClickListener(this);

        // The four language buttons all use the same handler, which tells them apart by view id,
        // while cancel and sure go through this dialog's onClick.
        autoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionChangeLanguage(v);
            }
        });
        zhBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionChangeLanguage(v);
            }
        });
        enBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionChangeLanguage(v);
            }
        });
        esBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionChangeLanguage(v);
            }
        });

        // The stored value is used directly as an array index, so it must be in 0..3; any other
        // value throws ArrayIndexOutOfBoundsException before the labels are set.
        currentLanCode = FastSP.getKeyLanguage();
        Button[] btns = new Button[4];
        btns[0] = autoBtn;
        btns[1] = zhBtn;
        btns[2] = enBtn;
        btns[3] = esBtn;
        // For example, a stored value of 2 selects enBtn, which is drawn larger and in the theme
        // color when the dialog opens.
        Button currentBtn = btns[currentLanCode];
        updateSelectBtn(currentBtn);

        mBtnCancel.setText(LanUtils.ybWord(R.string.R1218_CANCEL));
        mBtnSure.setText(LanUtils.ybWord(R.string.R1218_CONFIRM));

        autoBtn.setText(LanUtils.ybWord(R.string.R1218_LANGUAGE_AUTO));
        zhBtn.setText(LanUtils.ybWord(R.string.R1218_CHINESE));
        enBtn.setText(LanUtils.ybWord(R.string.R1218_ENGLISH));
        esBtn.setText(LanUtils.ybWord(R.string.R1218_SPANISH));
    }

    /**
     * Keeps currentLanCode and the highlighted button in step; an id not listed leaves both
     * unchanged.
     */
    public void actionChangeLanguage(View view) {
        switch (view.getId()) {
            case R.id.lan_auto_btn:
                currentLanCode = 0;
                updateSelectBtn(autoBtn);
                break;
            case R.id.lan_zh_btn:
                currentLanCode = 1;
                updateSelectBtn(zhBtn);
                break;
            case R.id.lan_en_btn:
                currentLanCode = 2;
                updateSelectBtn(enBtn);
                break;
            case R.id.lan_es_btn:
                currentLanCode = 3;
                updateSelectBtn(esBtn);
                break;
        }
    }

    /**
     * Every language button is first reset to grey at 14sp, so only the passed button ends up
     * highlighted in the theme color at 16sp, whichever one was highlighted before.
     */
    private void updateSelectBtn(Button b) {

        autoBtn.setTextColor(Color.parseColor("#666666"));
        autoBtn.setTextSize(14);
        zhBtn.setTextColor(Color.parseColor("#666666"));
        zhBtn.setTextSize(14);
        enBtn.setTextColor(Color.parseColor("#666666"));
        enBtn.setTextSize(14);
        esBtn.setTextColor(Color.parseColor("#666666"));
        esBtn.setTextSize(14);

        b.setTextColor(ContextCompat.getColor(YBApplication.getContext(), R.color.color_app_theme));
        b.setTextSize(16);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.language_cancel_btn:
                ToolLanguageDialog.this.dismiss();
                break;
            // The callback receives the index even if it equals the value read at open, so the
            // receiver decides whether anything changed.
            case R.id.language_sure_btn:
                if (mCall != null) {
                    mCall.onChangeLanguage(currentLanCode);
                }
                ToolLanguageDialog.this.dismiss();
                break;

            default:
                break;
        }
    }

    public interface ToolLanguageCallback {
        void onChangeLanguage(int code);
    }


}
