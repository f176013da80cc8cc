package com.mivaria.operate;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one serialized object per class in the SDK preferences, keyed by the class name.
 */
public class DataStore {

    public static void save(Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            EncryptedPrefs.saveString(value.getClass().getName(), Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Never null: with nothing stored, or an unreadable value, a blank instance is returned.
     */
    public static <T> T load(Class<T> clazz) {
        String stored = EncryptedPrefs.loadString(clazz.getName(), "");
        if (!stored.isEmpty()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
                return clazz.cast(in.readObject());
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        return ReflectUtils.newInstance(clazz);
    }
}
