// Stands in for the device's TV provider (authority android.media.tv): the tables "channel" and
// "preview_program" that apps publish to, held in memory, serving what the start or a test inserts.
package stubs.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;

import org.robolectric.Robolectric;

public final class TvStandIn extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers a fresh, empty provider under TvContract's authority. */
    public static TvStandIn register() {
        return Robolectric.buildContentProvider(TvStandIn.class).create(TvContract.AUTHORITY).get();
    }

    /** Adds a browsable preview channel of the package and returns its id. */
    public long channel(String packageName, String name) {
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_PACKAGE_NAME, packageName);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name);
        values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        values.put(TvContract.Channels.COLUMN_BROWSABLE, 1);
        return ContentUris.parseId(insert(TvContract.Channels.CONTENT_URI, values));
    }

    public void program(long channel, String title, String intentUri) {
        ContentValues values = new ContentValues();
        values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channel);
        values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
        values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intentUri);
        insert(TvContract.PreviewPrograms.CONTENT_URI, values);
    }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY, package_name TEXT,"
                + " display_name TEXT, type TEXT, browsable INTEGER)");
        db.execSQL("CREATE TABLE preview_program (_id INTEGER PRIMARY KEY, channel_id INTEGER,"
                + " title TEXT, intent_uri TEXT)");
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                  String sort) {
        // Only the first path segment picks the table, so a row URI such as channel/5 spans the
        // whole table here, unlike the platform provider; update and delete do the same.
        return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return db.delete(uri.getPathSegments().get(0), selection, args);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getPathSegments().get(0), values, selection, args);
    }

    /**
     * This returns null, where the platform TV provider gives the channel or program MIME type.
     */
    @Override public String getType(Uri uri) { return null; }
}
