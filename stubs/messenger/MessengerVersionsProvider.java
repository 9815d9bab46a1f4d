package messenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the Messenger app's protocol-versions provider, which lives on a device with
 * Messenger installed. The Messenger SDK asks it (path /versions, column "version") which share
 * protocol versions the app takes before it shares. Tests and the start example register it under
 * AUTHORITY.
 */
public class MessengerVersionsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.facebook.orca.provider.MessengerPlatformProvider";

    /** The share protocol versions that this stand-in takes. */
    static final int[] VERSIONS = {20150314};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"/versions".equals(uri.getPath())) return null;
        MatrixCursor cursor = new MatrixCursor(new String[] {"version"});
        for (int version : VERSIONS) cursor.addRow(new Object[] {version});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
