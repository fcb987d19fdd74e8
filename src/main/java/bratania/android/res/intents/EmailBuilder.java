/*
 * Collects recipients and starts an email composer for them. start can follow any number of
 * addRecipients calls, and it logs rather than throws when no app can handle the intent.
 */
package bratania.android.res.intents;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.res.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds and starts an email intent ({@link Intent#ACTION_SENDTO} with a {@code mailto:} URI).
 */
public class EmailBuilder
{
    private final Context context;
    private final List<String> recipients = new ArrayList<>();

    public EmailBuilder(Context context)
    {
        this.context = context;
    }

    /**
     * @param recipients the recipients; each may hold several comma-separated addresses.
     * @return self.
     */
    public EmailBuilder addRecipients(String... recipients)
    {
        this.recipients.addAll(Arrays.asList(recipients));
        return this;
    }

    public void start()
    {
        // Joins all recipients with commas into one mailto URI: recipients A and B give
        // mailto:A,B, and with no recipients the URI is just mailto:.
        final Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + TextUtils.join(",", recipients)));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(Res.TAG, e.getMessage(), e);
        }
    }
}
