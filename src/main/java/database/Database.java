/*
 * Opens one SQLite file, built from a raw SQL script the first time it is created, and offers
 * static helpers that all reach it through getDatabase. Lookups put table and column names into
 * the SQL text and bind the value as an argument. Each result row becomes a DataRecord from column
 * name to string. Many public methods are other names for findFirst, rawQuery or count. touch
 * stores a change time per table in synctimes.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aventri.connect2023.R;
import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.DataRecord;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The app's local SQLite database; its schema is res/raw/schema.sql. Every value is read as text. */
public class Database extends SQLiteOpenHelper {

    /**
     * The cached helper, replaced when the app context changes.
     */
    private static Database instance;

    private final Context context;

    private Database(Context context) {
        // Version 1 with an empty onUpgrade: the schema only comes from onCreate on a new file.
        super(context, "app.db", null, 1);
        this.context = context;
    }

    /** The database of the app's current context. */
    public static synchronized SQLiteDatabase getDatabase() {
        // The comparison is by identity, so a different Context object gets a new helper.
        if (instance == null || instance.context != AppUtils.getContext()) instance = new Database(AppUtils.getContext());
        // The first open of a new file runs onCreate.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (InputStream in = context.getResources().openRawResource(R.raw.schema)) {
            // The whole script is read as UTF-8 and handed to execScript.
            execScript(db, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An IOException becomes unchecked, so opening the database fails instead of going on
            // without tables.
            throw new IllegalStateException("schema", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Runs each ';'-terminated statement of the script. */
    public static void execScript(SQLiteDatabase db, String script) {
        // A split needs ';', optional whitespace, then a newline or the end: "CREATE TABLE
        // a(x);\nCREATE TABLE b(y);" gives two statements, but "a; b" on one line stays one piece.
        for (String statement : script.split(";\\s*(\\n|$)")) {
            // Blank pieces are skipped.
            if (!statement.trim().isEmpty()) db.execSQL(statement);
        }
    }

    /**
     * The first row where whereColumn == value, or an empty record. whereColumn is put in the
     * statement as it is, so it may carry further conditions before the column.
     */
    public static DataRecord findFirst(String table, String whereColumn, String value) {
        // LIMIT 1 stops at the first match.
        List<DataRecord> rows = select("SELECT * FROM " + table + " WHERE " + whereColumn + " == ? LIMIT 1", value);
        // An empty record instead of null, so callers can read fields without a null check.
        return rows.isEmpty() ? new DataRecord() : rows.get(0);
    }

    /**
     * getRecord, selectFirst, querySingle, getFirstRow and query(table, column, value) forward to
     * findFirst unchanged.
     */
    public static DataRecord getRecord(String table, String whereColumn, String value) {
        return findFirst(table, whereColumn, value);
    }

    public static DataRecord selectFirst(String table, String whereColumn, String value) {
        return findFirst(table, whereColumn, value);
    }

    public static DataRecord querySingle(String table, String whereColumn, String value) {
        return findFirst(table, whereColumn, value);
    }

    public static DataRecord getFirstRow(String table, String whereColumn, String value) {
        return findFirst(table, whereColumn, value);
    }

    public static DataRecord query(String table, String whereColumn, String value) {
        return findFirst(table, whereColumn, value);
    }

    /** The first row of the table that matches the selection, or an empty record. */
    public static DataRecord query(String table, String selection, String[] args) {
        // selection is the whole WHERE text; its ? placeholders take args in order.
        List<DataRecord> rows = select("SELECT * FROM " + table + " WHERE " + selection + " LIMIT 1", args);
        return rows.isEmpty() ? new DataRecord() : rows.get(0);
    }

    /** Every row of the statement, never null. */
    public static List<DataRecord> rawQuery(String sql) {
        return select(sql);
    }

    /**
     * selectAll, queryList(sql), queryRecords, getAgendaItems and query(sql) forward to rawQuery.
     */
    public static List<DataRecord> selectAll(String sql) {
        return rawQuery(sql);
    }

    public static List<DataRecord> queryList(String sql) {
        return rawQuery(sql);
    }

    public static List<DataRecord> queryRecords(String sql) {
        return rawQuery(sql);
    }

    public static List<DataRecord> getAgendaItems(String sql) {
        return rawQuery(sql);
    }

    public static List<DataRecord> query(String sql) {
        return rawQuery(sql);
    }

    /** The rows where whereColumn == value, in orderBy order (null: as stored). */
    public static List<DataRecord> queryList(String table, String whereColumn, String value, String orderBy) {
        // orderBy goes into the statement as text, for example "name ASC".
        return select("SELECT * FROM " + table + " WHERE " + whereColumn + " == ?" + (orderBy != null ? " ORDER BY " + orderBy : ""), value);
    }

    public static List<DataRecord> queryList(String table, String whereColumn, String value) {
        // A null orderBy keeps the stored order.
        return queryList(table, whereColumn, value, null);
    }

    public static int count(String table, String whereColumn, String value) {
        try (Cursor cursor = getDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + whereColumn + " == ?", new String[]{value})) {
            // COUNT(*) gives one row; 0 only if there is none.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Another name for count.
     */
    public static int countRows(String table, String whereColumn, String value) {
        return count(table, whereColumn, value);
    }

    public static int tableRowCount(String table) {
        try (Cursor cursor = getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public static int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed.
        return getDatabase().update(table, values, whereClause, whereArgs);
    }

    public static int update(String table, ContentValues values, String whereClause) {
        return update(table, values, whereClause, null);
    }

    public static long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 if the insert fails.
        return getDatabase().insert(table, null, values);
    }

    public static int delete(String table, String column, String value) {
        // Deletes the rows whose column equals value and returns how many were deleted.
        return getDatabase().delete(table, column + " = ?", new String[]{value});
    }

    /** Every row of the statement; where two columns share a name, the last one wins. */
    private static List<DataRecord> select(String sql, String... args) {
        ArrayList<DataRecord> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when reading throws.
        try (Cursor cursor = getDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                DataRecord row = new DataRecord();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // A NULL column is stored as null.
                    row.values.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Marks the table's data as changed now, in the table "synctimes" (tablename, changed), so the
     * next sync reloads it.
     */
    public static void touch(String table) {
        ContentValues values = new ContentValues();
        values.put("tablename", table);
        // Milliseconds since the epoch, kept as text.
        values.put("changed", String.valueOf(System.currentTimeMillis()));
        // CONFLICT_REPLACE replaces a row that breaks a uniqueness constraint rather than failing.
        getDatabase().insertWithOnConflict("synctimes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
