/*
 * Lazily creates and caches one Google Analytics tracker per Target, behind a process-wide
 * instance. initialize(Context) must run before getInstance(), which throws IllegalStateException
 * otherwise. get(Target) builds a tracker from the target's XML resource on first use and returns
 * the cached one afterwards.
 */
package app.utils;

import android.content.Context;

import app.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers {
  public static final String CATEGORY_UX = "UX";
  public static final String ACTION_OPEN = "open";

  /**
   * Each constant carries the XML resource that configures its tracker.
   */
  public enum Target {
    APP(R.xml.app_tracker);

    public final int trackerRes;

    Target(int trackerRes) {
      this.trackerRes = trackerRes;
    }
  }

  /* ********* *
   * SINGLETON *
   * ********* */
  private static AnalyticsTrackers instance;

  public static void initialize(Context context) {
    // Once the instance is set, later calls keep it and its cached trackers.
    if (instance == null) synchronized (AnalyticsTrackers.class) {
      instance = new AnalyticsTrackers(context);
    }
  }

  public static AnalyticsTrackers getInstance() {
    if (instance == null)
      throw new IllegalStateException("Call initialize(Context) before getInstance()");

    return instance;
  }

  private final Map<Target, Tracker> trackers = Collections.synchronizedMap(new HashMap<Target, Tracker>());
  private final Context context;

  private AnalyticsTrackers(Context context) {
    // Stores the application context, so the singleton does not keep the caller's own context
    // alive.
    this.context = context.getApplicationContext();
  }

  /**
   * Gets the tracker for single purpose.
   *
   * @param trackerId tracker's ID.
   * @return tracker.
   */
  public Tracker get(Target trackerId) {
    if (!trackers.containsKey(trackerId)) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
      Tracker tracker = analytics.newTracker(trackerId.trackerRes);
      trackers.put(trackerId, tracker);
    }
    return trackers.get(trackerId);
  }

}
