/*
 * Shows the pro-version upgrade dialog, starts the in-app billing activity for a purchase or a
 * restore, and reports the outcome to the caller through the activity result. On first creation,
 * onCreate logs an analytics event and shows the dialog. Dialog button and dismiss messages arrive
 * at fad7Messenger, which getMessenger hands out by task id. The handler either launches the
 * billing activity or finishes the activity. onActivityResult stores the pro flag and either
 * finishes at once or shows a follow-up dialog that finishes the activity.
 */
package app.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;

import app.R;
import app.utils.AnalyticsTrackers;
import app.utils.AppSettings;

import com.google.android.gms.analytics.HitBuilders;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;

/**
 * Shows details of pro features and lets the user upgrade or restore the purchase.
 */
public class ProFeaturesDetailsActivity extends BaseActivity {

    /**
     * Label of the analytics "UX"/"open" event sent when this screen first opens.
     */
    public static final String GOOGLE_ANALYTICS_LABEL = "Pro Version popup";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        assignIntentBuilder().setUseToolbarAsActionBar(false);
        super.onCreate(savedInstanceState);

        // Cancelled is the default result, so a caller sees a cancel unless a successful purchase
        // or restore replaces it.
        setResult(RESULT_CANCELED);

        // The analytics event and the dialog are sent only on first creation. On recreation,
        // savedInstanceState is non-null, so neither runs again and no duplicate dialog is shown.
        if (savedInstanceState == null) {
            AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP)
                    .send(new HitBuilders.EventBuilder("UX", "open")
                            .setLabel(GOOGLE_ANALYTICS_LABEL)
                            .build());

