package database;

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

    private static Database instance;

    private final Context context;

    private Database(Context context) {
        super(context, "app.db", null, 1);
        this.context = context;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (instance == null) instance = new Database(AppUtils.getContext());
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (InputStream in = context.getResources().openRawResource(R.raw.schema)) {
            execScript(db, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("schema", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Runs each ';'-terminated statement of the script. */
    public static void execScript(SQLiteDatabase db, String script) {
        for (String statement : script.split(";\\s*(\\n|$)")) {
            if (!statement.trim().isEmpty()) db.execSQL(statement);
        }
    }

    /**
     * The first row where whereColumn == value, or an empty record. whereColumn is put in the
     * statement as it is, so it may carry further conditions before the column.
     */
    public static DataRecord findFirst(String table, String whereColumn, String value) {
        List<DataRecord> rows = query("SELECT * FROM " + table + " WHERE " + whereColumn + " == ? LIMIT 1", value);
        return rows.isEmpty() ? new DataRecord() : rows.get(0);
    }

    public static List<DataRecord> rawQuery(String sql) {
        return query(sql);
    }

    /** Every row of the statement; where two columns share a name, the last one wins. */
    private static List<DataRecord> query(String sql, String... args) {
        ArrayList<DataRecord> rows = new ArrayList<>();
        try (Cursor cursor = getDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                DataRecord row = new DataRecord();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.values.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
