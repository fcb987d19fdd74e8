package bratania.android.simpleprovider.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

/**
 * Provider of key-value settings. Read and write them with {@link SimpleSettings}.
 */
public class SimpleSettingsProvider extends SimpleProvider {

    @Override
    protected String getDatabaseFileName() {
        return "simple-settings.sqlite";
    }

    @Table("settings")
    public interface Settings extends BaseTable {
        @Column(type = Column.Type.TEXT, notNull = true, unique = true)
        String COLUMN_KEY = "setting_key";

        @Column(type = Column.Type.TEXT)
        String COLUMN_VALUE = "setting_value";
    }

    /**
     * Typed access to the settings of {@link SimpleSettingsProvider}. Each getter returns its
     * default value for a key that was never set.
     */
    public static final class SimpleSettings {
        private SimpleSettings() {
        }

        private static Uri getContentUri(Context context) {
            return SimpleContract.getContentUri(context, SimpleSettingsProvider.class, Settings.class);
        }

        /**
         * @return the value as stored, or {@code null} if the key was never set.
         */
        private static String getValue(Context context, String key) {
            Cursor cursor = context.getContentResolver().query(getContentUri(context),
                    new String[] { Settings.COLUMN_VALUE }, Settings.COLUMN_KEY + "=?", new String[] { key }, null);
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        /**
         * Stores a boolean, int or long; read it back with the getter of its type.
         */
        public static void setValue(Context context, String key, Object value) {
            ContentValues values = new ContentValues();
            values.put(Settings.COLUMN_KEY, key);
            values.put(Settings.COLUMN_VALUE, String.valueOf(value));
            context.getContentResolver().insert(getContentUri(context).buildUpon()
                    .appendQueryParameter(SimpleContract.PARAM_REPLACE, SimpleContract.TRUE_AS_STRING).build(),
                    values);
        }

        public static boolean getBoolean(Context context, String key, boolean defaultValue) {
            String value = getValue(context, key);
            return value != null ? Boolean.parseBoolean(value) : defaultValue;
        }

        public static int getInt(Context context, String key, int defaultValue) {
            String value = getValue(context, key);
            return value != null ? Integer.parseInt(value) : defaultValue;
        }

        public static long getLong(Context context, String key, long defaultValue) {
            String value = getValue(context, key);
            return value != null ? Long.parseLong(value) : defaultValue;
        }

        /**
         * Stores a boolean like {@link #setValue(Context, String, Object)}; read it with
         * {@link #getXBoolean(Context, String, boolean)}.
         */
        public static void setXValue(Context context, String key, boolean value) {
            setValue(context, key, value);
        }

        public static boolean getXBoolean(Context context, String key, boolean defaultValue) {
            return getBoolean(context, key, defaultValue);
        }
    }
}
