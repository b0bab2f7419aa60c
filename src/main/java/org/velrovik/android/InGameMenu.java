/*
 * Builds a dimmed full-screen overlay with a scrollable settings panel and keeps it in step with
 * the stored launch settings. Each row holds a fixed label followed by choice buttons, which
 * refresh() tears down and rebuilds from LaunchConfig and the touch_controls preferences after
 * every change, so the highlighted button always mirrors stored state. Choice handlers save the
 * value, push live cvars or callbacks through Native, then call refresh(). open() and close()
 * toggle visibility and report it through Native.shown, and onKey maps controller buttons while
 * the panel is open. Render scale changes are only stored, and restart() relaunches the process.
 */
package org.velrovik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * In-game settings overlay: frame rate, frame generation, FSR, touch controls and
 * resolution, usable by touch and controller. It opens on the left or right side.
 * Every change is applied immediately - only the render scale needs the restart button.
 */
final class InGameMenu {
  /**
   * Callbacks into the running game; every live change made from the menu reaches the engine only
   * through this interface.
   */
  interface Native {
    boolean setCvar(String name, String value);

    /** Called after the fps mode changed. */
    void fpsModeChanged(int fpsMode);

    void touchControlsChanged(boolean enabled);

    /** Menu opened/closed. */
    void shown(boolean shown);
  }

  private final Activity activity;
  private final Native nativeSide;
  private final FrameLayout overlay;
  private final LinearLayout panel;
  /**
   * In each row, child 0 is the label and children 1 onward are the current choice buttons; fill()
   * and open() rely on that layout.
   */
  private final LinearLayout fpsRow, fgRow, aaRow, upscalerRow, touchRow, touchOpacityRow, touchSizeRow, scaleRow;
  private final TextView scaleNote, fgNote;
  private final Button restartButton;
  /**
   * Render scale at construction time; refresh() compares against it to decide whether the restart
   * button and the restart note appear.
   */
  private final int startScale;
  private final boolean startMsaa;
  /**
   * Guards close() so that Native.shown(false) fires once per opening.
   */
  private boolean open;

  InGameMenu(Activity activity, ViewGroup root, int startScale, Native nativeSide) {
    this.activity = activity;
    this.nativeSide = nativeSide;
    this.startScale = startScale;
    startMsaa = LaunchConfig.msaa(activity);

    overlay = new FrameLayout(activity);
    overlay.setBackgroundColor(Color.argb(90, 0, 0, 0));
    overlay.setVisibility(View.GONE);
    // A tap on the dimmed area outside the panel closes the menu.
    overlay.setClickable(true);
    overlay.setOnClickListener(view -> close());

    panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(14);
    panel.setPadding(pad, pad, pad, pad);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.argb(235, 20, 22, 28));
    bg.setCornerRadius(dp(14));
    bg.setStroke(dp(1), Color.argb(255, 70, 76, 90));
    panel.setBackground(bg);
    panel.setClickable(true); // swallow clicks

    TextView title = text("Settings", 20, Color.WHITE);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    panel.addView(title);

    // Rows stack in the order row() is called, because row() adds itself to the panel; each note
    // is added right after the row it explains.
    fpsRow = row("Frame rate");
    fgRow = row("Frame generation");
    fgNote = note();
    panel.addView(fgNote);
    upscalerRow = row("FSR upscaling");
    touchRow = row("Touch controls");
    touchOpacityRow = row("Touch opacity");
    touchSizeRow = row("Touch size");
    scaleRow = row("Resolution");
    aaRow = row("Anti-aliasing");
    // This row is built and refreshed like the others but is never made visible here.
    aaRow.setVisibility(View.GONE);
    scaleNote = note();
    panel.addView(scaleNote);

