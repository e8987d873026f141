/*
 * Describes one colour or mode button of the light panel. The constructor maps an int type
 * constant to a display name, a secondary label and a two-digit hex code. The sixteen types 0 to
 * 15 map in order to hex codes "00" to "0f", so each code is its type written as two lowercase hex
 * digits. The IntDef annotation lets tooling check ints marked with it against these constants,
 * and it is kept only in source. isSelected and modelTag are not set here.
 */
package com.prinotia.model;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RgbBtnModel {
    public static final int BTN_DIY_TAG = 1000;

    @IntDef({RgbType_Auto, RgbType_R, RgbType_G,
            RgbType_B, RgbType_RG, RgbType_RB,
            RgbType_GB, RgbType_RGB, RgbType_show1,
            RgbType_show2, RgbType_show3, RgbType_show4,
            RgbType_show5, RgbType_50RGBW, RgbType_50W
    , RgbType_DIY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RgbType {

    }

    public static final int RgbType_Auto = 0;
    public static final int RgbType_R = 1;
    public static final int RgbType_G = 2;
    public static final int RgbType_B = 3;
    public static final int RgbType_RG = 4;
    public static final int RgbType_RB = 5;
    public static final int RgbType_GB = 6;
    public static final int RgbType_RGB = 7;
    public static final int RgbType_show1 = 8;
    public static final int RgbType_show2 = 9;
    public static final int RgbType_show3 = 10;
    public static final int RgbType_show4 = 11;
    public static final int RgbType_show5 = 12;
    public static final int RgbType_50RGBW = 13;
    public static final int RgbType_50W = 14;
    public static final int RgbType_DIY = 15;

    /**
     * Holds one of the RgbType constants, which decides the labels and hexStr chosen below.
     */
    public int btnType; // RgbType
    public int modelTag;

    public String name;
    public String subName;

    /**
     * Two lowercase hex digits equal to btnType, e.g. type 10 gives "0a".
     */
    public String hexStr;

    public boolean isSelected;

    /**
     * A type outside 0 to 15 matches no branch, so name, subName and hexStr stay null.
     */
    public RgbBtnModel(int btype) {

        btnType = btype;
        if (btnType == RgbType_Auto) {
            name = "Auto";

            // An empty subName makes RgbRecyclerAdapter show only the centred name for this
            // button.
            subName = "";

            hexStr = "00";
        } else if (btnType == RgbType_R) {
            name = "R";

            subName = "Red";

            hexStr = "01";
        } else if (btnType == RgbType_G) {
            name = "G";

            subName = "Green";

            hexStr = "02";
        } else if (btnType == RgbType_B) {
            name = "B";

            subName = "Blue";
            hexStr = "03";
        } else if (btnType == RgbType_RG) {
            name = "R+G";

            subName = "Yellow";
            hexStr = "04";
        } else if (btnType == RgbType_RB) {
            name = "R+B";

            subName = "Purple";
            hexStr = "05";
        } else if (btnType == RgbType_GB) {
            name = "G+B";

            subName = "Cyan";
            hexStr = "06";
        } else if (btnType == RgbType_RGB) {
            name = "RGB";

            subName = "White";
            hexStr = "07";
        } else if (btnType == RgbType_show1) {
            // show1, show3, show4 and show5 all reuse the name "RGB" and are told apart by subName
            // and hexStr.
            name = "RGB";

            subName = "Gradual";
            hexStr = "08";
        } else if (btnType == RgbType_show2) {
            name = "3Color";

            subName = "Gradual";
            hexStr = "09";
        } else if (btnType == RgbType_show3) {
            name = "RGB";

            subName = "Jump";
            hexStr = "0a";

        } else if (btnType == RgbType_show4) {
            // show3 and show4 have the same name and subName ("RGB", "Jump") and differ only in
            // hexStr, "0a" versus "0b".
            name = "RGB";

            subName = "Jump";
            hexStr = "0b";
        } else if (btnType == RgbType_show5) {
            name = "RGB";

            subName = "Pulse";
            hexStr = "0c";
        }else if (btnType == RgbType_50RGBW) {
            name = "RGBW";

            subName = "White";
            hexStr = "0d";
        }else if (btnType == RgbType_50W) {
            name = "W";

            subName = "White";
            hexStr = "0e";
        } else if (btnType == RgbType_DIY) {
            name = "DIY";

            // Empty like Auto, so a DIY button also shows only its centred name.
            subName = "";
            hexStr = "0f";
        }

    }
}
