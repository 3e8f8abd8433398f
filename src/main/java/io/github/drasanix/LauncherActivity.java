package io.github.drasanix;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.GameManager;
import android.app.NativeActivity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The launcher shown before the game boots: data check, status, profiles and
 * settings, all stored in config.txt in the data folder.
 *
 * Started with the "ingame" extra it builds only a small settings page
 * (frame cap, resolution, screen) instead.
 */
public final class LauncherActivity extends Activity {

    /** Config keys the settings edit. */
    private static final String KEY_PROFILE = "NX_PROFILE";
    private static final String KEY_SWAP = "NX_PAD_SWAP";
    private static final String KEY_TOUCH_SHOW = "NX_TOUCH_SHOW";
    private static final String KEY_TOUCH_OPACITY = "NX_TOUCH_OPACITY";
    private static final String KEY_TOUCH_SIZE = "NX_TOUCH_SIZE";
    private static final String KEY_MUTE = "NX_MUTE";

    private static final String[][] LANGUAGES = {
        {"", "Default"}, {"en-US", "English (US)"}, {"en-GB", "English (UK)"},
        {"ja", "\u65e5\u672c\u8a9e"}, {"fr", "Fran\u00e7ais"}, {"fr-CA", "Fran\u00e7ais (Canada)"},
        {"de", "Deutsch"}, {"it", "Italiano"}, {"es", "Espa\u00f1ol"},
        {"es-419", "Espa\u00f1ol (Latinoam\u00e9rica)"}, {"nl", "Nederlands"},
        {"pt", "Portugu\u00eas"}, {"pt-BR", "Portugu\u00eas (Brasil)"}, {"ru", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439"},
        {"ko", "\ud55c\uad6d\uc5b4"}, {"zh-Hans", "\u7b80\u4f53\u4e2d\u6587"}, {"zh-Hant", "\u7e41\u9ad4\u4e2d\u6587"},
    };

    private static final String[][] TOUCH = {
        {"1", "Hide with a pad"}, {"2", "Always"}, {"0", "Off"},
    };

    private static final int[] OPACITY = {40, 55, 70, 85, 100};
    private static final int[] SIZE = {70, 85, 100, 115, 130};

    private static final String[][] PROFILES = {
        {"saver", "Battery saver", "30 fps \u00b7 coolest, longest on battery"},
        {"balanced", "Balanced 40", "40 fps \u00b7 steady on recent chips"},
        {"unlocked", "Unlocked", "Up to 60 fps \u00b7 falls as the phone warms"},
    };

    private static final String[] HEAT = {
        "Cool", "Light \u00b7 fine", "Warm \u00b7 clocks may drop",
        "Hot \u00b7 expect a lower frame rate", "Critical \u00b7 let it cool",
        "Emergency", "Shutting down",
    };

    private final Handler ui = new Handler(Looper.getMainLooper());
    private Config cfg;
    private DataCheck data;
    private String gpu;
    private int thermal = -1;

    /**
     * True when launched with the "ingame" extra: only the small settings page
     * is built.
     */
    private boolean ingame;

    // ---- The screen is one of two trees; these point at whichever exists.
    private FrameLayout root;
    private View firstRun;
    private View home;
    private FrameLayout panelLayer;
    private View panel;

    private ImageView art;
    private TextView dataValue, cacheValue, chipValue, heatValue, note, hints;
    private TextView padValue, folderText, advancedRow;
    private EditText advancedText;
    private LinearLayout advanced;
    private TextView start;
    private Ui.Row langRow, swapRow, muteRow, touchRow, opacityRow, sizeRow;
    private View dataDot, cacheDot, padDot, heatDot;
    // One slot per PROFILES entry, same order.
    private final LinearLayout[] profileRows = new LinearLayout[PROFILES.length];
    private InputManager.InputDeviceListener padListener;
    private PowerManager.OnThermalStatusChangedListener thermalListener;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // getIntent is checked for null before reading the extra; without the extra this is the
        // home launcher.
        ingame = getIntent() != null && getIntent().getBooleanExtra("ingame", false);
        // The in-game page registers no pad or thermal listeners; onDestroy's null checks rely on
        // that.
        if (ingame) { buildIngame(); return; }

        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Draw into the display cutout on the short edges.
        getWindow().getAttributes().layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        build();
        setContentView(root);
        hideBars();
        loadArt();
        // The GPU name is read off the main thread.
        new Thread(() -> {
            String value = null;
            try { value = ChipInfo.gpu(); } catch (Throwable ignored) {}
            final String result = value;
            // The result is handed back through ui, so gpu is written and the chip row redrawn on
            // the main thread. A null result leaves only the SoC shown.
            ui.post(() -> { gpu = result; showChip(); });
        }, "gpu-name").start();

        // Refresh the controller row as pads come and go.
        InputManager im = getSystemService(InputManager.class);
        padListener = new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) { showPads(); }
            @Override public void onInputDeviceRemoved(int id) { showPads(); }
            @Override public void onInputDeviceChanged(int id) { showPads(); }
        };
        // Callbacks are delivered on ui, the main looper, so showPads can touch views directly.
        im.registerInputDeviceListener(padListener, ui);

        // The thermal status the phone reports about itself.
        PowerManager pm = getSystemService(PowerManager.class);
        thermalListener = status -> { thermal = status; showHeat(); };
        pm.addThermalStatusListener(getMainExecutor(), thermalListener);
        // The current status is read after the listener is added, so a change between the two
        // calls still arrives. showHeat runs later from refresh() in onResume.
        thermal = pm.getCurrentThermalStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ingame) return;
        // Access may have been granted on the system settings page meanwhile.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On the in-game page every step already saves; this catches leaving by Back or Home as
        // well.
        if (ingame) {
            // The in-game page is left by Back as often as by Continue: keep the
            // values either way.
            if (cfg != null) save();
            return;
        }
        // Keep unsaved text in the advanced editor.
        if (cfg != null && panelLayer.getVisibility() == View.VISIBLE) saveAdvanced();
    }

    @Override
    protected void onDestroy() {
        // Both listeners are null when onCreate took the in-game path.
        if (padListener != null) {
            getSystemService(InputManager.class)
                .unregisterInputDeviceListener(padListener);
        }
        if (thermalListener != null) {
            getSystemService(PowerManager.class)
                .removeThermalStatusListener(thermalListener);
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The bars can come back after the keyboard or a dialog took focus; regaining focus hides
        // them again.
        if (focused) hideBars();
    }

    /** Immersive full screen: system bars hidden, shown again by a swipe. */
    private void hideBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Content draws under the bars on API 30 and up. The inset listeners on the content
            // and the panel pad it back in.
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            // The window's controller can be null before the decor view is attached, so the decor
            // view is asked as well.
            if (c == null) c = getWindow().getDecorView().getWindowInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                      | View.SYSTEM_UI_FLAG_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /** Whether the app holds All files access. */
    private boolean allFilesAccess() { return Environment.isExternalStorageManager(); }

    private void refresh() {
        // Without access and without data in the app's own folder, ask for
        // access before showing the home layout.
        boolean needAccess = !allFilesAccess()
            && !DataCheck.hasData(DataCheck.ownRoot(this));
        // Exactly one of the two layers is visible at a time.
        firstRun.setVisibility(needAccess ? View.VISIBLE : View.GONE);
        home.setVisibility(needAccess ? View.GONE : View.VISIBLE);
        // The grant button takes focus so a pad's A press lands on it.
        if (needAccess) { firstRun.findViewWithTag("grant").requestFocus(); return; }

        // Data and config are read again on every resume, so files changed outside the app since
        // the last visit are picked up.
        data = DataCheck.run(this);
        cfg = Config.load(new File(data.root, CONFIG_FILE));

        showData();
        showProfile();
        showSettings();
        showPads();
        showHeat();
        showChip();
        showNote();

        // Focus moves to START only when nothing visible holds it, so a resume does not pull focus
        // off a chosen row.
        if (getCurrentFocus() == null || !getCurrentFocus().isShown()) start.requestFocus();
    }

    /** dp to px at the current density. */
    private int dp(float v) { return Ui.dp(this, v); }

    private void build() {
        root = new FrameLayout(this);

        // Full-bleed art with a left-weighted scrim. It runs edge to edge; only
        // the content layer insets by the cutout.
        art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(art, match());
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] {
                Ui.alpha(Ui.BG, 0xF2), Ui.alpha(Ui.BG, 0xC0), Ui.alpha(Ui.BG, 0x50),
            }));
        root.addView(scrim, match());
        // A darker floor along the bottom edge.
        View floor = new View(this);
        floor.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[] {Ui.alpha(Ui.BG, 0xD0), Ui.alpha(Ui.BG, 0)}));
        root.addView(floor, new FrameLayout.LayoutParams(MATCH_PARENT, dp(180), Gravity.BOTTOM));

        // Inset container: keeps the two-column layout out from under any notch.
        FrameLayout content = new FrameLayout(this);
        root.addView(content, match());
        content.setOnApplyWindowInsetsListener((v, ins) -> {
            int l = 0, t = 0, r = 0, b = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Ignoring visibility keeps the padding the same whether the bars are hidden or
                // swiped in, so the layout does not jump.
                Insets in = ins.getInsetsIgnoringVisibility(
                    WindowInsets.Type.displayCutout() | WindowInsets.Type.navigationBars());
                l = in.left; t = in.top; r = in.right; b = in.bottom;
            }
            int edge = dp(20);
            // Each side gets the larger of a fixed edge and the inset. At density 2 with an 80 px
            // cutout on the left: max(40, 80 + 16) = 96 px.
            v.setPadding(Math.max(edge, l + dp(8)), Math.max(dp(16), t),
                         Math.max(edge, r + dp(8)), Math.max(dp(16), b));
            // The insets are passed on unconsumed.
            return ins;
        });
        content.addView(home = buildHome(), match());
        // firstRun is added after home, so it draws above it; refresh() keeps only one visible.
        content.addView(firstRun = buildFirstRun(), match());

        // Settings panel layer (GONE until opened). Sits above the home content.
        panelLayer = new FrameLayout(this);
        panelLayer.setVisibility(View.GONE);
        View scrimClose = new View(this);
        scrimClose.setBackgroundColor(Ui.alpha(Ui.BG, 0xA0));
        scrimClose.setOnClickListener(v -> closePanel());
        panelLayer.addView(scrimClose, match());
        panel = buildPanel();
        // 460 dp is also the slide distance in openPanel and closePanel; change all three
        // together.
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(dp(460), MATCH_PARENT, Gravity.END);
        panelLayer.addView(panel, pp);
        // panelLayer is added last so it covers the home content and the art.
        root.addView(panelLayer, match());
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    }

    // ---------- Home layout: two columns ----------

    private View buildHome() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        // LEFT: title, status strip, note and pad hints.
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);

        TextView title = Ui.text(this, "BAYONETTA 3", 34, Ui.TEXT, false);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setLetterSpacing(0.08f);
        // Soft glow behind the title.
        title.setShadowLayer(dp(10), 0, 0, Ui.alpha(Ui.CYAN, 0x60));
        left.addView(title);

        TextView sub = Ui.text(this, "Static recompilation \u00b7 Android", 13,
            Ui.MUTED, false);
        sub.setLetterSpacing(0.04f);
        sub.setPadding(0, dp(6), 0, dp(14));
        left.addView(sub);

        // Status strip: game data, shader cache, controller, chip and temperature.
        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setPadding(dp(16), dp(10), dp(16), dp(10));
        status.setBackground(Ui.rect(this, Ui.alpha(Ui.PANEL, 0xC8), Ui.alpha(Ui.LINE, 0xC0), 1, 16));
        dataDot = new View(this);
        dataValue = statusRow(status, "Game data", dataDot);
        cacheDot = new View(this);
        cacheValue = statusRow(status, "Shader cache", cacheDot);
        padDot = new View(this);
        padValue = statusRow(status, "Controller", padDot);
        chipValue = statusRow(status, "Chip", null);
        heatDot = new View(this);
        heatValue = statusRow(status, "Temperature", heatDot);
        left.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        note = Ui.text(this, "", 11.5f, Ui.FAINT, false);
        note.setLineSpacing(dp(2), 1.0f);
        note.setPadding(dp(4), dp(10), 0, 0);
        left.addView(note);

        // Pad key hints: shown only while a controller is connected.
        View gap = new View(this);
        // Weight 1 with zero height takes the leftover space; with fillViewport this sends the
        // hints to the bottom.
        left.addView(gap, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        hints = Ui.text(this,
            "\u24b6 Select    \u24b7 Back    \u2630 Start    L1 / R1  Profile    \u24ce Settings",
            12, Ui.MUTED, false);
        hints.setVisibility(View.GONE);
        left.addView(hints);

        ScrollView leftScroll = new ScrollView(this);
        leftScroll.setVerticalScrollBarEnabled(false);
        // fillViewport lets the spacer View push the hint strip down to the
        // bottom when the column is shorter than the screen.
        leftScroll.setFillViewport(true);
        leftScroll.addView(left);
        row.addView(leftScroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        // Gutter
        View gutter = new View(this);
        row.addView(gutter, new LinearLayout.LayoutParams(dp(28), 1));

        // RIGHT: report and settings buttons, the profiles and START.
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.END);
        TextView bugReport = Ui.button(this, "Report a bug", false);
        bugReport.setOnClickListener(v -> shareReport());
        top.addView(bugReport);
        View topGap = new View(this);
        top.addView(topGap, new LinearLayout.LayoutParams(dp(10), 1));
        TextView settings = Ui.button(this, "Settings", false);
        settings.setOnClickListener(v -> openPanel());
        top.addView(settings);
        right.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        View topSpacer = new View(this);
        // The weighted spacer pushes the header, profiles and START to the bottom of the right
        // column.
        right.addView(topSpacer, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        TextView performanceHeader = Ui.text(this, "PERFORMANCE", 11.5f, Ui.MUTED, true);
        performanceHeader.setLetterSpacing(0.16f);
        performanceHeader.setPadding(dp(4), 0, 0, dp(8));
        right.addView(performanceHeader);

        for (int i = 0; i < PROFILES.length; i++) {
            final String id = PROFILES[i][0];
            // One focusable row per profile; a click selects it.
            LinearLayout b = new LinearLayout(this);
            b.setOrientation(LinearLayout.VERTICAL);
            b.setGravity(Gravity.CENTER_VERTICAL);
            b.setMinimumHeight(dp(52));
            b.setPadding(dp(16), dp(6), dp(16), dp(6));
            b.setBackground(Ui.states(this, Ui.alpha(Ui.PANEL, 0xC8),
                Ui.alpha(Ui.LINE, 0xC0), Ui.alpha(Ui.GOLD_DIM, 0x90), Ui.GOLD, 14));
            Ui.focusable(b);
            TextView t = Ui.text(this, PROFILES[i][1], 15, Ui.TEXT, true);
            b.addView(t);
            TextView d = Ui.text(this, PROFILES[i][2], 12, Ui.MUTED, false);
            d.setPadding(0, dp(3), 0, 0);
            b.addView(d);
            b.setOnClickListener(v -> setProfile(id));
            // Bottom clearance so the last button (Unlocked) is not flush
            // against the START button beneath it.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = dp(8);
            right.addView(b, lp);
            profileRows[i] = b;
        }

        start = Ui.button(this, "\u25b6   START", true);
        start.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        start.setLetterSpacing(0.14f);
        start.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // All four states share one color, so START looks the same focused, pressed or idle.
        start.setBackground(Ui.states(this, Ui.GOLD, Ui.GOLD, Ui.GOLD, Ui.GOLD, 20));
        start.setElevation(dp(6));
        start.setOnClickListener(v -> startGame());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(68));
        sp.topMargin = dp(4);
        right.addView(start, sp);

        // Fixed-width right column.
        row.addView(right, new LinearLayout.LayoutParams(dp(300), MATCH_PARENT));

        return row;
    }

    /**
     * One diagnostic row: a label, a state dot, and the value (which may run to
     * several lines, a report is only useful if you can read what is missing).
     * Returns the value View so the refresh path can set text and color.
     */
    private TextView statusRow(LinearLayout into, String label, View dot) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.TOP);
        r.setPadding(0, dp(5), 0, dp(5));
        // A fixed cell keeps the label column aligned, with or without a dot,
        // and centers the dot in it.
        FrameLayout cell = new FrameLayout(this);
        if (dot != null) {
            dot.setBackground(Ui.rect(this, Ui.FAINT, 0, 0, 4));
            cell.addView(dot, new FrameLayout.LayoutParams(dp(8), dp(8), Gravity.CENTER));
        }
        // The cell is the same size whether or not a dot is added; the chip row passes null and
        // keeps the alignment.
        r.addView(cell, new LinearLayout.LayoutParams(dp(18), dp(16)));
        r.addView(Ui.text(this, label, 13, Ui.MUTED, false),
            new LinearLayout.LayoutParams(dp(104), WRAP_CONTENT));
        TextView value = Ui.text(this, "\u2026", 14, Ui.TEXT, false);
        value.setLineSpacing(dp(3), 1.0f);
        r.addView(value, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        into.addView(r);
        return value;
    }

    private void dot(View d, int color) {
        // The chip row has no dot, so a null view is ignored here.
        if (d == null) return;
        d.setBackground(Ui.rect(this, color, 0, 0, 4));
    }

    // ---------- First run: allow the app to read its game folder ----------

    private View buildFirstRun() {
        FrameLayout holder = new FrameLayout(this);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(28), dp(24), dp(28), dp(24));
        card.setBackground(Ui.rect(this, Ui.alpha(Ui.PANEL, 0xE8), Ui.LINE, 1, 20));

        card.addView(Ui.text(this, "Allow access to the game folder", 22, Ui.TEXT, true));
        TextView body = Ui.text(this,
            "The game runs from Internal storage/Bayonetta 3: the files you made from "
          + "your own copy of the game. Android lets an app read a folder there only "
          + "with \u201cAll files access\u201d.\n\n"
          + "The app uses it for that folder alone: the game data, your saves, the "
          + "shader cache and the log. Turn it on for this app on the next page, "
          + "then come back.",
            14, Ui.MUTED, false);
        body.setLineSpacing(dp(3), 1.0f);
        body.setPadding(0, dp(12), 0, dp(20));
        card.addView(body);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.END);
        TextView recheck = Ui.button(this, "Check again", false);
        recheck.setOnClickListener(v -> refresh());
        row.addView(recheck);
        View gap = new View(this);
        row.addView(gap, new LinearLayout.LayoutParams(dp(12), 1));
        TextView grant = Ui.button(this, "Allow all files access", true);
        grant.setTag("grant");
        grant.setOnClickListener(v -> requestAccess());
        row.addView(grant);
        card.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Scrollable so the body can never be cut at a large text scale.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(card);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(560), WRAP_CONTENT, Gravity.CENTER);
        holder.addView(scroll, lp);
        return holder;
    }

    // ---------- Settings panel (slide-in from the right) ----------

    private View buildPanel() {
        // Make the panel full-height by wrapping in a vertical LinearLayout
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackground(new ColorDrawable(Ui.alpha(Ui.PANEL, 0xFA)));
        wrap.setClickable(true); // swallow clicks so scrim dismiss doesn't fire under panel
        wrap.setPadding(dp(20), dp(16), dp(20), dp(12));
        // Keep the right edge clear of the cutout and navigation bar.
        wrap.setOnApplyWindowInsetsListener((v, ins) -> {
            int r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? ins.getInsetsIgnoringVisibility(
                    WindowInsets.Type.displayCutout() | WindowInsets.Type.navigationBars()).right
                : 0;
            v.setPadding(dp(20), dp(16), dp(20) + r, dp(12));
            return ins;
        });

        // Header
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(Ui.text(this, "Settings", 22, Ui.TEXT, true),
            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView done = Ui.button(this, "Done", false);
        done.setOnClickListener(v -> closePanel());
        header.addView(done);
        wrap.addView(header);

        // Scrollable body
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(12), 0, dp(12));

        // Language (stepper through known values)
        langRow = row(body, "Language", "The game's text and voices");
        langRow.stepper = dir -> {
            String cur = cfg.get(KEY_LANGUAGE, "");
            int idx = 0;
            for (int i = 0; i < LANGUAGES.length; ++i) {
                // There is no break, so the last match wins. A value that matches nothing leaves
                // idx at 0, the "Default" entry, and the next step starts from there.
                if (LANGUAGES[i][0].equalsIgnoreCase(cur)) { idx = i; }
            }
            // Adding the list length before the modulo keeps the left side non-negative, so a step
            // left from the first entry wraps to the last. With 17 entries, idx 0 and dir -1 give
            // (0 - 1 + 17) % 17 = 16.
            idx = (idx + dir + LANGUAGES.length) % LANGUAGES.length;
            // The "Default" entry is written as null rather than as its empty id.
            cfg.set(KEY_LANGUAGE, LANGUAGES[idx][0].isEmpty() ? null : LANGUAGES[idx][0]);
            saveAndShow();
        };

        swapRow = row(body, "Xbox button layout",
            "On: the button marked A is the game's A. Off: by position, as on Switch");
        swapRow.stepper = dir -> { cfg.set(KEY_SWAP, on(KEY_SWAP) ? null : "1"); saveAndShow(); };

        muteRow = row(body, "Mute", "No sound at all");
        muteRow.stepper = dir -> { cfg.set(KEY_MUTE, on(KEY_MUTE) ? null : "1"); saveAndShow(); };

        // Touch controls
        section(body, "TOUCH CONTROLS");
        touchRow = row(body, "Touch controls", "Drawn over the game");
        touchRow.stepper = dir -> {
            String cur = cfg.get(KEY_TOUCH_SHOW, "1");
            int idx = index(TOUCH, cur);
            idx = (idx + dir + TOUCH.length) % TOUCH.length;
            cfg.set(KEY_TOUCH_SHOW, TOUCH[idx][0]);
            saveAndShow();
        };

        opacityRow = row(body, "Opacity", null);
        opacityRow.stepper = dir -> {
            cfg.set(KEY_TOUCH_OPACITY, "" + step(OPACITY, KEY_TOUCH_OPACITY, 85, dir));
            saveAndShow();
        };

        sizeRow = row(body, "Size", null);
        sizeRow.stepper = dir -> {
            cfg.set(KEY_TOUCH_SIZE, "" + step(SIZE, KEY_TOUCH_SIZE, 100, dir));
            saveAndShow();
        };

        // Support - bug report share (zips nx.log + config + chip info)
        section(body, "SUPPORT");
        Ui.Row rBug = row(body, "Share a bug report",
            "A zip of nx.log, config.txt and the chip info, through the share sheet");
        rBug.value.setText("\u203a");
        rBug.setOnClickListener(v -> shareReport());

        // Advanced: collapsed raw-config editor
        advancedRow = Ui.text(this, "Advanced  \u25b8", 14, Ui.MUTED, true);
        advancedRow.setGravity(Gravity.CENTER_VERTICAL);
        advancedRow.setMinHeight(dp(48));
        advancedRow.setPadding(dp(16), 0, dp(16), 0);
        advancedRow.setBackground(Ui.states(this, 0, 0, 0, 0, 12));
        Ui.focusable(advancedRow);
        advancedRow.setOnClickListener(v -> {
            boolean opening = advanced.getVisibility() != View.VISIBLE;
            // Collapsing saves the raw text first, so typed edits are not lost behind the
            // collapsed row.
            if (!opening) saveAdvanced(); // collapsing: keep the raw text
            advanced.setVisibility(opening ? View.VISIBLE : View.GONE);
            advancedRow.setText(opening ? "Advanced  \u25be" : "Advanced  \u25b8");
        });
        LinearLayout.LayoutParams arp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        arp.topMargin = dp(10);
        body.addView(advancedRow, arp);

        advanced = new LinearLayout(this);
        advanced.setOrientation(LinearLayout.VERTICAL);
        advanced.setVisibility(View.GONE);
        folderText = Ui.text(this, "", 12, Ui.MUTED, false);
        folderText.setPadding(dp(4), dp(6), dp(4), dp(8));
        folderText.setLineSpacing(dp(2), 1.0f);
        advanced.addView(folderText);
        advancedText = new EditText(this);
        advancedText.setTypeface(Typeface.MONOSPACE);
        advancedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        advancedText.setTextColor(Ui.TEXT);
        advancedText.setHintTextColor(Ui.FAINT);
        advancedText.setHint("NX_KEY=value, one per line");
        advancedText.setGravity(Gravity.TOP | Gravity.START);
        advancedText.setMinLines(6);
        advancedText.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Long config lines scroll sideways instead of wrapping, keeping one setting per visual
        // line.
        advancedText.setHorizontallyScrolling(true);
        // The background shows focus, so the default focus highlight is off.
        advancedText.setPadding(dp(12), dp(10), dp(12), dp(10));
        advancedText.setBackground(Ui.states(this, Ui.FIELD, Ui.LINE, Ui.FIELD, Ui.LINE, 10));
        advancedText.setDefaultFocusHighlightEnabled(false);
        advanced.addView(advancedText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        body.addView(advanced, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(body);
        wrap.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return wrap;
    }

    private Ui.Row row(LinearLayout into, String label, String sub) {
        Ui.Row r = new Ui.Row(this, label, sub);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(6);
        into.addView(r, lp);
        return r;
    }

    private void section(LinearLayout into, String title) {
        TextView t = Ui.text(this, title, 11.5f, Ui.MUTED, true);
        t.setLetterSpacing(0.16f);
        t.setPadding(dp(4), dp(14), 0, dp(8));
        into.addView(t);
    }

    private static final String KEY_LANGUAGE = "language";
    /** File names in the data folder. */
    private static final String CONFIG_FILE = "config.txt";
    private static final String LOG_FILE = "nx.log";

    // ---------- State display ----------

    private void showData() {
        StringBuilder sb = new StringBuilder();
        if (!data.folderExists) {
            sb.append(data.rootLabel()).append(" not found.\nCreate it and copy the game data into it: "
                + "analysis/, extract/romfs/ and spirv/.");
        } else if (data.ready()) {
            sb.append("Ready \u00b7 ").append(data.rootLabel());
        } else {
            sb.append("Missing in ").append(data.rootLabel()).append(':');
            for (DataCheck.Item m : data.missing) {
                sb.append("\n\u2022 ").append(m.path).append(" \u2014 ").append(m.why);
            }
        }
        dataValue.setText(sb);
        dataValue.setTextColor(data.ready() ? Ui.TEXT : Ui.RED);
        dot(dataDot, data.ready() ? Ui.GREEN : Ui.RED);
        // START is only dimmed when the data is incomplete. It stays clickable, and startGame
        // shows why it will not run.
        start.setAlpha(data.ready() ? 1f : 0.55f);

        // An empty pipeline cache is not an error, so it is a note instead of
        // a red row.
        if (data.cacheFiles > 0) {
            cacheValue.setText(DataCheck.size(data.cacheBytes) + " \u00b7 warm, fewer stutters");
            dot(cacheDot, Ui.GREEN);
        } else {
            cacheValue.setText("Empty \u00b7 first scenes stutter while it fills");
            dot(cacheDot, Ui.GOLD);
        }
    }

    private void setProfile(String value) {
        cfg.setProfile(value);
        save();
        showProfile();
    }

    private void showProfile() {
        String profile = cfg.profile();
        for (int i = 0; i < PROFILES.length; ++i) {
            // A profile id not in PROFILES leaves every row unselected.
            profileRows[i].setSelected(PROFILES[i][0].equals(profile));
        }
    }

    private boolean on(String key) {
        // Only an empty value or exactly "0" is off; any other text, including "false", counts as
        // on.
        return cfg.get(key, "").length() > 0 && !cfg.get(key, "").equals("0");
    }

    private static int index(String[][] table, String value) {
        for (int i = 0; i < table.length; ++i) {
            if (table[i][0].equalsIgnoreCase(value)) return i;
        }
        // Matching ignores case. An unknown value maps to row 0, so the display falls back to the
        // first entry of the table.
        return 0;
    }

    // Left/right steps through a fixed list of known-good values (never writes a
    // malformed one). An unlisted value snaps to the nearest stop first.
    private int step(int[] stops, String key, int fallback, int dir) {
        int current;
        // A missing key parses the fallback, and a non-numeric value also falls back. So "85" or
        // "abc" on OPACITY both start from 85.
        try { current = Integer.parseInt(cfg.get(key, "" + fallback)); }
        catch (NumberFormatException e) { current = fallback; }
        // Snapping and stepping happen in the same press. A stored 80 snaps to 85 (5 away, against
        // 10 for 70), and dir +1 then writes 100, so 85 is skipped.
        int best = 0;
        for (int i = 0; i < stops.length; ++i) {
            // Strict < keeps the earlier, lower stop when two stops are equally near.
            if (Math.abs(stops[i] - current) < Math.abs(stops[best] - current)) best = i;
        }
        // Unlike the language and touch steppers, this clamps at both ends instead of wrapping: a
        // step right from 100 on OPACITY stays at 100.
        return stops[Math.max(0, Math.min(stops.length - 1, best + dir))];
    }

    private void showSettings() {
        String lang = cfg.get(KEY_LANGUAGE, "");
        // A language not in the list is shown as "Default".
        langRow.show(LANGUAGES[index(LANGUAGES, lang)][1], true);
        swapRow.show(on(KEY_SWAP) ? "On" : "Off", on(KEY_SWAP));
        muteRow.show(on(KEY_MUTE) ? "On" : "Off", on(KEY_MUTE));

        String show = cfg.get(KEY_TOUCH_SHOW, "1");
        // The touch row reads as active for every mode except "0", "Off".
        touchRow.show(TOUCH[index(TOUCH, show)][1], !show.equals("0"));
        boolean drawn = !show.equals("0");
        // The stored number is shown as is, not snapped to a stop, until the next step rewrites
        // it.
        opacityRow.show(cfg.get(KEY_TOUCH_OPACITY, "85") + "%", drawn);
        sizeRow.show(cfg.get(KEY_TOUCH_SIZE, "100") + "%", drawn);

        // Whatever is not part of one of the settings above, untouched.
        folderText.setText("Data folder: " + data.root.getAbsolutePath()
            + "\nOther lines of config.txt, kept as they are. "
            + "A line for a setting above is replaced by that setting.");
        // Setting this text rewrites the editor, so showSettings must not run while the user has
        // unsaved typing in it.
        advancedText.setText(cfg.otherText());
    }

    private void showPads() {
        if (padValue == null) return; // in-game page has no controller rows
        List<String> names = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Virtual devices and devices with no controller number are left out, so the built-in
            // keys and touch screen never count as a pad.
            if (d == null || d.isVirtual() || d.getControllerNumber() <= 0) continue;
            int s = d.getSources();
            // The whole source mask must match, not just any shared bit.
            boolean pad = (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            // List each controller name once.
            if (pad && !names.contains(d.getName())) names.add(d.getName());
        }
        if (names.isEmpty()) {
            // Without a pad the touch controls answer, unless the user switched
            // them off: then say that.
            boolean touch = cfg == null || !"0".equals(cfg.get(KEY_TOUCH_SHOW, "1"));
            // With cfg not yet loaded, touch controls count as on, matching the "1" default.
            padValue.setText(touch
                ? "None \u00b7 touch controls"
                : "None \u00b7 touch controls are off in Settings");
            dot(padDot, touch ? Ui.FAINT : Ui.GOLD);
        } else {
            padValue.setText(String.join(", ", names));
            dot(padDot, Ui.GREEN);
        }
        // The key hints show only while a pad is connected.
        hints.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showChip() {
        if (chipValue == null) return; // in-game page has no chip row
        chipValue.setText(ChipInfo.soc() + (gpu != null ? " \u00b7 " + gpu : ""));
    }

    private void showHeat() {
        if (heatValue == null) return;
        int clamped = Math.max(0, Math.min(HEAT.length - 1, thermal));
        // -1 means the phone did not answer, which is worth saying rather than
        // printing "Cool".
        heatValue.setText(thermal < 0 ? "Unknown" : HEAT[clamped]);
        // Levels 0 and 1 share the first dot color, 2 the second, 3 and up the third. Unknown (-1)
        // clamps to 0 and takes the first color.
        dot(heatDot, clamped <= 1 ? Ui.GREEN : clamped == 2 ? Ui.GOLD : Ui.RED);
    }

    /** The Game Mode as the phone reports it, null where it cannot be asked. */
    private String gameMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        GameManager gm = getSystemService(GameManager.class);
        if (gm == null) return null;
        switch (gm.getGameMode()) {
            case GameManager.GAME_MODE_STANDARD: return "Standard";
            case GameManager.GAME_MODE_PERFORMANCE: return "Performance";
            case GameManager.GAME_MODE_BATTERY: return "Battery";
            case GameManager.GAME_MODE_CUSTOM: return "Custom";
            default: return null;
        }
    }

    private void showNote() {
        String mode = gameMode();
        note.setText((mode != null ? "Game mode: " + mode + ". " : "")
            + "Some phones hold CPU clocks low for apps outside the system's game list: " +
            "if the frame rate stays low while cool, add this app there.");
    }

    private void saveAndShow() {
        // Typed editor lines are folded in first: showSettings rewrites the editor.
        saveAdvanced();
        save();
        showSettings();
        // showPads runs again because the touch setting changes the controller row's text and dot.
        showPads();
    }

    /** Write config.txt; warn (don't crash) if the data folder is read-only. */
    private boolean save() {
        try {
            cfg.save();
            return true;
        } catch (IOException e) {
            Toast.makeText(this, "Could not write " + CONFIG_FILE + ": " + e.getMessage(),
                Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /** Fold the free-text editor back into the config, preserving other keys. */
    private void saveAdvanced() {
        String text = advancedText.getText().toString();
        if (text.equals(cfg.otherText())) return; // nothing typed: don't rewrite
        // Only changed text is written back, so opening and closing the panel does not rewrite
        // config.txt.
        cfg.setOtherText(text);
        save();
        advancedText.setText(cfg.otherText()); // show what actually stuck
    }

    private void requestAccess() {
        try {
            // This opens the per-app access page directly; the catch falls back to the general
            // list of apps.
            startActivity(new Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /** START: only when the game data is complete. */
    private void startGame() {
        // cfg is null while the first-run layer is up, before any refresh() has loaded it.
        if (cfg == null) return;
        if (!data.ready()) {
            Toast.makeText(this, "The game data is incomplete: the list on the left says what is missing.",
                Toast.LENGTH_LONG).show();
            return;
        }
        // Text typed in the open editor is folded in before launch, so it is part of what runs.
        if (panelLayer.getVisibility() == View.VISIBLE) saveAdvanced();
        // Make an untouched config declare its profile too, so what is on screen
        // is what runs rather than what the compiled default would do.
        if (!cfg.values.containsKey(KEY_PROFILE)) cfg.setProfile(cfg.profile());
        // If config.txt cannot be written, the game is not started with settings that differ from
        // the screen.
        if (!save()) return;
        startActivity(new Intent(this, NativeActivity.class));
        // The launcher leaves the back stack once the game starts.
        finish();
    }

    // ---------- In-game page ----------

    private void buildIngame() {
        // Opaque background, screen kept on.
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This page skips the full data check and only picks the folder, then loads config.txt
        // from it. data stays null on this path.
        cfg = Config.load(new File(DataCheck.chooseRoot(this), CONFIG_FILE));

        FrameLayout scrim = new FrameLayout(this);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(14), dp(22), dp(16));
        // Slightly translucent card surface.
        card.setBackground(Ui.rect(this, Ui.alpha(Ui.PANEL, 0xF0), Ui.LINE, 1, 20));
        card.setElevation(dp(16));

        // Title, then the rows.
        card.addView(Ui.text(this, "\u8bbe\u7f6e", 24, Ui.TEXT, true));
        TextView sub = Ui.text(this, "BAYONETTA 3 \u00b7 Android", 12, Ui.MUTED, false);
        sub.setPadding(0, dp(2), 0, dp(10));
        card.addView(sub);

        final String[] K_FPS = {"30", "40", "60"};
        final String[] K_RES = {"1280x720", "1600x900", "1920x1080"};

        Ui.Row rFps = new Ui.Row(this, "\u5e27\u7387", "\u4e0a\u9650 \u00b7 \u4e0b\u6b21\u542f\u52a8\u6e38\u620f\u751f\u6548");
        Ui.Row rRes = new Ui.Row(this, "\u5206\u8fa8\u7387", "\u6e32\u67d3\u5c3a\u5bf8 \u00b7 \u4e0b\u6b21\u542f\u52a8\u6e38\u620f\u751f\u6548");
        Ui.Row rUw = new Ui.Row(this, "\u5c4f\u5e55",
            "\u81ea\u9002\u5e94\uff1a\u94fa\u6ee1\u5168\u5c4f\u3001UI \u4e0d\u88ab\u62c9\u4f38 \u00b7 \u4e0b\u6b21\u542f\u52a8\u6e38\u620f\u751f\u6548");

        Runnable refresh = new Runnable() { public void run() {
            rFps.show(cfg.get("NX_FPS_CAP", "60") + " fps", true);
            rRes.show(cfg.get("resolution", "1280x720"), true);
            rUw.show("1".equals(cfg.get("NX_ULTRAWIDE", "")) ? "\u81ea\u9002\u5e94" : "16:9", true);
        }};

        rFps.stepper = dir -> {
            String cur = cfg.get("NX_FPS_CAP", "60");
            int idx = 0;
            // A stored cap not in K_FPS starts from index 0. From "45", a step right gives 40 and
            // a step left wraps to 60.
            for (int i = 0; i < K_FPS.length; ++i) if (K_FPS[i].equals(cur)) idx = i;
            String v = K_FPS[(idx + dir + K_FPS.length) % K_FPS.length];
            cfg.set("NX_FPS_CAP", v);
            // The frame cap and the profile are written together so the home screen's profile row
            // agrees with the cap: 30 is saver, 40 is balanced, and anything else (60) is
            // unlocked.
            cfg.set(KEY_PROFILE, v.equals("30") ? "saver" : v.equals("40") ? "balanced" : "unlocked");
            save(); refresh.run();
        };
        rRes.stepper = dir -> {
            String cur = cfg.get("resolution", "1280x720");
            int idx = 0;
            for (int i = 0; i < K_RES.length; ++i) if (K_RES[i].equals(cur)) idx = i;
            // Same wrap as the frame cap; a resolution not in K_RES starts from 1280x720's slot.
            cfg.set("resolution", K_RES[(idx + dir + K_RES.length) % K_RES.length]);
            save(); refresh.run();
        };
        rUw.stepper = dir -> {
            // Only the exact value "1" counts as on here; the toggle writes "1" or null.
            cfg.set("NX_ULTRAWIDE", "1".equals(cfg.get("NX_ULTRAWIDE", "")) ? null : "1");
            save(); refresh.run();
        };
        refresh.run();

        // Small gap between rows.
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rlp.bottomMargin = dp(6);
        card.addView(rFps, rlp); card.addView(rRes, rlp); card.addView(rUw, rlp);

        // Actions: continue (primary) and quit.
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, dp(4), 0, 0);
        TextView resume = Ui.button(this, "\u7ee7\u7eed\u6e38\u620f", true);
        resume.setOnClickListener(v -> finish());
        TextView quit = Ui.button(this, "\u9000\u51fa\u6e38\u620f", false);
        // finishAffinity closes this task's activities, and killProcess then ends the whole
        // process, not just this page.
        quit.setOnClickListener(v -> { finishAffinity(); android.os.Process.killProcess(
            android.os.Process.myPid()); });
        // Equal-weight row, generous hit targets.
        actions.addView(resume, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1);
        qlp.leftMargin = dp(12);
        actions.addView(quit, qlp);
        card.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The card scrolls on small screens, capped at 620dp wide.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
            dp(620), WRAP_CONTENT);
        scroll.addView(card, slp);
        // Centered with a small margin above and below.
        FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(
            dp(620), WRAP_CONTENT, Gravity.CENTER);
        center.topMargin = dp(8);
        center.bottomMargin = dp(8);
        scrim.addView(scroll, center);
        setContentView(scrim);
        hideBars();
        // Opening focus is the first row, not the destructive default choice: a
        // pad that opens this page could press A on "quit".
        rFps.requestFocus();
    }

    private void openPanel() {
        if (cfg == null) return; // config not loaded yet
        panelLayer.setVisibility(View.VISIBLE);
        // The panel starts one full width off screen to the right and slides to 0.
        panel.setTranslationX(dp(460));
        panel.animate().translationX(0).setDuration(180).start();
        // Blur the art behind the panel where supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The blur applies to the art only; the text layers above it stay sharp.
            art.setRenderEffect(RenderEffect.createBlurEffect(dp(14), dp(14), Shader.TileMode.CLAMP));
        }
        langRow.requestFocus();
    }

    private void closePanel() {
        if (panelLayer.getVisibility() != View.VISIBLE) return;
        // Closing always folds the editor text back in, whether by Done, Back, B, Y or the scrim.
        saveAdvanced();
        hideKeyboard();
        panel.animate().translationX(dp(460)).setDuration(150)
             .withEndAction(() -> panelLayer.setVisibility(View.GONE)).start();
        // The blur is cleared at once; the slide-out still runs for 150 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) art.setRenderEffect(null);
        start.requestFocus();
    }

    private void hideKeyboard() {
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Back on the in-game page only finishes; onPause has already saved the values.
        if (ingame) { finish(); return; }
        if (panelLayer.getVisibility() == View.VISIBLE) closePanel();
        else super.onBackPressed();
    }

    /**
     * Pad keys on the home screen: A activates the focused control, B closes
     * the panel or leaves, Y opens or closes the settings, START starts the
     * game and L1/R1 step through the profiles.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // The in-game page keeps the platform's own key handling, so A and B act as they do on any
        // view.
        if (ingame) return super.dispatchKeyEvent(e);
        int code = e.getKeyCode();
        // Both key down and key up are consumed for the keys below; the action runs on up only.
        // This keeps the framework from also acting on the down.
        boolean up = e.getAction() == KeyEvent.ACTION_UP;
        switch (code) {
            case KeyEvent.KEYCODE_BUTTON_Y:
                // Y: open or close the settings panel.
                if (up && home.getVisibility() == View.VISIBLE) {
                    if (panelLayer.getVisibility() == View.VISIBLE) closePanel();
                    else openPanel();
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                if (up && home.getVisibility() == View.VISIBLE) startGame();
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
                // Step through the profiles without reaching for the screen.
                if (up && cfg != null && home.getVisibility() == View.VISIBLE) {
                    int n = PROFILES.length;
                    int at = 0;
                    for (int i = 0; i < n; ++i)
                        if (PROFILES[i][0].equals(cfg.profile())) at = i;
                    // Clamped rather than wrapped: L1 on the first profile stays there. With at 0
                    // and L1, max(0, -1) = 0.
                    at = Math.max(0, Math.min(n - 1, at + (code == KeyEvent.KEYCODE_BUTTON_L1 ? -1 : 1)));
                    setProfile(PROFILES[at][0]);
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
                // The down press is swallowed so a focused view does not also click on it.
                if (!up) return true;
                View focused = getCurrentFocus();
                // In touch mode or without focus, A first moves focus to a
                // control: the focused one, or the obvious one for the layer.
                if (focused == null || root.isInTouchMode()) {
                    View target = firstRun.getVisibility() == View.VISIBLE
                        ? firstRun.findViewWithTag("grant") : start;
                    // In touch mode, the first A press only moves focus and clicks nothing. A
                    // focus that is no longer visible is replaced by the layer's obvious control.
                    if (focused == null || !focused.isShown()) target.requestFocusFromTouch();
                    else focused.requestFocusFromTouch();
                } else if (focused instanceof EditText) {
                    // On a text field A opens the keyboard.
                    getSystemService(InputMethodManager.class)
                        .showSoftInput(focused, 0);
                } else {
                    // Otherwise A clicks the focused control.
                    focused.performClick();
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
                // B on the home screen sends the task to the background instead of finishing the
                // launcher.
                if (up && panelLayer.getVisibility() == View.VISIBLE) closePanel();
                else if (up) moveTaskToBack(true);
                return true;
            default:
                return super.dispatchKeyEvent(e);
        }
    }

    private void loadArt() {
        new Thread(() -> {
            Bitmap bmp = null;
            try (InputStream in = getAssets().open("launcher/background.jpg")) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (IOException ignored) {}
            // A missing or undecodable asset leaves the art view empty; the scrims still draw over
            // the window background.
            if (bmp != null) {
                final Bitmap fin = bmp;
                // setImageBitmap runs on the main thread via ui; decoding stays on the worker.
                ui.post(() -> art.setImageBitmap(fin));
            }
        }, "art").start();
    }

    // ---------- Bug report ----------

    /**
     * The report as plain text: app, android, SoC and GPU, the raw thermal
     * status the phone quoted, and what this screen was showing. Built on the
     * UI thread so nothing read out of a View needs locking; the files are
     * read on the worker below.
     */
    private String report() {
        StringBuilder sb = new StringBuilder();
        String version = "?";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode is used so the full version code is reported, not the truncated
            // int form.
            version = pi.versionName + " (" + pi.getLongVersionCode() + ")";
        } catch (Exception ignored) {}
        sb.append("Bayonetta 3 Recomp: launcher report, ")
          .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date()))
          .append('\n');
        sb.append("app: ").append(version).append('\n');
        sb.append("android: ").append(Build.VERSION.RELEASE)
          .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("soc: ").append(ChipInfo.soc()).append('\n');
        sb.append("gpu: ").append(gpu != null ? gpu : "?").append('\n');
        sb.append("abi: ")
          .append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?").append('\n');
        sb.append("cpus: ").append(Runtime.getRuntime().availableProcessors()).append('\n');
        // The raw status number is written: -1 when nothing was read, else the PowerManager value.
        sb.append("thermal status: ").append(thermal).append('\n');
        String mode = gameMode();
        sb.append("game mode: ").append(mode != null ? mode : "unsupported").append('\n');
        sb.append("all-files access: ").append(allFilesAccess()).append('\n');
        if (data != null) {
            sb.append("data folder: ").append(data.root)
              .append(data.ready() ? " (ready)" : " (incomplete)").append('\n');
            for (DataCheck.Item m : data.missing)
                sb.append("  missing: ").append(m.path).append('\n');
            sb.append("pipeline cache: ").append(data.cacheFiles)
              .append(" file(s), ").append(DataCheck.size(data.cacheBytes)).append('\n');
        }
        if (cfg != null) sb.append("profile: ").append(cfg.profile()).append('\n');
        // padValue exists only on the home layout; reports are started only from its buttons and
        // the panel.
        sb.append("controllers: ").append(padValue.getText()).append('\n');
        return sb.toString();
    }

    /**
     * Zips the report with the tail of nx.log and config.txt and hands the
     * one archive to the share sheet.
     */
    private void shareReport() {
        String text = report();
        // The folder is captured on the UI thread before the worker starts, because refresh() can
        // replace data while the zip is being written.
        File root = data != null ? data.root : null;
        Toast.makeText(this, "Preparing the report\u2026", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File dir = SupportProvider.dir(this);
            // Earlier reports in the share folder are deleted first, so only the newest zip is
            // left there to share.
            File[] old = dir.listFiles();
            if (old != null) for (File f : old) f.delete();
            // mkdirs runs after the cleanup, so the folder exists even on the first report.
            dir.mkdirs();
            // The stamp has minute resolution. Two reports in the same minute share a name, but
            // the earlier one is deleted by then.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
            File zip = new File(dir, "bayonetta3-report-" + stamp + ".zip");
            String error = null;
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("chip-and-app.txt"));
                // The report text is always written as UTF-8, whatever the platform default
                // charset.
                out.write(text.getBytes("UTF-8"));
                out.closeEntry();
                if (root != null) {
                    // At most the last 24 MB of the log and 1 MB of the config.
                    addTail(out, new File(root, LOG_FILE), 24L << 20);
                    addTail(out, new File(root, CONFIG_FILE), 1L << 20);
                }
            } catch (IOException e) {
                error = e.getMessage();
            }
            final String fail = error;
            ui.post(() -> {
                if (fail != null) {
                    Toast.makeText(this, "Could not make the report: " + fail,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                // zip is final for the lambda; the URI is made only after the archive is closed.
                Uri uri = SupportProvider.uri(zip);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/zip");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_SUBJECT, "Bayonetta 3 Recomp bug report");
                share.putExtra(Intent.EXTRA_TEXT, "What happened, and what you were doing:\n\n");
                // ClipData carries the read grant to the chosen app.
                share.setClipData(ClipData.newRawUri(zip.getName(), uri));
                // The flag grants read access only for the URI carried by the intent and its
                // ClipData.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Send the bug report"));
            });
        }, "report").start();
    }

    /** Copy at most maxBytes from the end of file, as one zip entry. */
    private static void addTail(ZipOutputStream out, File file, long maxBytes) throws IOException {
        // A missing file adds no entry at all, not an empty one.
        if (!file.isFile()) return;
        out.putNextEntry(new ZipEntry(file.getName()));
        try (FileInputStream in = new FileInputStream(file)) {
            // Only the tail is copied. For a 30 MB log with a 24 MB cap, the first 6 MB are
            // skipped; a file under the cap is copied whole.
            long skip = Math.max(0L, file.length() - maxBytes);
            while (skip > 0) {
                // skip may move fewer bytes than asked, so it is repeated until the count reaches
                // zero.
                long done = in.skip(skip);
                // If skip stalls, the copy starts from wherever the stream stands, so the entry
                // holds more than maxBytes.
                if (done <= 0) break; // skip made no progress
                skip -= done;
            }
            // 64 << 10 is a 65,536-byte copy buffer.
            byte[] buf = new byte[64 << 10];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        out.closeEntry();
    }
}
