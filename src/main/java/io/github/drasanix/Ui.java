/*
 * Builds the app's dark-themed Android views in code: a color palette, dp conversion,
 * rounded-rectangle backgrounds, state-dependent backgrounds, text views, buttons and a settings
 * row. Every size passes through dp so it scales with screen density. rect draws one shape, and
 * states stacks several of them so focus, press and selection each look different. Row places a
 * label and optional hint beside a ‹ value › selector, and sends clicks and left/right D-pad keys
 * to a Stepper callback that must be assigned after construction.
 */
package io.github.drasanix;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    /**
     * Colors are packed ARGB ints with a fully opaque top byte; alpha() swaps that byte for
     * translucent variants.
     */
    static final int BG = 0xff0b0a14;
    static final int PANEL = 0xff13111f;
    static final int FIELD = 0xff1d1a2e;
    static final int HOVER = 0xff221e36;
    static final int LINE = 0xff2e2944;
    static final int GOLD = 0xffe8b75c;
    static final int GOLD_DIM = 0xff6e5631;
    static final int CYAN = 0xff5fe3ef;
    static final int RED = 0xffff5f7a;
    static final int TEXT = 0xfff1ecf7;
    static final int MUTED = 0xffa59fbd;
    static final int FAINT = 0xff6d6787;
    static final int GREEN = 0xff79e0a6;

    private Ui() {
    }

    static int dp(Context context, float value) {
        // Rounds the pixel size to the nearest int; at density 2.0, 2.5 dp gives 5 px and 1.5 dp
        // gives 3 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                context.getResources().getDisplayMetrics()));
    }

    static GradientDrawable rect(Context context, int fill, int stroke, float strokeDp, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        // A zero or negative width draws no border, so the stroke color is then ignored.
        if (strokeDp > 0f) {
            drawable.setStroke(dp(context, strokeDp), stroke);
        }
        return drawable;
    }

    static Drawable states(Context context, int fill, int stroke, int focusFill, int focusStroke,
                           float radiusDp) {
        // StateListDrawable uses the first entry whose states all match, so focused+selected must
        // come before focused alone, and the empty set must be last as the fallback. Focus always
        // draws a 2.5 dp CYAN border, whatever focusStroke is.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_selected},
                rect(context, focusFill, CYAN, 2.5f, radiusDp));
        drawable.addState(new int[]{android.R.attr.state_focused},
                rect(context, fill, CYAN, 2.5f, radiusDp));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                rect(context, HOVER, focusStroke, 1.5f, radiusDp));
        drawable.addState(new int[]{android.R.attr.state_selected},
                rect(context, focusFill, focusStroke, 1.5f, radiusDp));
        drawable.addState(new int[]{}, rect(context, fill, stroke, 1f, radiusDp));
        return drawable;
    }

    static TextView text(Context context, CharSequence value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        return view;
    }

    static void focusable(View view) {
        view.setFocusable(true);
        view.setClickable(true);
        // Turns off the system focus highlight so the cyan border from states() is the only focus
        // cue.
        view.setDefaultFocusHighlightEnabled(false);
    }

    /** A button of at least 48 dp, usable by touch and D-pad focus. */
    static TextView button(Context context, String label, boolean primary) {
        // Primary buttons put dark BG text on a gold fill at 16 sp; secondary ones put TEXT at 14
        // sp on a translucent panel.
        TextView button = text(context, label, primary ? 16 : 14, primary ? BG : TEXT, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 48));
        button.setMinWidth(dp(context, 48));
        button.setPadding(dp(context, 18), 0, dp(context, 18), 0);
        // Primary passes GOLD for all four colors, so only focus (cyan border) and press (HOVER
        // fill) change its look.
        button.setBackground(primary
                ? states(context, GOLD, GOLD, GOLD, GOLD, 24)
                : states(context, alpha(PANEL, 0xd8), LINE, alpha(PANEL, 0xd8), LINE, 24));
        focusable(button);
        return button;
    }

    static int alpha(int color, int alpha) {
        // Keeps the RGB bits and replaces the top byte; alpha(PANEL, 0xd8) gives 0xd813111f. alpha
        // is expected in 0 to 255.
        return (alpha << 24) | (color & 0x00ffffff);
    }

    /** Direct control row. Focus selects the entire setting; left/right step its value. */
    static final class Row extends LinearLayout {
        /**
         * Receives -1 to go back a value and +1 to go forward.
         */
        interface Stepper {
            void step(int delta);
        }

        final TextView label;
        final TextView hint;
        final TextView value;
        /**
         * Null until assigned; each handler copies it into a local once, then null-checks, so an
         * unset row ignores steps.
         */
        Stepper stepper;

        Row(Context context, String labelText, String hintText) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(context, 56));
            setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
            // The idle border is LINE with zero alpha, so only selected or pressed rows show a
            // visible LINE border.
            setBackground(states(context, alpha(FIELD, 0xb0), alpha(LINE, 0x00),
                    alpha(FIELD, 0xb0), LINE, 12));
            focusable(this);

            LinearLayout text = new LinearLayout(context);
            text.setOrientation(VERTICAL);
            label = text(context, labelText, 15, TEXT, true);
            text.addView(label);
            hint = text(context, hintText == null ? "" : hintText, 12, MUTED, false);
            hint.setPadding(0, dp(context, 4), 0, 0);
            // A null hint is GONE, not blank, so the label alone sits centered in the row.
            hint.setVisibility(hintText == null ? GONE : VISIBLE);
            text.addView(hint);
            // Zero width with weight 1 gives the text column all leftover width, pushing the
            // selector to the right edge.
            addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            LinearLayout selector = new LinearLayout(context);
            selector.setOrientation(HORIZONTAL);
            selector.setGravity(Gravity.CENTER_VERTICAL);
            TextView prev = text(context, "\u2039", 14, GOLD, true);
            prev.setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6));
            value = text(context, "", 14, GOLD, true);
            value.setGravity(Gravity.CENTER);
            value.setPadding(dp(context, 4), 0, dp(context, 4), 0);
            // A minimum width keeps the arrows from shifting as the value text changes length.
            value.setMinWidth(dp(context, 88));
            TextView next = text(context, "\u203a", 14, GOLD, true);
            next.setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6));
            selector.addView(prev);
            selector.addView(value);
            selector.addView(next);
            addView(selector, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            prev.setOnClickListener(v -> {
                Stepper current = stepper;
                if (current != null) current.step(-1);
            });
            next.setOnClickListener(v -> {
                Stepper current = stepper;
                if (current != null) current.step(1);
            });
            // Clicking the row itself, by touch or D-pad center, steps forward like the › arrow.
            setOnClickListener(v -> {
                Stepper current = stepper;
                if (current != null) current.step(1);
            });
        }

        void show(String output, boolean active) {
            value.setText(output);
            // Inactive values are drawn in MUTED instead of GOLD.
            value.setTextColor(active ? GOLD : MUTED);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            Stepper current = stepper;
            if (current != null
                    && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                current.step(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }
}
