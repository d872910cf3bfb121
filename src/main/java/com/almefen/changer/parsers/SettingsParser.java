/*
 * Loads a Java properties file from assets and copies every key and its value into the Constants
 * singleton. Other code then reads settings such as showLoadingAfterCMSRestart by key.
 */
package com.almefen.changer.parsers;

import android.content.Context;

import com.almefen.changer.Helpers.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings shipped in assets/settings.properties into Constants.
 */
public class SettingsParser {

    private Context context;

    public SettingsParser(Context context) {
        this.context = context;
    }

    public void loadSettings() throws IOException {
        Properties settings = new Properties();
        // open throws IOException when the asset is missing. The exception goes to the caller
        // before any value is stored.
        InputStream in = context.getAssets().open("settings.properties");
        try {
            settings.load(in);
        } finally {
            // Closed in finally so the stream is released even when load throws.
            in.close();
        }
        for (String key : settings.stringPropertyNames()) {
            Constants.getInstance().putValue(key, settings.getProperty(key));
        }
    }
}
