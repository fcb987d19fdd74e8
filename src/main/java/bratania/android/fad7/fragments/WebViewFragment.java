package bratania.android.fad7.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.R;
import bratania.android.fad7.utils.Views;
import bratania.android.res.Ru;
import bratania.android.res.intents.EmailBuilder;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Wrap {@link WebView} and its dependencies (including {@link WebChromeClient} and {@link WebViewClient} to make it easy
 * to use.<br>
 * <br>
 * A {@link ProgressBar} is wrapped as well as the {@link WebView}, in order to display current progress.<br>
 * <br>
 * Some additional features:
 * <ul>
 * <li>Open {@code mailto:} links with an email client.</li>
 * <li>Fire an event back when {@code command:} links are clicked&nbsp;(see {@link #EXTRA_COMMAND_URIS}&nbsp;and
 * {@link #EXTRA_COMMAND_URI}).</li>
 * </ul>
 * Please check members named {@code "setXXX"} to configurate {@link WebViewFragment}.
 */
public class WebViewFragment extends Fad7 {

    /**
     * Prefix for every extra key below, so they cannot clash with keys from other classes in the
     * same arguments Bundle.
     */
    private static final String CLASSNAME = WebViewFragment.class.getName();

    private static final String METHOD_ON_PAUSE = "onPause";

    private static final String METHOD_ON_RESUME = "onResume";

    /**
     * Target to display, which specifies where to load the {@link WebView}. If the target has no scheme
     * ("http://"&nbsp;or&nbsp;"https://"), {@link WebViewFragment} will consider it as&nbsp;HTML data.<br/>
     * <br/>
     * <b>This extra is required</b> (no default value).<br/>
     * <br/>
     * An instance of {@link Uri} or {@link CharSequence}.<br/>
     * <br/>
     * <b>Note: </b> associated methods: {@link #setTarget(Uri)} &amp; {@link #setTarget(CharSequence)}.
     */
    public static final String EXTRA_TARGET = CLASSNAME + ".TARGET";

    /**
     * A list of {@link Uri}'s. If your {@link WebView} may link to URLs like {@code "command:*"}, and you would
     * like to show results to the user, you should add your command {@link Uri}'s here (see {@link #setCommandUris}).
     * <br>
     * <br>
     * {@code ArrayList<Parcelable>}, default: <b>empty</b>.
     */
    public static final String EXTRA_COMMAND_URIS = CLASSNAME + ".COMMAND_URIS";

    /**
     * An instance of {@link Uri}, is set as {@link Message#getData()}'s extra when you should fire an event back.
     */
    public static final String EXTRA_COMMAND_URI = CLASSNAME + ".COMMAND_URI";

    /**
     * Background color of web view.<br>
     * <br>
     * <b>Note: </b> associated methods: {@link #setWebViewBackgroundColor(int)} &amp;
     * {@link #setWebViewBackgroundTransparent()}.
     */
    public static final String EXTRA_WEB_VIEW_BACKGROUND_COLOR =
        CLASSNAME + ".WEB_VIEW_BACKGROUND_COLOR";

    /**
     * Message codes from MSG_FIRST_USER (100) up are free for other uses; 99 is taken by
     * command-URI clicks.
     */
    public static final int MSG_COMMAND_URI_CLICKED = 99;

    public static final int MSG_FIRST_USER = MSG_COMMAND_URI_CLICKED + 1;

    /**
     * Fluent method.<br>
     * See {@link #EXTRA_TARGET}.
     */
    @SuppressWarnings("unchecked")
    public <T extends WebViewFragment> T setTarget(Uri target) {
        // Both setTarget overloads write the same key, so the last call wins whatever its type.
        getArguments().putParcelable(EXTRA_TARGET, target);
        return (T) this;
    }

    /**
     * Fluent method.<br>
     * See {@link #EXTRA_TARGET}.
     */
    @SuppressWarnings("unchecked")
    public <T extends WebViewFragment> T setTarget(CharSequence target) {
        getArguments().putCharSequence(EXTRA_TARGET, target);
        return (T) this;
    }

    /**
     * Fluent method.<br>
     * See {@link #EXTRA_COMMAND_URIS}.
     */
    @SuppressWarnings("unchecked")
    public <T extends WebViewFragment> T setCommandUris(Collection<Uri> messages) {
        ArrayList<Uri> _uris;
        // Null stores a null list. The key then exists with no value, which
        // shouldOverrideUrlLoading checks for.
        if (messages == null)
            _uris = null;
        else if (messages instanceof ArrayList)
            _uris = (ArrayList<Uri>) messages;
        else {
            _uris = new ArrayList<Uri>();
            _uris.addAll(messages);
        }
        getArguments().putParcelableArrayList(EXTRA_COMMAND_URIS, _uris);

        return (T) this;
    }

    /**
     * See {@link #setCommandUris(Collection)}.
     * 
     * @return this {@link WebViewFragment} instance.
     */
    @SuppressWarnings("unchecked")
    public <T extends WebViewFragment> T setCommandUris(Uri... messages) {
        // A null array clears the list through setCommandUris(null). A call with no arguments
        // gives an empty array instead, so it stores an empty list.
        ArrayList<Uri> _uris = messages == null ? null : new ArrayList<Uri>();
        if (messages != null)
            Collections.addAll(_uris, messages);

        return setCommandUris(_uris);
    }

    /**
     * Fluent method.<br>
     * See {@link #addCommandUris(Uri...)}.
     * 
     * @return this {@link WebViewFragment} instance.
     */
    @SuppressWarnings("unchecked")
    public <T extends WebViewFragment> T addCommandUris(Collection<Uri> messages) {
        // Null is a no-op here, unlike setCommandUris, where null clears the list.
        if (messages == null)
            return (T) this;

        // The stored list may be absent or null (after setCommandUris(null)); both start a fresh
        // list. Duplicates are appended, not merged.
        ArrayList<Uri> _uris =
            getArguments().getParcelableArrayList(EXTRA_COMMAND_URIS);
        if (_uris == null)
            _uris = new ArrayList<Uri>();
        _uris.addAll(messages);

        return setCommandUris(_uris);
    }

    /**
     * See {@link #addCommandUris(Collection)}.
     * 
     * @param messages
     *            vararg-messages.
     * @return this {@link WebViewFragment} instance.
     */
    @SuppressWarnings("unchecked")
    public <T extends WebViewFragment> T addCommandUris(Uri... messages) {
        // Null is a no-op; an empty array stores an empty list if none was set.
        if (messages == null)
            return (T) this;

        ArrayList<Uri> _uris = new ArrayList<Uri>();
        Collections.addAll(_uris, messages);
        return addCommandUris(_uris);
    }

    /**
     * Fluent method.<br>
     * See {@link #EXTRA_WEB_VIEW_BACKGROUND_COLOR}.
     */
    @SuppressWarnings("unchecked")
    public <T extends WebViewFragment> T setWebViewBackgroundColor(int color) {
        getArguments().putInt(EXTRA_WEB_VIEW_BACKGROUND_COLOR, color);
        return (T) this;
    }

    /**
     * Helper method to set {@link WebView} transparent. Equivalent to calling {@link #setWebViewBackgroundColor(int)}
     * with {@code Color.TRANSPARENT}.
     */
    @SuppressWarnings("unchecked")
    public <T extends WebViewFragment> T setWebViewBackgroundTransparent() {
        return setWebViewBackgroundColor(Color.TRANSPARENT);
    }

    /* ******************* */
    /* OVERRIDDEN METHODS */
    /* ******************* */

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final View result;

        // A WebView kept from an earlier call means no new layout is inflated. The fields keep the
        // views from the first inflation, and their layout is given again.
        if (webView != null) {// Might be saved from the last time.
            result = (View) webView.getParent();
            return result;
        }

        // The view is not attached to the container here; the fragment's container does that.
        result =
            inflater.inflate(R.layout.fad7_f5f48ccd__fragment__web_view, container, false);
        webView = Views.findViewById(result, R.id.fad7_f5f48ccd__web);
        progressBar = Views.findViewById(result, R.id.fad7_f5f48ccd__progress_bar);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The clients are set here, before onActivityCreated loads the target, so progress and
        // link handling cover the first page.
        webView.setWebChromeClient(new WebChromeClientEx());
        webView.setWebViewClient(new WebViewClientEx());
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Without the extra, the WebView's own default background stays; the getInt fallback is
        // never reached.
        if (getArguments().containsKey(EXTRA_WEB_VIEW_BACKGROUND_COLOR))
            webView.setBackgroundColor(getArguments()
                                               .getInt(EXTRA_WEB_VIEW_BACKGROUND_COLOR,
                                                       Color.TRANSPARENT));

        // Layers: background, secondary progress, progress.
        LayerDrawable _drawable =
            new LayerDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT),
                new ClipDrawable(new ColorDrawable(Color.TRANSPARENT),
                                 Gravity.START,
                                 ClipDrawable.HORIZONTAL | ClipDrawable.VERTICAL),
                new ClipDrawable(new ColorDrawable(getProgressBarProgressColor()),
                                 Gravity.START,
                                 ClipDrawable.HORIZONTAL | ClipDrawable.VERTICAL),});

        // ProgressBar finds the layers it clips by these ids. The indexes must match the array
        // order above, where only the progress layer is coloured.
        _drawable.setId(0, android.R.id.background);
        _drawable.setId(1, android.R.id.secondaryProgress);
        _drawable.setId(2, android.R.id.progress);
        progressBar.setProgressDrawable(_drawable);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A Uri is loaded as a URL whatever its scheme. A missing target throws, with "null" as
        // the type.
        final Object target = getArguments().get(EXTRA_TARGET);
        if (target instanceof Uri)
            webView.loadUrl(target.toString());
        else if (target instanceof CharSequence) {
            final String strTarget = target.toString();
            if (strTarget.matches("^https?://.+$"))
                webView.loadUrl(strTarget);
            else
                webView.loadDataWithBaseURL(null,
                                 strTarget,
                                 "text/html",
                                 Charset.defaultCharset().toString(),
                                 null);
        } else throw new IllegalArgumentException("Unknown target type: "
                + (target != null ? target.getClass() : null));
    }

    @Override
    public void onPause() {
        super.onPause();

        // WebView.onPause() is public API from Honeycomb. Older versions reach it by reflection,
        // and any failure is logged rather than thrown from the lifecycle call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.onPause();
        else try {
            // A null cache means either "not looked up yet" or "not found", so a failed lookup is
            // retried on every pause.
            if (onPauseMethod == null)
                onPauseMethod =
                    findEmptyArgumentsMethodAndMakeItAccessible(WebView.class,
                                                                METHOD_ON_PAUSE);
            if (onPauseMethod != null)
                onPauseMethod.invoke(webView);
        } catch (Throwable t) {
            Log.e("FAD7_F5F48CCD_25.2.0", t.getMessage(), t);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.onResume();
        else try {
            // Same caching as onPause: a failed lookup is retried on every resume.
            if (onResumeMethod == null)
                onResumeMethod =
                    findEmptyArgumentsMethodAndMakeItAccessible(WebView.class,
                                                                METHOD_ON_RESUME);
            if (onResumeMethod != null)
                onResumeMethod.invoke(webView);
        } catch (Throwable t) {
            Log.e("FAD7_F5F48CCD_25.2.0", t.getMessage(), t);
        }
    }

    /* ******************* */
    /* IMPLEMENTATIONS */
    /* ******************* */

    /** See {@link WebView#onResume()} &amp; {@link WebView#onPause()} */
    private Method onPauseMethod, onResumeMethod;

    /**
     * Returns the first public no-argument method with that name, or null if none exists or the
     * lookup throws.
     */
    private static Method findEmptyArgumentsMethodAndMakeItAccessible(
            Class<?> clazz, String name) {
        try {
            Method _result = null;

            // Before Gingerbread the public methods are scanned by hand. From Gingerbread
            // getMethod is used, and it throws when nothing matches; that is caught and gives
            // null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                search: for (Method i : clazz.getMethods())
                    if (name.equals(i.getName()) && i.getParameterTypes().length == 0) {
                        _result = i;
                        break search;
                    }
            } else _result = clazz.getMethod(name);

            if (_result != null)
                _result.setAccessible(true);
            return _result;
        } catch (Throwable t) {
            Log.e("FAD7_F5F48CCD_25.2.0", t.getMessage(), t);
        }

        return null;
    }

    /**
     * Wrapper of {@link WebChromeClient} for {@link WebViewFragment}.
     */
    public class WebChromeClientEx extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // newProgress runs from 0 to 100 and drives the clipped progress layer.
            progressBar.setProgress(newProgress);
        }

    }// CLASS

    /**
     * Wrapper of {@link WebViewClient} for {@link WebViewFragment}.
     */
    public class WebViewClientEx extends WebViewClient {

        final String CLASSNAME = WebViewClientEx.class.getName();

        /**
         * The bar is shown again for each page load and hidden when it finishes.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Command URIs are checked first, so a listed URI is never handled as email, phone or web
         * link. Returning false lets the WebView load any URI that no handler claims.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String uri) {
            // Check command uris.
            if (getArguments().containsKey(EXTRA_COMMAND_URIS)) {
                ArrayList<Uri> _commandUris =
                    getArguments().getParcelableArrayList(EXTRA_COMMAND_URIS);
                Uri _uri = Uri.parse(uri);
                // Matching uses Uri equality, which compares the full string: "command:a" does not
                // match "command:a/".
                if (_commandUris != null && _commandUris.contains(_uri)) {
                    Message _msg = Message.obtain(null, MSG_COMMAND_URI_CLICKED);
                    _msg.getData().putParcelable(EXTRA_COMMAND_URI, _uri);
                    sendMessageToMessengerProviders(_msg);
                    return true;
                }
            }

            if (handleEmailUris(uri))
                return true;
            if (handlePhoneNumberUris(uri))
                return true;
            return handleNormalUrls(uri);
        }

        /**
         * Handle email-uris (like {@code "mailto:"}) by calling {@link EmailBuilder}.
         */
        protected boolean handleEmailUris(String uri) {
            if (!TextUtils.isEmpty(uri)
                    && uri.toLowerCase().startsWith("mailto:")
                    && Uri.parse(uri).isOpaque()
                    && uri.length() > "mailto:".length()) {
                // Everything after the 7-character prefix, including any "?..." part, is passed as
                // recipients.
                new EmailBuilder(getContext()).addRecipients(uri.substring("mailto:".length(),
                                                                           uri.length()))
                                              .start();
                return true;
            }
            return false;
        }

        /**
         * Handle normal http:// and https:// and ftp:// and smb:// uri's.
         */
        protected boolean handleNormalUrls(String uri) {
            if (!TextUtils.isEmpty(uri) && uri.matches("(?si)^(https?|ftp|smb)://.+$")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (ActivityNotFoundException e) {
                    // The link is still reported as handled, so the WebView does not load it
                    // either.
                    Log.e("FAD7_F5F48CCD_25.2.0", e.getMessage(), e);
                }
                return true;
            }

            return false;
        }

        /**
         * Handle phone-call urls (like {@code "tel:"}).
         */
        protected boolean handlePhoneNumberUris(String uri) {
            // Unlike "mailto:", the "tel:" prefix is case-sensitive. ACTION_DIAL opens the dialer
            // with the number and does not place the call.
            if (!TextUtils.isEmpty(uri) && uri.startsWith("tel:")) {
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
                } catch (ActivityNotFoundException e) {
                    Log.e("FAD7_F5F48CCD_25.2.0", e.getMessage(), e);
                }
                return true;
            }
            return false;
        }
    }// CLASS

    /** See {@link #getWebView()} */
    private WebView webView;

    /** See {@link #getProgressBar()} */
    private ProgressBar progressBar;

    /**
     * Get the {@link WebView} that is wrapped by {@link WebViewFragment}. If you use this method before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} is called, it will return {@code null}.
     * 
     * @return the {@link WebView} that is wrapped by {@link WebViewFragment}.
     */
    public WebView getWebView() {
        // Null until onCreateView has run.
        return webView;
    }

    /**
     * Get the {@link ProgressBar} that notifies progress of current page. If you use this method before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} is called, it will return {@code null}.
     * 
     * @return the {@link ProgressBar} of {@link WebViewFragment}.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Progress color of {@link ProgressBar}.
     * 
     * @return {@link R.attr#colorAccent} of current theme.
     */
    protected int getProgressBarProgressColor() {
        // The returned colour fills the progress layer built in onViewCreated.
        return Ru.getAttrColor(getContext(), R.attr.colorAccent, Color.TRANSPARENT);
    }

}// CLASS
