package app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.format.DateUtils;

import app.R;
import app.providers.VideoProvider;
import app.services.YouTubeServices;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;
import bratania.android.simpleprovider.utils.Strings;

/**
 * Static accessors over SimpleSettings keys. Each getter supplies its own default for an unset
 * key. Several setters silently drop out-of-range values instead of throwing.
 */
public class AppSettings {
  public static final String PRIVACY_URL = "https://www.site.example/privacy-policy/";
  public static final String CONTACT_EMAIL = "support@mail.example";

  public static final int PLAYER_CONTROLS_POSITION_CENTER = 0;
  public static final int PLAYER_CONTROLS_POSITION_BOTTOM = 1;

  public static final int MIN_NUMBER_OF_TAPS_TO_UNLOCK = 2;
  public static final int MAX_NUMBER_OF_TAPS_TO_UNLOCK = 4;

  /** Private constructor to prevent instantiation outside the class. */
  private AppSettings() {}

  /** Indicates if the app is first-time use or not. */
  private static final String KEY_FIRST_TIME = "first_time";

  /**
   * @return boolean value of whether the app is first-time use or not.
   */
  public static boolean isFirstTime(Context context) {
    // An unset key reads as true, so a fresh install counts as first use until setFirstTime(false)
    // is stored.
    return SimpleSettings.getBoolean(context, KEY_FIRST_TIME, true);
  }

  /**
   * Sets the value of whether the app is first-time use or not.
   *
   * @param value the new value.
   */
  public static void setFirstTime(Context context, boolean value) {
    SimpleSettings.setValue(context, KEY_FIRST_TIME, value);
  }

  /**
   * Gets default {@code AppCompat} theme.
   *
   * @return default {@code AppCompat} theme.
   */
  public static int getTheme(Context context) {
    // Same key literal as in setThemeIndex; both must stay identical or the theme choice is lost.
    final String KEY_THEME_INDEX = "theme_index";
    final int DEFAULT_THEME_INDEX = 0;

    int themeIndex = SimpleSettings.getInt(context, KEY_THEME_INDEX, DEFAULT_THEME_INDEX);

    // The typed array comes from the app_themes resource and must be recycled, which the finally
    // block below does.
    @SuppressWarnings("ResourceType") TypedArray themeIds = context.getResources().obtainTypedArray(R.array.app_themes);

    try {
      final int DEFAULT_THEME = R.style.AppTheme_Blue;

      // check out bounds first
      if (themeIndex < 0 || themeIndex >= themeIds.length()) return DEFAULT_THEME;

      // An out-of-range index, such as 5 with four themes, has already returned AppTheme_Blue.
      // getResourceId also falls back to it when the entry is not a resource.
      return themeIds.getResourceId(themeIndex, DEFAULT_THEME);
    }

    finally {
      // Runs on every path, including the early return.
      themeIds.recycle();
    }
  }

  /**
   * Sets the theme index.
   *
   * @param themeIndex theme index.
   */
  public static void setThemeIndex(Context context, int themeIndex) {
    // Stored without a range check; getTheme falls back to the default theme for an index outside
    // the array.
    final String KEY_THEME_INDEX = "theme_index";
    SimpleSettings.setValue(context, KEY_THEME_INDEX, themeIndex);
  }

  /**
   * Whenever user taps this number of times, Toddle will be unlocked.
   * <p>Minimum is {@value #MIN_NUMBER_OF_TAPS_TO_UNLOCK}, maximum is {@value #MAX_NUMBER_OF_TAPS_TO_UNLOCK}.</p>
   */
  private static final String KEY_NUMBER_OF_TAPS_TO_UNLOCK = "number_of_taps_to_unlock";

