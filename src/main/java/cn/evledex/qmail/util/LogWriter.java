package cn.evledex.qmail.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Appends lines to the app's log file in the folder AppInitializer hands over; before that,
 * lines are dropped.
 */
public class LogWriter {
    static File logDir = null;

    public static synchronized void write(String tag, String msg) {
        if (logDir == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(logDir, "qmail.log"), true)) {
            writer.write(DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss") + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Logger.error("LogWriter", "write failed: " + e);
        }
    }
}
