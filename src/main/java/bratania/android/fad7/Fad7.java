package bratania.android.fad7;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import bratania.android.fad7.utils.Themes;
import bratania.android.gi3.Gi3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A fragment that works both as a plain fragment and as a dialog (when it is added without a container). Its dialog
 * settings and wiring live in its arguments, which always exist. Button presses and dismissals are sent to the
 * {@link Messenger}s of its {@link MessengerProvider}s, see {@link Fad7Handler}.
 */
public class Fad7 extends DialogFragment {

    private static final String CLASSNAME = Fad7.class.getName();

    /**
     * The checked item of the single-choice list (an int in the arguments).
     */
    public static final String EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM =
        CLASSNAME + ".SINGLE_CHOICE_ITEMS_CHECKED_ITEM";

    private static final String EXTRA_TASK_ID = CLASSNAME + ".TASK_ID";

    private static final String EXTRA_PARENT_ACTIVITY_IS_MESSENGER_PROVIDER =
        CLASSNAME + ".PARENT_ACTIVITY_IS_MESSENGER_PROVIDER";

    private static final String EXTRA_TITLE = CLASSNAME + ".TITLE";

    private static final String EXTRA_MESSAGE = CLASSNAME + ".MESSAGE";

    private static final String EXTRA_POSITIVE_BUTTON = CLASSNAME + ".POSITIVE_BUTTON";

    private static final String EXTRA_POSITIVE_BUTTON_ENABLED = CLASSNAME + ".POSITIVE_BUTTON_ENABLED";

    private static final String EXTRA_NEGATIVE_BUTTON = CLASSNAME + ".NEGATIVE_BUTTON";

    private static final String EXTRA_NEUTRAL_BUTTON = CLASSNAME + ".NEUTRAL_BUTTON";

    private static final String EXTRA_SINGLE_CHOICE_ITEMS = CLASSNAME + ".SINGLE_CHOICE_ITEMS";

    private static final String EXTRA_ON_DISMISS_MESSAGE = CLASSNAME + ".ON_DISMISS_MESSAGE";

    private static final String EXTRA_USE_TOOLBAR_AS_ACTION_BAR = CLASSNAME + ".USE_TOOLBAR_AS_ACTION_BAR";

    private static final String EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS =
        CLASSNAME + ".USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS";

    private static final String EXTRA_SETTINGS_ID = CLASSNAME + ".SETTINGS_ID";

    private static final String EXTRA_CHAR_SEQUENCE_VALUE = CLASSNAME + ".CHAR_SEQUENCE_VALUE.";

    /**
     * {@link Message#what} sent for the positive button.
     */
    public static final int MSG_POSITIVE_BUTTON = -3;

    /**
     * {@link Message#what} sent for the negative button.
     */
    public static final int MSG_NEGATIVE_BUTTON = -1;

    /**
     * {@link Message#what} sent for the neutral button.
     */
    public static final int MSG_NEUTRAL_BUTTON = -2;

    private static final String LOG_TAG = "FAD7_F5F48CCD_25.2.0";

    private final List<MessengerProvider> messengerProviders = new ArrayList<MessengerProvider>();

    private DialogInterface.OnClickListener positiveButtonListener, singleChoiceItemsListener;

    private BroadcastReceiver gi3Receiver;

    private boolean dialogStateApplied, changingConfigurations;

    public Fad7() {
        setArguments(new Bundle());
    }

    public Fad7(int taskId, MessengerProvider... providers) {
        this();
        setTaskId(taskId);
        addMessengerProviders(providers);
    }

    /* ************** */
    /* FLUENT SETTERS */
    /* ************** */

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setTaskId(int taskId) {
        getArguments().putInt(EXTRA_TASK_ID, taskId);
        return (T) this;
    }