  /**
   * Sets number of taps to unlock.
   *
   * @param context context.
   * @param n number of taps.
   */
  public static void setNumberOfTapsToUnlock(Context context, int n) {
    // Values outside 2..4 are ignored and the stored count stays as it was.
    if (MIN_NUMBER_OF_TAPS_TO_UNLOCK <= n && n <= MAX_NUMBER_OF_TAPS_TO_UNLOCK)
      SimpleSettings.setValue(context, KEY_NUMBER_OF_TAPS_TO_UNLOCK, n);
  }

  /**
   * Gets number of taps to unlock.
   *
   * @param context context.
   * @return number of taps.
   */
  public static int getNumberOfTapsToUnlock(Context context) {
    // Defaults to 2 when unset and clamps any stored value into 2..4. For example, a stored 7
    // reads back as 4 and a stored 0 reads back as 2.
    int result = SimpleSettings.getInt(context, KEY_NUMBER_OF_TAPS_TO_UNLOCK, MIN_NUMBER_OF_TAPS_TO_UNLOCK);

    if (result < MIN_NUMBER_OF_TAPS_TO_UNLOCK)
      return MIN_NUMBER_OF_TAPS_TO_UNLOCK;

    if (result > MAX_NUMBER_OF_TAPS_TO_UNLOCK)
      return MAX_NUMBER_OF_TAPS_TO_UNLOCK;

    return result;
  }

  /** The key for checking if Toddle should be unlocked for incoming calls. */
  private static final String KEY_AUTO_UNLOCK_FOR_INCOMING_CALLS = "auto_unlock_for_incoming_calls";

  /**
   * Checks if Toddle should be unlocked for incoming calls.
   *
   * @param context context.
   * @return the value.
   */
  public static boolean shouldAutoUnlockForIncomingCalls(Context context) {
    // Before Android M, permissions are granted at install, so only the stored flag counts. From M
    // on, the flag reads as false without READ_PHONE_STATE, even if true was stored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED)
      return SimpleSettings.getBoolean(context, KEY_AUTO_UNLOCK_FOR_INCOMING_CALLS, false);

    return false;
  }

  /**
   * Sets if Toddle should be unlocked for incoming calls. Enabling is ignored without permission to read phone state.
   *
   * @param value the new value.
   */
  public static void setAutoUnlockForIncomingCalls(Context context, boolean value) {
    // Only enabling needs the permission. Disabling is always stored, so the flag can be cleared
    // after the permission is revoked.
    if (value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED)
      return;

    SimpleSettings.setValue(context, KEY_AUTO_UNLOCK_FOR_INCOMING_CALLS, value);
  }

  /**
   * There's only 1 setting, related to video controls: whether the controls should be shown at center, or at the
   * bottom side of the screen.
   */
  private static final String KEY_PLAYER_CONTROLS_POSITION = "player_controls_position";

  /**
   * Gets video controls position (defaults to {@link #PLAYER_CONTROLS_POSITION_CENTER}).
   *
   * @see #setPlayerControlsPosition(Context, int)
   */
  public static int getPlayerControlsPosition(Context context) {
    // No range check on read; only setPlayerControlsPosition filters values.
    return SimpleSettings.getInt(context, KEY_PLAYER_CONTROLS_POSITION, PLAYER_CONTROLS_POSITION_CENTER);
  }

  /**
   * Sets video controls position.
   *
   * @param position the new position, must be either {@link #PLAYER_CONTROLS_POSITION_CENTER} or
   *                 {@link #PLAYER_CONTROLS_POSITION_BOTTOM}.
   * @see #getPlayerControlsPosition(Context)
   */
  public static void setPlayerControlsPosition(Context context, int position) {
    // Any value other than CENTER (0) or BOTTOM (1) is ignored.
    if (position == PLAYER_CONTROLS_POSITION_CENTER || position == PLAYER_CONTROLS_POSITION_BOTTOM)
      SimpleSettings.setValue(context, KEY_PLAYER_CONTROLS_POSITION, position);
  }

  /** Indicates if the app should show status bar notification, once Toddle locks itself. */
  private static final String KEY_SHOW_STATUS_BAR_NOTIFICATION = "show_status_bar_notification";

