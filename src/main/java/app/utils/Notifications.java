package app.utils;

public class Notifications {
  private Notifications() {}

  // IDs must be unique
  /**
   * Notification ID of the lock screen service, for its locked state.
   */
  public static final int NOTIFICATION_ID__LOCK_SCREEN_SERVICE__LOCKED_STATE = 1;
  /**
   * Notification ID of the lock screen service, for its utilities.
   */
  public static final int NOTIFICATION_ID__LOCK_SCREEN_SERVICE__UTILS = 2;

  /**
   * Channel for lock screen service notifications; changing this ID makes the system treat it as a
   * new channel.
   */
  public static final String NOTIFICATION_CHANNEL_ID__LOCK_SCREEN_SERVICE = "LockScreen_id";
}
