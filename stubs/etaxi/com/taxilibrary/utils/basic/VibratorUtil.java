package etaxi.com.taxilibrary.utils.basic;

import android.content.Context;
import android.os.Vibrator;

/**
 * Stand-in for the base library's vibration helper.
 */
public class VibratorUtil {

    /**
     * Vibrates in the pattern (off and on times in ms), once or repeated from its start.
     */
    public static void Vibrate(Context context, long[] pattern, boolean isRepeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, isRepeat ? 0 : -1);
    }
}