  /**
   * Sets if the app should show status bar notification, once Toddle locks itself.
   *
   * @param context context.
   * @param show {@code TRUE} or {@code FALSE}.
   */
  public static void setShowStatusBarNotification(Context context, boolean show) {
    SimpleSettings.setValue(context, KEY_SHOW_STATUS_BAR_NOTIFICATION, show);
  }

  /**
   * Checks if the app should show status bar notification, once Toddle locks itself.
   *
   * @param context context.
   * @return {@code TRUE} or {@code FALSE}.
   */
  public static boolean shouldShowStatusBarNotification(Context context) {
    // An unset key reads as true, so the notification is shown by default.
    return SimpleSettings.getBoolean(context, KEY_SHOW_STATUS_BAR_NOTIFICATION, true);
  }

  /** Indicates if the app should show Quick Guide at startup. */
  private static final String KEY_SHOW_QUICK_GUIDE_AT_STARTUP = "show_quick_guide_at_startup";

  /**
   * Sets if the app should show Quick Guide at startup.
   *
   * @param context context.
   * @param show {@code TRUE} or {@code FALSE}.
   */
  public static void setShowQuickGuideAtStartup(Context context, boolean show) {
    SimpleSettings.setValue(context, KEY_SHOW_QUICK_GUIDE_AT_STARTUP, show);
  }

  /**
   * Checks if the app should show Quick Guide at startup.
   *
   * @param context context.
   * @return {@code TRUE} or {@code FALSE}.
   */
  public static boolean shouldShowQuickGuideAtStartup(Context context) {
    // An unset key reads as true, so the guide is shown until turned off.
    return SimpleSettings.getBoolean(context, KEY_SHOW_QUICK_GUIDE_AT_STARTUP, true);
  }

  /** Indicates if the app should show Search Bar. */
  private static final String KEY_SHOW_SEARCH_BAR = "show_search_bar";

  /**
   * Sets if the app should show Search Bar.
   *
   * @param context context.
   * @param show {@code TRUE} or {@code FALSE}.
   */
  public static void setShowSearchBar(Context context, boolean show) {
    SimpleSettings.setValue(context, KEY_SHOW_SEARCH_BAR, show);
  }

  /**
   * Checks if the app should show Search Bar.
   *
   * @param context context.
   * @return {@code TRUE} or {@code FALSE}.
   */
  public static boolean shouldShowSearchBar(Context context) {
    // An unset key reads as true, so the search bar is shown by default.
    return SimpleSettings.getBoolean(context, KEY_SHOW_SEARCH_BAR, true);
  }

  /** The key to get last set/unset of Profile ID. */
  private static final String KEY_PROFILE_ID = "profile_id";

  /**
   * Gets ID of current {@link app.models.kk.Profile}, to filter content in {@link VideoProvider}. The default value is
   * {@code 0}.
   *
   * @param context context.
   * @return ID of current {@link app.models.kk.Profile}, returns {@code 0} if no Profile has been set.
   */
  public static long getProfileId(Context context) {
    // 0 means no profile has been set.
    return SimpleSettings.getLong(context, KEY_PROFILE_ID, 0);
  }

  /**
   * Sets ID of current {@link app.models.kk.Profile}, to filter content in {@link VideoProvider}.
   *
   * @param context context.
   * @param newProfileId ID of current {@link app.models.kk.Profile}. The previous value will be overwritten.
   */
  public static void setProfileId(Context context, long newProfileId) {
    // Predefined playlists are reset only when the ID actually changes, and before the new ID is
    // saved. Setting the same ID again deletes nothing.
    long profileId = getProfileId(context);
    if (profileId != newProfileId)
      updateProfilePredefinedPlaylists(context, newProfileId);

    SimpleSettings.setValue(context, KEY_PROFILE_ID, newProfileId);
  }

