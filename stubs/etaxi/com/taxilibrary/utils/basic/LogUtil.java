package etaxi.com.taxilibrary.utils.basic;

import android.util.Log;

/**
 * Stand-in for the base library's record of what the app sent and received: each entry goes to
 * the log under the tag "record" (a power entry under "power").
 */
public class LogUtil {

    public static void save(String tag, String title, String content) {
        Log.i("record", tag + " " + title + " " + content);
    }

    public static void savePower(String tag, String title, String content) {
        Log.i("power", tag + " " + title + " " + content);
    }
}
