/*
 * Tests DataCheck, which picks the game data root and reports what it lacks. Before each test,
 * external storage is moved into a temporary folder so the shared root lands there. The tests
 * cover root choice order, the missing-item list with pipeline cache totals, and the size text.
 */
package io.github.drasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCheckTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void phone() throws Exception {
    // Without this redirect sharedRoot would resolve outside the temporary folder and tests would
    // share state.
    Phone.storage(tmp.newFolder("phone"));
  }

  @Test
  public void rootIsTheSavedPathThenTheOwnFolderThenTheSharedOne() throws Exception {
    File saved = tmp.newFolder("saved");
    // The saved-path file holds the folder padded with spaces plus an extra line; only its trimmed
    // first line counts. While no candidate holds complete data the shared root is chosen.
    Phone.write(new File(context.getFilesDir(), "data_root.txt"), " " + saved + " \nignored\n");
    assertEquals(DataCheck.sharedRoot(), DataCheck.chooseRoot(context));
    // A complete own root beats the shared one, and a complete saved path then beats both.
    Phone.completeData(DataCheck.ownRoot(context));
    assertEquals(DataCheck.ownRoot(context), DataCheck.chooseRoot(context));
    Phone.completeData(saved);
    assertEquals(saved, DataCheck.chooseRoot(context));
  }

  @Test
  public void runListsWhatIsMissingAndSumsTheRootPipelineCache() throws Exception {
    // With no folder at all, missing stays empty instead of listing every item.
    assertFalse(DataCheck.run(context).folderExists);
    assertTrue(DataCheck.run(context).missing.isEmpty());

    File root = DataCheck.sharedRoot();
    // Only pipelines_*.bin files directly in the root count: a and b give 5 + 3 = 8 bytes in 2
    // files. The .tmp file and the one under spirv are left out.
    Phone.write(new File(root, "analysis/sdk.bin"), "");
    new File(root, "extract/romfs").mkdirs();
    Phone.write(new File(root, "pipelines_a.bin"), "12345");
    Phone.write(new File(root, "pipelines_b.bin"), "678");
    Phone.write(new File(root, "pipelines_c.tmp"), "9");
    Phone.write(new File(root, "spirv/pipelines_d.bin"), "9");
    DataCheck check = DataCheck.run(context);
    List<String> missing = check.missing.stream().map(m -> m.path).collect(Collectors.toList());
    // Folder items end with a slash. extract/romfs exists but is empty and spirv holds only a
    // cache file, yet both are listed; sdk.bin is present, so it is not.
    assertEquals(List.of("analysis/main.bin", "analysis/subsdk0.bin", "extract/romfs/", "spirv/"),
        missing);
    assertEquals(8, check.cacheBytes);
    assertEquals(2, check.cacheFiles);
    assertFalse(check.ready());
    assertTrue(check.shared);
  }

  @Test
  public void sizesReadInBinaryUnitsWithOneKilobyteAtLeast() {
    // Below 1 MB the size is whole KB rounded down with a floor of 1: 0 and 2047 give 1 KB,
    // 1048575 gives 1023 KB. From 1 MB up it shows one decimal: 1610612736 is 1.5 × 2^30, shown as
    // 1.5 GB.
    assertEquals("1 KB", DataCheck.size(0));
    assertEquals("1 KB", DataCheck.size(2047));
    assertEquals("1023 KB", DataCheck.size((1 << 20) - 1));
    assertEquals("1.0 MB", DataCheck.size(1 << 20));
    assertEquals("1.5 GB", DataCheck.size(1610612736L));
  }
}
