/*
 * Exercises Config on real files in a temporary folder. Config splits a key=value text file into
 * managed keys and other lines. The tests pin down several behaviours: how load parses, how save
 * lays the file out, how the profile is read back from the frame cap and display rate, and how the
 * free-text view of the other lines round-trips.
 */
package io.github.drasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Written by save between the other lines and the managed keys; load drops it rather than
   * keeping it as an other line.
   */
  private static final String HEADER = "# set by the launcher (profile and settings):";

  @Test
  public void loadSortsManagedKeysFromOtherLinesFirstKeyWinningAndCrlfStripped() throws Exception {
    // The first NX_FPS_CAP wins and its value is trimmed. 'NX_MUTE =1' has a space before '=', so
    // it is not the managed key and stays among the other lines. CRLF endings are stripped and
    // trailing blank lines vanish.
    File file = Phone.write(new File(tmp.getRoot(), "config.txt"),
        "# mine\r\nNX_FPS_CAP=40 \r\nNX_FPS_CAP=60\r\nNX_MUTE =1\r\nFOO=bar\r\n" + HEADER
            + "\r\nlanguage=ja\r\n\r\n\r\n");
    Config cfg = Config.load(file);
    assertEquals("40", cfg.get("NX_FPS_CAP", null));
    assertEquals("ja", cfg.get("language", null));
    assertEquals(List.of("# mine", "NX_MUTE =1", "FOO=bar"), cfg.other);
    // A missing file loads as empty, so get falls back to the default it is given.
    assertEquals("d", Config.load(new File(tmp.getRoot(), "none.txt")).get("NX_MUTE", "d"));
  }

  @Test
  public void saveWritesOtherLinesThenOneHeaderThenManagedKeysInTheirFixedOrder()
      throws Exception {
    File file = Phone.write(new File(tmp.getRoot(), "config.txt"), "FOO=1\n");
    Config cfg = Config.load(file);
    cfg.set("NX_ULTRAWIDE", "1");
    cfg.set("language", "fr");
    cfg.set("NX_PROFILE", "saver");
    cfg.save();
    // A second load and save must not add another header. Managed keys come out as NX_PROFILE,
    // language, NX_ULTRAWIDE whatever order they were set in.
    Config.load(file).save();
    assertEquals("FOO=1\n" + HEADER + "\nNX_PROFILE=saver\nlanguage=fr\nNX_ULTRAWIDE=1\n",
        Phone.read(file));
  }

  @Test
  public void profileFollowsTheCapAndTheDisplayRate() throws Exception {
    Config cfg = Config.load(new File(tmp.getRoot(), "config.txt"));
    // Both an empty config and an empty cap read as SAVER, while a cap of 40 with no display rate
    // reads as UNLOCKED.
    assertEquals(Config.SAVER, cfg.profile());
    cfg.set("NX_FPS_CAP", "");
    assertEquals(Config.SAVER, cfg.profile());
    cfg.set("NX_FPS_CAP", "40");
    assertEquals(Config.UNLOCKED, cfg.profile());
    // BALANCED writes cap 60. SAVER writes cap 30 and also removes NX_DISPLAY_HZ, so no rate from
    // an earlier profile lingers.
    cfg.setProfile(Config.BALANCED);
    assertEquals("60", cfg.get("NX_FPS_CAP", null));
    assertEquals(Config.BALANCED, cfg.profile());
    cfg.setProfile(Config.SAVER);
    assertEquals("30", cfg.get("NX_FPS_CAP", null));
    assertNull(cfg.get("NX_DISPLAY_HZ", null));
  }

  @Test
  public void advancedTextDropsManagedKeysAndTrailingBlankLines() throws Exception {
    Config cfg = Config.load(new File(tmp.getRoot(), "config.txt"));
    // The indented NX_MUTE line counts as managed and is dropped without setting a value. The
    // spaced key stays. Inner blank lines survive, trailing ones collapse, and CRLF becomes LF.
    cfg.setOtherText("# mine\r\n  NX_MUTE=1\nNX_MUTE =1\n\nFOO=2\n\n\n");
    assertEquals("# mine\nNX_MUTE =1\n\nFOO=2\n", cfg.otherText());
    assertNull(cfg.get("NX_MUTE", null));
  }
}
