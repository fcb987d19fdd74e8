package bratania.android.gi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-app broadcasts: they never leave this process.
 */
public final class Gi3 {

    private Gi3() {
    }//Gi3()

    /**
     * Sends a broadcast to the receivers registered with {@link #registerReceiver(Context,
     * BroadcastReceiver, IntentFilter)}.
     *
     * @param context the context.
     * @param intent  the intent to broadcast.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }//sendBroadcast()

    /**
     * @param category the category, can be {@code null}.
     * @param actions  the actions.
     * @return a new filter with all of the actions, and the category if given.
     */
    public static IntentFilter newIntentFilter(String category, String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        if (category != null)
            filter.addCategory(category);
        return filter;
    }//newIntentFilter()

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }//registerReceiver()

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }//unregisterReceiver()

}
