/*
 * Serves report files to other apps by content URI. openFile maps the URI's last path segment to a
 * file in the cache's "reports" folder and opens it read-only, and getType gives HTML for every
 * URI. Query, insert, delete and update do nothing and return null or 0.
 */
package ai.ixberix.agent;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the shared report read-only from the cache's "reports" folder (see writeReport). */
public final class ReportProvider extends ContentProvider {

  @Override
  public boolean onCreate() {
    // Nothing to prepare, since openFile finds the folder on each call.
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File reports = new File(getContext().getCacheDir(), "reports");
    // Opened read-only whatever mode the caller asks for.
    return ParcelFileDescriptor.open(
        new File(reports, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    // The same type as the share intent sets, for every URI.
    return "text/html";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
