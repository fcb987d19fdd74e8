/*
 * Serves an SQLite database through content URIs. Tables are found by reflection, keyed by their
 * Table annotation value, and the database file and its CREATE TABLE statements are made on first
 * access. Each public query, insert, update and delete delegates to a private do method that takes
 * an optional set of changed URIs. With no set, a change is notified at once. bulkInsert and
 * applyBatch pass a shared set, run all their work in one transaction, and notify each collected
 * URI once after the transaction ends.
 */
package bratania.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.utils.Strings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A provider over an SQLite database whose tables are the {@link Table} interfaces nested in
 * {@link #getTableClassesContainers()}. URIs are {@code content://<authority>/<table>[/<_id>]}
 * (see {@link SimpleContract}).
 */
public class SimpleProvider extends ContentProvider {
    /**
     * Caches authorities per provider class across all instances, guarded by locking the map
     * itself. A failed lookup is not cached, so the next call asks the package manager again.
     */
    private static final Map<Class<?>, String> AUTHORITIES = new HashMap<Class<?>, String>();

    private Map<String, Class<?>> tables;
    private SQLiteOpenHelper openHelper;

    /**
     * Gets the authorities a provider is declared with in the manifest.
     *
     * @return the authorities, or {@code null} if the provider is not declared.
     */
    public static String getAuthorities(Context context, Class<? extends ContentProvider> providerClass) {
        synchronized (AUTHORITIES) {
            String authorities = AUTHORITIES.get(providerClass);
            if (authorities == null) {
                try {
                    authorities = context.getPackageManager()
                            .getProviderInfo(new ComponentName(context, providerClass), 0).authority;
                    AUTHORITIES.put(providerClass, authorities);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("SP_EAFFE9CF_25.1.0", e.getMessage(), e);
                }
            }
            return authorities;
        }
    }

    /**
     * The default name comes from the runtime class, so each subclass gets its own database file.
     */
    protected String getDatabaseFileName() {
        return getClass().getName() + ".sqlite";
    }

    /**
     * @return the classes whose nested {@link Table} interfaces are this provider's tables.
     */
    protected Class<?>[] getTableClassesContainers() {
        // By default, the tables are the interfaces nested in the concrete provider class itself.
        return new Class<?>[] { getClass() };
    }

    @Override
    public boolean onCreate() {
        // Does no work here, because the database is opened lazily by getDatabase.
        return true;
    }

    private synchronized Map<String, Class<?>> getTables() {
        // Built once, on first use. A nested class counts only if it has the Table annotation and
        // extends BaseEmptyTable. If two tables share a name, the one put later replaces the
        // earlier one.
        if (tables == null) {
            tables = new HashMap<String, Class<?>>();
            for (Class<?> container : getTableClassesContainers())
                for (Class<?> table : container.getDeclaredClasses())
                    if (table.isAnnotationPresent(Table.class) && BaseEmptyTable.class.isAssignableFrom(table))
                        tables.put(table.getAnnotation(Table.class).value(), table);
        }
        return tables;
    }

    private synchronized SQLiteDatabase getDatabase() {
        if (openHelper == null) {
            // The version is fixed at 1 and onUpgrade is empty, so the tables are created only
            // when the file does not exist yet. Table definitions changed later are not applied to
            // an existing database.
            openHelper = new SQLiteOpenHelper(getContext(), getDatabaseFileName(), null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (Class<?> table : getTables().values())
                        db.execSQL(buildCreateTable(table));
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return openHelper.getWritableDatabase();
    }

    /**
     * A BaseTable subtype gets an autoincrement _id first. Every public field with a Column
     * annotation follows; its static value is the column name, and Strings.join appends the type
     * and any NOT NULL, UNIQUE, DEFAULT or REFERENCES clause. The annotation's extra statements
     * come last, and all the parts are comma-separated inside CREATE TABLE.
     */
    private static String buildCreateTable(Class<?> table) {
        ArrayList<String> definitions = new ArrayList<String>();
        if (BaseTable.class.isAssignableFrom(table))
            definitions.add(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : table.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null)
                continue;
            String definition;
            try {
                definition = Strings.join(field.get(null), column.type());
            } catch (IllegalAccessException e) {
                // A Column field that cannot be read makes table creation fail with
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
            if (column.notNull())
                definition = Strings.join(definition, "NOT NULL");
            if (column.unique())
                definition = Strings.join(definition, "UNIQUE");
            if (column.hasDefaultValue())
                definition = Strings.join(definition, "DEFAULT", column.defaultValueAsLong());
            if (column.foreignKey())
                definition = Strings.join(definition, "REFERENCES",
                        column.foreignKeyReferenceTable().getAnnotation(Table.class).value()
                                + "(" + column.foreignKeyReferenceColumn() + ")");
            definitions.add(definition);
        }
        Table annotation = table.getAnnotation(Table.class);
        definitions.addAll(Arrays.asList(annotation.columnsExtraStatements()));
        return "CREATE TABLE " + annotation.value() + " (" + Strings.joinWith(',', definitions.toArray()) + ")";
    }

    private Class<?> getTable(Uri uri) {
        // The first path segment selects the table, and an unknown name throws before any database
        // work.
        Class<?> table = getTables().get(uri.getPathSegments().get(0));
        if (table == null)
            throw new IllegalArgumentException("Unknown table: " + uri);
        return table;
    }

    private static String getTableName(Class<?> table) {
        return table.getAnnotation(Table.class).value();
    }

    private static boolean isItemUri(Uri uri) {
        // Any second path segment marks a single-row URI, whose last segment is read as the row
        // id.
        return uri.getPathSegments().size() > 1;
    }

    /**
     * On an item URI, the id condition is put first and the caller's selection is parenthesized.
     * For example, .../notes/5 with "done=1 OR x=2" gives "_id=? AND (done=1 OR x=2)", so the OR
     * cannot escape the id.
     */
    private static String getSelection(Uri uri, String selection) {
        if (!isItemUri(uri))
            return selection;
        return TextUtils.isEmpty(selection) ? BaseColumns._ID + "=?"
                : BaseColumns._ID + "=? AND (" + selection + ")";
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        if (!isItemUri(uri))
            return selectionArgs;
        ArrayList<String> args = new ArrayList<String>();
        // The id argument comes first, matching the first placeholder that getSelection adds.
        args.add(Long.toString(ContentUris.parseId(uri)));
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[args.size()]);
    }

    /**
     * Notifications and notification URIs drop query parameters, so a URI carrying PARAM_REPLACE
     * still reaches observers of the plain table URI.
     */
    private static Uri withoutQuery(Uri uri) {
        return uri.buildUpon().clearQuery().build();
    }

    private static boolean isParameterTrue(Uri uri, String name) {
        // Only the exact string "true" enables a parameter; any other value or a missing one
        // disables it.
        return SimpleContract.TRUE_AS_STRING.equals(uri.getQueryParameter(name));
    }

    /**
     * Notifies now, or adds the URI to {@code changes} to be notified later.
     */
    private void notifyChange(Uri uri, Set<Uri> changes) {
        // A null set means the change happened outside a batch.
        if (changes != null)
            changes.add(uri);
        else
            getContext().getContentResolver().notifyChange(uri, null);
    }

    private void notifyChanges(Set<Uri> changes) {
        for (Uri uri : changes)
            getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        return (isItemUri(uri) ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE)
                + "/vnd." + uri.getAuthority() + "." + getTableName(getTable(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return doQuery(uri, projection, selection, selectionArgs, sortOrder);
    }

    private Cursor doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Class<?> table = getTable(uri);
        Cursor cursor;
        // In raw mode the table must still exist, but the selection is the entire SQL statement.
        // Any id in the URI, the projection and the sort order are all ignored.
        if (isParameterTrue(uri, SimpleContract.PARAM_USE_RAW_SQL)) {
            cursor = getDatabase().rawQuery(selection, selectionArgs);
        } else {
            // Falls back to the table's annotated sort order when the caller gives none.
            if (TextUtils.isEmpty(sortOrder))
                sortOrder = table.getAnnotation(Table.class).defaultSortOrder();
            cursor = getDatabase().query(getTableName(table), projection, getSelection(uri, selection),
                    getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), withoutQuery(uri));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return doInsert(uri, values, null);
    }

    /**
     * @return the new row's URI, or {@code null} if the insert failed.
     */
    private Uri doInsert(Uri uri, ContentValues values, Set<Uri> changes) {
        Class<?> table = getTable(uri);
        // Copies the values so that adding timestamps never alters the caller's ContentValues.
        values = new ContentValues(values);
        if (BaseTimingTable.class.isAssignableFrom(table)) {
            // One timestamp serves both columns, so a new row starts with equal created and
            // modified times. Values the caller supplies are kept.
            long now = System.currentTimeMillis();
            if (!values.containsKey(BaseTimingTable._DATE_CREATED))
                values.put(BaseTimingTable._DATE_CREATED, now);
            if (!values.containsKey(BaseTimingTable._DATE_MODIFIED))
                values.put(BaseTimingTable._DATE_MODIFIED, now);
        }
        long rowId;
        try {
            // Without PARAM_REPLACE, a conflicting insert raises SQLException, which is caught
            // below.
            rowId = getDatabase().insertWithOnConflict(getTableName(table), null, values,
                    isParameterTrue(uri, SimpleContract.PARAM_REPLACE) ? SQLiteDatabase.CONFLICT_REPLACE
                            : SQLiteDatabase.CONFLICT_NONE);
        } catch (SQLException e) {
            Log.e("SP_EAFFE9CF_25.1.0", e.getMessage(), e);
            // A failed insert returns null and notifies nothing, and bulkInsert does not count it.
            return null;
        }
        Uri tableUri = withoutQuery(uri);
        notifyChange(tableUri, changes);
        // The returned URI is the table URI without its query, plus the new row id.
        return ContentUris.withAppendedId(tableUri, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The linked set removes duplicates and keeps their order, so 100 inserts into one table
        // produce a single notification.
        Set<Uri> changes = new LinkedHashSet<Uri>();
        SQLiteDatabase db = getDatabase();
        int count = 0;
        // doInsert catches SQLException itself, so a failing row does not stop the loop, and count
        // includes only rows that were inserted.
        db.beginTransaction();
        try {
            for (ContentValues value : values)
                if (doInsert(uri, value, changes) != null)
                    count++;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are told only after the transaction ends. An exception escaping the loop skips
        // notification entirely.
        notifyChanges(changes);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return doUpdate(uri, values, selection, selectionArgs, null);
    }

    private int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs,
            Set<Uri> changes) {
        Class<?> table = getTable(uri);
        // Stamps the modified time unless the caller set one, copying the values only in that
        // case.
        if (BaseTimingTable.class.isAssignableFrom(table) && !values.containsKey(BaseTimingTable._DATE_MODIFIED)) {
            values = new ContentValues(values);
            values.put(BaseTimingTable._DATE_MODIFIED, System.currentTimeMillis());
        }
        int count = getDatabase().update(getTableName(table), values, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        // Notifies only when at least one row changed.
        if (count > 0)
            notifyChange(withoutQuery(uri), changes);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return doDelete(uri, selection, selectionArgs, null);
    }

    private int doDelete(Uri uri, String selection, String[] selectionArgs, Set<Uri> changes) {
        int count = getDatabase().delete(getTableName(getTable(uri)), getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        // Notifies only when at least one row was removed.
        if (count > 0)
            notifyChange(withoutQuery(uri), changes);
        return count;
    }

    /**
     * Applies the operations in one transaction, then notifies the changes. The operations reach
     * this provider's own private methods, not its public ones, so subclasses that guard those
     * (such as {@link SynchronizedProvider}) are not entered again.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final Set<Uri> changes = new LinkedHashSet<Uri>();
        // Each operation's apply calls this delegate, which routes into the private methods with
        // the shared change set. getType is forwarded unchanged.
        ContentProvider delegate = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                    String sortOrder) {
                return doQuery(uri, projection, selection, selectionArgs, sortOrder);
            }

            @Override
            public String getType(Uri uri) {
                return SimpleProvider.this.getType(uri);
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return doInsert(uri, values, changes);
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return doDelete(uri, selection, selectionArgs, changes);
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return doUpdate(uri, values, selection, selectionArgs, changes);
            }
        };
        // Each operation gets the results so far, so its back-references can use the ids and
        // counts of earlier operations.
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        // An exception from any operation leaves the transaction unmarked, so endTransaction rolls
        // everything back and no change is notified.
        try {
            for (int i = 0; i < results.length; i++)
                results[i] = operations.get(i).apply(delegate, results, i);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChanges(changes);
        return results;
    }
}
