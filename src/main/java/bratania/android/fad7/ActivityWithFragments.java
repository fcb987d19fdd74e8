/*
 * Hosts one fragment on a screen described entirely by intent extras: IntentBuilder writes theme,
 * extra styles, layout, toolbar choice, fragment class with arguments and title into an Intent,
 * and onCreate reads them back, styling before super.onCreate and views after it. The activity
 * also keeps settings bundles of Fad7 fragments keyed by id, which survive re-creation through the
 * saved state, a set of Messengers to send copies of messages to, and pending runtime-permission
 * handlers keyed by request code. A permission request may first show a Fad7 with details, and
 * onRequestPermissionsResult routes the answer back to the stored handler.
 */
package bratania.android.fad7;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import bratania.android.fad7.utils.Themes;
import bratania.android.res.Ru;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An activity that builds its screen from its {@link IntentBuilder}: theme, layout, a toolbar as action bar and a
 * fragment in {@code R.id.fad7_f5f48ccd__fragment}. BACK is offered to its {@link Fad7}s first.
 */
public class ActivityWithFragments extends AppCompatActivity implements MessengerProvider<Fad7> {

    private static final String CLASSNAME = ActivityWithFragments.class.getName();

    private static final String EXTRA_USE_TOOLBAR_AS_ACTION_BAR = CLASSNAME + ".USE_TOOLBAR_AS_ACTION_BAR";

    private static final String EXTRA_LAYOUT_ID = CLASSNAME + ".LAYOUT_ID";

    private static final String EXTRA_FRAGMENT_CLASS = CLASSNAME + ".FRAGMENT_CLASS";

    private static final String EXTRA_FRAGMENT_ARGS = CLASSNAME + ".FRAGMENT_ARGS";

    private static final String EXTRA_THEME = CLASSNAME + ".THEME";

    private static final String EXTRA_ATTR_STYLES = CLASSNAME + ".ATTR_STYLES";

    private static final String EXTRA_TITLE = CLASSNAME + ".TITLE";

    private static final String STATE_FAD7_SETTINGS = CLASSNAME + ".FAD7_SETTINGS";

    private static final String LOG_TAG = "FAD7_F5F48CCD_25.2.0";

    /**
     * Created lazily by assignIntentBuilder around getIntent() itself, so its setters change the
     * Intent that onCreate later reads.
     */
    private IntentBuilder intentBuilder;

    private View rootView;

    /**
     * Insertion order decides the order of sends; adding an equal Messenger again has no effect.
     */
    private final Set<Messenger> messengers = new LinkedHashSet<Messenger>();

    /**
     * Values are stored by reference, so a Bundle a Fad7 saved and later changes is saved in its
     * changed form.
     */
    private final Map<String, Bundle> fad7Settings = new HashMap<String, Bundle>();

    /**
     * Each entry lives from its request until its result arrives, then it is removed.
     */
    private final SparseArray<PermissionsHandler> permissionsHandlers = new SparseArray<PermissionsHandler>();

    private int nextPermissionsRequestCode = 1;

    /**
     * @return a builder of this activity's own intent, to set the screen up before {@link #onCreate(Bundle)}.
     */
    public IntentBuilder assignIntentBuilder() {
        if (intentBuilder == null)
            intentBuilder = new IntentBuilder(this, getIntent());
        return intentBuilder;
    }

    public Context getContext() {
        return this;
    }

    /**
     * @return the root of the content view.
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Returning null means a Fad7 that lists this activity as a provider skips it when sending,
     * unless a subclass overrides this.
     */
    @Override
    public Messenger getMessenger(Fad7 fad7) {
        return null;
    }

    /* ********** */
    /* MESSENGERS */
    /* ********** */

    public void addMessengers(Messenger... messengers) {
        this.messengers.addAll(Arrays.asList(messengers));
    }

    public void removeMessengers(Messenger... messengers) {
        this.messengers.removeAll(Arrays.asList(messengers));
    }