            // The task id ties this dialog to fad7Messenger through getMessenger, and its dismiss
            // listener posts MSG_DISMISS_DIALOG to that handler.
            new ProFeaturesDetailsDialog()
                    .addMessengerProviderAsParentActivity()
                    .setTaskId(TASK_ID_PRO_FEATURES)
                    .setOnDismissListener(Message.obtain(null, MSG_DISMISS_DIALOG))
                    .show(getSupportFragmentManager());
        }
    }/* onCreate() */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_PURCHASE_PREMIUM:
                switch (resultCode) {
                    case RESULT_OK:
                        // The pro flag is persisted before the result is set and the activity
                        // finishes, so the caller can read the setting as soon as it gets
                        // RESULT_OK.
                        AppSettings.setProAccount(this, true);
                        setResult(RESULT_OK);
                        finish();
                        break;

                    case IabActivity.RESULT_ERROR:
                        //+ Failed to purchase premium.
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                        //-
                }
                break;

            // A restore does not finish at once. It shows a message dialog with TASK_ID_FINISH,
            // and any message from that dialog ends the activity, with the result already set
            // here.
            case REQ_RESTORE_PREMIUM:
                switch (resultCode) {
                    case RESULT_OK:
                        AppSettings.setProAccount(this, true);
                        setResult(RESULT_OK);
                        new Fad7(TASK_ID_FINISH, new MessengerProvider[]{this})
                                .setMessage(R.string.msg__your_purchase_restored)
                                .setPositiveButton(android.R.string.ok)
                                .setOnDismissListener(Message.obtain(null, MSG_DISMISS_DIALOG))
                                .show(getSupportFragmentManager());
                        break;

                    // Each failure code sets a cancelled result and shows its own message with
                    // only a cancel button.
                    case IabActivity.RESULT_NOT_FOUND:
                        setResult(RESULT_CANCELED);
                        new Fad7(TASK_ID_FINISH, new MessengerProvider[]{this})
                                .setMessage(R.string.msg__no_orders_found)
                                .setNegativeButton(android.R.string.cancel)
                                .setOnDismissListener(Message.obtain(null, MSG_DISMISS_DIALOG))
                                .show(getSupportFragmentManager());
                        break;

                    case IabActivity.RESULT_DEV_PAYLOAD_VERIFICATION_FAILED:
                        setResult(RESULT_CANCELED);
                        new Fad7(TASK_ID_FINISH, new MessengerProvider[]{this})
                                .setMessage(R.string.msg__failed_to_verify_developer_payload)
                                .setNegativeButton(android.R.string.cancel)
                                .setOnDismissListener(Message.obtain(null, MSG_DISMISS_DIALOG))
                                .show(getSupportFragmentManager());
                        break;

                    case IabActivity.RESULT_ERROR:
                        setResult(RESULT_CANCELED);
                        new Fad7(TASK_ID_FINISH, new MessengerProvider[]{this})
                                .setMessage(R.string.msg__failed_to_setting_up_iab__try_again)
                                .setNegativeButton(android.R.string.cancel)
                                .setOnDismissListener(Message.obtain(null, MSG_DISMISS_DIALOG))
                                .show(getSupportFragmentManager());
                        break;
                }
                break;
        }/* switch (requestCode) */
    }/* onActivityResult() */

    @Override
    public Messenger getMessenger(Fad7 who) {
        // Dialogs with this screen's two task ids are routed to the local handler. Any other
        // dialog gets the base class's messenger.
        switch (who.getTaskId()) {
            case TASK_ID_PRO_FEATURES:
            case TASK_ID_FINISH:
                return fad7Messenger;
        }

        return super.getMessenger(who);
    }/* getMessenger() */

    /**
     * Receives messages from this activity's dialogs, dispatches first on task id and then on
     * msg.what, and decides whether the activity stays open.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        // Set once a billing activity has been started. The later dismiss message then leaves the
        // activity open, so onActivityResult can still deliver the outcome.
        private boolean startedActivityForResult = false;

        @Override
        public void handleMessage(Fad7 who, int taskId, Message msg) {
            super.handleMessage(who, taskId, msg);

            switch (taskId) {
                case TASK_ID_PRO_FEATURES:
                    switch (msg.what) {
                        // The neutral-button message starts the purchase flow for the pro SKU. Its
                        // result comes back under REQ_PURCHASE_PREMIUM.
                        case DialogInterface.BUTTON_NEUTRAL:
                            ProFeaturesDetailsActivity.this.startActivityForResult(
                                    new Intent(IabActivity.ACTION_PURCHASE_ITEM, null,
                                            ProFeaturesDetailsActivity.this.getContext(), IabActivity.class)
                                            .putExtra(IabActivity.EXTRA_SKU, IabActivity.SKU.PRO_VERSION),
                                    REQ_PURCHASE_PREMIUM);
                            startedActivityForResult = true;
                            break;

                        // The positive-button message starts the restore flow for the same SKU,
                        // with REQ_RESTORE_PREMIUM.
                        case DialogInterface.BUTTON_POSITIVE:
                            ProFeaturesDetailsActivity.this.startActivityForResult(
                                    new Intent(IabActivity.ACTION_RESTORE_PURCHASE, null,
                                            ProFeaturesDetailsActivity.this.getContext(), IabActivity.class)
                                            .putExtra(IabActivity.EXTRA_SKU, IabActivity.SKU.PRO_VERSION),
                                    REQ_RESTORE_PREMIUM);
                            startedActivityForResult = true;
                            break;

                        // A plain dismiss, with no billing activity started, closes the screen,
                        // which leaves the result as RESULT_CANCELED. The isFinishing check stops
                        // a second finish call.
                        case MSG_DISMISS_DIALOG:
                            if (!ProFeaturesDetailsActivity.this.isFinishing() && !startedActivityForResult)
                                ProFeaturesDetailsActivity.this.finish();
                            break;
                    }
                    break;

                // Any message from a follow-up dialog, whether a button or a dismiss, ends the
                // activity.
                case TASK_ID_FINISH:
                    ProFeaturesDetailsActivity.this.finish();
                    break;
            }/* switch (taskId) */
        }/* handleMessage() */
    });

    /**
     * Task ids and request codes share the values 99 and 100 but are matched in separate switches.
     * MSG_DISMISS_DIALOG is 0, which does not clash with the DialogInterface button constants -1,
     * -2 and -3.
     */
    private static final int TASK_ID_PRO_FEATURES = 99;
    private static final int TASK_ID_FINISH = 100;
    private static final int MSG_DISMISS_DIALOG = 0;
    private static final int REQ_PURCHASE_PREMIUM = 99;
    private static final int REQ_RESTORE_PREMIUM = 100;

    /**
     * Builds an intent that targets this activity through the base builder.
     */
    public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

        public IntentBuilder(Context context) {
            super(context, ProFeaturesDetailsActivity.class);
        }
    }/* IntentBuilder */

    public static class ProFeaturesDetailsDialog extends Fad7 {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The title, the HTML message and the buttons are configured before super.onCreate.
            // The message fills the pro-features template with the upgrade label, the restore
            // label and the app name.
            setUseToolbarAsActionBar()
                    .setTitle(R.string.text__upgrade_to_pro)
                    .setMessage(Html.fromHtml(getString(R.string.phtml__pro_features_details, getString(R.string.upgrade), getString(R.string.text__restore_purchase), getString(R.string.app_name))))
                    .setPositiveButton(R.string.upgrade)
                    .setNegativeButton(R.string.text__restore_purchase)
                    .setNeutralButton(android.R.string.cancel);
            super.onCreate(savedInstanceState);
        }

    }/* ProFeaturesDetailsDialog */

}/* ProFeaturesDetailsActivity */