    LinearLayout actions = new LinearLayout(activity);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setPadding(0, dp(10), 0, 0);
    restartButton = choice("Restart now", false);
    restartButton.setOnClickListener(view -> restart());
    Button closeButton = choice("Close", false);
    closeButton.setOnClickListener(view -> close());
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, dp(44), 1f);
    ap.setMargins(dp(2), 0, dp(2), 0);
    actions.addView(restartButton, ap);
    actions.addView(closeButton, new LinearLayout.LayoutParams(ap));
    panel.addView(actions);

    ScrollView scroll = new ScrollView(activity);
    scroll.addView(panel);
    // These params belong to the ScrollView, the panel's parent; open() later rewrites their
    // gravity to choose the side.
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(dp(430), ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.START | Gravity.CENTER_VERTICAL);
    lp.setMargins(dp(16), dp(16), dp(16), dp(16));
    overlay.addView(scroll, lp);
    root.addView(overlay, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Fills all rows once so the panel is complete before the first open().
    refresh();
  }

  boolean isOpen() {
    return open;
  }

  /** Opens the panel on the right or the left side. */
  void open(boolean rightSide) {
    // Reposition the panel on the requested side (animated).
    View panelParent = (View) panel.getParent();
    // The casts assume the panel's parent is the ScrollView that the constructor placed in a
    // FrameLayout.
    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) panelParent.getLayoutParams();
    flp.gravity = (rightSide ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
    panelParent.setLayoutParams(flp);

    refresh();
    overlay.setVisibility(View.VISIBLE);
    overlay.bringToFront();
    // The panel slides 60 dp in from the side it opens on while it fades in over 160 ms.
    float startX = rightSide ? dp(60) : -dp(60);
    panelParent.setTranslationX(startX);
    panelParent.setAlpha(0f);
    panelParent.animate().translationX(0).alpha(1f).setDuration(160).start();
    open = true;
    // Child 1 is the first choice button after the label, which gives a controller a starting
    // focus target.
    View first = fpsRow.getChildAt(1);
    if (first != null) first.requestFocus();
    nativeSide.shown(true);
  }

  void close() {
    if (!open) {
      return;
    }
    overlay.setVisibility(View.GONE);
    open = false;
    nativeSide.shown(false);
  }

  /** Controller keys for the open panel: B/Back/Escape/Start close it, A clicks the focused choice. */
  boolean onKey(KeyEvent event) {
    int code = event.getKeyCode();
    if (code == KeyEvent.KEYCODE_BUTTON_START || code == KeyEvent.KEYCODE_BUTTON_B
        || code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
      // Both the down and the up event are consumed, so the game sees neither half; the action
      // runs only on release.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        close();
      }
      return true;
    }
    if (code == KeyEvent.KEYCODE_BUTTON_A) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        View focused = overlay.findFocus();
        if (focused != null) {
          focused.performClick();
        }
      }
      return true;
    }
    return false; // D-pad/stick -> framework focus navigation takes over
  }

  // --- settings logic ---

  private void setFpsMode(int mode) {
    // The mode is stored first so that refresh() reads the new value.
    LaunchConfig.setFpsMode(activity, mode);
    applyFpsMode(mode);
    refresh();
  }

  /** The live consequences of an fps mode: the cvars, then the native callback. */
  private void applyFpsMode(int mode) {
    // For example, mode 2 sends a cap and vsync of 60, frame generation false and a 15000 us
    // vblank hold; mode 3 differs only in frame generation true and a hold of 0.
    boolean sixty = LaunchConfig.sixty(mode);
    nativeSide.setCvar("gpu_swap_fps_cap", sixty ? "60" : "30");
    nativeSide.setCvar("android_affinity_mode", sixty ? "2" : "5");
    nativeSide.setCvar("rb2_vsync_hz", sixty ? "60" : "30");
    nativeSide.setCvar("gpu_frame_generation", LaunchConfig.frameGeneration(mode) ? "true" : "false");
    // vblank hold only at 60 fps without frame generation.
    boolean holdVblank = sixty && !LaunchConfig.frameGeneration(mode);
    nativeSide.setCvar("gpu_vblank_hold_us", holdVblank ? "15000" : "0");
    nativeSide.fpsModeChanged(mode);
  }

  private void setFsr(boolean on) {
    LaunchConfig.setFsr(activity, on);
    // FSR on sends 2 and off sends 1.
    nativeSide.setCvar("present_effect_live", on ? "2" : "1");
    refresh();
  }

  private void setTouchControls(boolean on) {
    activity.getSharedPreferences("touch_controls", Context.MODE_PRIVATE).edit()
        .putBoolean("enabled", on).apply();
    nativeSide.touchControlsChanged(on);
    refresh();
  }

  private void setTouchStyle(String key, int value) {
    activity.getSharedPreferences("touch_controls", Context.MODE_PRIVATE).edit()
        .putInt(key, value).apply();
    nativeSide.touchControlsChanged(activity.getSharedPreferences("touch_controls", Context.MODE_PRIVATE)
        .getBoolean("enabled", true));
    refresh();
  }

  private void setMsaa(boolean on) {
    // Only stored; nothing is sent to the native side.
    LaunchConfig.setMsaa(activity, on);
    refresh();
  }

  private void setScale(int pct) {
    // Only stored; refresh() then shows the restart button, because the value now differs from
    // startScale.
    LaunchConfig.setRenderScale(activity, pct);
    refresh();
  }

  /** Apply changes that need a fresh process (e.g. render scale). */
  private void restart() {
    // Relaunches LauncherActivity with the "play" extra in a cleared task, then ends this activity
    // before the process is killed.
    Intent i = new Intent(activity, LauncherActivity.class);
    i.putExtra("play", true);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity.startActivity(i);
    activity.finish();
    // Kill explicitly so the relaunch starts in a fresh process.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  // --- UI building ---

  private void refresh() {
    int fpsMode = LaunchConfig.fpsMode(activity);
    boolean fsr = LaunchConfig.fsr(activity);
    int scale = LaunchConfig.renderScale(activity);
    boolean sixty = LaunchConfig.sixty(fpsMode);
    boolean fg = LaunchConfig.frameGeneration(fpsMode);

    // The handlers capture fg and sixty from this rebuild, and these stay current because every
    // setter calls refresh() again. The frame rate row has one 60 button, always selected, which
    // keeps the current frame generation choice.
    fill(fpsRow, new String[] {"60"}, 0,
        i -> setFpsMode(modeFor(true, fg)));
    // Index 0 is On: at 60 fps, On maps to mode 3 and Off to mode 2.
    fill(fgRow, new String[] {"On", "Off"}, fg ? 0 : 1,
        i -> setFpsMode(modeFor(sixty, i == 0)));
    float displayHz = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
    String fgInfo;
    // Below 100 Hz the note adds the current rate; a 60 Hz screen shows "screen at 60 Hz now".
    if (fpsMode == 3) { // 60 fps + frame generation
      fgInfo = "60 fps game + a generated frame after each: 120 shown on a 120 Hz screen"
          + (displayHz < 100f
              ? " (screen at " + Math.round(displayHz) + " Hz now: enable 120 Hz in the system display settings)."
              : ".");
    } else if (fpsMode == 2) { // 60 fps
      fgInfo = "Real 60 fps, no generated frames.";
    } else if (fpsMode == 0) { // 30 fps + frame generation
      fgInfo = "30 fps game, every second frame generated: 60 shown, coolest smooth option.";
    } else {
      fgInfo = "Locked 30 fps, no generated frames.";
    }
    fgNote.setText(fgInfo);
    // index 0 = FSR on, index 1 = off
    fill(upscalerRow, new String[] {"On", "Off"}, fsr ? 0 : 1, i -> setFsr(i == 0));

    // The defaults are enabled true, opacity 75 and size 100, and each of these values appears in
    // its choice array.
    boolean touch = activity.getSharedPreferences("touch_controls", Context.MODE_PRIVATE).getBoolean("enabled", true);
    fill(touchRow, new String[] {"On", "Off"}, touch ? 0 : 1, i -> setTouchControls(i == 0));
    int touchOp = activity.getSharedPreferences("touch_controls", Context.MODE_PRIVATE).getInt("opacity", 75);
    int touchSz = activity.getSharedPreferences("touch_controls", Context.MODE_PRIVATE).getInt("size", 100);
    int[] opChoices = {40, 60, 75, 100};
    int[] szChoices = {75, 100, 125};
    // A stored value that is not among the choices gives index -1, so no button is highlighted;
    // the handler stores opChoices[i], so index 2 stores 75.
    fill(touchOpacityRow, labels(opChoices), indexOf(opChoices, touchOp), i -> setTouchStyle("opacity", opChoices[i]));
    fill(touchSizeRow, labels(szChoices), indexOf(szChoices, touchSz), i -> setTouchStyle("size", szChoices[i]));

    int[] scales = LaunchConfig.RENDER_SCALES;
    fill(scaleRow, labels(scales), indexOf(scales, scale), i -> setScale(scales[i]));

    boolean msaa = LaunchConfig.msaa(activity);
    fill(aaRow, new String[] {"2x MSAA", "Off"}, msaa ? 0 : 1, i -> setMsaa(i == 0));

    // Only the render scale is compared with its start value, because the other settings apply
    // live.
    boolean scaleChanged = scale != startScale;

    scaleNote.setText(LaunchConfig.renderSize(scale)
        + (scale == 100 ? " (native)" : "")
        + (scaleChanged ? "  -  resolution applies after a restart (unsaved progress is lost)" : "")
        + "\nLower resolution = cooler and faster.");
    restartButton.setVisibility(scaleChanged ? View.VISIBLE : View.GONE);
  }

  /**
   * For example, {75, 100, 125} becomes "75%", "100%", "125%".
   */
  private static String[] labels(int[] values) {
    String[] out = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      out[i] = values[i] + "%";
    }
    return out;
  }

  /**
   * Returns -1 when needle is absent, and fill() treats that as no selection.
   */
  private static int indexOf(int[] values, int needle) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == needle) {
        return i;
      }
    }
    return -1;
  }

  /** A labeled row: the label stays, the options are swapped in after it. */
  private LinearLayout row(String label) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(8), 0, 0);
    row.addView(text(label, 14, Color.rgb(200, 205, 215)),
        new LinearLayout.LayoutParams(dp(128), ViewGroup.LayoutParams.WRAP_CONTENT));
    panel.addView(row);
    return row;
  }

  private interface Pick {
    void on(int index);
  }

  /**
   * Keeps the label at index 0 and replaces every button. Button i is child i + 1, so focus
   * returns to the same position as long as the new row still has that many buttons.
   */
  private void fill(LinearLayout row, String[] labels, int selected, Pick pick) {
    int focusedBefore = -1;
    for (int i = 1; i < row.getChildCount(); i++) { // keep focus across rebuilds
      if (row.getChildAt(i).hasFocus()) {
        focusedBefore = i - 1;
      }
    }
    while (row.getChildCount() > 1) {
      row.removeViewAt(1);
    }
    for (int i = 0; i < labels.length; i++) {
      Button b = choice(labels[i], i == selected);
      final int index = i;
      b.setOnClickListener(view -> pick.on(index));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1f);
      lp.setMargins(dp(2), 0, dp(2), 0);
      row.addView(b, lp);
      if (i == focusedBefore) {
        b.requestFocus();
      }
    }
  }

  private Button choice(String label, boolean selected) {
    Button b = new Button(activity);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    b.setPadding(dp(4), 0, dp(4), 0);
    // Reset the default minimum size so several buttons fit into one row.
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setMinHeight(0);
    b.setMinimumHeight(0);
    b.setTextColor(selected ? Color.BLACK : Color.WHITE);
    b.setFocusable(true);
    StateListDrawable sld = new StateListDrawable();
    int fill = selected ? Color.rgb(110, 200, 245) : Color.rgb(48, 54, 66);
    // The focused button additionally gets a white border, so focus is visible
    // beyond the color alone.
    sld.addState(new int[] {android.R.attr.state_focused},
        shape(selected ? Color.rgb(140, 220, 255) : Color.rgb(70, 80, 100), Color.WHITE));
    sld.addState(new int[] {android.R.attr.state_pressed}, shape(Color.rgb(90, 100, 120), 0));
    sld.addState(new int[] {}, shape(fill, 0));
    b.setBackground(sld);
    // Removes the platform's press elevation animation, so the button keeps only the drawable
    // states above.
    b.setStateListAnimator(null);
    return b;
  }

  private GradientDrawable shape(int color, int borderColor) {
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(color);
    gd.setCornerRadius(dp(8));
    // A color of 0, fully transparent, means no border.
    if (borderColor != 0) {
      gd.setStroke(dp(2), borderColor);
    }
    return gd;
  }

  /** Maps the two toggles back to the fps mode number. */
  private static int modeFor(boolean sixty, boolean frameGen) {
    // The four modes are 0 for 30 fps with frame generation, 1 for 30 fps, 2 for 60 fps and 3 for
    // 60 fps with frame generation.
    if (sixty) {
      return frameGen ? 3 : 2;
    }
    return frameGen ? 0 : 1;
  }

  private TextView text(String s, int sp, int color) {
    TextView t = new TextView(activity);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    return t;
  }

  private TextView note() {
    TextView t = text("", 11, Color.rgb(150, 156, 170));
    // The 128 dp left padding equals the label column width, so notes line up under the buttons.
    t.setPadding(dp(128), dp(2), 0, 0);
    return t;
  }

  private int dp(int v) {
    // Converts dp to whole pixels; at a density of 2.0, dp(14) is 28 px.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
        activity.getResources().getDisplayMetrics()));
  }
}
