/*
 * Drives SetupActivity under Robolectric with storage in a temporary folder. The activity asks for
 * all-files access and then looks for a romfs zip, either found in Download or picked through the
 * document picker. It checks the zip's total size and entry paths, extracts it into extract/romfs
 * under the shared root, and starts NativeActivity once both the core and the pack are in place.
 * The checks run off the main thread, so tests poll the screen and match the status texts exactly.
 */
package io.github.drasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File root;
  private File download;
  private ActivityController<SetupActivity> controller;
  private SetupActivity activity;
  private View screen;

  @Before
  public void phone() throws Exception {
    Phone.storage(tmp.newFolder("phone"));
    root = DataCheck.sharedRoot();
    download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  }

  private void open() {
    controller = Robolectric.buildActivity(SetupActivity.class).setup();
    activity = controller.get();
    screen = activity.getWindow().getDecorView();
  }

  /**
   * Also waits for 重新检查 to be enabled again, which marks the background check as done; without
   * that condition a test could act in the middle of a check.
   */
  private void awaitText(String part) {
    Phone.await(() -> Phone.text(screen).contains(part)
        && Phone.byText(screen, "重新检查").isEnabled());
  }

  @Test
  public void setupAsksForAccessThenExtractsCoreAndPackAndStartsTheGame() throws Exception {
    // A save file and an old analysis file are planted to show that the import keeps user/ but
    // replaces analysis/.
    Phone.write(new File(root, "user/save.dat"), "mine");
    Phone.write(new File(root, "analysis/old.bin"), "old");
    // The pack has 100 entries of 2^30 / 100 + 1 = 10737419 bytes each, so 1073741900 bytes in
    // all, just over 1 GiB and enough to pass the size gate.
    Phone.zip(new File(download, "my-romfs.zip"), (1L << 30) / 100 + 1,
        java.util.stream.IntStream.range(0, 100).mapToObj(i -> "Data/f" + i + ".bin")
            .toArray(String[]::new));
    open();
    // Without access the screen shows the target path and launches the settings page for access.
    Phone.await(() -> Phone.text(screen).contains(root.getAbsolutePath()));
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        shadowOf(activity).getNextStartedActivity().getAction());

    Phone.grantAccess();
    // Resuming after the grant starts the work, and the activity finishes once NativeActivity is
    // started.
    controller.pause().resume();
    Phone.await(activity::isFinishing);
    assertEquals("android.app.NativeActivity",
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // The core step leaves main.bin at 100 << 20 = 104857600 bytes, removes old analysis files and
    // keeps the save. It writes spirv/results.tsv, extracts all 100 pack files, and leaves no
    // extract/.romfs_import behind.
    assertEquals(100L << 20, new File(root, "analysis/main.bin").length());
    assertFalse(new File(root, "analysis/old.bin").exists());
    assertEquals("mine", Phone.read(new File(root, "user/save.dat")));
    assertTrue(new File(root, "spirv/results.tsv").isFile());
    assertEquals(100, new File(root, "extract/romfs/Data").list().length);
    assertFalse(new File(root, "extract/.romfs_import").exists());
  }

  @Test
  public void packsUnderTheGateOrWithPathsLeavingTheFolderAreRefused() throws Exception {
    Phone.grantAccess();
    Phone.core(root);
    new File(root, "extract/romfs").mkdirs();
    // Two 1 KB entries are far under the gate: the pack is reported with its file count and size,
    // and nothing is extracted.
    File small = Phone.zip(new File(download, "small-romfs.zip"), 1024, "a.bin", "b.bin");
    open();
    awaitText("数据包不完整（2 个文件 / 2 KB）");
    assertTrue(Phone.text(screen).contains(root.getAbsolutePath()));
    assertEquals(0, new File(root, "extract/romfs").list().length);

    small.delete();
    // An entry name with .. is refused by name, and nothing lands outside the folder. An absolute
    // name is refused the same way, and the game never starts.
    Phone.zip(new File(download, "up-romfs.zip"), 1, "../evil.bin");
    Phone.byText(screen, "重新检查").performClick();
    awaitText("非法路径：../evil.bin");
    assertFalse(new File(root, "evil.bin").exists());

    new File(download, "up-romfs.zip").delete();
    Phone.zip(new File(download, "abs-romfs.zip"), 1, "/abs.bin");
    Phone.byText(screen, "重新检查").performClick();
    awaitText("非法路径：/abs.bin");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void aPickedPackDoesNotStartTheGameWithoutTheCore() throws Exception {
    // Data exists but access does not, so the picked pack is not imported.
    Phone.write(new File(root, "extract/romfs/Data/a.bin"), "");
    open();
    awaitText("所有文件访问权限");
    // Drains the first access request so the next read sees only what follows the pick.
    shadowOf(activity).getNextStartedActivity();
    Phone.byText(screen, "选择数据包").performClick();
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
        Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Phone.write(
            new File(tmp.getRoot(), "picked-romfs.zip"), ""))));
    // After the pick the screen returns to the access request and a fresh settings page is
    // launched.
    awaitText("所有文件访问权限");
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        shadowOf(activity).getNextStartedActivity().getAction());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void aPickedPackGoesThroughTheSameImport() throws Exception {
    Phone.grantAccess();
    Phone.core(root);
    open();
    awaitText("还缺 RomFS 数据包");

    // With only the core present, the picker is opened with ACTION_OPEN_DOCUMENT. The returned
    // file meets the same size check as a pack from Download.
    Phone.byText(screen, "选择数据包").performClick();
    Intent pick = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    File pack = Phone.zip(new File(tmp.getRoot(), "picked.zip"), 1024, "a.bin");
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(pack)));
    awaitText("数据包不完整（1 个文件 / 1 KB）");
    assertFalse(activity.isFinishing());
  }
}
