package cn.evledex.qmail.util;

import android.content.Context;

import java.io.File;

/**
 * Prepares the util layer at application start: the folder LogWriter writes to.
 */
public class AppInitializer {
    private static AppInitializer instance = new AppInitializer();

    public static AppInitializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        File logDir = new File(context.getFilesDir(), "log");
        logDir.mkdirs();
        LogWriter.logDir = logDir;
    }
}
