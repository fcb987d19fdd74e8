package app.utils;

/**
 * Names for matching the Netflix app and its video player activity.
 */
public class Apps {
  private Apps() {
  }

  /**
   * Netflix's package name.
   */
  public static final String NETFLIX_PACKAGE_NAME = "com.netflix.mediaclient";
  /**
   * Netflix's video player has this activity's name.
   */
  public static final String NETFLIX_VIDEO_PLAYER_ACTIVITY = "com.netflix.mediaclient.ui.player.PlayerActivity";
}
