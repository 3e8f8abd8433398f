/*
 * Prepares the data directory on first launch, then hands off to the native activity. Button
 * clicks and onResume call start, which runs run() on a worker thread. run() picks the data root
 * and may stop to ask for all-files access. It then unpacks the bundled core.zip asset when its
 * marker files are missing, and finally finds or waits for a user-supplied RomFS zip before
 * launching. Both imports stream through extract, which checks each entry path and reports
 * throttled progress into a staging directory; that directory is renamed into place only after
 * count and size floors pass. UI changes are posted back through the main-looper handler.
 */
package io.github.drasanix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 首次启动:准备核心转译数据 + RomFS。
 *
 * 核心数据随 APK 附带(assets/core.zip),解压到数据目录即可;
 * RomFS 数据包需要用户自备,放进 Download 等目录或手动选择后解压。
 */
public class SetupActivity extends Activity {
  /**
   * Request code for the document picker; onActivityResult ignores results carrying any other
   * code.
   */
  private static final int REQ_PACK = 7;
  private static final String CORE_ASSET = "core.zip";

  /** 优先按这个精确名字查找 RomFS 数据包. */
  private static final String PACK_NAME = "Bayonetta3-romfs.zip";
  private final Handler ui = new Handler(Looper.getMainLooper());
  private TextView status;
  private ProgressBar bar;
  private Button again;
  private Button pick;
  /**
   * Set when run() sends the user to the all-files-access settings page, so onResume can resume
   * setup once the permission is granted.
   */
  private volatile boolean asked;
  /**
   * True while a setup or pack worker thread runs; written by workers and read on the main thread,
   * hence volatile.
   */
  private volatile boolean busy;
  /**
   * Number of file entries written by the current extract call; the import floors and the progress
   * text read it.
   */
  private volatile int entries;
  /**
   * Wall-clock time of the last posted progress update, used by report for throttling.
   */
  private volatile long lastUi;
  /**
   * Label for the current extraction step, shown as the first line of the progress text.
   */
  private volatile String phase = "";
  /**
   * Data directory resolved by run(); null until run() first gets that far.
   */
  private File root;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);

    LinearLayout view = new LinearLayout(this);
    view.setOrientation(LinearLayout.VERTICAL);
    view.setGravity(Gravity.CENTER);
    view.setBackgroundColor(Color.rgb(12, 12, 14));
    int pad = dp(28);
    view.setPadding(pad, pad, pad, pad);

    TextView title = new TextView(this);
    title.setText("Bayonetta 3");
    title.setTextColor(Color.WHITE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
    title.setGravity(Gravity.CENTER);
    view.addView(title);

    status = new TextView(this);
    status.setTextColor(Color.rgb(200, 200, 205));
    status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, dp(16), 0, dp(16));
    view.addView(status);

    bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setIndeterminate(true);
    bar.setLayoutParams(new LinearLayout.LayoutParams(dp(460), LinearLayout.LayoutParams.WRAP_CONTENT));
    view.addView(bar);

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);
    actions.setPadding(0, dp(18), 0, 0);
    again = button("重新检查");
    again.setOnClickListener(v -> start());
    pick = button("选择数据包");
    pick.setOnClickListener(v -> choosePack());
    actions.addView(again);
    actions.addView(pick);
    view.addView(actions);
    setContentView(view);

    // 解压期间保持亮屏, 不需要任何权限.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    hideBars();
    // Setup begins at once, so both buttons stay disabled until this first attempt ends.
    start();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // 从系统设置授予“所有文件访问权限”回来后自动继续.
    if (asked && !busy && manager()) {
      asked = false;
      start();
    }
  }

  private Button button(String text) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(dp(8), 0, dp(8), 0);
    button.setLayoutParams(params);
    return button;
  }

  /**
   * Converts density-independent pixels to physical pixels with rounding; at density 2.75, dp(28)
   * gives 77.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void hideBars() {
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  /**
   * Below API level R there is no all-files-access permission, so this reports true and run()
   * never asks.
   */
  private boolean manager() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return true;
    }
    return Environment.isExternalStorageManager();
  }

  private void start() {
    if (busy) {
      return;
    }
    busy = true;
    again.setEnabled(false);
    pick.setEnabled(false);
    bar.setIndeterminate(true);
    status.setText("准备中…");
    new Thread(
            () -> {
              try {
                run();
              } catch (Throwable e) {
                fail(e);
              } finally {
                busy = false;
                ui.post(
                    () -> {
                      again.setEnabled(true);
                      pick.setEnabled(true);
                    });
              }
            },
            "b3-setup")
        .start();
  }

  private void run() throws Exception {
    root = DataCheck.chooseRoot(this).getAbsoluteFile();
    // Only the shared external root needs all-files access; any other root proceeds without
    // asking.
    if (root.equals(DataCheck.sharedRoot().getAbsoluteFile()) && !manager()) {
      asked = true;
      final String target = root.getAbsolutePath();
      ui.post(
          () -> {
            bar.setIndeterminate(true);
            status.setText(
                "需要“所有文件访问权限”\n数据要写进 "
                    + target
                    + "\n在系统设置里打开后会自动继续");
            askManager();
          });
      // Setup halts here, and onResume calls start again after the user comes back with the
      // permission granted.
      return;
    }
    // The second isDirectory check covers mkdirs returning false because the directory appeared in
    // the meantime.
    if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
      throw new IOException("无法创建数据目录 " + root.getAbsolutePath());
    }

    // Core data counts as present only when all four marker files are readable; one missing file
    // triggers a full re-import.
    if (!coreReady()) {
      phase = "解压游戏代码与着色器";
      report(0);
      importCore();
    }

    // RomFS 还没解压时才去找数据包.
    String[] done = new File(root, "extract/romfs").list();
    // list() returns null when the directory is absent, and an empty directory is treated the same
    // way, so an empty romfs folder still asks for a pack.
    if (done == null || done.length == 0) {
      File pack = findPack();
      if (pack == null) {
        // With no pack found the worker ends on an instructions screen rather than an error;
        // re-check or the picker continue from here.
        ui.post(this::needPack);
        return;
      }
      // The FileInputStream is closed by extract, whose try-with-resources closes the wrapping
      // ZipInputStream.
      importRomfs(new FileInputStream(pack), pack.getAbsolutePath());
    }
    ui.post(this::startGame);
  }

  private boolean coreReady() {
    return new File(root, "analysis/main.bin").canRead()
        && new File(root, "analysis/subsdk0.bin").canRead()
        && new File(root, "analysis/sdk.bin").canRead()
        && new File(root, "spirv/results.tsv").canRead();
  }

  /** 解压到隐藏目录, 成功后再逐项换入 analysis/spirv/user, 中断不留半成品.
   *
   *  已有的 user/ 是玩家的存档/设置, 保留不动; 其余目录一律用新包整体替换. */
  private void importCore() throws IOException {
    File staging = new File(root, ".import_core");
    // Clears leftovers from an earlier interrupted import before unpacking again.
    deleteTree(staging);
    if (!staging.mkdirs()) {
      throw new IOException("无法创建暂存目录 " + staging.getAbsolutePath());
    }
    // Entry paths are checked against root while the files land in the staging directory beneath
    // it.
    long size = extract(getAssets().open(CORE_ASSET), staging, root);
    // 门槛只拦量级上的错误(空包、严重截断)。
    if (entries < 3 || size < 100L * 1024 * 1024) {
      throw new IOException(
          "APK 内的 " + CORE_ASSET + " 不完整（" + entries + " 个文件 / " + DataCheck.size(size) + "）");
    }
    String[] parts = {"analysis", "spirv", "user"};
    for (String part : parts) {
      File fresh = new File(staging, part);
      // A part absent from the package leaves any existing live directory untouched.
      if (!fresh.isDirectory()) {
        continue;
      }
      File live = new File(root, part);
      if (live.exists()) {
        if ("user".equals(part)) {
          // 已有存档保留, 丢弃新包里的 user/。
          deleteTree(fresh);
        } else {
          // 整目录替换: 不留旧核心的残渣, 失败时换回旧目录。
          File retired = new File(root, part + ".old");
          deleteTree(retired);
          // The live directory is moved to part.old first so the new directory can take its name.
          if (!live.renameTo(retired)) {
            throw new IOException("无法替换 " + live.getAbsolutePath());
          }
          if (!fresh.renameTo(live)) {
            // If the new directory cannot take its place, the old one is renamed back before
            // failing, so the previous core stays in place.
            retired.renameTo(live);
            throw new IOException("无法写入 " + live.getAbsolutePath());
          }
          deleteTree(retired);
        }
        continue;
      }
      if (!fresh.renameTo(live)) {
        throw new IOException("无法写入 " + live.getAbsolutePath());
      }
    }
    // Also discards any top-level staging entries other than the three listed parts.
    deleteTree(staging);
  }

  /** 依次在数据目录、Download、Documents 和存储根目录里找数据包,
   *  先认精确的 PACK_NAME。 */
  private File findPack() {
    List<File> spots = new ArrayList<>();
    // Search order is fixed: data root, Downloads, Documents, then the storage root; the first
    // directory holding a match wins.
    spots.add(root);
    spots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    spots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
    spots.add(Environment.getExternalStorageDirectory());
    for (File dir : spots) {
      if (dir == null || !dir.isDirectory()) {
        continue;
      }
      // Within one directory an exact name match takes precedence over the pattern below.
      File fixed = new File(dir, PACK_NAME);
      if (fixed.canRead()) {
        return fixed;
      }

      // 改名的情况: 只认“带 romfs 字样的 zip”, 其它 zip 完全不碰。
      File[] files =
          dir.listFiles(
              (d, name) -> {
                String n = name.toLowerCase(Locale.US);
                // Lower-casing in a fixed locale makes the match case-insensitive, so
                // "My_RomFS.ZIP" qualifies.
                return n.endsWith(".zip") && n.contains("romfs");
              });
      if (files != null && files.length > 0) {
        // When several names match, the first element listFiles returns is taken; nothing here
        // sorts that array.
        return files[0];
      }
    }
    return null;
  }

  /** 先解压到 extract/.romfs_import, 过门槛后才整目录 rename 换入
   *  extract/romfs, 失败时旧数据原样保留, 可以重选。 */
  private void importRomfs(InputStream source, String pack) throws IOException {
    File extract = new File(root, "extract");
    if (!extract.isDirectory() && !extract.mkdirs()) {
      throw new IOException("无法创建 " + extract.getAbsolutePath());
    }
    File staging = new File(extract, ".romfs_import");
    deleteTree(staging);
    if (!staging.mkdirs()) {
      throw new IOException("无法创建暂存目录 " + staging.getAbsolutePath());
    }
    phase = "解压 RomFS：" + pack;
    report(0);
    // Entry paths are checked against extract/, the parent of both the staging directory and the
    // live romfs directory.
    long size = extract(source, staging, extract);
    // 门槛只用来拦“空包/误选了 zip”级别的错误。
    if (entries < 100 || size < 1024L * 1024 * 1024) {
      throw new IOException(
          "数据包不完整（" + entries + " 个文件 / " + DataCheck.size(size) + "），已保留原数据");
    }

    File live = new File(extract, "romfs");
    File retired = new File(extract, "romfs.old");
    deleteTree(retired);
    // A missing live directory is fine; only an existing one has to be moved aside.
    if (live.exists() && !live.renameTo(retired)) {
      throw new IOException("无法替换 " + live.getAbsolutePath());
    }
    // On failure the previous RomFS is renamed back if it was moved aside, so the old data is
    // kept.
    if (!staging.renameTo(live)) {
      if (retired.exists()) {
        // 尽量把原数据换回去。
        retired.renameTo(live);
      }
      throw new IOException("无法移动到 " + live.getAbsolutePath());
    }
    deleteTree(retired);
    String done = "RomFS 已解压到 " + new File(extract, "romfs").getAbsolutePath()
        + "\n可以删掉数据包了";
    ui.post(() -> status.setText(done));
  }

  private long extract(InputStream source, File target, File jail) throws IOException {
    // Resetting here makes the count per archive, which the import floors rely on.
    entries = 0;
    long total = 0;
    byte[] buffer = new byte[64 * 1024];
    try (ZipInputStream zip = new ZipInputStream(source)) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        // Each name is checked before its file is created, so one bad path aborts the whole
        // extraction with an IOException.
        String name = checked(entry.getName(), jail);
        File file = new File(target, name);
        if (entry.isDirectory()) {
          file.mkdirs();
          continue;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
          throw new IOException("无法创建 " + parent.getAbsolutePath());
        }
        try (OutputStream output = new FileOutputStream(file)) {
          int read;
          // zip.read yields only the current entry's decompressed bytes and stops at the entry's
          // end, ending this loop.
          while ((read = zip.read(buffer)) > 0) {
            output.write(buffer, 0, read);
            // total counts uncompressed bytes written, not the archive's size.
            total += read;
            report(total);
          }
        }
        // Only file entries are counted; directory entries skip this via continue.
        entries++;
      }
    }
    return total;
  }

  private String checked(String name, File jail) throws IOException {
    // Textual checks come first: any name containing two dots anywhere, even "a..b", is refused,
    // along with absolute paths and names with a colon.
    if (name.isEmpty()
        || name.startsWith("/")
        || name.startsWith("\\")
        || name.indexOf(':') >= 0
        || name.contains("..")) {
      // 拒绝绝对路径、盘符和 .., 免得写到目标目录之外。
      throw new IOException("数据包里有非法路径：" + name);
    }
    // The canonical comparison catches paths that still leave jail after resolution, for example
    // through symlinks already under it; appending the separator keeps a sibling such as
    // "extractX" from passing as inside "extract".
    String root = jail.getCanonicalPath();
    String path = new File(jail, name).getCanonicalPath();
    if (!path.equals(root) && !path.startsWith(root + File.separator)) {
      throw new IOException("数据包路径越界：" + name);
    }
    return name;
  }

  /**
   * Throttles UI updates to one post per 400 ms. Because lastUi starts at 0, the first call always
   * posts. Calls in between post nothing.
   */
  private void report(long bytes) {
    long now = System.currentTimeMillis();
    // With calls at 1000, 1200 and 1450 ms after the previous post, only the 1000 and 1450 calls
    // post; the 1200 call is dropped.
    if (now - lastUi < 400) {
      return;
    }
    lastUi = now;
    String text = phase + "\n已解压 " + DataCheck.size(bytes) + " · " + entries + " 个文件";
    ui.post(() -> status.setText(text));
  }

  /** 核心已就位, 只差用户自备的数据包, 讲清楚放哪里. */
  private void needPack() {
    // Swaps the spinning bar for an empty determinate one to show that setup is waiting on the
    // user.
    bar.setIndeterminate(false);
    bar.setProgress(0);
    status.setText(
        "游戏代码和着色器已就位。\n"
            + "还缺 RomFS 数据包（"
            + PACK_NAME
            + "）：\n"
            + "把它放进 Download/ 后点“重新检查”，或点“选择数据包”手动选\n"
            + "将解压到："
            + new File(root, "extract/romfs").getAbsolutePath());
  }

  private void choosePack() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    try {
      startActivityForResult(intent, REQ_PACK);
    } catch (Exception error) {
      status.setText("这台设备没有可用的文件选择器：" + error);
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    if (request != REQ_PACK || result != RESULT_OK || data == null || data.getData() == null) {
      return;
    }
    Uri pack = data.getData();
    // The picked Uri is dropped if a worker is already running.
    if (busy) {
      return;
    }
    busy = true;
    again.setEnabled(false);
    pick.setEnabled(false);
    new Thread(
            () -> {
              try {
                InputStream source = getContentResolver().openInputStream(pack);
                if (source == null) {
                  throw new IOException("无法读取 " + pack);
                }
                // RomFS 已经在了就不再覆盖; run() 补齐核心数据后进游戏。
                String[] parts = new File(root, "extract/romfs").list();
                // An already extracted RomFS is never overwritten from the picker; the chosen
                // stream is closed without being read.
                if (parts != null && parts.length > 0) {
                  source.close();
                  run();
                  return;
                }
                // The Uri's last path segment only labels the progress text.
                importRomfs(source, pack.getLastPathSegment());
                // run() then imports core data if needed and, finding RomFS present, starts the
                // game.
                run();
              } catch (Throwable error) {
                fail(error);
              } finally {
                busy = false;
                ui.post(
                    () -> {
                      again.setEnabled(true);
                      pick.setEnabled(true);
                    });
              }
            },
            "b3-pack")
        .start();
  }

  /** 用显式组件拉起 NativeActivity, 然后关掉本页. */
  private void startGame() {
    Intent intent = new Intent();
    intent.setClassName(this, "android.app.NativeActivity");
    startActivity(intent);
    // finish removes this page so leaving the game does not return to setup.
    finish();
  }

  private void fail(Throwable error) {
    // Runs on a worker thread; the message is built here and the UI change is posted to the main
    // thread.
    String message = "失败：" + error;
    ui.post(
        () -> {
          // root 可能还没确定。
          bar.setIndeterminate(false);
          status.setText(
              message
                  + "\n\n可以点“重新检查”重试；数据目录："
                  + (root == null ? "?" : root.getAbsolutePath()));
        });
  }

  private void askManager() {
    try {
      // Tries this app's own permission page first.
      startActivity(
          new Intent(
              Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
              Uri.parse("package:" + getPackageName())));
    } catch (Exception ignored) {
      try {
        // Falls back to the general all-files-access list when the per-app page cannot be opened.
        startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
      } catch (Exception alsoUnavailable) {
        // 两个设置入口都打不开时忽略, 提示文字仍留在界面上.
      }
    }
  }

  /**
   * Deletes depth-first because File.delete does not remove a non-empty directory; failures are
   * ignored, and a null or missing target does nothing.
   */
  private static void deleteTree(File target) {
    if (target == null || !target.exists()) {
      return;
    }
    if (target.isDirectory()) {
      File[] children = target.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteTree(child);
        }
      }
    }
    target.delete();
  }
}
