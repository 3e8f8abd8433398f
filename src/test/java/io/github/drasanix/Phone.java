package io.github.drasanix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper: the phone's storage, its files, its screen and the app's threads. */
final class Phone {
  private Phone() {}

  /** Moves the phone's storage, Download and Documents included, to folder. */
  static File storage(File folder) {
    ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
    ShadowEnvironment.setExternalStoragePublicDirectory(folder.toPath());
    return folder;
  }

  static void grantAccess() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
  }

  /** Runs the main looper until done holds: the app's worker threads post to it. */
  static void await(BooleanSupplier done) {
    for (int i = 0; i < 3000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("timed out");
  }

  /** The core files in place, blank, as a finished core import leaves them. */
  static File core(File root) throws IOException {
    for (String path : new String[] {"analysis/main.bin", "analysis/subsdk0.bin",
        "analysis/sdk.bin", "spirv/results.tsv"}) {
      write(new File(root, path), "");
    }
    return root;
  }

  /** The game data that DataCheck asks for, blank. */
  static File completeData(File root) throws IOException {
    write(new File(core(root), "extract/romfs/Data/a.bin"), "");
    return root;
  }

  static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** A zip of the given entries, each of size bytes of zeros. */
  static File zip(File file, long size, String... names) throws IOException {
    file.getParentFile().mkdirs();
    byte[] zeros = new byte[1 << 20];
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
      for (String name : names) {
        out.putNextEntry(new ZipEntry(name));
        for (long left = size; left > 0; left -= zeros.length) {
          out.write(zeros, 0, (int) Math.min(left, zeros.length));
        }
        out.closeEntry();
      }
    }
    return file;
  }

  /** The text of every shown TextView, one a line. */
  static String text(View view) {
    StringBuilder sb = new StringBuilder();
    for (TextView t : views(view, TextView.class)) {
      if (t.isShown()) {
        sb.append(t.getText()).append('\n');
      }
    }
    return sb.toString();
  }

  /** The view that shows exactly this text. */
  static TextView byText(View root, String text) {
    for (TextView t : views(root, TextView.class)) {
      if (t.getText().toString().equals(text)) {
        return t;
      }
    }
    throw new AssertionError("no view shows " + text);
  }

  static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        found.addAll(views(group.getChildAt(i), type));
      }
    }
    return found;
  }
}
