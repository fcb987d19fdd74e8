/*
 * Adds a shared set of Messengers to WakeLockService so that commands can be broadcast to running
 * tasks. A BaseTask is a Handler that adds its own Messenger to the set in registerMessenger and
 * removes it in unregisterMessenger. When the service is started with the stop-tasks action,
 * onStartCommand sends a MSG_STOP_TASK_WITH_CATEGORIES message carrying the category array to each
 * registered Messenger, and each task reacts in its own message handling. IntentBuilder puts that
 * category array into the start intent.
 */
package app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import bratania.android.wake_lock_service.WakeLockService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BaseService extends WakeLockService
{

    // SOME COMMON CONSTANTS

    public static final int FIRST_MSG = 100;
    /**
     * Message code of the stop broadcast; its value 0 lies below FIRST_MSG, which is 100.
     */
    public static final int MSG_STOP_TASK_WITH_CATEGORIES = 0;

    private static final String CLASSNAME = BaseService.class.getName();

    public static final String ACTION_STOP_TASKS_WITH_CATEGORIES =
            CLASSNAME + ".STOP_TASKS_WITH_CATEGORIES";

    public static final String EXTRA_CATEGORIES = CLASSNAME + ".CATEGORIES";

    private Set<Messenger> messengers;

    protected Set<Messenger> getMessengers()
    {
        // The lock is on the class, so two threads cannot create separate sets, even across
        // instances.
        synchronized (BaseService.class) {
            if (messengers == null) {
                messengers = Collections.synchronizedSet(new HashSet<Messenger>());
            }
        }
        return messengers;
    }

    protected void sendMessageToAllMessengers(Message msg)
    {
        // Even a synchronized set must be locked by hand while iterating, so adds and removes from
        // other threads wait until the loop ends.
        synchronized (getMessengers()) {
            final Iterator<Messenger> iterator = getMessengers().iterator();
            while (iterator.hasNext()) {
                final Messenger messenger = iterator.next();
                try {
                    // Each recipient gets its own copy because a Message can be delivered only
                    // once, and the original msg is never sent itself.
                    messenger.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    Log.e("TODDLE_CCCAC522_118", e.getMessage(), e);
                    // A messenger whose send throws is dropped through the iterator, so later
                    // broadcasts skip it.
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, as the system passes when restarting a sticky service, goes straight to
        // the superclass.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_STOP_TASKS_WITH_CATEGORIES.equals(action)) {
            // The category array becomes the message's obj as it is, and it is null when the extra
            // is missing.
            sendMessageToAllMessengers(Message.obtain(null, MSG_STOP_TASK_WITH_CATEGORIES,
                    intent.getStringArrayExtra(EXTRA_CATEGORIES)));
            // The stop action is handled entirely here, without calling the superclass.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    protected abstract class BaseTask extends Handler implements Runnable
    {

        private Messenger messenger;

        protected void registerMessenger()
        {
            if (messenger == null) {
                // The Messenger wraps this handler, so broadcasts arrive on this task's thread,
                // and a repeated call while registered does nothing.
                messenger = new Messenger(this);
                getMessengers().add(messenger);
            }
        }

        protected void unregisterMessenger()
        {
            if (messenger != null) {
                getMessengers().remove(messenger);
                messenger = null;
            }
        }
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder
    {

        public IntentBuilder(Context context, Class<? extends Service> serviceClass, String action,
                             Uri uriForPendingIntent)
        {
            super(context, serviceClass, action, uriForPendingIntent);
        }

        public <T extends IntentBuilder> T setCategories(String[] categories)
        {
            getIntent().putExtra(EXTRA_CATEGORIES, categories);
            // The unchecked cast lets subclass builders chain calls with their own type, and a
            // type argument that does not match the real builder fails at the call site.
            return (T) this;
        }
    }
}