  /**
   * Deletes all old data contained in predefined playlists, resets their last-updated timestamps, then starts a job
   * that deletes unused videos.
   */
  public static void updateProfilePredefinedPlaylists(Context context, long newProfileId) {
    // The loop below appends the predefined IDs comma-separated and closes the parenthesis after
    // the last one, giving a selection of the form playlist_id IN (a,b,c).
    String selection = Strings.join(VideoProvider.PlaylistVideos.COLUMN_PLAYLIST_ID, "IN", '(');
    StringBuilder builder = new StringBuilder(selection);

    for (int i = 0; i < VideoProvider.Playlists.PREDEFINED_PLAYLIST_IDS.length; i++) {
      builder.append(Long.toString(VideoProvider.Playlists.PREDEFINED_PLAYLIST_IDS[i]));
      if (i < VideoProvider.Playlists.PREDEFINED_PLAYLIST_IDS.length - 1)
        builder.append(',');
      else
        builder.append(')');

      // 0 is also what getLastPlaylistVideosUpdated returns for an unset key, so each playlist
      // reads as never updated.
      setLastPlaylistVideosUpdated(context, VideoProvider.Playlists.PREDEFINED_PLAYLIST_IDS[i], 0);
    }

    // Removes the playlist-video rows of every predefined playlist in a single delete.
    context.getContentResolver().delete(
      SimpleContract.getContentUri(context, VideoProvider.class, VideoProvider.PlaylistVideos.class),
      builder.toString(), null);

    // Started after the delete, so the job runs once those rows are already gone.
    YouTubeServices.IntentBuilder.newUnusedVideosDeleteJob(context).start();
  }

  /** Used to keep user's current view. */
  private static final String KEY_LAST_VIEWED_PLAYLIST_ID = "last_viewed_playlist_id";

  /**
   * Gets ID of last viewed {@link app.models.kk.Playlist}.
   *
   * @return ID of last viewed {@link app.models.kk.Playlist}, returns {@code -1} if no {@link app.models.kk.Playlist}
   * has been viewed.
   */
  public static long getLastViewedPlaylistId(Context context) {
    // -1 means no playlist has been viewed yet.
    return SimpleSettings.getLong(context, KEY_LAST_VIEWED_PLAYLIST_ID, -1L);
  }

  /**
   * Sets ID of last viewed {@link app.models.kk.Playlist}.
   *
   * @param playlistId ID of last viewed {@link app.models.kk.Playlist}.
   */
  public static void setLastViewedPlaylistId(Context context, long playlistId) {
    SimpleSettings.setValue(context, KEY_LAST_VIEWED_PLAYLIST_ID, playlistId);
  }

  /** THIS IS A TEMPLATE KEY. PLEASE FORMAT IT. */
  private static final String KEY_LAST_SUBSCRIPTIONS_UPDATED = "last_subscriptions_updated"; // .PROFILE_ID
  /**
   * Like the key above, this is only a prefix. The stored key is this name joined with a suffix by
   * '.', so each suffix gets its own timestamp.
   */
  private static final String KEY_LAST_PLAYLISTS_UPDATED = "last_playlists_updated"; // .PROFILE_ID

  /**
   * Gets timestamp of last {@link YouTubeServices#ACTION_UPDATE_SUBSCRIPTIONS} executed.
   *
   * @param profileId ID of {@link app.models.kk.Profile} to get adapted key.
   * @return previously set timestamp, returns {@code 0} if not set before.
   * @see #getLastPlaylistsUpdated(Context, String)
   */
  public static long getLastSubscriptionsUpdated(Context context, String profileId) {
    // The getter and setter address the same key only when given the same suffix string.
    String key = Strings.joinWith('.', KEY_LAST_SUBSCRIPTIONS_UPDATED, profileId);
    return SimpleSettings.getLong(context, key, 0);
  }

