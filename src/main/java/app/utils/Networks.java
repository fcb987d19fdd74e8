package app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.DateUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Networks {
  private Networks() {}

  public static final int IO_BUFFER_SIZE = 8192;
  /** In milliseconds, default timeout of all I/O operations, latency not included. */
  public static final int NETWORK_IO_TIMEOUT = 30 * (int) DateUtils.SECOND_IN_MILLIS;
  /** The {@code Last-Modified} date format pattern. */
  public static final String HEADER_LAST_MODIFIED_DATE_FORMAT_PATTERN = "E, d MMM yyyy HH:mm:ss z";

  public static final String HEADER_LAST_MODIFIED = "Last-Modified";
  public static final String HEADER_USER_AGENT = "User-Agent";

  public static final String METHOD_GET = "GET";
  public static final String METHOD_HEAD = "HEAD";
  public static final String METHOD_POST = "POST";
  public static final String METHOD_PUT = "PUT";
  public static final String METHOD_DELETE = "DELETE";
  public static final String METHOD_OPTIONS = "OPTIONS";
  public static final String METHOD_TRACE = "TRACE";

  public static final String SCHEME_HTTP = "http";

  /**
   * Serves only as a base for producing an encoded query string; no request is ever made to it.
   */
  private static final Uri DUMMY_URI = new Uri.Builder()
          .scheme(ContentResolver.SCHEME_CONTENT)
          .authority("com.example.toddle")
          .build();

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // From M on, each Network is queried individually. getAllNetworkInfo is used only on older
    // releases.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Network[] networks = connectivityManager.getAllNetworks();
      if (networks == null) return false;

      for (Network network : networks) {
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

        // A network counts only if it is both available and connected; the first such network
        // returns true.
        if (networkInfo != null
                && networkInfo.isAvailable()
                && networkInfo.isConnected())
          return true;
      }
    } else {
      NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
      if (networkInfos == null) return false;

      for (NetworkInfo networkInfo : networkInfos)
        if (networkInfo.isAvailable() && networkInfo.isConnected())
          return true;
    }
    return false;
  }

  /**
   * Checks if Wi-Fi is enabled or not.
   *
   * @param context context.
   * @return {@code TRUE} if Wi-Fi is enabled, {@code FALSE} otherwise.
   */
  public static boolean isWifiEnabled(Context context) {
    // Reflects whether the Wi-Fi radio is on, not whether a Wi-Fi connection exists.
    return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
  }

  /**
   * Opens a new HTTP connection. Default connect and read timeout is {@link #NETWORK_IO_TIMEOUT}.
   */
  public static HttpURLConnection openHttpConnection(String url) throws IOException {
    URL u = new URL(url);
    // A non-HTTP URL such as ftp fails this cast with ClassCastException. https yields an
    // HttpsURLConnection, which is a subclass.
    HttpURLConnection c = (HttpURLConnection) u.openConnection();
    c.setConnectTimeout(NETWORK_IO_TIMEOUT);
    c.setReadTimeout(NETWORK_IO_TIMEOUT);
    return c;
  }

  /**
   * Builds HTTP parameters to be added to request body (in case using {@link #METHOD_POST}) as query parameters.
   *
   * @param names parameter names.
   * @param values parameter values. This array must have the same length as {@code names}, otherwise an empty
   *               {@code byte[0]} will be returned.
   * @return encoded parameters to put to body of a POST or PUT request.
   */
  public static byte[] buildHttpParams(String[] names, Object[] values) {
    // Null or mismatched arrays give an empty body; for example, 2 names with 3 values gives
    // byte[0].
    if (names == null || values == null || names.length != values.length)
      return new byte[0];

    Uri.Builder builder = Networks.DUMMY_URI.buildUpon();
    for (int i = 0; i < names.length; i++)
      builder.appendQueryParameter(names[i], values[i].toString());

    // Yields percent-encoded pairs joined by '&'; for example, q="a b" and n=1 become q=a%20b&n=1.
    String query = builder.build().getEncodedQuery();
    // Encoded with the platform default charset, which is UTF-8 on Android.
    return query != null ? query.getBytes() : new byte[0];
  }
}
