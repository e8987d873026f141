/*
 * Saves and loads a user avatar as JPEG bytes at quality 100, stored through FileUtil under the
 * key held in KEY_USER_AVATAR. setUserAvatar writes a caller's bitmap, and the private initGame
 * writes a bundled drawable to the same key. getUserAvatar reads the bytes back and decodes them
 * into a bitmap.
 */
package com.prinotia.util.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draberix.light.R;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.nouse.FileUtil;

import java.io.ByteArrayOutputStream;

public class NotUse {
    private static void initGame() {
        Context context = YBApplication.getContext();
        Bitmap avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.xiaoji);
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.JPEG, 100, arrayOutputStream);
        byte[] bytes = arrayOutputStream.toByteArray();
        FileUtil.serializableToFile(context, KEY_USER_AVATAR, bytes);
    }

    private static final String KEY_USER_AVATAR = "key_user_avatar";

    /**
     * 设置头像
     */
    public static void setUserAvatar(Context context, Bitmap bitmap) {
        // A null bitmap is ignored, so any stored avatar stays as it was.
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, arrayOutputStream);
        byte[] bytes = arrayOutputStream.toByteArray();
        // 把Bitmap保存到本地
        FileUtil.serializableToFile(context, KEY_USER_AVATAR, bytes);
    }

    public static Bitmap getUserAvatar(Context context) {
        // The cast requires the stored object to be a byte array, as written by both savers.
        byte[] bytes = (byte[]) FileUtil.unSerializableFromFile(context, KEY_USER_AVATAR);
        // BitmapFactory returns null when the bytes do not decode as an image.
        Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return avatar;
    }
}
