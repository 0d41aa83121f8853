package lib.common.agora.live.util;

import android.content.Context;

import java.io.File;

/**
 * Where the engine writes its log.
 */
public class LogFiles {
    public static String logFilePath(Context context) {
        return new File(context.getFilesDir(), "agora-rtc.log").getAbsolutePath();
    }
}
