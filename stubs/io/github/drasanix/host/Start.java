/*
 * The host's part of starting the app, with Robolectric as the phone: not a test. It asks the
 * package manager for the manifest's MAIN/LAUNCHER activities and starts each, then the in-game
 * page as the game opens it; it prints what each screen shows and what it started, and writes a
 * picture of each under target/.
 *
 * Arguments: the phone's storage folder (empty: a new empty one) and "true" to grant All files
 * access, as a user would on the system page.
 */
package io.github.drasanix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

public final class Start {
  public static void main(String[] args) throws Exception {
    String storage = args.length > 0 && !args[0].isEmpty()
        ? args[0] : Files.createTempDirectory("phone-storage").toString();
    System.setProperty("start.storage", new File(storage).getAbsolutePath());
    System.setProperty("start.access", args.length > 1 ? args[1] : "false");
    Result result = JUnitCore.runClasses(Phone.class);
    result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(qualifiers = "w780dp-h360dp-land-hdpi")
  public static final class Phone {
    @Test
    public void start() throws Exception {
      File storage = new File(System.getProperty("start.storage"));
      storage.mkdirs();
      ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
      ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
      Application app = RuntimeEnvironment.getApplication();
      boolean access = Boolean.parseBoolean(System.getProperty("start.access"));
      if (access) {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
      }
      System.out.println("phone storage: " + storage + ", All files access: " + access);
      System.out.println("Download: "
          + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
          + ", the app's own folder: " + app.getExternalFilesDir(null));

      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(app.getPackageName());
      List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
      for (ResolveInfo entry : entries) {
        Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name);
        show(entry.activityInfo.name, intent);
      }
      show("in-game page", new Intent()
          .setClassName(app, "io.github.drasanix.LauncherActivity").putExtra("ingame", true));
    }

    private static void show(String name, Intent intent) throws Exception {
      Class<? extends Activity> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      ActivityController<? extends Activity> controller =
          Robolectric.buildActivity(type, intent).setup();
      Activity activity = controller.get();
      settle(activity);
      System.out.println("\n== " + name + " ==");
      View screen = activity.getWindow().getDecorView();
      print(screen);
      Intent started;
      while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
        System.out.println("started: " + started);
      }
      if (activity.isFinishing()) {
        System.out.println("finished");
      }
      File png = new File("target", "start-" + name.replaceAll("\\W+", "-") + ".png");
      Bitmap bitmap = Bitmap.createBitmap(
          screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("picture: " + png);
    }

    /* Runs the main looper until the screen's text stops changing (the app's threads post to it). */
    private static void settle(Activity activity) throws InterruptedException {
      String before = null;
      for (int quiet = 0, i = 0; quiet < 3 && i < 600; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        String now = text(activity.getWindow().getDecorView(), new StringBuilder()).toString();
        boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(
            t -> t.getName().matches("b3-.*|gpu-name|art|report"));
        quiet = now.equals(before) && !busy ? quiet + 1 : 0;
        before = now;
        Thread.sleep(100);
      }
    }

    private static StringBuilder text(View view, StringBuilder into) {
      if (!view.isShown()) {
        return into;
      }
      if (view instanceof TextView) {
        into.append(((TextView) view).getText()).append('\n');
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          text(group.getChildAt(i), into);
        }
      }
      return into;
    }

    private static void print(View screen) {
      for (String line : text(screen, new StringBuilder()).toString().split("\n")) {
        if (!line.trim().isEmpty()) {
          System.out.println("  " + line);
        }
      }
    }
  }
}
