/*
 * Checks the bug-report flow and SupportProvider, the content provider that serves report zips
 * from its own folder. The first test builds a report from the launcher and reads it back through
 * the ContentResolver. The second plants files in the provider folder and checks which URIs and
 * modes may be opened.
 */
package io.github.drasanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportProviderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  @Test
  public void reportZipIsSharedAndReadBackThroughTheProvider() throws Exception {
    Phone.storage(tmp.newFolder("phone"));
    Phone.grantAccess();
    File root = Phone.completeData(DataCheck.sharedRoot());
    Phone.write(new File(root, "config.txt"), "FOO=1\n");
    // The log is a 4-byte head plus 24 MiB; the zip keeps only its last 24 << 20 = 25165824 bytes,
    // so the entry starts with 'x'.
    Phone.write(new File(root, "nx.log"), "HEAD" + "x".repeat(24 << 20));
    LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
    Phone.byText(activity.getWindow().getDecorView(), "Report a bug").performClick();
    Intent[] chooser = new Intent[1];
    // The report is built off the main thread, so the looper is pumped until the chooser starts;
    // the one-slot array lets the lambda hand back the intent it took.
    Phone.await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);

    // The chooser wraps the share intent, which must carry the read grant so the receiving app can
    // open the URI.
    Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("application/zip", resolver.getType(uri));
    // The query gives a display name equal to the URI's last segment and a size equal to that
    // file's length in dir.
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals(uri.getLastPathSegment(),
          cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(new File(SupportProvider.dir(activity), uri.getLastPathSegment()).length(),
          cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    List<String> names = new ArrayList<>();
    try (ZipInputStream zip = new ZipInputStream(resolver.openInputStream(uri))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        names.add(entry.getName());
        byte[] bytes = read(zip);
        if (entry.getName().equals("nx.log")) {
          assertEquals(24 << 20, bytes.length);
          assertEquals('x', bytes[0]);
        } else if (entry.getName().equals("chip-and-app.txt")) {
          // The info entry names the data folder and its ready state.
          assertTrue(new String(bytes, "UTF-8").contains("data folder: " + root + " (ready)\n"));
        }
      }
    }
    // Entry order is fixed: the info text first, then the log, then the config.
    assertEquals(List.of("chip-and-app.txt", "nx.log", "config.txt"), names);
  }

  @Test
  public void otherNamesPathsAndModesAreRefused() throws Exception {
    File dir = SupportProvider.dir(RuntimeEnvironment.getApplication());
    Phone.write(new File(dir, "notes.txt"), "x");
    File zip = Phone.write(new File(dir, "r.zip"), "zip");
    Phone.write(new File(dir, "a/b.zip"), "zip");
    String base = "content://" + SupportProvider.AUTHORITY + "/";

    // A query for a non-zip name returns null. An encoded slash is refused, so nested paths are
    // not served. Write and read-write modes both fail, while a plain read of r.zip returns its
    // bytes.
    assertNull(resolver.query(Uri.parse(base + "notes.txt"), null, null, null, null));
    refused(Uri.parse(base + "a%2Fb.zip"), "r");
    refused(SupportProvider.uri(zip), "w");
    refused(SupportProvider.uri(zip), "rw");
    try (InputStream in = resolver.openInputStream(SupportProvider.uri(zip))) {
      assertArrayEquals("zip".getBytes("UTF-8"), read(in));
    }
  }

  /**
   * Passes only when opening throws FileNotFoundException; a successful open or any other
   * exception fails the test.
   */
  private void refused(Uri uri, String mode) {
    try {
      resolver.openFileDescriptor(uri, mode).close();
      fail(uri + " opened in mode " + mode);
    } catch (FileNotFoundException expected) {
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }
}