    public int getTaskId() {
        return getArguments().getInt(EXTRA_TASK_ID);
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T addMessengerProviders(MessengerProvider... providers) {
        Collections.addAll(messengerProviders, providers);
        return (T) this;
    }

    /**
     * The host activity, if it is a {@link MessengerProvider}, gets the messages too.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T addMessengerProviderAsParentActivity() {
        getArguments().putBoolean(EXTRA_PARENT_ACTIVITY_IS_MESSENGER_PROVIDER, true);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setTitle(int resId) {
        getArguments().putInt(EXTRA_TITLE, resId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setTitle(CharSequence title) {
        getArguments().putCharSequence(EXTRA_TITLE, title);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setMessage(int resId) {
        getArguments().putInt(EXTRA_MESSAGE, resId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setMessage(CharSequence message) {
        getArguments().putCharSequence(EXTRA_MESSAGE, message);
        return (T) this;
    }

    public <T extends Fad7> T setPositiveButton(int textResId) {
        return setPositiveButton(textResId, true, null);
    }

    /**
     * @param enabled
     *            whether the button is enabled when the dialog is shown.
     * @param listener
     *            an extra listener of the button, can be {@code null}.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setPositiveButton(int textResId,
                                                boolean enabled,
                                                DialogInterface.OnClickListener listener) {
        getArguments().putInt(EXTRA_POSITIVE_BUTTON, textResId);
        getArguments().putBoolean(EXTRA_POSITIVE_BUTTON_ENABLED, enabled);
        positiveButtonListener = listener;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setNegativeButton(int textResId) {
        getArguments().putInt(EXTRA_NEGATIVE_BUTTON, textResId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setNeutralButton(int textResId) {
        getArguments().putInt(EXTRA_NEUTRAL_BUTTON, textResId);
        return (T) this;
    }

    /**
     * The checked item is kept in {@link #EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM}.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setSingleChoiceItems(CharSequence[] items,
                                                   int checkedItem,
                                                   DialogInterface.OnClickListener listener) {
        getArguments().putCharSequenceArray(EXTRA_SINGLE_CHOICE_ITEMS, items);
        getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, checkedItem);
        singleChoiceItemsListener = listener;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setCancellable(boolean cancellable) {
        setCancelable(cancellable);
        return (T) this;
    }

    /**
     * A copy of {@code msg} is sent to the providers when the dialog is dismissed.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setOnDismissListener(Message msg) {
        getArguments().putParcelable(EXTRA_ON_DISMISS_MESSAGE, msg);
        return (T) this;
    }

    /**
     * The dialog's title is shown in a {@link Toolbar} styled like the action bar.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setUseToolbarAsActionBar() {
        getArguments().putBoolean(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, true);
        return (T) this;
    }

    /**
     * On large screens the dialog gets a fixed size.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setUseFixedDialogSizeForLargeScreens(boolean use) {
        getArguments().putBoolean(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, use);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T show(FragmentManager fragmentManager) {
        show(fragmentManager, getClass().getName());
        return (T) this;
    }

    /* ******* */
    /* VALUES */
    /* ******* */

    /**
     * @param which
     *            one of {@code DialogInterface.BUTTON_*}.
     * @return the dialog's button, or {@code null} if there is none (yet).
     */
    public Button getButton(int which) {
        final Dialog _dialog = getDialog();
        return _dialog instanceof AlertDialog ? ((AlertDialog) _dialog).getButton(which) : null;
    }

    /**
     * @return the {@code index}-th value this dialog produced, or {@code null}.
     */
    public CharSequence getCharSequenceValue(int index) {
        return getArguments().getCharSequence(EXTRA_CHAR_SEQUENCE_VALUE + index);
    }

    protected void setCharSequenceValue(int index, CharSequence value) {
        getArguments().putCharSequence(EXTRA_CHAR_SEQUENCE_VALUE + index, value);
    }

    public ActivityWithFragments getAwf() {
        final Activity _activity = getActivity();
        return _activity instanceof ActivityWithFragments ? (ActivityWithFragments) _activity : null;
    }

    public void finishActivity() {
        if (getActivity() != null)
            getActivity().finish();
    }

    public void finishActivity(int resultCode) {
        if (getActivity() != null) {
            getActivity().setResult(resultCode);
            getActivity().finish();
        }
    }

    /* ******** */
    /* SETTINGS */
    /* ******** */

    /**
     * The key of this fragment's settings in the host activity.
     */
    protected Object getSettingsId() {
        String _id = getArguments().getString(EXTRA_SETTINGS_ID);
        if (_id == null) {
            _id = UUID.randomUUID().toString();
            getArguments().putString(EXTRA_SETTINGS_ID, _id);
        }
        return _id;
    }

    /**
     * @return the settings stored for {@link #getSettingsId()}, or a new empty {@link Bundle}.
     */
    public Bundle getSettings() {
        final Bundle _settings = getSettings(getActivity(), getSettingsId());
        return _settings != null ? _settings : new Bundle();
    }

    public void saveSettings(Bundle settings) {
        final ActivityWithFragments _awf = getAwf();
        if (_awf != null)
            _awf.putFad7Settings(String.valueOf(getSettingsId()), settings);
    }

    /**
     * @return the stored settings themselves (not a copy), or {@code null}.
     */
    public static Bundle getSettings(Activity activity, Object settingsId) {
        return activity instanceof ActivityWithFragments
            ? ((ActivityWithFragments) activity).getFad7Settings(String.valueOf(settingsId)) : null;
    }

    /* ******** */
    /* MESSAGES */
    /* ******** */

    public void sendMessageToMessengerProviders(int what) {
        sendMessageToMessengerProviders(Message.obtain(null, what));
    }

    /**
     * Sends a copy of {@code msg} to the {@link Messenger} of each provider, see {@link Fad7Handler}.
     */
    @SuppressWarnings("unchecked")
    public void sendMessageToMessengerProviders(Message msg) {
        final List<MessengerProvider> _providers = new ArrayList<MessengerProvider>(messengerProviders);
        if (getArguments().getBoolean(EXTRA_PARENT_ACTIVITY_IS_MESSENGER_PROVIDER)
                && getActivity() instanceof MessengerProvider)
            _providers.add((MessengerProvider) getActivity());

        for (MessengerProvider i : _providers) {
            final Messenger _messenger = i.getMessenger(this);
            if (_messenger == null)
                continue;
            final Message _carrier = Message.obtain(null, msg.what);
            _carrier.obj = new Fad7Handler.Fad7Message(this, getTaskId(), Message.obtain(msg));
            try {
                _messenger.send(_carrier);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /* ***** */
    /* HOOKS */
    /* ***** */

    /**
     * @return {@code true} if this fragment handled BACK.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * @return the theme of the dialog, {@code 0} for the default one.
     */
    protected int getThemeForDialogBuilder() {
        return 0;
    }

    /**
     * @return the filter of the {@link Gi3} broadcasts this fragment receives while it lives, {@code null} for none.
     */
    protected IntentFilter shouldUseGi3() {
        return null;
    }

    /**
     * Called for each {@link Gi3} broadcast matching {@link #shouldUseGi3()}.
     * 
     * @param category
     *            the first category of the intent, or {@code null}.
     * @param action
     *            the intent's action.
     * @param data
     *            the intent's data.
     */
    protected void onReceiveGi3Broadcast(BroadcastReceiver receiver,
                                         Context context,
                                         Intent intent,
                                         String category,
                                         String action,
                                         Uri data) {}

    /* ******************* */
    /* OVERRIDDEN METHODS */
    /* ******************* */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final IntentFilter _filter = shouldUseGi3();
        if (_filter != null) {
            gi3Receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveGi3Broadcast(this,
                                          context,
                                          intent,
                                          intent.getCategories() != null ? intent.getCategories().iterator().next() : null,
                                          intent.getAction(),
                                          intent.getData());
                }

            };
            Gi3.registerReceiver(getContext(), gi3Receiver, _filter);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle _args = getArguments();
        final AlertDialog.Builder _builder = new AlertDialog.Builder(getActivity(), getThemeForDialogBuilder());

        final CharSequence _title = toText(_args.get(EXTRA_TITLE));
        if (_args.getBoolean(EXTRA_USE_TOOLBAR_AS_ACTION_BAR)) {
            final View[] _views =
                Themes.inflateToolbar(_builder.getContext(),
                                      R.layout.fad7_f5f48ccd__toolbar,
                                      R.id.fad7_f5f48ccd__toolbar,
                                      true);
            ((Toolbar) _views[1]).setTitle(_title);
            _builder.setCustomTitle(_views[0]);
        } else _builder.setTitle(_title);

        final CharSequence[] _items = _args.getCharSequenceArray(EXTRA_SINGLE_CHOICE_ITEMS);
        if (_items != null)
            _builder.setSingleChoiceItems(_items,
                                          _args.getInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, -1),
                                          new DialogInterface.OnClickListener() {

                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM,
                                                                        which);
                                                  if (singleChoiceItemsListener != null)
                                                      singleChoiceItemsListener.onClick(dialog, which);
                                              }

                                          });
        else _builder.setMessage(toText(_args.get(EXTRA_MESSAGE)));

