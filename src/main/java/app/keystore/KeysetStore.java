package app.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.crypto.tink.KeysetManager;

import l.X0_2;

public final class KeysetStore {

    public final KeysetManager keysetManager;
    public static final Object lock = new Object();


    /**
     * keysetName is required and is checked before any preferences are opened.
     */
    public KeysetStore(X0_2 config) {
        Context appContext = (Context) config.g;
        String keysetName = (String) config.h;
        String preferenceFile = (String) config.i;

        if (keysetName == null) {
            throw new IllegalArgumentException("keysetName cannot be null");
        }

        Context applicationContext = appContext.getApplicationContext();
        // Without a preference file name the app's default shared preferences are used, otherwise
        // a private file with that name.
        SharedPreferences prefs = (preferenceFile == null) ?
                PreferenceManager.getDefaultSharedPreferences(applicationContext) :
                applicationContext.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();


        this.keysetManager = (KeysetManager) config.m;

    }
}
