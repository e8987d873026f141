/*
 * Keeps the player's persistent game data in preferences and one file: a coin balance, a name and
 * an avatar, plus per-category question counts and right-answer counts with the rates derived from
 * them. The coin, name and avatar getters first check the not-first flag and, when it is unset,
 * run initGame to seed all three before reading, so the first read of any one of them also
 * initializes the others. Setters write straight through without that check. Count getters default
 * to 0 and are summed or divided by the aggregate and rate methods; nothing here updates the
 * counts by itself.
 */
package com.prinotia.util.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draberix.light.R;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.nouse.FileUtil;
import com.prinotia.nouse.PrefUtil;

import java.io.ByteArrayOutputStream;

public class DataManager {

    /**
     * Absent or false means the seed values have not been written yet; initGame sets it true and
     * nothing here clears it.
     */
    private static final String KEY_NOT_FIRST = "key_not_first";

    /**
     * Seeds the defaults using the application context rather than a caller's. A value written by
     * setUserCoin, setUserName or setUserAvatar before any of the three getters has run is
     * replaced here on that first getter call, so a getter must run first for such a write to
     * survive.
     */
    private static void initGame() {
        Context context = YBApplication.getContext();
        PrefUtil.putBoolean(context, KEY_NOT_FIRST, true);
        PrefUtil.putInt(context, KEY_USER_COIN, GAME_INITIAL_COIN);
        PrefUtil.putString(context, KEY_USER_NAME, GAME_DEFAULT_NAME);

        // 默认头像
        Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.xiaoji);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bundled picture is stored as full-quality JPEG bytes, the same encoding
        // setUserAvatar uses, so getUserAvatar decodes either one the same way.
        defaultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        FileUtil.serializableToFile(context, KEY_USER_AVATAR, baos.toByteArray());

    }

    private static final String KEY_USER_COIN = "key_user_coin";
    /**
     * Starting balance written by initGame.
     */
    private static final int GAME_INITIAL_COIN = 500;

    /**
     * Reads through getUserCoin, so the first call seeds first: with no saved data,
     * addUserCoin(ctx, 20) stores 500 + 20 = 520. A negative coinAdd lowers the balance; there is
     * no lower bound and the sum is plain int arithmetic.
     */
    public static void addUserCoin(Context context, int coinAdd) {
        int old = getUserCoin(context);
        setUserCoin(context, old + coinAdd);
    }

    public static void setUserCoin(Context context, int coin) {
        PrefUtil.putInt(context, KEY_USER_COIN, coin);
    }

    /**
     * Seeds through initGame before reading, so after first use this returns 500 or whatever was
     * last stored; the 0 default is reached only if the key is still absent.
     */
    public static int getUserCoin(Context context) {
        boolean notFirst = PrefUtil.getBoolean(context, KEY_NOT_FIRST, false);
        if (!notFirst) {
            initGame();
        }
        return PrefUtil.getInt(context, KEY_USER_COIN, 0);
    }

    private static final String KEY_USER_NAME = "key_user_name";
    private static final String GAME_DEFAULT_NAME = "盖世英雄";

    public static void setUserName(Context context, String name) {
        PrefUtil.putString(context, KEY_USER_NAME, name);
    }

    /**
     * Seeds like getUserCoin; the fallback is reached only if the name key is still absent after
     * seeding.
     */
    public static String getUserName(Context context) {
        boolean notFirst = PrefUtil.getBoolean(context, KEY_NOT_FIRST, false);
        if (!notFirst) {
            initGame();
        }
        return PrefUtil.getString(context, KEY_USER_NAME, "");
    }

    /**
     * Names the avatar file rather than a preference key; initGame and setUserAvatar write it and
     * getUserAvatar reads it.
     */
    private static final String KEY_USER_AVATAR = "key_user_avatar"; // use file

    /**
     * A null bitmap is ignored and the stored avatar stays as it was. Otherwise the picture is
     * re-encoded as JPEG at quality 100, so any transparency is lost, and the bytes replace the
     * avatar file.
     */
    public static void setUserAvatar(Context context, Bitmap bitmap) {
        if (bitmap != null) {
            //convert bitmap to byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bitmapByte = baos.toByteArray();
            FileUtil.serializableToFile(context, KEY_USER_AVATAR, bitmapByte);
        }
    }

    /**
     * Seeds defaults first, which also writes the bundled picture, then reads the stored bytes
     * back and returns whatever BitmapFactory decodes from them.
     */
    public static Bitmap getUserAvatar(Context context) {
        boolean notFirst = PrefUtil.getBoolean(context, KEY_NOT_FIRST, false);
        if (!notFirst) {
            initGame();
        }
        byte[] array = (byte[]) FileUtil.unSerializableFromFile(context, KEY_USER_AVATAR);
        return BitmapFactory.decodeByteArray(array, 0, array.length);
    }

    /**
     * Keys for how many questions were answered in each of the six categories; every count getter
     * defaults to 0.
     */
    private static final String KEY_COUNT_WENYI = "key_count_wenyi";
    private static final String KEY_COUNT_YULE = "key_count_yule";
    private static final String KEY_COUNT_SHENGHUO = "key_count_shenghuo";
    private static final String KEY_COUNT_LIUXING = "key_count_liuxing";
    private static final String KEY_COUNT_LIKE = "key_count_like";
    private static final String KEY_COUNT_WENKE = "key_count_wenke";

    /**
     * Matching keys for how many of those questions were answered right, one per category above.
     */
    private static final String KEY_COUNT_RIGHT_WENYI = "key_count_right_wenyi";
    private static final String KEY_COUNT_RIGHT_YULE = "key_count_right_yule";
    private static final String KEY_COUNT_RIGHT_SHENGHUO = "key_count_right_shenghuo";
    private static final String KEY_COUNT_RIGHT_LIUXING = "key_count_right_liuxing";
    private static final String KEY_COUNT_RIGHT_LIKE = "key_count_right_like";
    private static final String KEY_COUNT_RIGHT_WENKE = "key_count_right_wenke";

    /**
     * Setters store the value as given, with no check against the matching total or right count.
     */
    public static void setCountWenyi(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_WENYI, value);
    }

    public static void setCountYule(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_YULE, value);
    }

    public static void setCountShenghuo(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_SHENGHUO, value);
    }

    public static void setCountLiuxing(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_LIUXING, value);
    }

    public static void setCountLike(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_LIKE, value);
    }

    public static void setCountWenke(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_WENKE, value);
    }

    public static int getCountWenyi(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_WENYI, 0);
    }

    public static int getCountYule(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_YULE, 0);
    }

    public static int getCountShenghuo(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_SHENGHUO, 0);
    }

    public static int getCountLiuxing(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_LIUXING, 0);
    }

    public static int getCountLike(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_LIKE, 0);
    }

    public static int getCountWenke(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_WENKE, 0);
    }

    public static void setCountRightWenyi(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_RIGHT_WENYI, value);
    }

    public static void setCountRightYule(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_RIGHT_YULE, value);
    }

    public static void setCountRightShenghuo(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_RIGHT_SHENGHUO, value);
    }

    public static void setCountRightLiuxing(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_RIGHT_LIUXING, value);
    }

    public static void setCountRightLike(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_RIGHT_LIKE, value);
    }

    public static void setCountRightWenke(Context context, int value) {
        PrefUtil.putInt(context, KEY_COUNT_RIGHT_WENKE, value);
    }

    public static int getCountRightWenyi(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_RIGHT_WENYI, 0);
    }

    public static int getCountRightYule(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_RIGHT_YULE, 0);
    }

    public static int getCountRightShenghuo(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_RIGHT_SHENGHUO, 0);
    }

    public static int getCountRightLiuxing(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_RIGHT_LIUXING, 0);
    }

    public static int getCountRightLike(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_RIGHT_LIKE, 0);
    }

    public static int getCountRightWenke(Context context) {
        return PrefUtil.getInt(context, KEY_COUNT_RIGHT_WENKE, 0);
    }

    /**
     * Sum of the six category totals, each defaulting to 0; for example totals 4, 0, 2, 0, 0, 1
     * give 7.
     */
    public static int getCountAllQuestion(Context context) {
        return DataManager.getCountWenyi(context) + DataManager.getCountYule(context)
                + DataManager.getCountShenghuo(context) + DataManager.getCountLiuxing(context)
                + DataManager.getCountLike(context) + DataManager.getCountWenke(context);
    }

    /**
     * Sum of the six right counts, read the same way as getCountAllQuestion.
     */
    public static int getCountAllQuestionRight(Context context) {
        return DataManager.getCountRightWenyi(context) + DataManager.getCountRightYule(context)
                + DataManager.getCountRightShenghuo(context) + DataManager.getCountRightLiuxing(context)
                + DataManager.getCountRightLike(context) + DataManager.getCountRightWenke(context);
    }

    /**
     * A separate counter; it is not part of either sum or any rate below.
     */
    private static final String KEY_COUNT_ALL_TIMES = "key_count_all_times";

    public static void setCountAllTimes(Context context, int value) {
        PrefUtil.putInt(context, DataManager.KEY_COUNT_ALL_TIMES, value);
    }

    public static int getCountAllTimes(Context context) {
        return PrefUtil.getInt(context, DataManager.KEY_COUNT_ALL_TIMES, 0);
    }

    /**
     * Overall right ratio from the two sums: 5 right of 8 gives 0.625.
     */
    public static float getAllcorrectRate(Context context) {
        int countRight = getCountAllQuestionRight(context);
        int allCount = getCountAllQuestion(context);
        // Any total below 1, including a negative stored value, returns 0 instead of dividing by
        // zero or giving a negative rate.
        if (allCount < 1) return 0;
        return (float) countRight / (float) allCount;
    }

    /**
     * Each per-category rate follows one pattern: a zero total returns 0 before the right count is
     * read, otherwise right / total as float, so 3 of 4 gives 0.75. Only exactly 0 is caught, so a
     * negative stored total divides normally.
     */
    public static float getRateWenyi(Context context) {
        int allCount = getCountWenyi(context);
        if (allCount == 0) return 0;
        int countRight = getCountRightWenyi(context);
        return (float) countRight / (float) allCount;
    }

    public static float getRateYule(Context context) {
        int allCount = getCountYule(context);
        if (allCount == 0) return 0;
        int countRight = getCountRightYule(context);
        return (float) countRight / (float) allCount;
    }

    public static float getRateShenghuo(Context context) {
        int allCount = getCountShenghuo(context);
        if (allCount == 0) return 0;
        int countRight = getCountRightShenghuo(context);
        return (float) countRight / (float) allCount;
    }

    public static float getRateLiuxing(Context context) {
        int allCount = getCountLiuxing(context);
        if (allCount == 0) return 0;
        int countRight = getCountRightLiuxing(context);
        return (float) countRight / (float) allCount;
    }

    public static float getRateLike(Context context) {
        int allCount = getCountLike(context);
        if (allCount == 0) return 0;
        int countRight = getCountRightLike(context);
        return (float) countRight / (float) allCount;
    }

    public static float getRateWenke(Context context) {
        int allCount = getCountWenke(context);
        if (allCount == 0) return 0;
        int countRight = getCountRightWenke(context);
        return (float) countRight / (float) allCount;
    }
}