    /**
     * Sends a copy of {@code msg} to each added {@link Messenger}.
     */
    public void sendMessageToMessengers(Message msg) {
        // Loops over a snapshot, so changes to the set during sending do not affect this pass.
        for (Messenger i : new ArrayList<Messenger>(messengers))
            try {
                // Each recipient gets its own copy from Message.obtain(msg), because one Message
                // object cannot be queued twice; msg itself is neither sent nor recycled.
                i.send(Message.obtain(msg));
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
    }

    /* ************* */
    /* FAD7 SETTINGS */
    /* ************* */

    Bundle getFad7Settings(String settingsId) {
        return fad7Settings.get(settingsId);
    }

    void putFad7Settings(String settingsId, Bundle settings) {
        fad7Settings.put(settingsId, settings);
    }

    /* *********** */
    /* PERMISSIONS */
    /* *********** */

    /**
     * Requests the permissions of {@code handler} that are not granted yet.
     * 
     * The handler's details message, if any, is shown first; the system is asked once it is answered.
     * 
     * @return {@code false} if all are granted already (nothing is called then), {@code true} if a request has
     *         started: {@link PermissionsHandler#onPermissionsApproved()} is called when all get granted.
     */
    public boolean handlePermissionsHandler(PermissionsHandler handler) {
        // Only permissions not yet granted are requested; e.g. with CAMERA granted, asking for
        // CAMERA and RECORD_AUDIO requests just RECORD_AUDIO.
        final List<String> _missing = new ArrayList<String>();
        for (String i : handler.getPermissions())
            if (ContextCompat.checkSelfPermission(this, i) != PackageManager.PERMISSION_GRANTED)
                _missing.add(i);
        if (_missing.isEmpty())
            return false;

        // Codes run 1, 2, 3 and so on; the mask keeps them within the lower 16 bits that the
        // support library accepts for permission requests, so the count after 65535 wraps to 0.
        final int _requestCode = nextPermissionsRequestCode++ & 0xffff;
        permissionsHandlers.put(_requestCode, handler);
        final String[] _permissions = _missing.toArray(new String[_missing.size()]);
        final CharSequence _details = handler.getPermissionsDetailsMessage();
        // With a details message the system prompt waits for the non-cancellable dialog's OK
        // button, so the user cannot skip the explanation without the request being made.
        if (_details == null)
            ActivityCompat.requestPermissions(this, _permissions, _requestCode);
        else new Fad7().setMessage(_details).setCancellable(false)
                       .setPositiveButton(android.R.string.ok, true, new DialogInterface.OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               ActivityCompat.requestPermissions(ActivityWithFragments.this, _permissions, _requestCode);
                           }

                       }).show(getSupportFragmentManager());
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes not in the table, such as requests made elsewhere, are ignored.
        final PermissionsHandler _handler = permissionsHandlers.get(requestCode);
        if (_handler == null)
            return;
        // Removed before any callback runs, so each request code is answered at most once.
        permissionsHandlers.remove(requestCode);

        // An empty result, which the system gives for an interrupted request, counts as denied;
        // otherwise every entry must be granted, e.g. [GRANTED, DENIED] yields false.
        boolean _granted = grantResults.length > 0;
        for (int i : grantResults)
            _granted &= i == PackageManager.PERMISSION_GRANTED;
        if (_granted) {
            _handler.onPermissionsApproved();
            return;
        }