  /**
   * Sets timestamp of last {@link YouTubeServices#ACTION_UPDATE_SUBSCRIPTIONS} executed.
   *
   * @param subscriptionsETag etag of subscriptions list.
   * @param lastUpdated timestamp value to compare when getting the value.
   * @see #setLastPlaylistsUpdated(Context, String, long)
   */
  public static void setLastSubscriptionsUpdated(Context context, String subscriptionsETag, long lastUpdated) {
    String key = Strings.joinWith('.', KEY_LAST_SUBSCRIPTIONS_UPDATED, subscriptionsETag);
    SimpleSettings.setValue(context, key, lastUpdated);
  }

  /**
   * Gets timestamp of the latest playlists update operation.
   *
   * @param profileId ID of {@link app.models.kk.Profile} to get adapted key.
   * @return previously set timestamp, returns {@code 0} if not set before.
   * @see #getLastSubscriptionsUpdated(Context, String)
   */
  public static long getLastPlaylistsUpdated(Context context, String profileId) {
    String key = Strings.joinWith('.', KEY_LAST_PLAYLISTS_UPDATED, profileId);
    return SimpleSettings.getLong(context, key, 0);
  }

  /**
   * Sets timestamp of the latest operation to get JSON of playlists.
   *
   * @param playlistsETag etag of playlists list.
   * @param lastUpdated timestamp value to compare when getting the value.
   * @see #setLastSubscriptionsUpdated(Context, String, long)
   */
  public static void setLastPlaylistsUpdated(Context context, String playlistsETag, long lastUpdated) {
    String key = Strings.joinWith('.', KEY_LAST_PLAYLISTS_UPDATED, playlistsETag);
    SimpleSettings.setValue(context, key, lastUpdated);
  }

  /** THIS IS A TEMPLATE KEY. PLEASE FORMAT IT. */
  public static final String KEY_LAST_SUBSCRIBED_CHANNEL_UPDATED = "last_subscribed_channel_updated"; // .CHANNEL_ID

  /**
   * Gets timestamp of last {@link YouTubeServices#ACTION_UPDATE_LAST_SUBSCRIBED_CHANNEL} executed.
   *
   * @param channelId ID of the channel.
   * @see #getLastPlaylistVideosUpdated(Context, long)
   */
  public static long getLastSubscribedChannelUpdated(Context context, long channelId) {
    // The channel ID is the key suffix, so each channel has its own timestamp; an unset one reads
    // as 0.
    String key = Strings.joinWith('.', KEY_LAST_SUBSCRIBED_CHANNEL_UPDATED, channelId);
    return SimpleSettings.getLong(context, key, 0);
  }

  /**
   * Sets timestamp of last {@link YouTubeServices#ACTION_UPDATE_LAST_SUBSCRIBED_CHANNEL} executed.
   *
   * @param channelId ID of the channel.
   * @param lastUpdated timestamp value to compare when getting the value.
   * @see #setLastPlaylistVideosUpdated(Context, long, long)
   */
  public static void setLastSubscribedChannelUpdated(Context context, long channelId, long lastUpdated) {
    String key = Strings.joinWith('.', KEY_LAST_SUBSCRIBED_CHANNEL_UPDATED, channelId);
    SimpleSettings.setValue(context, key, lastUpdated);
  }

  /** THIS IS A TEMPLATE KEY. PLEASE FORMAT IT. */
  public static final String KEY_LAST_PLAYLIST_VIDEOS_UPDATED = "last_playlist_videos_updated"; // .PLAYLIST_ID

  /**
   * Gets timestamp of last {@link YouTubeServices#ACTION_UPDATE_PLAYLIST_VIDEOS} executed.
   *
   * @param playlistId ID of the playlist.
   * @see #getLastSubscribedChannelUpdated(Context, long)
   */
  public static long getLastPlaylistVideosUpdated(Context context, long playlistId) {
    // The playlist ID is the key suffix; an unset or reset timestamp reads as 0.
    String key = Strings.joinWith('.', KEY_LAST_PLAYLIST_VIDEOS_UPDATED, playlistId);
    return SimpleSettings.getLong(context, key, 0);
  }

