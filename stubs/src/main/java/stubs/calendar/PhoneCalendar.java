// Stand-in for the phone's calendar provider (CalendarContract, authority com.android.calendar): one primary Google calendar, events kept in memory.
package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

/**
 * Keeps the calendar tables in an in-memory SQLite database with one fixed primary calendar.
 * Unlike Android's provider, getType gives null, inserts skip the checks for required columns,
 * each event is exactly one instance with no recurrence, and deletes remove rows outright instead
 * of flagging them.
 */
public final class PhoneCalendar extends ContentProvider {

    private static final String INSTANCES = "(SELECT Events._id AS _id, Events._id AS event_id, dtstart AS begin, dtend AS end,"
            + " title, description, eventLocation, visible FROM Events JOIN Calendars ON calendar_id = Calendars._id)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                + " calendar_displayName TEXT, ownerAccount TEXT, isPrimary INTEGER, visible INTEGER)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, dtstart INTEGER,"
                + " dtend INTEGER, title TEXT, description TEXT, eventLocation TEXT, eventTimezone TEXT)");
        db.execSQL("INSERT INTO Calendars VALUES (1, 'fan@gmail.com', 'com.google', 'fan@gmail.com', 'fan@gmail.com', 1, 1)");
        return true;
    }

    /** calendars, events, events/ID, and instances/search/BEGIN/END/TEXT (instances overlapping the span whose title, description or place holds TEXT). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        if (path.get(0).equals("instances")) {
            String text = DatabaseUtils.sqlEscapeString("%" + path.get(4) + "%");
            qb.setTables(INSTANCES);
            qb.appendWhere("begin <= " + Long.parseLong(path.get(3)) + " AND end >= " + Long.parseLong(path.get(2))
                    + " AND (title LIKE " + text + " OR description LIKE " + text + " OR eventLocation LIKE " + text + ")");
        } else {
            qb.setTables(table(uri));
            if (path.size() > 1) qb.appendWhere("_id = " + ContentUris.parseId(uri));
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0).equals("calendars") ? "Calendars" : "Events";
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        String id = "_id = " + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }
}