        final CharSequence _message = _handler.getUserDenialExplainingMessage();
        if (_message != null)
            new Fad7().setMessage(_message).setPositiveButton(android.R.string.ok).show(getSupportFragmentManager());
        // finish() is called right after the denial message is shown and does not wait for it to
        // be read.
        if (_handler.shouldFinishWhenRequestingPermissionsNotApproved())
            finish();
    }

    /* ******************* */
    /* OVERRIDDEN METHODS */
    /* ******************* */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and extra styles must be applied before super.onCreate and before the content
        // view, or the window is built with the manifest theme.
        final Intent _intent = getIntent();
        final int _theme = _intent.getIntExtra(EXTRA_THEME, 0);
        if (_theme != 0)
            setTheme(_theme);
        final int[] _attrStyles = _intent.getIntArrayExtra(EXTRA_ATTR_STYLES);
        if (_attrStyles != null)
            for (int i : _attrStyles) {
                final int _style = Ru.resolveResourceId(this, i);
                // Ids that resolve to 0 are skipped; every other style is applied with force set,
                // so later entries override attributes of earlier ones.
                if (_style != 0)
                    getTheme().applyStyle(_style, true);
            }

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            final Bundle _settings = savedInstanceState.getBundle(STATE_FAD7_SETTINGS);
            if (_settings != null)
                for (String i : _settings.keySet())
                    fad7Settings.put(i, _settings.getBundle(i));
        }

        // Inflated without a parent, so the layout root's own layout attributes are dropped and
        // the params given when it is added apply instead.
        final View _content =
            getLayoutInflater().inflate(_intent.getIntExtra(EXTRA_LAYOUT_ID,
                                                            R.layout.fad7_f5f48ccd__activity_with_fragments),
                                        null);

        // AppCompat throws if a toolbar is set while the window has an action bar already.
        if (_intent.getBooleanExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, true) && getSupportActionBar() == null) {
            // Of the two returned views, index 0 is placed in the layout and index 1 becomes the
            // action bar.
            final View[] _views =
                Themes.inflateToolbar(this, R.layout.fad7_f5f48ccd__toolbar, R.id.fad7_f5f48ccd__toolbar, true);
            final LinearLayout _root = new LinearLayout(this);
            _root.setOrientation(LinearLayout.VERTICAL);
            _root.addView(_views[0],
                          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT));
            // Height 0 with weight 1 lets the content fill whatever height the toolbar leaves.
            _root.addView(_content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            rootView = _root;
            setContentView(rootView);
            setSupportActionBar((Toolbar) _views[1]);
        } else {
            rootView = _content;
            setContentView(rootView);
        }

        final String _fragmentClass = _intent.getStringExtra(EXTRA_FRAGMENT_CLASS);
        // Only on a fresh start: after re-creation the fragment manager restores the fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null && _fragmentClass != null)
            getSupportFragmentManager().beginTransaction()
                                       .add(R.id.fad7_f5f48ccd__fragment,
                                            Fragment.instantiate(this,
                                                                 _fragmentClass,
                                                                 _intent.getBundleExtra(EXTRA_FRAGMENT_ARGS)))
                                       .commit();

        // hasExtra rather than a null check, so a title explicitly set to null also reaches
        // setTitle.
        if (_intent.hasExtra(EXTRA_TITLE))
            setTitle(_intent.getCharSequenceExtra(EXTRA_TITLE));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The bundles are placed as they are, so they may hold only values a Bundle can save.
        final Bundle _settings = new Bundle();
        for (Map.Entry<String, Bundle> i : fad7Settings.entrySet())
            _settings.putBundle(i.getKey(), i.getValue());
        outState.putBundle(STATE_FAD7_SETTINGS, _settings);
    }

    /**
     * BACK goes to the added {@link Fad7}s first, top-most first, then to the activity.
     */
    @Override
    public void onBackPressed() {
        // Walks from the end of the list, so the most recently added Fad7 is offered BACK first;
        // the first that returns true ends the walk, and null entries fail the instanceof test.
        final List<Fragment> _fragments = getSupportFragmentManager().getFragments();
        for (int i = _fragments.size() - 1; i >= 0; i--) {
            final Fragment _fragment = _fragments.get(i);
            if (_fragment instanceof Fad7 && _fragment.isAdded() && ((Fad7) _fragment).onBackPressed())
                return;
        }
        super.onBackPressed();
    }

    /* ******* */
    /* CLASSES */
    /* ******* */

    /**
     * Builds the {@link Intent} of an {@link ActivityWithFragments}.
     */
    public static class IntentBuilder {

        private final Context context;

        private final Intent intent;

        /**
         * Makes a new explicit Intent; the extras only take effect for an activity that reads them
         * as ActivityWithFragments does.
         */
        public IntentBuilder(Context context, Class<? extends Activity> activityClass) {
            this(context, new Intent(context, activityClass));
        }

        public IntentBuilder(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        public Intent getIntent() {
            return intent;
        }

        /**
         * Default: {@code true}.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setUseToolbarAsActionBar(boolean use) {
            intent.putExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, use);
            // The unchecked cast lets subclass builders chain their own setters; a T that this
            // builder is not fails with ClassCastException where it is assigned.
            return (T) this;
        }

        /**
         * A layout hosting the fragment must contain {@code R.id.fad7_f5f48ccd__fragment}.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setLayoutId(int layoutResId) {
            intent.putExtra(EXTRA_LAYOUT_ID, layoutResId);
            return (T) this;
        }

        public <T extends IntentBuilder> T setFragment(Class<? extends Fragment> fragmentClass) {
            // With null args the fragment is instantiated without arguments.
            return setFragment(fragmentClass, null);
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
            intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
            intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTitle(CharSequence title) {
            intent.putExtra(EXTRA_TITLE, title);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTheme(int styleResId) {
            // A value of 0 keeps the manifest theme, as onCreate skips setTheme for 0.
            intent.putExtra(EXTRA_THEME, styleResId);
            return (T) this;
        }

        /**
         * Each theme attribute is resolved to a style, which is applied to the activity's theme.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addAttrStyles(int... attrResIds) {
            // Appends to styles added earlier in order; e.g. [a] then addAttrStyles(b, c) stores
            // [a, b, c], and onCreate applies them in that order.
            final int[] _old = intent.getIntArrayExtra(EXTRA_ATTR_STYLES);
            if (_old == null)
                intent.putExtra(EXTRA_ATTR_STYLES, attrResIds);
            else {
                final int[] _new = Arrays.copyOf(_old, _old.length + attrResIds.length);
                System.arraycopy(attrResIds, 0, _new, _old.length, attrResIds.length);
                intent.putExtra(EXTRA_ATTR_STYLES, _new);
            }
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T makeRestartTask() {
            // NEW_TASK with CLEAR_TASK removes the existing activities of the task, so this
            // activity becomes its root.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return (T) this;
        }

        public void start() {
            // Starting an activity from a context that is not an activity requires NEW_TASK.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }// CLASS

    /**
     * A fragment class with its arguments.
     */
    public static class FragmentInfo<T extends Fragment> {

        private final Class<T> fragmentClass;

        private final Bundle args;

        public FragmentInfo(Class<T> fragmentClass, Bundle args) {
            this.fragmentClass = fragmentClass;
            this.args = args;
        }

        /**
         * @return a new fragment with its own copy of the arguments.
         */
        public T newFragment() {
            final T _result;
            try {
                // Requires a public no-argument constructor; any reflection failure is rethrown
                // unchecked.
                _result = fragmentClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Arguments set by the constructor, like the empty Bundle a Fad7 sets, are kept and
            // merged with args winning on equal keys; otherwise a copy is set, so fragments from
            // one FragmentInfo never share the top-level Bundle.
            if (args != null) {
                if (_result.getArguments() != null)
                    _result.getArguments().putAll(args);
                else _result.setArguments(new Bundle(args));
            }
            return _result;
        }

    }// CLASS

    /**
     * Runtime permissions that an action needs, see {@link ActivityWithFragments#handlePermissionsHandler}.
     */
    public interface PermissionsHandler {

        /**
         * Called when all requested permissions have been granted after a request.
         */
        void onPermissionsApproved();

        /**
         * When true, a denied request finishes the activity after any denial message is shown.
         */
        boolean shouldFinishWhenRequestingPermissionsNotApproved();

        /**
         * Shown before the system prompt; null asks at once.
         */
        CharSequence getPermissionsDetailsMessage();

        /**
         * @return a message shown after a denial, {@code null} for none.
         */
        CharSequence getUserDenialExplainingMessage();

        /**
         * Checked one by one; only those not yet granted are requested.
         */
        String[] getPermissions();

    }// CLASS

}// CLASS