  /**
   * Sets timestamp of last {@link YouTubeServices#ACTION_UPDATE_PLAYLIST_VIDEOS} executed.
   *
   * @param playlistId ID of the playlist.
   * @param lastUpdated timestamp value to compare when getting the value.
   * @see #setLastSubscribedChannelUpdated(Context, long, long)
   */
  public static void setLastPlaylistVideosUpdated(Context context, long playlistId, long lastUpdated) {
    String key = Strings.joinWith('.', KEY_LAST_PLAYLIST_VIDEOS_UPDATED, playlistId);
    SimpleSettings.setValue(context, key, lastUpdated);
  }

  /** Default minimum time we need to wait for the next update. */
  public static final long MIN_UPDATE_PERIOD = 30 * DateUtils.MINUTE_IN_MILLIS;

  /** Indicates if this is a Pro account or not. */
  private static final String KEY_PRO_ACCOUNT = "pro_account";

  /**
   * Sets indicator that this is a Pro account or not.
   *
   * @param isProAccount {@code TRUE} or {@code FALSE}.
   */
  public static void setProAccount(Context context, boolean isProAccount) {
    // The X variants are used as a pair here: setXValue for writing and getXBoolean for reading.
    SimpleSettings.setXValue(context, KEY_PRO_ACCOUNT, isProAccount);
  }

  /**
   * Checks if this is a Pro account or not.
   *
   * @return {@code TRUE} or {@code FALSE}.
   */
  public static boolean isProAccount(Context context) {
    return SimpleSettings.getXBoolean(context, KEY_PRO_ACCOUNT, false);
  }

  /** Number of times user views contributor profile in details screen, since the app's first launch. */
  private static final String KEY_USER_PROFILE_VIEW_COUNT = "user_profile_view_count";

  /**
   * Gets num of {@link #incrementUserProfileViewCount(Context)} operations made, after first app's lauch.
   *
   * @return number of times user views contributor profile in details screen, since the app's first launch.
   */
  public static int getUserProfileViewCount(Context context) {
    return SimpleSettings.getInt(context, KEY_USER_PROFILE_VIEW_COUNT, 0);
  }

  /**
   * Increases num of times user views contributor profile in details screen, since the app's first launch.
   *
   * @return new value.
   */
  public static int incrementUserProfileViewCount(Context context) {
    // Reads, adds one, writes, then reads again. The first call returns 1, since the count starts
    // at 0.
    SimpleSettings.setValue(context, KEY_USER_PROFILE_VIEW_COUNT, getUserProfileViewCount(context) + 1);
    return getUserProfileViewCount(context);
  }

  /** The minimum period between two consecutive inters in milliseconds. */
  public static final long INTERSTITIAL_ADS_MIN_PERIOD_SHOW_TIME = 1 * DateUtils.MINUTE_IN_MILLIS;

  /** The timestamp of last interstitial ad shown. */
  private static final String KEY_INTERSTITIAL_AD_LAST_SHOW = "interstitial_ad_last_show";

  /**
   * Gets Timestamp of last interstitial ad shown.
   *
   * @return timestamp of last interstitial ad shown in milliseconds since the Epoch.
   */
  public static long getInterstitialAdLastShow(Context context) {
    // 0 when never set, which is older than any real timestamp.
    return SimpleSettings.getLong(context, KEY_INTERSTITIAL_AD_LAST_SHOW, 0L);
  }

  /**
   * Sets timestamp of last interstitial ad shown.
   *
   * @param time timestamp in milliseconds since the Epoch.
   */
  public static void setInterstitialAdLastShow(Context context, long time) {
    SimpleSettings.setValue(context, KEY_INTERSTITIAL_AD_LAST_SHOW, time);
  }

  /** The key to determine if user is under EEA. */
  private static final String KEY_UNDER_EEA = "under_eea";

