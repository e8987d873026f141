package com.prinotia.nouse;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serialised object per key in a private app file named after the key.
 */
public class FileUtil {

    public static void serializableToFile(Context context, String key, Object obj) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE))) {
            out.writeObject(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * null when nothing is stored under key or it cannot be read back.
     */
    public static Object unSerializableFromFile(Context context, String key) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(key))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