        // The subclass's own view is the dialog's content. The framework's later onCreateView call gets null from the
        // subclass, so it does not replace the content.
        final View _view = onCreateView(LayoutInflater.from(_builder.getContext()), null, savedInstanceState);
        if (_view != null) {
            onViewCreated(_view, savedInstanceState);
            _builder.setView(_view);
        }

        final DialogInterface.OnClickListener _buttonsListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (positiveButtonListener != null)
                        positiveButtonListener.onClick(dialog, which);
                    sendMessageToMessengerProviders(MSG_POSITIVE_BUTTON);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    sendMessageToMessengerProviders(MSG_NEGATIVE_BUTTON);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    sendMessageToMessengerProviders(MSG_NEUTRAL_BUTTON);
                    break;
                }
            }

        };
        if (_args.containsKey(EXTRA_POSITIVE_BUTTON))
            _builder.setPositiveButton(_args.getInt(EXTRA_POSITIVE_BUTTON), _buttonsListener);
        if (_args.containsKey(EXTRA_NEGATIVE_BUTTON))
            _builder.setNegativeButton(_args.getInt(EXTRA_NEGATIVE_BUTTON), _buttonsListener);
        if (_args.containsKey(EXTRA_NEUTRAL_BUTTON))
            _builder.setNeutralButton(_args.getInt(EXTRA_NEUTRAL_BUTTON), _buttonsListener);

        dialogStateApplied = false;
        return _builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Applied once per dialog, right after it is shown.
        final Dialog _dialog = getDialog();
        if (_dialog == null || dialogStateApplied)
            return;
        dialogStateApplied = true;

        final Button _button = getButton(DialogInterface.BUTTON_POSITIVE);
        if (_button != null)
            _button.setEnabled(getArguments().getBoolean(EXTRA_POSITIVE_BUTTON_ENABLED, true));

        final Resources _res = getResources();
        if (getArguments().getBoolean(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS)
                && _res.getConfiguration().smallestScreenWidthDp >= 600)
            _dialog.getWindow()
                   .setLayout(_res.getDimensionPixelSize(R.dimen.fad7_f5f48ccd__dialog__fixed_width),
                              _res.getDimensionPixelSize(R.dimen.fad7_f5f48ccd__dialog__fixed_height));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A dismissal that only comes from re-creation is not reported.
        final Message _msg = getArguments().getParcelable(EXTRA_ON_DISMISS_MESSAGE);
        if (_msg != null && !changingConfigurations)
            sendMessageToMessengerProviders(_msg);
    }

    @Override
    public void onDestroyView() {
        changingConfigurations = getActivity() != null && getActivity().isChangingConfigurations();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (gi3Receiver != null) {
            Gi3.unregisterReceiver(getContext(), gi3Receiver);
            gi3Receiver = null;
        }
        super.onDestroy();
    }

    /* **************** */
    /* PRIVATE THINGS */
    /* **************** */

    /**
     * @return the text of a resource id, or the {@link CharSequence} itself.
     */
    private CharSequence toText(Object textOrResId) {
        return textOrResId instanceof Integer ? getText((Integer) textOrResId) : (CharSequence) textOrResId;
    }

}// CLASS