  /**
   * Checks if user is under EEA.
   *
   * @param context context.
   * @return {@code TRUE} or {@code FALSE}.
   */
  public static boolean isUnderEEA(Context context) {
    // An unset key reads as false, i.e. not under EEA.
    return SimpleSettings.getBoolean(context, KEY_UNDER_EEA, false);
  }

  /**
   * Sets if user is under EEA.
   *
   * @param context context.
   * @param eea {@code TRUE} or {@code FALSE}.
   */
  public static void setUnderEEA(Context context, boolean eea) {
    SimpleSettings.setValue(context, KEY_UNDER_EEA, eea);
  }

  /** The key to determine if user has consented with personalized ads. */
  private static final String KEY_CONSENT_PERSONALIZED = "consent_personalized";

  /**
   * Checks if user has consented with personalized ads.
   *
   * @param context context.
   * @return {@code TRUE} or {@code FALSE}.
   */
  public static boolean isConsentPersonalized(Context context) {
    // An unset key reads as no consent.
    return SimpleSettings.getBoolean(context, KEY_CONSENT_PERSONALIZED, false);
  }

  /**
   * Sets if user has consented with personalized ads.
   *
   * @param context context.
   * @param consentPersonalized {@code TRUE} or {@code FALSE}.
   */
  public static void setConsentPersonalized(Context context, boolean consentPersonalized) {
    SimpleSettings.setValue(context, KEY_CONSENT_PERSONALIZED, consentPersonalized);
  }

  /** The key to determine if user is notified about a restriction with YouTube service on locked screen. */
  private static final String KEY_ANDROID_9_YOUTUBE_LOCK_SCREEN_RESTRICTION_NOTIFIED = "android_9_youtube_lock_screen_restriction_notified";

  /**
   * Is user notified about a restriction (Starting from Android 9 Pie, Google restricts access background services when
   * screen is turned off) with YouTube service on locked screen?
   *
   * @param context context.
   * @return {@code TRUE} or {@code FALSE}.
   */
  public static boolean isAndroid9YoutubeLockScreenRestrictionNotified(Context context) {
    // An unset key reads as false, i.e. not yet notified.
    return SimpleSettings.getBoolean(context, KEY_ANDROID_9_YOUTUBE_LOCK_SCREEN_RESTRICTION_NOTIFIED, false);
  }

  /**
   * Sets if user is notified about a restriction (Starting from Android 9 Pie, Google restricts access background
   * services when screen is turned off) with YouTube service on locked screen?
   *
   * @param context context.
   * @param notified {@code TRUE} or {@code FALSE}.
   */
  public static void setAndroid9YoutubeLockScreenRestrictionNotified(Context context, boolean notified) {
    SimpleSettings.setValue(context, KEY_ANDROID_9_YOUTUBE_LOCK_SCREEN_RESTRICTION_NOTIFIED, notified);
  }

  /**
   * Asks for GET_ACCOUNTS and READ_PHONE_STATE. A denial does not finish the activity, and
   * approval triggers no extra action.
   */
  public static class DefaultPermissionsHandler implements ActivityWithFragments.PermissionsHandler {
    private final Context context;

    public DefaultPermissionsHandler(Context context) {
      // Keeps only the application context, so an Activity passed in is not held.
      this.context = context.getApplicationContext();
    }

    @Override
    public void onPermissionsApproved() {
    }

    @Override
    public boolean shouldFinishWhenRequestingPermissionsNotApproved() {
      return false;
    }

    @Override
    public CharSequence getPermissionsDetailsMessage() {
      return context.getString(R.string.msg__all_required_permission__explanation);
    }

    @Override
    public CharSequence getUserDenialExplainingMessage() {
      // No separate message is shown after a denial.
      return null;
    }

    @Override
    public String[] getPermissions() {
      return new String[]{
              Manifest.permission.GET_ACCOUNTS,
              Manifest.permission.READ_PHONE_STATE};
    }
  }
}
