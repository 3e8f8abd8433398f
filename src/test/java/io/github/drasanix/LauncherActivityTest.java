/*
 * Drives LauncherActivity under Robolectric across these screens: the home screen with status
 * lines and frame-rate profiles, the access request on first run, refusal to start with incomplete
 * data, the settings panel and its steppers, the advanced text editor, pad navigation, and the
 * in-game page opened with the ingame extra. Each test first moves storage into a temporary
 * folder, then builds the activity through setup. It reads the screen as text and finds views by
 * their exact label. Settings are checked by reloading config.txt after each action, so every
 * change must already be on disk when the action returns.
 */
package io.github.drasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File root;
  /**
   * Kept so tests can pause and resume the activity, which is how an access grant and the on-pause
   * save are picked up.
   */
  private ActivityController<LauncherActivity> controller;
  private LauncherActivity activity;
  private View screen;

  @Before
  public void phone() throws Exception {
    Phone.storage(tmp.newFolder("phone"));
    root = DataCheck.sharedRoot();
  }

  /**
   * setup runs create, start and resume, so the first layout is in place before the test reads the
   * screen.
   */
  private void open(Intent intent) {
    controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    activity = controller.get();
    screen = activity.getWindow().getDecorView();
  }

  /**
   * Loads the file afresh on each call, so asserts see what was saved rather than what the
   * activity holds in memory.
   */
  private Config config() {
    return Config.load(new File(root, "config.txt"));
  }

  /**
   * Sends a down and up pair, as a game pad button press would, through the activity's key
   * dispatch.
   */
  private void press(int code) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /**
   * Idles the main looper for a second so a show or hide animation can end, then takes the last
   * child of the content's first layer as the settings panel.
   */
  private boolean panelOpen() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ViewGroup layers = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return layers.getChildAt(layers.getChildCount() - 1).getVisibility() == View.VISIBLE;
  }

  /**
   * A row's label sits two levels below the row, so the label's grandparent is the Ui.Row; a
   * change to that nesting breaks this lookup.
   */
  private Ui.Row row(String label) {
    return (Ui.Row) Phone.byText(screen, label).getParent().getParent();
  }

  /**
   * Calls the row's own key handler directly, so the row need not hold focus.
   */
  private void key(Ui.Row row, int code) {
    row.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
  }

  @Test
  public void homeShowsTheStatusSetsProfilesAndStartsTheGame() throws Exception {
    Phone.grantAccess();
    Phone.completeData(root);
    // 3 << 10 = 3072 bytes in one root pipeline file, expected as 3 KB and a warm cache.
    Phone.write(new File(root, "pipelines_a.bin"), "x".repeat(3 << 10));
    open(new Intent());
    // The chip and GPU lines are filled in from a worker thread, so the looper is pumped until the
    // renderer name shows.
    Phone.await(() -> Phone.text(screen).contains("Stand-in GPU"));
    String shown = Phone.text(screen);
    assertTrue(shown, shown.contains("Ready \u00b7 Internal storage/" + DataCheck.TITLE));
    assertTrue(shown, shown.contains("3 KB \u00b7 warm"));
    assertTrue(shown, shown.contains("None \u00b7 touch controls"));
    assertTrue(shown, shown.contains("Game mode: Standard."));

    // Thermal status is followed live: raising it to severe changes the text without reopening the
    // activity.
    shadowOf(activity.getSystemService(PowerManager.class))
        .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    assertTrue(Phone.text(screen).contains("Hot \u00b7 expect a lower frame rate"));

    // The label's parent is the clickable profile button, and that button turns selected.
    View balanced = (View) Phone.byText(screen, "Balanced 40").getParent();
    balanced.performClick();
    assertTrue(balanced.isSelected());
    assertEquals("balanced", config().get("NX_PROFILE", null));
    // Balanced is stored as a 60 cap plus a 40 Hz display rate. R1 then moves to unlocked, which
    // clears the display rate.
    assertEquals("60", config().get("NX_FPS_CAP", null));
    assertEquals("40", config().get("NX_DISPLAY_HZ", null));
    press(KeyEvent.KEYCODE_BUTTON_R1);
    assertEquals("unlocked", config().get("NX_PROFILE", null));
    assertNull(config().get("NX_DISPLAY_HZ", null));

    // START launches NativeActivity and finishes the launcher.
    press(KeyEvent.KEYCODE_BUTTON_START);
    Intent game = shadowOf(activity).getNextStartedActivity();
    assertEquals(NativeActivity.class.getName(), game.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void firstRunAsksForAccessUntilItIsGranted() {
    // Without MANAGE_EXTERNAL_STORAGE the access card takes the place of the data section.
    open(new Intent());
    assertTrue(Phone.text(screen).contains("Allow access to the game folder"));
    assertFalse(Phone.text(screen).contains("Game data"));

    Phone.byText(screen, "Allow all files access").performClick();
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.getAction());
    // The settings page opens for this package. Check again leaves the screen unchanged while
    // access is still missing.
    assertEquals("package:io.github.drasanix", page.getDataString());
    Phone.byText(screen, "Check again").performClick();
    assertTrue(Phone.text(screen).contains("Allow access to the game folder"));

    Phone.grantAccess();
    // Pause and resume stand for coming back from the settings page; the check reruns on resume
    // and now reports the title folder as not found.
    controller.pause().resume();
    assertFalse(Phone.text(screen).contains("Allow access to the game folder"));
    assertTrue(Phone.text(screen).contains(DataCheck.TITLE + " not found."));
  }

  @Test
  public void startRefusesIncompleteData() throws Exception {
    Phone.grantAccess();
    // Only main.bin exists, so extract/romfs/ is listed with its note after a dash.
    Phone.write(new File(root, "analysis/main.bin"), "");
    open(new Intent());
    assertTrue(Phone.text(screen).contains("extract/romfs/ \u2014"));

    // START with incomplete data shows a toast and neither launches the game nor finishes the
    // activity.
    Phone.byText(screen, "\u25b6   START").performClick();
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The game data is incomplete"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void settingsPanelStepsSavesAndCloses() throws Exception {
    Phone.grantAccess();
    Phone.completeData(root);
    open(new Intent());
    Phone.byText(screen, "Settings").performClick();
    assertTrue(panelOpen());

    // Clicking a toggle row flips it and saves at once.
    row("Xbox button layout").performClick();
    assertEquals("1", config().get("NX_PAD_SWAP", null));
    Ui.Row mute = row("Mute");
    ((ViewGroup) mute.getChildAt(1)).getChildAt(2).performClick();
    assertEquals("1", config().get("NX_MUTE", null));
    assertEquals("On", mute.value.getText().toString());
    // DPAD_RIGHT on the touch controls row moves NX_TOUCH_SHOW to 2.
    key(row("Touch controls"), KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals("2", config().get("NX_TOUCH_SHOW", null));

    Phone.byText(screen, "Done").performClick();
    assertFalse(panelOpen());
    // Y opens the panel and B closes it. A further B with the panel closed moves the task to the
    // back rather than finishing.
    press(KeyEvent.KEYCODE_BUTTON_Y);
    assertTrue(panelOpen());
    press(KeyEvent.KEYCODE_BUTTON_B);
    assertFalse(panelOpen());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    press(KeyEvent.KEYCODE_BUTTON_B);
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void steppersWrapTheLanguageAndSnapAndClampOpacityAndSize() throws Exception {
    Phone.grantAccess();
    Phone.completeData(root);
    // Starting values of 80 and 70 put both steppers at their edges.
    Phone.write(new File(root, "config.txt"), "NX_TOUCH_OPACITY=80\nNX_TOUCH_SIZE=70\n");
    open(new Intent());
    press(KeyEvent.KEYCODE_BUTTON_Y);

    // Left from the default language wraps round to the last entry, zh-Hant.
    key(row("Language"), KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals("zh-Hant", config().get("language", null));
    Ui.Row opacity = row("Opacity");
    // One click takes opacity from 80 to 100, and a second click holds it at 100 as the limit.
    opacity.performClick();
    assertEquals("100", config().get("NX_TOUCH_OPACITY", null));
    opacity.performClick();
    assertEquals("100", config().get("NX_TOUCH_OPACITY", null));
    // Size at 70 does not go lower, and the row shows it with a percent sign.
    key(row("Size"), KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals("70", config().get("NX_TOUCH_SIZE", null));
    assertEquals("70%", row("Size").value.getText().toString());
  }

  @Test
  public void advancedEditorFoldsOtherLinesBackAndDropsManagedKeys() throws Exception {
    Phone.grantAccess();
    Phone.completeData(root);
    // NX_MUTE is a managed key, so the editor shows only the other two lines.
    Phone.write(new File(root, "config.txt"), "# mine\nFOO=1\nNX_MUTE=1\n");
    open(new Intent());
    Phone.byText(screen, "Settings").performClick();
    View fold = Phone.byText(screen, "Advanced  \u25b8");
    fold.performClick();
    EditText editor = Phone.views(screen, EditText.class).get(0);
    assertEquals("# mine\nFOO=1\n", editor.getText().toString());

    // Folding the editor closed saves its text. The NX_MUTE=0 typed there is dropped and the
    // stored 1 is kept.
    editor.setText("# mine\nFOO=2\nNX_MUTE=0\n");
    fold.performClick();
    String saved = Phone.read(new File(root, "config.txt"));
    assertTrue(saved, saved.startsWith("# mine\nFOO=2\n"));
    assertTrue(saved, saved.contains("NX_MUTE=1\n"));
    assertFalse(saved, saved.contains("NX_MUTE=0"));

    // A settings change also saves the other lines typed so far and leaves the editor text as
    // typed.
    editor.setText("# mine\nFOO=3\n");
    row("Mute").performClick();
    assertEquals("# mine\nFOO=3\n", editor.getText().toString());
    assertTrue(Phone.read(new File(root, "config.txt")).startsWith("# mine\nFOO=3\n"));

    // Pausing saves editor text not yet saved, and the header follows the other lines.
    editor.setText("BAR=3\n");
    controller.pause();
    assertTrue(Phone.read(new File(root, "config.txt")).startsWith("BAR=3\n# set by"));
  }

  @Test
  public void padAFocusesStartThenClicksIt() throws Exception {
    Phone.grantAccess();
    Phone.completeData(root);
    open(new Intent());
    View start = Phone.byText(screen, "\u25b6   START");
    // In touch mode a first A only moves focus to START and a second A clicks it. This relies on
    // FocusShadow making getCurrentFocus return the window's real focus.
    screen.getViewRootImpl().touchModeChanged(true);
    shadowOf(Looper.getMainLooper()).idle();
    press(KeyEvent.KEYCODE_BUTTON_A);
    assertTrue(start.isFocused());
    assertNull(shadowOf(activity).getNextStartedActivity());
    press(KeyEvent.KEYCODE_BUTTON_A);
    assertEquals(NativeActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void ingamePageStepsAndSavesItsSettingsThenContinuesOrQuits() throws Exception {
    Phone.grantAccess();
    // Clicking the first row sets cap 30 with profile saver. Stepping right then gives cap 40 with
    // profile balanced.
    Phone.write(new File(root, "config.txt"), "NX_FPS_CAP=60\n");
    Intent ingame = new Intent().putExtra("ingame", true);
    open(ingame);
    List<Ui.Row> rows = Phone.views(screen, Ui.Row.class);
    rows.get(0).performClick();
    assertEquals("30", config().get("NX_FPS_CAP", null));
    assertEquals("saver", config().get("NX_PROFILE", null));
    key(rows.get(0), KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals("40", config().get("NX_FPS_CAP", null));
    assertEquals("balanced", config().get("NX_PROFILE", null));
    // The second row sets resolution 1600x900. The third turns NX_ULTRAWIDE on and shows the label
    // given in the escaped string.
    rows.get(1).performClick();
    assertEquals("1600x900", config().get("resolution", null));
    rows.get(2).performClick();
    assertEquals("1", config().get("NX_ULTRAWIDE", null));
    assertEquals("\u81ea\u9002\u5e94", rows.get(2).value.getText().toString());

    // One labelled button finishes the activity; on a freshly opened page the other kills the
    // process.
    Phone.byText(screen, "\u7ee7\u7eed\u6e38\u620f").performClick();
    assertTrue(activity.isFinishing());
    open(ingame);
    Phone.byText(screen, "\u9000\u51fa\u6e38\u620f").performClick();
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
