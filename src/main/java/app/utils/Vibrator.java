package app.utils;

import android.content.Context;

/**
 * Some tools to use phone's vibrator.
 */
public class Vibrator {
    /**
     * Duration in milliseconds. The platform class is fully qualified below because this class
     * shares its name.
     */
    public static final long SHORT_VIBRATION = 100L;

    private Vibrator() {
    }

    /**
     * Makes short vibration.
     *
     * @param context your context.
     */
    public static void makeShortVibration(Context context) {
        ((android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(SHORT_VIBRATION);
    }
}
