package app.utils;

/**
 * Holds SQL fragments, such as RANDOM() for ordering rows randomly.
 */
public final class SQLiteUtils {
  private SQLiteUtils() {}

  /** random() function of SQLite. */
  public static final String FUNCTION_RANDOM = "RANDOM()";
}
