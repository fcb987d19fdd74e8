package app.utils;

public class InternalBroadcasts {
  private InternalBroadcasts() {}

  /**
   * Actions and extras are prefixed with this fully qualified class name, which keeps them
   * distinct from names used elsewhere.
   */
  private static final String CLASSNAME = InternalBroadcasts.class.getName();

  /**
   * Whenever Google Sign In account is changed, this action will be sent.
   *
   * @see #EXTRA_GOOGLE_SIGN_IN_ACCOUNT
   */
  public static final String ACTION_GOOGLE_SIGN_IN_ACCOUNT_CHANGED = CLASSNAME + ".GOOGLE_SIGN_IN_ACCOUNT_CHANGED";
  /**
   * A {@code GoogleSignInAccount} instance, can be {@code null}.
   *
   * @see #ACTION_GOOGLE_SIGN_IN_ACCOUNT_CHANGED
   */
  public static final String EXTRA_GOOGLE_SIGN_IN_ACCOUNT = CLASSNAME + ".GOOGLE_SIGN_IN_ACCOUNT";

  /**
   * Sent together with EXTRA_LEVEL.
   */
  public static final String ACTION_TRIM_MEMORY = CLASSNAME + ".TRIM_MEMORY";
  /** Value of this and system's value have the same meaning. */
  public static final String EXTRA_LEVEL = CLASSNAME + ".LEVEL";
}
