/*
 * Serves zip files from the cache directory's support folder as read-only content, addressed by
 * bare file name. uri builds the content address for a file there. file maps an incoming Uri back
 * to that folder, rejecting anything that is not a single-segment .zip name of an existing file;
 * openFile and query both resolve through it. Insert, delete and update change nothing.
 */
package io.github.drasanix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 只读地按文件名提供缓存目录 support/ 里的 zip 文件。
 *
 * 只认单段的 .zip 文件名, 且只允许以 "r" 模式打开。
 */
public final class SupportProvider extends ContentProvider {
  static final String AUTHORITY = "io.github.drasanix.support";

  static File dir(Context context) {
    return new File(context.getCacheDir(), "support");
  }

  static Uri uri(File file) {
    // The name is percent-encoded so it travels as a single path segment.
    return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(file.getName()));
  }

  private File file(Uri uri) throws FileNotFoundException {
    // getLastPathSegment returns the decoded segment, so an encoded slash arrives here as "/" and
    // is rejected.
    String name = uri.getLastPathSegment();
    if (name == null || name.contains("/") || !name.endsWith(".zip")) {
      throw new FileNotFoundException(String.valueOf(uri));
    }
    File file = new File(dir(getContext()), name);
    if (!file.isFile()) {
      throw new FileNotFoundException(file.getPath());
    }
    return file;
  }

  @Override
  public boolean onCreate() {
    // Nothing to set up; every lookup is resolved per call.
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return "application/zip";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"r".equals(mode)) {
      throw new FileNotFoundException("read-only");
    }
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] args, String order) {
    File file;
    try {
      file = file(uri);
    } catch (FileNotFoundException e) {
      // Unknown or rejected names yield null rather than an exception.
      return null;
    }
    if (projection == null) {
      // A null projection defaults to the display-name and size columns.
      projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    }
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
        row[i] = file.getName();
      } else if (OpenableColumns.SIZE.equals(projection[i])) {
        row[i] = file.length();
      }
    }
    cursor.addRow(row);
    return cursor;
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
