/*
 * Builds the whole vocabulary app UI in code inside one activity, with no layout files. render()
 * throws away the view tree and rebuilds it from fields such as tab, screen, quiz, filters and
 * drafts, so nearly every action changes a field and then calls render(). The bottom tabs show
 * words, sets, quiz setup and settings. A non-empty screen swaps in a detail page such as an
 * editor, account or quiz settings, and an active quiz gets its own layout. Data lives in
 * LibraryStore, which calls back through changed() and message(). Network work runs on store.io
 * and returns to the main thread through runOnUiThread. Lifecycle methods run a periodic sync and
 * pause and save any quiz.
 */
package com.evtenia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Most state below is changed on the main thread. Background tasks started from this class, such
 * as api(), the update check and sign-out, return results through runOnUiThread before touching
 * fields or views.
 */
public final class MainActivity extends Activity implements LibraryStore.Listener {
    /**
     * Light-mode palette. The ink(), line(), muted(), soft() and canvas() methods swap in dark
     * equivalents, so views should use those methods rather than these constants directly.
     */
    static final int WHITE = 0xffffffff, INK = 0xff1f2126, LINE = 0xffe8e8e8, MUTED = 0xff737373, SOFT = 0xfff7f7f7;
    /**
     * THEMES and COLORS are parallel arrays. setThemeColor() finds a theme's index and takes
     * COLORS at the same index, and accentSurface() and themeGrid() index IOSDesign.SURFACES the
     * same way, so the three arrays must stay in the same order.
     */
    static final String[] THEMES = IOSDesign.THEMES;
    static final int[] COLORS = IOSDesign.ACCENTS;
    /**
     * LANGS and LANG_NAMES are parallel. languageName() and chooseLanguage() map between a stored
     * language tag and its display name by index, so an entry added to one array needs a matching
     * entry in the other.
     */
    static final String[] LANGS = {"en", "ko", "ja", "zh-Hans", "es", "fr", "de"}, LANG_NAMES = {"English", "한국어", "日本語", "简体中文", "Español", "Français", "Deutsch"};

    /**
     * The translation tables are filled from bundled assets in onCreate. If an asset is missing or
     * malformed, the object stays empty and t() falls back to returning the key itself.
     */
    LibraryStore store; JSONObject translations = new JSONObject(), extraTranslations = new JSONObject();
    Typeface regular, medium, semibold, bold;
    /**
     * render() recreates root each time. body is non-null only while a detail screen is built,
     * because render() clears it first and only renderDetail() assigns it. message() depends on
     * this to find an inline error label.
     */
    LinearLayout root, body, topBar, content; FrameLayout page; TextToSpeech speech;
    /**
     * The Words toolbar controls are kept as fields so refreshWordTools() can restyle them after a
     * toggle or search without a full render, which would rebuild the search box and drop the
     * keyboard.
     */
    Graphics.Shared meaningsControl, shuffleControl; EditText searchInput;
    /**
     * An empty screen means the tab pages are shown, and any other value names a detail page.
     * levelFilter and quizLevelFilter use -1 for all levels and 0–2 for a single level.
     * sectionSize 0 means no limit, shown as an empty field with the hint "All". timeLimit is
     * seconds per question, with 0 meaning off. Both sizes are restored from preferences in
     * onCreate.
     */
    String tab = "Words", screen = "", selectedGroup = "", search = "", mode = "MCQ", quizGroup = "", editorId = "", editorGroup = "", setToRename = "", loginChallenge = "", pendingEmail = "", pendingPassword = ""; int levelFilter = -1, quizLevelFilter = -1, sectionSize = 20, timeLimit = 0, accent = COLORS[0];
    /**
     * quizLevels is a bit mask: bit 0 is level 1, bit 1 is level 2, bit 2 is level 3, and 7
     * selects all three. expanded holds ids of word rows whose meaning is showing. A non-empty
     * shuffleIDs imposes a custom order on the word list. The draft fields and
     * returnToEditorAfterSet keep the word editor's text while the user detours to create a set.
     */
    boolean allShown = false, searching = false, reverseQuiz = false, editorReturnQuiz = false, restoringEditorDraft = false, themeExpanded = false; int editorLevel = 0, quizLevels = 7; final Set<String> expanded = new HashSet<>(); final List<String> shuffleIDs = new ArrayList<>(); String draftWord = "", draftMeaning = ""; boolean returnToEditorAfterSet = false; QuizEngine quiz, lastSpokenQuiz;
    /**
     * ticker drives the quiz countdown. timerTick holds the currently scheduled countdown so
     * render() can cancel it. lastSpokenQuestionId, together with lastSpokenQuiz, stops a question
     * from being read aloud again on every re-render.
     */
    final Handler ticker = new Handler(Looper.getMainLooper()); Runnable timerTick; String lastSpokenQuestionId = "";
    final Handler refresh = new Handler(Looper.getMainLooper());
    /**
     * The task re-posts itself every 15 seconds only while store exists. onResume removes any
     * pending copy before posting, so only one chain runs, and onPause and onDestroy remove it.
     */
    final Runnable refreshTask = new Runnable() { public void run() { if (store != null) { store.sync(); refresh.postDelayed(this, 15_000); } } };
    /**
     * resultScrollY restores the results list position after a rebuild. hiddenResults is the
     * inverse of expanded: result rows show meanings by default and hold the ids the user has
     * hidden. apiBusy makes api() accept one request at a time.
     */
    private int resultScrollY = 0; boolean apiBusy = false; String libraryOwner = ""; String resultFilter = ""; final Set<String> hiddenResults = new HashSet<>();
    /**
     * pageWidth() caps the content column in dp by screen type and is never wider than the device.
     * sideInset() is half the leftover width, used to line up headers and footers with the centred
     * column. For example, a 1000dp-wide device on a tab page gets min(760, 1000) = 760 and an
     * inset of (1000 − 760) / 2 = 120dp on each side.
     */
    int horizontal = 24; int pageWidth() { return Math.min(screen.equals("editor") ? 840 : screen.equals("set-editor") ? 460 : java.util.Arrays.asList("account", "login", "register", "verify").contains(screen) ? 520 : 760, getResources().getConfiguration().screenWidthDp); } int sideInset() { return Math.max(0, (getResources().getConfiguration().screenWidthDp - pageWidth()) / 2); }

    /**
     * Order matters here: store must exist before setThemeColor() and lang() read its preferences,
     * and translations must load before the first render() calls t().
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().setStatusBarColor(WHITE); getWindow().setNavigationBarColor(WHITE); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        regular = getResources().getFont(R.font.pretendard_regular); medium = getResources().getFont(R.font.pretendard_medium); semibold = getResources().getFont(R.font.pretendard_semibold); bold = getResources().getFont(R.font.pretendard_bold);
        // libraryOwner records which user's library is loaded, so changed() can tell when the
        // signed-in account switches and reset per-user view state.
        store = new LibraryStore(this); libraryOwner = store.userId; store.listener = this; sectionSize = store.prefs.getInt("section_size", 20); timeLimit = store.prefs.getInt("time_limit", 0);
        try (InputStream input = getAssets().open("translations.json")) { translations = new JSONObject(LibraryStore.read(input)); } catch (Exception ignored) {}
        try (InputStream input = getAssets().open("translations-extra.json")) { extraTranslations = new JSONObject(LibraryStore.read(input)); } catch (Exception ignored) {}
        setThemeColor();
        // The TextToSpeech engine starts asynchronously, and the callback only sets US English
        // once it succeeds. speak() sets the language again on every call, so this only supplies a
        // default.
        speech = new TextToSpeech(this, status -> { if (status == TextToSpeech.SUCCESS) speech.setLanguage(Locale.US); });
        // The first render() runs right after sync() is started. Any data that arrives later
        // reaches the screen through the changed() callback.
        store.registerGuest(); store.sync(); render();
    }

    /**
     * A quiz paused in onPause is resumed and re-rendered so its timing restarts. Sync runs at
     * once, then every 15 seconds, and the update check throttles itself, so calling it on every
     * resume is cheap.
     */
    @Override public void onResume() { super.onResume(); refresh.removeCallbacks(refreshTask); if (quiz != null) { quiz.resume(); render(); } if (store != null) { store.sync(); refresh.postDelayed(refreshTask, 15_000); checkReleasedUpdate(); } }
    /**
     * Pausing and saving the quiz here lets QuizEngine.restore offer "Resume" on the setup page
     * later. Stopping speech and the countdown keeps them from running while the activity is
     * hidden.
     */
    @Override public void onPause() { refresh.removeCallbacks(refreshTask); ticker.removeCallbacks(timerTick); if (speech != null) speech.stop(); if (quiz != null) { quiz.pause(); quiz.save(store); } super.onPause(); }
    /**
     * All pending ticker work is dropped, and the speech engine is shut down because it cannot be
     * reused after the activity ends.
     */
    @Override public void onDestroy() { refresh.removeCallbacks(refreshTask); ticker.removeCallbacksAndMessages(null); if (speech != null) { speech.stop(); speech.shutdown(); } super.onDestroy(); }
    /**
     * For request code 9, a granted first permission schedules notifications through
     * NotificationPlanner. A denial or an empty result turns the notifications preference off and
     * re-renders so the switch shows the real state.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) { super.onRequestPermissionsResult(code, permissions, grants); if (code == 9 && store != null) { if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) NotificationPlanner.schedule(this, store); else { store.prefs.edit().putBoolean("notifications", false).apply(); render(); } } }
    /**
     * Back handling in priority order. From the set editor reached via the word editor, it returns
     * to the editor with its draft. Sign-in, sign-up and verify return to the account page and
     * forget the typed password. Other detail screens return to the tabs and clear
     * editorReturnQuiz. A running quiz is saved and left. Words exits the activity, and any other
     * tab goes back to Words.
     */
    @Override public void onBackPressed() { if (!screen.isEmpty()) { if (screen.equals("set-editor") && returnToEditorAfterSet) { screen = "editor"; returnToEditorAfterSet = false; } else { screen = (screen.equals("login") || screen.equals("register") || screen.equals("verify")) ? "account" : ""; if (screen.isEmpty()) editorReturnQuiz = false; else pendingPassword = ""; } render(); } else if ("Quiz".equals(tab) && quiz != null && quiz.phase != QuizEngine.Phase.SETUP) { quiz.pause(); quiz.save(store); quiz = null; render(); } else if ("Words".equals(tab)) super.onBackPressed(); else { tab = "Words"; render(); } }

    /**
     * Store callbacks may arrive on any thread, so all work is moved to the main thread. A change
     * of userId discards the previous user's quiz, filters, expanded rows and shuffle order.
     */
    @Override public void changed() { runOnUiThread(() -> {
        if (!libraryOwner.equals(store.userId)) { libraryOwner = store.userId; quiz = null; expanded.clear(); hiddenResults.clear(); selectedGroup = ""; quizGroup = ""; search = ""; shuffleIDs.clear(); resultFilter = ""; resultScrollY = 0; }
        // Automatic re-rendering is skipped while a detail screen is open, during a quiz question,
        // or while searching. A rebuild there would wipe unsaved text fields, the quiz layout or
        // the search box. Results and setup pages still refresh.
        if (!isFinishing() && screen.isEmpty() && (!"Quiz".equals(tab) || quiz == null || quiz.phase == QuizEngine.Phase.RESULT) && !searching) render();
    }); }
    /**
     * If the current detail page has a "form-error" label, the translated message is shown there
     * and announced to accessibility services. Otherwise it appears as a short toast. Values that
     * are not translation keys pass through t() unchanged.
     */
    @Override public void message(String value) { runOnUiThread(() -> { View error = body == null ? null : body.findViewWithTag("form-error"); if (error instanceof TextView tv) { tv.setText(t(value)); error.announceForAccessibility(t(value)); } else Toast.makeText(this, t(value), Toast.LENGTH_SHORT).show(); }); }
    /**
     * The stored value "system" follows the device locale. Any tag starting with "zh" maps to
     * "zh-Hans", and otherwise the first LANGS entry that prefixes the tag wins. For example,
     * "ko-KR" gives "ko", while "pt-BR" matches nothing and gives "en".
     */
    String lang() { String value = store.prefs.getString("language", "system"); if (!value.equals("system")) return value; String tag = Locale.getDefault().toLanguageTag(); if (tag.startsWith("zh")) return "zh-Hans"; for (String candidate : LANGS) if (tag.startsWith(candidate)) return candidate; return "en"; }
    /**
     * Looks the key up in the main table for the current language, then in the extra table, and
     * finally returns the key itself. Untranslated strings therefore still show in English.
     */
    String t(String key) { JSONObject table = translations.optJSONObject(lang()); if (table != null && table.has(key)) return table.optString(key, key); JSONObject extra = extraTranslations.optJSONObject(lang()); return extra != null ? extra.optString(key, key) : key; }
    /**
     * A stored "Indigo" is rewritten to "Silver" before lookup. A name not found in THEMES, such
     * as "Dark", leaves accent at its previous value.
     */
    void setThemeColor() { String name = store.prefs.getString("theme", "Red"); if ("Indigo".equals(name)) { store.prefs.edit().putString("theme", "Silver").apply(); name = "Silver"; } for (int i = 0; i < THEMES.length; i++) if (THEMES[i].equals(name)) accent = COLORS[i]; }
    /**
     * Dark mode is on only when the stored theme is exactly "Dark". Each colour helper picks its
     * dark or light value on every call, so views built after a theme change pick up the new
     * palette.
     */
    int canvas() { return dark() ? Color.BLACK : WHITE; } int ink() { return dark() ? 0xfff0f0f0 : INK; } int line() { return dark() ? 0xff2e2e2e : LINE; } int muted() { return dark() ? 0xffa6a6a6 : MUTED; } int soft() { return dark() ? 0xff121212 : SOFT; } boolean dark() { return "Dark".equals(store.prefs.getString("theme", "Red")); }

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncation. For example,
     * 44dp at density 2.75 is 121.0 + 0.5, giving 121px.
     */
    int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    GradientDrawable bg(int color, float radius) { GradientDrawable value = new GradientDrawable(); value.setColor(color); value.setCornerRadius(dp(radius)); return value; }
    /**
     * An outline is a canvas-coloured fill with a 1dp stroke, so it blends with the page in both
     * light and dark modes.
     */
    GradientDrawable outline(int color, float radius) { GradientDrawable value = bg(canvas(), radius); value.setStroke(dp(1), color); return value; }
    /**
     * Sizes are in sp, the TextView default unit. strong selects bold, otherwise regular. Font
     * padding is removed so fixed-height rows centre text tightly.
     */
    TextView label(String value, int size, boolean strong, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setFontFeatureSettings("kern"); view.setGravity(Gravity.CENTER_VERTICAL); view.setTypeface(strong ? bold : regular); view.setIncludeFontPadding(false); return view; }
    LinearLayout column() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    LinearLayout row() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.HORIZONTAL); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    /**
     * Adds a 1px-wide invisible spacer, so it only adds vertical space inside vertical layouts.
     */
    void gap(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * The hairline height is never less than 1px, so the rule stays visible on low-density
     * screens.
     */
    void rule(LinearLayout parent) { View view = new View(this); view.setBackgroundColor(line()); parent.addView(view, new LinearLayout.LayoutParams(-1, Math.max(1, dp(IOSDesign.hairline)))); }
    /**
     * Negative sizes are the layout constants MATCH_PARENT (−1) and WRAP_CONTENT (−2) and pass
     * through unchanged. Positive sizes are treated as dp.
     */
    LinearLayout.LayoutParams lp(int width, int height) { return new LinearLayout.LayoutParams(width < 0 ? width : dp(width), height < 0 ? height : dp(height)); }
    void pad(View view, int horizontal, int vertical) { view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical)); }
    /**
     * A primary button has ink text on the accent's surface colour, and a secondary one has accent
     * text on the soft background. The click handler ignores the clicked view and just runs the
     * Runnable.
     */
    TextView action(String value, Runnable click, boolean primary) { TextView view = label(value, 15, true, primary ? ink() : accent); view.setGravity(Gravity.CENTER); view.setBackground(bg(primary ? accentSurface() : soft(), 14)); view.setOnClickListener(found -> click.run()); view.setMinHeight(dp(52)); return view; }
    /**
     * Finds the accent's index in COLORS to pick the matching surface. If accent is not in the
     * table, it falls back to surface index 1.
     */
    int accentSurface() { for (int index = 0; index < COLORS.length; index++) if (COLORS[index] == accent) return IOSDesign.SURFACES[index]; return IOSDesign.SURFACES[1]; }
    /**
     * The 44dp minimum size keeps glyph-only icons at a comfortable touch size.
     */
    TextView icon(String value, Runnable click) { TextView view = label(value, 23, false, ink()); view.setGravity(Gravity.CENTER); view.setMinWidth(dp(44)); view.setMinHeight(dp(44)); view.setOnClickListener(found -> click.run()); return view; }
    Graphics.Nav graphic(String name, String description, Runnable click) { Graphics.Nav view = new Graphics.Nav(this, name, muted()); view.setContentDescription(description); view.setOnClickListener(found -> click.run()); return view; }

    /**
     * Rebuilds the whole window from current fields, so any reference to a view from a previous
     * render is stale afterwards.
     */
    void render() {
        // A running countdown is cancelled first because it updates a counter view that is about
        // to be discarded. renderQuiz() starts a new one if needed.
        if (timerTick != null) { ticker.removeCallbacks(timerTick); timerTick = null; } setThemeColor(); getWindow().getDecorView().setSystemUiVisibility(dark() ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); getWindow().setStatusBarColor(canvas()); getWindow().setNavigationBarColor(canvas()); root = column(); root.setBackgroundColor(canvas()); setContentView(root); body = null;
        // On API 30 and later the window draws under the system bars, so root is padded by the
        // status and navigation bar insets to keep content clear of them.
        if (Build.VERSION.SDK_INT >= 30) { getWindow().setDecorFitsSystemWindows(false); root.setOnApplyWindowInsetsListener((view, insets) -> { android.graphics.Insets bars = insets.getInsets(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars()); view.setPadding(0, bars.top, 0, bars.bottom); return insets; }); }
        // Detail screens win over everything, then a quiz past its setup phase. Only otherwise are
        // the tab header, page and bottom nav built.
        if (!screen.isEmpty()) { renderDetail(); return; } if ("Quiz".equals(tab) && quiz != null && quiz.phase != QuizEngine.Phase.SETUP) { renderQuiz(); return; }
        // The extra 96dp bottom padding on Words and Sets lets the last row scroll clear of the
        // floating add button.
        renderHeader(); page = new FrameLayout(this); root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1)); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); page.addView(scroll, new FrameLayout.LayoutParams(dp(pageWidth()), -1, Gravity.CENTER_HORIZONTAL)); content = column(); content.setPadding(dp(horizontal), 0, dp(horizontal), dp(tab.equals("Words") || tab.equals("Sets") ? 96 : 24)); scroll.addView(content);
        switch (tab) { case "Words" -> words(); case "Sets" -> sets(); case "Quiz" -> quizSetup(); default -> settings(); }
        // The floating add button opens the word editor preset to the filtered set on Words, or an
        // empty set editor (a new set) on Sets. Its right margin includes sideInset() so it lines
        // up with the centred column.
        if (tab.equals("Words") || tab.equals("Sets")) { TextView plus = icon("+", () -> { if (tab.equals("Words")) newWord(selectedGroup); else { setToRename = ""; screen = "set-editor"; } render(); }); plus.setTextSize(28); plus.setTypeface(medium); plus.setBackground(bg(accentSurface(), 18)); FrameLayout.LayoutParams size = new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.BOTTOM | Gravity.RIGHT); size.setMargins(0, 0, dp(sideInset() + horizontal), dp(20)); page.addView(plus, size); }
        bottomNav();
        // Called last so a pending update dialog appears once the user is back on the tab pages.
        // showReleasedUpdate() checks that itself.
        showReleasedUpdate();
    }

    /**
     * The Words header shows the size of the whole library, not the filtered count. Turning search
     * off also clears the query so the list returns to unfiltered. The Quiz header adds a shortcut
     * to quiz preferences.
     */
    void renderHeader() { topBar = row(); topBar.setPadding(dp(horizontal + sideInset()), dp(12), dp(horizontal + sideInset()), dp(tab.equals("Words") ? 4 : 24)); root.addView(topBar, lp(-1, tab.equals("Words") ? 60 : 80)); TextView title = label(t(tab), 24, true, ink()); topBar.addView(title); if (tab.equals("Words")) { TextView count = label(String.valueOf(store.terms.size()), 13, false, muted()); LinearLayout.LayoutParams countParams = lp(-2, 44); countParams.leftMargin = dp(8); topBar.addView(count, countParams); } topBar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); if (tab.equals("Words")) { Graphics.Nav search = new Graphics.Nav(this, "Search", ink()); search.setContentDescription(t("Search words")); search.setOnClickListener(value -> { searching = !searching; if (!searching) this.search = ""; render(); }); topBar.addView(search, lp(44, 44)); } if (tab.equals("Quiz")) topBar.addView(graphic("Settings", t("Quiz preferences"), () -> { screen = "quiz-settings"; render(); }), lp(44, 44)); }
    /**
     * Tapping a tab also clears any detail screen and closes search. The selected tab is tinted
     * with the accent and marked selected for accessibility.
     */
    void bottomNav() { FrameLayout frame = new FrameLayout(this); root.addView(frame, lp(-1, 60)); View divider = new View(this); divider.setBackgroundColor(line()); frame.addView(divider, new FrameLayout.LayoutParams(-1, Math.max(1, dp(IOSDesign.hairline)), Gravity.TOP)); LinearLayout bar = row(); bar.setPadding(dp(16), dp(8), dp(16), dp(8)); bar.setBackgroundColor(canvas()); frame.addView(bar, new FrameLayout.LayoutParams(dp(pageWidth()), dp(60), Gravity.CENTER_HORIZONTAL)); String[] names = {"Words", "Sets", "Quiz", "Settings"}; for (String name : names) { LinearLayout item = column(); item.setGravity(Gravity.CENTER); item.setBackgroundColor(canvas()); item.addView(new Graphics.Nav(this, name, tab.equals(name) ? accent : muted(), 19), lp(-1, 25)); TextView itemLabel = label(t(name), 10, tab.equals(name), tab.equals(name) ? accent : muted()); itemLabel.setGravity(Gravity.CENTER); item.addView(itemLabel, lp(-1, 19)); item.setSelected(tab.equals(name)); item.setContentDescription(t(name)); item.setOnClickListener(value -> { tab = name; screen = ""; searching = false; render(); }); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1); params.setMargins(dp(3), 0, dp(3), 0); bar.addView(item, params); } }

    /**
     * Search text updates the list in place through refreshWordResults() instead of render(). A
     * full rebuild would replace this EditText and close the keyboard on every keystroke.
     */
    void words() { if (searching) { searchInput = new EditText(this); searchInput.setSingleLine(true); searchInput.setText(search); searchInput.setHint(t("Search words")); searchInput.setTextSize(17); searchInput.setBackground(bg(soft(), 12)); pad(searchInput, 14, 10); content.addView(searchInput, lp(-1, 52)); searchInput.addTextChangedListener(new SimpleWatcher(value -> { search = value; refreshWordResults(); })); gap(content, 14); }
        // The eye control hides every visible meaning if all are shown, otherwise it shows them
        // all, and it only affects terms passing the current filters. The shuffle control reorders
        // the visible ids. If the shuffle happens to return the same order for two or more items,
        // it rotates by one so the change is visible: for example, [a, b] shuffled back to [a, b]
        // becomes [b, a].
        LinearLayout filters = row(); content.addView(filters, lp(-1, 50)); filters.addView(filter(selectedGroup.isEmpty() ? t("All words") : selectedGroup, () -> pickGroup(false)), new LinearLayout.LayoutParams(0, dp(46), 1)); filters.addView(filter(levelFilter < 0 ? t("All levels") : t("Level ") + " " + (levelFilter + 1), () -> pickLevel(false)), new LinearLayout.LayoutParams(0, dp(46), 1)); meaningsControl = new Graphics.Shared(this, "eye", muted()); meaningsControl.setOnClickListener(value -> { List<LibraryStore.Term> current = visibleTerms(); boolean show = !allMeaningsVisible(); for (LibraryStore.Term item : current) if (show) expanded.add(item.id); else expanded.remove(item.id); refreshWordResults(); refreshWordTools(); }); filters.addView(meaningsControl, lp(44, 44)); shuffleControl = new Graphics.Shared(this, "shuffle", muted()); shuffleControl.setOnClickListener(value -> { List<String> ids = new ArrayList<>(); for (LibraryStore.Term item : visibleTerms()) ids.add(item.id); List<String> shuffled = new ArrayList<>(ids); Collections.shuffle(shuffled); if (shuffled.equals(ids) && shuffled.size() > 1) Collections.rotate(shuffled, 1); shuffleIDs.clear(); shuffleIDs.addAll(shuffled); refreshWordResults(); refreshWordTools(); }); filters.addView(shuffleControl, lp(44, 44)); refreshWordTools(); gap(content, 8); LinearLayout list = column(); list.setTag("word-list"); content.addView(list); fillWords(list); }
    /**
     * Shows the current choice with a chevron and ellipsizes long set names to one line.
     */
    TextView filter(String value, Runnable click) { TextView view = label(value + "  ⌄", 14, false, muted()); view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END); view.setOnClickListener(found -> click.run()); return view; }
    /**
     * Refills the list found by its "word-list" tag. It does nothing if no tab content exists, for
     * example while a detail screen is showing.
     */
    void refreshWordResults() { if (content == null) return; View existing = content.findViewWithTag("word-list"); if (existing instanceof LinearLayout list) fillWords(list); refreshWordTools(); }
    /**
     * Keeps terms matching the set, the level and a search that appears in the normalised word or
     * meaning. With a shuffle active, terms are sorted by their shuffle position. Terms added
     * after the shuffle get Integer.MAX_VALUE from indexOf() and go to the end, and the stable
     * sort keeps them in store order.
     */
    List<LibraryStore.Term> visibleTerms() { List<LibraryStore.Term> out = new ArrayList<>(); for (LibraryStore.Term term : store.terms) { if (!selectedGroup.isEmpty() && !selectedGroup.equals(term.group)) continue; if (levelFilter >= 0 && levelFilter != term.level) continue; if (!search.isEmpty() && !LibraryStore.key(term.word).contains(LibraryStore.key(search)) && !LibraryStore.key(term.meaning).contains(LibraryStore.key(search))) continue; out.add(term); } if (!shuffleIDs.isEmpty()) out.sort(Comparator.comparingInt(term -> indexOf(shuffleIDs, term.id))); return out; }
    /**
     * Returns false for an empty list, so the eye control then offers "show" rather than "hide".
     */
    boolean allMeaningsVisible() { List<LibraryStore.Term> terms = visibleTerms(); return !terms.isEmpty() && terms.stream().allMatch(term -> expanded.contains(term.id)); }
    /**
     * The meanings toggle is dimmed and disabled with no visible terms, and shuffle with fewer
     * than two, since shuffling one item cannot change anything. Shuffle is accent-tinted while a
     * custom order is active.
     */
    void refreshWordTools() { if (meaningsControl == null || shuffleControl == null) return; boolean show = allMeaningsVisible(); int count = visibleTerms().size(); meaningsControl.configure(show ? "eyeOff" : "eye", show ? accent : muted()); meaningsControl.setContentDescription(t(show ? "Hide all meanings" : "Show all meanings")); meaningsControl.setEnabled(count > 0); meaningsControl.setAlpha(count > 0 ? 1f : .35f); shuffleControl.configure("shuffle", shuffleIDs.isEmpty() ? muted() : accent); shuffleControl.setContentDescription(t("Shuffle words") + " · " + t(shuffleIDs.isEmpty() ? "Newest first" : "Shuffled")); shuffleControl.setEnabled(count > 1); shuffleControl.setAlpha(count > 1 ? 1f : .35f); }
    /**
     * The empty state separates an empty library from filters that match nothing. Only the second
     * case offers a reset that clears the set, level, search and shuffle.
     */
    void fillWords(LinearLayout list) { list.removeAllViews(); List<LibraryStore.Term> terms = visibleTerms(); if (terms.isEmpty()) { gap(list, 60); TextView empty = label(t(store.terms.isEmpty() ? "No words yet" : "No results"), 16, false, muted()); empty.setGravity(Gravity.CENTER); list.addView(empty, lp(-1, 80)); if (!store.terms.isEmpty()) list.addView(action(t("Reset filters"), () -> { selectedGroup = ""; levelFilter = -1; search = ""; shuffleIDs.clear(); render(); }, false), lp(-1, 48)); return; }
        // Hidden meanings stay in the layout at alpha 0, so rows keep their height when toggled,
        // and are removed from accessibility. Tapping the level marker calls store.level() and
        // re-renders. After layout, the post() shifts the level and speaker icons to the centre of
        // the word's first line: its offset from the row centre is the block top plus padding plus
        // half the word height, minus half the row height.
        for (LibraryStore.Term term : terms) { LinearLayout item = row(); item.setMinimumHeight(dp(IOSDesign.wordRowHeight)); list.addView(item, lp(-1, -2)); LinearLayout textBlock = column(); textBlock.setGravity(Gravity.CENTER_VERTICAL); item.addView(textBlock, new LinearLayout.LayoutParams(0, -2, 1)); textBlock.setPadding(0, dp(IOSDesign.wordRowInset), dp(16), dp(IOSDesign.wordRowInset)); TextView word = label(term.word, 22, true, ink()); word.setMaxLines(2); word.setEllipsize(TextUtils.TruncateAt.END); textBlock.addView(word, lp(-1, -2)); gap(textBlock, 10); TextView meaning = label(term.meaning, 15, false, muted()); meaning.setAlpha(expanded.contains(term.id) ? 1f : 0f); meaning.setImportantForAccessibility(expanded.contains(term.id) ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO); meaning.setMaxLines(2); meaning.setLineSpacing(dp(3), 1f); meaning.setEllipsize(TextUtils.TruncateAt.END); textBlock.addView(meaning, lp(-1, -2)); textBlock.setOnClickListener(value -> { if (expanded.contains(term.id)) expanded.remove(term.id); else expanded.add(term.id); meaning.setAlpha(expanded.contains(term.id) ? 1f : 0f); meaning.setImportantForAccessibility(expanded.contains(term.id) ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO); refreshWordTools(); }); item.setOnLongClickListener(value -> { wordOptions(term); return true; }); textBlock.setOnLongClickListener(value -> { wordOptions(term); return true; }); Graphics.Level level = new Graphics.Level(this, term.level, accent, line()); level.setContentDescription(t("Level ") + " " + (term.level + 1)); level.setOnClickListener(value -> { store.level(term.id); render(); }); item.addView(level, lp(44, 44)); Graphics.Speaker speaker = new Graphics.Speaker(this, muted()); speaker.setContentDescription(t("Play pronunciation")); speaker.setOnClickListener(value -> speak(term.word)); item.addView(speaker, lp(44, 44)); item.post(() -> { float y = textBlock.getTop() + textBlock.getPaddingTop() + word.getHeight() / 2f - item.getHeight() / 2f; level.setTranslationY(y); speaker.setTranslationY(y); }); rule(list); } }
    /**
     * Edit records whether it was opened from quiz results, through editorReturnQuiz, so saving
     * returns there. Delete asks for confirmation before removing the term.
     */
    void wordOptions(LibraryStore.Term term) { new AlertDialog.Builder(this).setItems(new String[]{t("Edit"), t("Delete")}, (dialog, choice) -> { if (choice == 0) { editorReturnQuiz = "Quiz".equals(tab) && quiz != null && quiz.phase == QuizEngine.Phase.RESULT; editorId = term.id; editorGroup = term.group; screen = "editor"; render(); } else new AlertDialog.Builder(this).setTitle(t("Delete word?")).setNegativeButton(t("Cancel"), null).setPositiveButton(t("Delete"), (confirm, value) -> { store.deleteTerm(term.id); render(); }).show(); }).show(); }
    /**
     * Ids missing from the list sort last instead of first, as a raw −1 would.
     */
    int indexOf(List<String> ids, String id) { int value = ids.indexOf(id); return value < 0 ? Integer.MAX_VALUE : value; }
    /**
     * Only resets the editor state and sets screen. The caller must still call render().
     */
    void newWord(String group) { editorId = ""; editorGroup = group; draftWord = ""; draftMeaning = ""; editorLevel = 0; editorReturnQuiz = false; restoringEditorDraft = false; screen = "editor"; }
    String levelMark(int level) { return level == 0 ? "▮▯▯" : level == 1 ? "▮▮▯" : "▮▮▮"; }

    /**
     * Text containing any Hangul syllable is spoken with the Korean locale, and everything else
     * uses the saved accent tag. The saved voice is applied only when its name and locale both
     * match that tag. QUEUE_FLUSH cuts off any word still playing.
     */
    void speak(String value) { if (speech == null) return; speech.stop(); String locale = value.matches(".*[가-힣].*") ? "ko-KR" : store.prefs.getString("speech_accent", Locale.US.toLanguageTag()); speech.setLanguage(Locale.forLanguageTag(locale)); String preferredVoice = store.prefs.getString("speech_voice", ""); if (!preferredVoice.isEmpty() && speech.getVoices() != null) { for (Voice voice : speech.getVoices()) if (voice.getName().equals(preferredVoice) && voice.getLocale().toLanguageTag().equals(locale)) { speech.setVoice(voice); break; } } speech.setSpeechRate(store.prefs.getFloat("speech_rate", 0.88f)); speech.speak(value, TextToSpeech.QUEUE_FLUSH, null, "word"); }
    /**
     * Entry 0 means all sets and stores an empty string, and entry i maps to store.groups[i − 1].
     * The same picker serves the word filter and the quiz filter.
     */
    void pickGroup(boolean quizFilter) { String[] values = new String[store.groups.size() + 1]; values[0] = t("All sets"); for (int index = 0; index < store.groups.size(); index++) values[index + 1] = store.groups.get(index); new AlertDialog.Builder(this).setItems(values, (dialog, choice) -> { String value = choice == 0 ? "" : store.groups.get(choice - 1); if (quizFilter) quizGroup = value; else selectedGroup = value; render(); }).show(); }
    /**
     * choice − 1 turns the four entries into −1 (all levels) and 0–2, matching Term.level.
     */
    void pickLevel(boolean quizFilter) { String[] values = {t("All levels"), t("Level ") + " 1", t("Level ") + " 2", t("Level ") + " 3"}; new AlertDialog.Builder(this).setItems(values, (dialog, choice) -> { if (quizFilter) quizLevelFilter = choice - 1; else levelFilter = choice - 1; render(); }).show(); }

    /**
     * The first card, for the empty group name, covers every term. Wide pages place cards two to a
     * row, and narrow ones stack them. Progress is the share of terms at level index 2: for
     * example, 3 of 8 gives round(37.5) = 38%. The bar's fill width can only be set after layout,
     * when the bar's width is known. Tapping a card opens Words filtered to that set.
     */
    void sets() { boolean wide = pageWidth() >= 600; List<String> groups = new ArrayList<>(); groups.add(""); groups.addAll(store.groups); int count = 0; LinearLayout grid = null; for (String group : groups) { boolean all = group.isEmpty(); List<LibraryStore.Term> terms = new ArrayList<>(); for (LibraryStore.Term term : store.terms) if (all || term.group.equals(group)) terms.add(term); LinearLayout card = column(); card.setBackground(bg(soft(), 21)); pad(card, 18, 17); if (wide) { int column = count % 2; if (column == 0) { grid = row(); grid.setGravity(Gravity.TOP); LinearLayout.LayoutParams rowParams = lp(-1, -2); rowParams.bottomMargin = dp(16); content.addView(grid, rowParams); } LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -2, 1); int gap = dp(8); if (column == 0) cellParams.rightMargin = gap; else cellParams.leftMargin = gap; grid.addView(card, cellParams); count++; } else { LinearLayout.LayoutParams cardParams = lp(-1, -2); cardParams.bottomMargin = dp(12); content.addView(card, cardParams); } LinearLayout title = row(); card.addView(title, lp(-1, 44)); title.addView(label(terms.size() + " " + t("words"), 12, false, muted()), new LinearLayout.LayoutParams(0, -1, 1)); if (!all) title.addView(icon("⋯", () -> new AlertDialog.Builder(this).setItems(new String[]{t("Rename set"), t("Delete set")}, (dialog, choice) -> { if (choice == 0) { setToRename = group; screen = "set-editor"; render(); } else confirmDeleteSet(group); }).show())); TextView groupName = label(all ? t("All sets") : group, 17, true, ink()); groupName.setTypeface(semibold); groupName.setMaxLines(2); groupName.setEllipsize(TextUtils.TruncateAt.END); card.addView(groupName, lp(-1, 54)); gap(card, 13); int advanced = 0; for (LibraryStore.Term term : terms) if (term.level == 2) advanced++; LinearLayout progress = row(); card.addView(progress, lp(-1, 30)); progress.addView(label(t("Level 3"), 13, false, muted()), new LinearLayout.LayoutParams(0, -1, 1)); progress.addView(label(terms.isEmpty() ? "0%" : Math.round(advanced * 100f / terms.size()) + "%", 14, true, ink())); FrameLayout bar = new FrameLayout(this); bar.setBackground(bg(line(), 2)); LinearLayout.LayoutParams barParams = lp(-1, 4); barParams.topMargin = dp(5); barParams.bottomMargin = dp(18); card.addView(bar, barParams); if (!terms.isEmpty() && advanced > 0) { View fill = new View(this); fill.setBackground(bg(accent, 2)); bar.addView(fill, new FrameLayout.LayoutParams(0, -1)); int filled = advanced; bar.post(() -> { ViewGroup.LayoutParams params = fill.getLayoutParams(); params.width = Math.round(bar.getWidth() * filled / (float) terms.size()); fill.setLayoutParams(params); }); } card.addView(action(all ? t("View words") : "+  " + t("Add word"), () -> { if (all) { selectedGroup = ""; levelFilter = -1; search = ""; tab = "Words"; } else newWord(group); render(); }, true), lp(-1, 48)); card.setOnClickListener(value -> { selectedGroup = group; levelFilter = -1; search = ""; tab = "Words"; render(); }); }
    // With an odd number of cards on a wide page, a weighted spacer fills the last row so the
    // final card keeps half width instead of stretching.
    if (wide && count % 2 == 1 && grid != null) { LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1); spacerParams.leftMargin = dp(8); grid.addView(new View(this), spacerParams); } }
    /**
     * After deletion, every field that still names the set is cleared so filters and the editor
     * don't point at a group that no longer exists.
     */
    void confirmDeleteSet(String group) { new AlertDialog.Builder(this).setTitle(t("Delete set?")).setMessage(group + " " + t("and its words will be deleted.")).setNegativeButton(t("Cancel"), null).setPositiveButton(t("Delete"), (dialog, value) -> { store.deleteGroup(group); if (selectedGroup.equals(group)) selectedGroup = ""; if (quizGroup.equals(group)) quizGroup = ""; if (editorGroup.equals(group)) editorGroup = ""; render(); }).show(); }

    /**
     * body is created here, and each detail builder appends to it. An unknown screen value leaves
     * an empty page with just the header.
     */
    void renderDetail() { renderDetailHeader(); FrameLayout frame = new FrameLayout(this); root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1)); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); frame.addView(scroll, new FrameLayout.LayoutParams(dp(pageWidth()), -1, Gravity.CENTER_HORIZONTAL)); body = column(); body.setPadding(dp(horizontal), dp(20), dp(horizontal), dp(40)); scroll.addView(body); switch (screen) { case "editor" -> editor(); case "account" -> account(); case "login" -> login(false); case "register" -> login(true); case "verify" -> verify(); case "notifications" -> notificationSettings(); case "set-editor" -> setEditor(); case "quiz-results" -> quizResults(); case "quiz-settings" -> quizSettings(); } }
    /**
     * The word and set editors get a close button on the right and an empty placeholder on the
     * left. Other detail screens get a back arrow on the left. Both call onBackPressed(), so they
     * follow its routing. A new word has no title.
     */
    void renderDetailHeader() { boolean fullScreen = screen.equals("editor") || screen.equals("set-editor"); LinearLayout header = row(); header.setPadding(dp(sideInset() + horizontal), dp(12), dp(sideInset() + horizontal), dp(fullScreen ? 8 : 20)); root.addView(header, lp(-1, fullScreen ? 64 : 76)); if (fullScreen) header.addView(new View(this), lp(44, 44)); else header.addView(icon("‹", this::onBackPressed)); String title = switch (screen) { case "editor" -> t(editorId.isEmpty() ? "Word" : "Edit word"); case "account" -> t("Account"); case "login" -> t("Sign in"); case "register", "verify" -> t("Sign up"); case "notifications" -> t("Notifications"); case "set-editor" -> t(setToRename.isEmpty() ? "New set" : "Rename set"); case "quiz-results" -> t("Results"); case "quiz-settings" -> t("Quiz preferences"); default -> ""; }; if (screen.equals("editor") && editorId.isEmpty()) title = ""; TextView titleLabel = label(title, 17, true, ink()); titleLabel.setGravity(Gravity.CENTER); header.addView(titleLabel, new LinearLayout.LayoutParams(0, -1, 1)); header.addView(fullScreen ? icon("×", this::onBackPressed) : new View(this), lp(44, 44)); }
    /**
     * Creates a single-line rounded input whose hint doubles as its accessibility label.
     * IME_FLAG_NO_EXTRACT_UI keeps the keyboard from taking over the screen in landscape.
     */
    EditText field(String hint, String value, int inputType) { EditText input = new EditText(this); input.setSingleLine(true); input.setHint(hint); input.setContentDescription(hint); input.setText(value); input.setTextSize(17); input.setTextColor(ink()); input.setHintTextColor(muted()); input.setInputType(inputType); input.setTypeface(regular); input.setBackground(bg(soft(), 16)); input.setPadding(dp(18), 0, dp(18), 0); input.setSelectAllOnFocus(false); input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); return input; }
    /**
     * A touch that starts outside the focused EditText clears focus and hides the keyboard. The
     * notification interval field saves on focus loss, so this is also what commits it.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { View focused = getCurrentFocus(); if (focused instanceof EditText) { Rect rect = new Rect(); focused.getGlobalVisibleRect(rect); if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) { focused.clearFocus(); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0); } } } return super.dispatchTouchEvent(event); }
    void formLabel(LinearLayout parent, String value) { parent.addView(label(value, 13, true, muted()), lp(-1, 30)); }

    /**
     * An existing term fills the inputs unless a draft is being restored after creating a set. An
     * empty set choice defaults to the first set. Save cleans and checks both texts and the set,
     * and keeps needsReview on edits. If saveTerm returns false, the word is a duplicate. Adding
     * keeps the editor open and clears it for the next word, while editing closes it, or returns
     * to quiz results if editorReturnQuiz is set.
     */
    void editor() { LibraryStore.Term term = store.find(editorId); String word = term == null || restoringEditorDraft ? draftWord : term.word, meaning = term == null || restoringEditorDraft ? draftMeaning : term.meaning; editorLevel = term == null || restoringEditorDraft ? editorLevel : term.level; restoringEditorDraft = false; if (editorGroup.isEmpty() && !store.groups.isEmpty()) editorGroup = store.groups.get(0); EditText wordInput = field(t("Word"), word, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); wordInput.setSingleLine(false); wordInput.setGravity(Gravity.TOP | Gravity.LEFT); wordInput.setTextSize(20); wordInput.setTypeface(semibold); pad(wordInput, 18, 18); wordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)}); EditText meaningInput = field(t("Meaning"), meaning, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); meaningInput.setSingleLine(false); meaningInput.setGravity(Gravity.TOP | Gravity.LEFT); meaningInput.setTextSize(20); pad(meaningInput, 18, 18); meaningInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)}); LinearLayout form = pageWidth() >= 664 ? row() : column(); body.addView(form, lp(-1, -2)); if (pageWidth() >= 664) { form.addView(wordInput, new LinearLayout.LayoutParams(0, dp(112), 1)); form.addView(new View(this), lp(16, 1)); form.addView(meaningInput, new LinearLayout.LayoutParams(0, dp(112), 1)); } else { form.addView(wordInput, lp(-1, 112)); gap(form, 12); form.addView(meaningInput, lp(-1, 112)); } gap(body, 12); formLabel(body, t("Set")); final TextView[] selectGroup = new TextView[1]; Runnable createSet = () -> { draftWord = wordInput.getText().toString(); draftMeaning = meaningInput.getText().toString(); returnToEditorAfterSet = true; restoringEditorDraft = true; setToRename = ""; screen = "set-editor"; render(); }; selectGroup[0] = action(editorGroup.isEmpty() ? t("Choose a set") : editorGroup, () -> { String[] names = store.groups.toArray(new String[0]); if (names.length == 0) { createSet.run(); return; } new AlertDialog.Builder(this).setItems(names, (dialog, choice) -> { editorGroup = names[choice]; selectGroup[0].setText(names[choice]); }).setNeutralButton(t("New set"), (dialog, button) -> createSet.run()).show(); }, false); body.addView(selectGroup[0], lp(-1, 54)); LinearLayout levelRow = row(); body.addView(levelRow, lp(-1, 58)); levelRow.addView(label(t("Level"), 15, false, ink()), new LinearLayout.LayoutParams(0, -1, 1)); TextView levelValue = label(String.valueOf(editorLevel + 1), 14, false, muted()); levelValue.setGravity(Gravity.CENTER); levelValue.setOnClickListener(value -> { editorLevel = (editorLevel + 1) % 3; levelValue.setText(String.valueOf(editorLevel + 1)); }); levelRow.addView(levelValue, lp(60, 44)); gap(body, 34); TextView save = action(t(term == null ? "Add" : "Save"), () -> { String newWord = LibraryStore.clean(wordInput.getText().toString(), 200), newMeaning = LibraryStore.clean(meaningInput.getText().toString(), 500); if (newWord.isEmpty() || newMeaning.isEmpty() || editorGroup.isEmpty()) { message(t("Enter a word and meaning.")); return; } LibraryStore.Term updated = new LibraryStore.Term(term == null ? UUID.randomUUID().toString() : term.id, newWord, newMeaning, editorGroup, editorLevel); if (term != null) updated.needsReview = term.needsReview; if (!store.saveTerm(updated)) { message(t("This word already exists in the set.")); return; } if (editorReturnQuiz) { editorReturnQuiz = false; screen = ""; render(); return; } if (term != null) { screen = ""; render(); } else { editorId = ""; draftWord = ""; draftMeaning = ""; editorLevel = 0; levelValue.setText("1"); wordInput.setText(""); meaningInput.setText(""); wordInput.requestFocus(); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(wordInput, InputMethodManager.SHOW_IMPLICIT); } }, true); body.addView(save, lp(-1, 54)); if (term != null) { gap(body, 18); TextView delete = action(t("Delete word"), () -> new AlertDialog.Builder(this).setTitle(t("Delete word?")).setNegativeButton(t("Cancel"), null).setPositiveButton(t("Delete"), (dialog, value) -> { store.deleteTerm(term.id); screen = ""; render(); }).show(), false); body.addView(delete, lp(-1, 52)); } wordInput.requestFocus(); }
    /**
     * A blank rename target means add. On success, filters and the editor take
     * LibraryStore.clean(name, 100) so they match the stored name. The editor is reopened with its
     * draft if it started the detour.
     */
    void setEditor() { EditText input = field(t("Set name"), setToRename, InputType.TYPE_CLASS_TEXT); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)}); body.addView(input, lp(-1, 56)); gap(body, 20); body.addView(label(t("1–100 characters"), 12, false, muted()), lp(-1, 20)); gap(body, 20); body.addView(action(t("Save"), () -> { String name = input.getText().toString(); if (setToRename.isEmpty() ? !store.addGroup(name) : !store.renameGroup(setToRename, name)) { message(t("Use a different set name.")); return; } if (!setToRename.isEmpty()) { if (selectedGroup.equals(setToRename)) selectedGroup = LibraryStore.clean(name, 100); if (quizGroup.equals(setToRename)) quizGroup = LibraryStore.clean(name, 100); } editorGroup = LibraryStore.clean(name, 100); screen = returnToEditorAfterSet ? "editor" : ""; returnToEditorAfterSet = false; render(); }, true), lp(-1, 54)); input.requestFocus(); }

    /**
     * Builds the quiz setup page: mode, filters, count and time inputs, then Start or Resume in a
     * footer fixed below the scrolling page.
     */
    void quizSetup() {
        // Each mode segment re-renders on tap, so the MCQ-only rows and inputs appear or disappear
        // with the mode.
        gap(content, 8); LinearLayout card = settingsCard(); LinearLayout segments = row(); segments.setGravity(Gravity.CENTER); card.addView(segments, lp(-1, 88)); for (String item : new String[]{"MCQ", "Flashcards"}) { LinearLayout segment = row(); segment.setGravity(Gravity.CENTER); segment.setBackground(item.equals(mode) ? bg(accentSurface(), 12) : outline(line(), 12)); segment.setSelected(item.equals(mode)); segment.addView(new Graphics.Nav(this, item, item.equals(mode) ? ink() : muted(), 15), lp(20, 20)); TextView text = label(t(item), 14, true, item.equals(mode) ? ink() : muted()); text.setTypeface(semibold); LinearLayout.LayoutParams params = lp(-2, 44); params.setMargins(dp(8), 0, 0, 0); segment.addView(text, params); segment.setOnClickListener(value -> { mode = item; render(); }); LinearLayout.LayoutParams weighted = new LinearLayout.LayoutParams(0, dp(44), 1); if (item.equals("MCQ")) weighted.rightMargin = dp(8); segments.addView(segment, weighted); }
        // Direction only applies to multiple choice, so the row is hidden for flashcards. A level
        // mask of 7 reads as "All", and others are listed by levelList().
        settingsRow(card, t("Set"), quizGroup.isEmpty() ? t("All sets") : quizGroup, () -> pickGroup(true)); settingsRow(card, t("Levels"), quizLevels == 7 ? t("All") : levelList(quizLevels), this::pickQuizLevels); if (mode.equals("MCQ")) settingsRow(card, t("Direction"), t(reverseQuiz ? "Meaning → word" : "Word → meaning"), () -> { reverseQuiz = !reverseQuiz; render(); });
        // A section size of 0 shows as an empty field with the hint "All", so it round-trips with
        // boundedNumber(), which maps empty text back to 0.
        LinearLayout settings = row(); settings.setPadding(0, dp(8), 0, dp(14)); card.addView(settings, lp(-1, 110)); LinearLayout withLabel = column(); settings.addView(withLabel, new LinearLayout.LayoutParams(0, -1, 1)); formLabel(withLabel, t("Questions")); EditText section = field(t("All"), sectionSize == 0 ? "" : String.valueOf(sectionSize), InputType.TYPE_CLASS_NUMBER); section.setBackground(bg(canvas(), 12)); withLabel.addView(section, lp(-1, 54));
        // The time limit is saved on every keystroke, clamped to 0–86400 seconds, so no separate
        // save step exists.
        if (mode.equals("MCQ")) { settings.addView(new View(this), lp(12, 1)); LinearLayout timeLabel = column(); settings.addView(timeLabel, new LinearLayout.LayoutParams(0, -1, 1)); formLabel(timeLabel, t("Time limit")); EditText timeInput = field(t("Off"), timeLimit == 0 ? "" : String.valueOf(timeLimit), InputType.TYPE_CLASS_NUMBER); timeInput.setContentDescription(t("Time limit per question in seconds")); timeInput.setBackground(bg(canvas(), 12)); timeLabel.addView(timeInput, lp(-1, 54)); timeInput.addTextChangedListener(new SimpleWatcher(value -> { timeLimit = boundedNumber(value, 86400); store.prefs.edit().putInt("time_limit", timeLimit).apply(); })); }
        // The question count is saved on every keystroke, clamped to 0–10000.
        section.addTextChangedListener(new SimpleWatcher(value -> { sectionSize = boundedNumber(value, 10000); store.prefs.edit().putInt("section_size", sectionSize).apply(); }));
        // A quiz saved by onPause or on exit is restored here. Resume adopts its mode so the setup
        // segments match it. The footer is added to root rather than content, so it stays pinned.
        QuizEngine saved = QuizEngine.restore(store); LinearLayout footer = footer(root); if (saved != null) { footer.addView(action(t("Resume"), () -> { quiz = saved; quiz.resume(); mode = quiz.mode; render(); }, true), lp(-1, 52)); gap(footer, 12); }
        // If canStart() fails, the message names the cause in order: no levels selected (mask 0),
        // multiple choice without at least four different answers, or simply no matching words. A
        // new quiz is saved at once so it survives leaving the app.
        footer.addView(action(t(saved == null ? "Start" : "Start over"), () -> { quiz = QuizEngine.start(store, mode, quizGroup, quizLevels, sectionSize, timeLimit, reverseQuiz); if (!quiz.canStart()) { quiz = null; message(t(quizLevels == 0 ? "Select a level." : mode.equals("MCQ") ? "At least 4 different answers needed." : "No matching words.")); return; } resultScrollY = 0; quiz.save(store); render(); }, true), lp(-1, 52)); }
    /**
     * Parse failures return 0 for empty text and max for anything else, such as a number too large
     * for an int. For example, "99999999999" gives max, "-5" gives 0 and "30" gives 30. footer()
     * pads by sideInset() so it lines up with the centred column.
     */
    int boundedNumber(String value, int max) { try { return Math.max(0, Math.min(max, Integer.parseInt(value))); } catch (Exception ignored) { return value.isEmpty() ? 0 : max; } } LinearLayout footer(LinearLayout parent) { LinearLayout view = column(); view.setPadding(dp(horizontal + sideInset()), dp(18), dp(horizontal + sideInset()), dp(16)); parent.addView(view, lp(-1, -2)); return view; }
    /**
     * Checkbox i reads and writes bit 1 << i. Cancel keeps the old mask. Saving with nothing
     * checked stores 0, which Start then rejects.
     */
    void pickQuizLevels() { boolean[] selected = {(quizLevels & 1) != 0, (quizLevels & 2) != 0, (quizLevels & 4) != 0}; new AlertDialog.Builder(this).setTitle(t("Levels")).setMultiChoiceItems(new String[]{"1", "2", "3"}, selected, (dialog, index, checked) -> selected[index] = checked).setPositiveButton(t("Save"), (dialog, button) -> { quizLevels = (selected[0] ? 1 : 0) | (selected[1] ? 2 : 0) | (selected[2] ? 4 : 0); render(); }).setNegativeButton(t("Cancel"), null).show(); }

    /**
     * The header counter runs over questions in multiple choice and over sectionIds for
     * flashcards. With a deadline, the tick rounds the remaining milliseconds up to whole seconds:
     * 1500 ms shows 0:02 and 0 ms triggers select(null), a save and a re-render. The tick stops
     * itself once the quiz is replaced or a detail screen opens. A term deleted mid-quiz is
     * skipped by advancing the index, ending in RESULT after the last item.
     */
    void renderQuiz() { quiz.resume(); LinearLayout header = row(); header.setPadding(dp(sideInset() + horizontal), dp(12), dp(sideInset() + horizontal), dp(24)); root.addView(header, lp(-1, 80)); header.addView(icon("‹", () -> { quiz.pause(); quiz.save(store); quiz = null; render(); })); int total = (quiz.mode.equals("MCQ") ? quiz.questions : quiz.sectionIds).size(); TextView counter = label(quiz.phase == QuizEngine.Phase.RESULT ? t("Results") : (quiz.index + 1) + " / " + total, 15, true, muted()); counter.setGravity(Gravity.CENTER); header.addView(counter, new LinearLayout.LayoutParams(0, -1, 1)); header.addView(quiz.phase != QuizEngine.Phase.RESULT ? graphic("Settings", t("Quiz preferences"), () -> { quiz.pause(); quiz.save(store); screen = "quiz-settings"; render(); }) : new View(this), lp(44, 44)); if (quiz.phase == QuizEngine.Phase.RESULT) { quizResultsInto(root); return; } if (quiz.deadline > 0) { QuizEngine owner = quiz; timerTick = new Runnable() { public void run() { if (quiz == owner && screen.isEmpty()) { long remaining = Math.max(0, (quiz.deadline - System.currentTimeMillis() + 999) / 1000); if (remaining == 0) { quiz.select(null); quiz.save(store); render(); } else { counter.setText((quiz.index + 1) + " / " + total + "  ·  " + remaining / 60 + ":" + String.format(Locale.ROOT, "%02d", remaining % 60)); ticker.postDelayed(this, 1000); } } } }; timerTick.run(); } ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); LinearLayout box = column(); box.setPadding(dp(sideInset() + horizontal), dp(12), dp(sideInset() + horizontal), dp(28)); scroll.addView(box); LibraryStore.Term term = quiz.currentTerm(store); if (term == null) { quiz.index++; if (quiz.index >= (quiz.mode.equals("MCQ") ? quiz.questions : quiz.sectionIds).size()) quiz.phase = QuizEngine.Phase.RESULT; quiz.save(store); render(); return; }
        // A question is read aloud once per quiz and term pair, so re-renders after answering
        // don't repeat it. Speaking is posted to the ticker so it runs after this render finishes,
        // and it is dropped if the quiz changed meanwhile.
        if (quiz.phase == QuizEngine.Phase.QUESTION && store.prefs.getBoolean("read_questions", false) && (quiz != lastSpokenQuiz || !lastSpokenQuestionId.equals(term.id))) { lastSpokenQuiz = quiz; lastSpokenQuestionId = term.id; String prompt = quiz.mode.equals("MCQ") ? quiz.current().prompt : term.word; QuizEngine spokenQuiz = quiz; ticker.post(() -> { if (quiz == spokenQuiz && screen.isEmpty()) speak(prompt); }); }
        // The prompt is the question text in multiple choice and the word on flashcards. A
        // revealed flashcard also shows the meaning. The weighted spring pushes the answer options
        // to the bottom of the screen.
        LinearLayout full = column(); box.addView(full, lp(-1, -2)); LinearLayout question = row(); full.addView(question, lp(-1, -2)); TextView prompt = label(quiz.mode.equals("MCQ") ? quiz.current().prompt : term.word, quiz.mode.equals("MCQ") ? 26 : 30, true, ink()); prompt.setSingleLine(false); question.addView(prompt, new LinearLayout.LayoutParams(0, -2, 1)); Graphics.Speaker speaker = new Graphics.Speaker(this, muted()); speaker.setOnClickListener(value -> speak(quiz.mode.equals("MCQ") ? quiz.current().prompt : term.word)); question.addView(speaker, lp(44, 44)); if (quiz.mode.equals("Flashcards") && quiz.revealed) { gap(full, 10); TextView meaning = label(term.meaning, 20, false, muted()); meaning.setTypeface(medium); full.addView(meaning, lp(-1, -2)); } View spring = new View(this); spring.setMinimumHeight(dp(24)); box.addView(spring, new LinearLayout.LayoutParams(1, 0, 1)); LinearLayout options = column(); box.addView(options, lp(-1, -2));
        // Once answered, the correct option gets a check and the accent surface, and a wrong pick
        // gets a cross. The phase check ignores a second tap before the re-render disables the
        // options. The "read answer" setting speaks the correct answer always, only after a wrong
        // choice, or never.
        if (quiz.mode.equals("MCQ")) { QuizEngine.Question currentQuestion = quiz.current(); for (String item : currentQuestion.options) { boolean answered = quiz.phase == QuizEngine.Phase.ANSWERED; boolean answer = answered && item.equals(currentQuestion.answer); boolean wrong = answered && item.equals(currentQuestion.chosen) && !answer; LinearLayout option = row(); option.setMinimumHeight(dp(48)); pad(option, 18, 10); TextView optionText = label(item, 16, false, ink()); optionText.setTypeface(medium); option.addView(optionText, new LinearLayout.LayoutParams(0, -2, 1)); TextView mark = label(answer ? "✓" : wrong ? "×" : "", 12, true, ink()); mark.setGravity(Gravity.CENTER); option.addView(mark, lp(16, 16)); option.setBackground(answer ? bg(accentSurface(), 14) : wrong ? bg(soft(), 14) : outline(line(), 14)); LinearLayout.LayoutParams params = lp(-1, -2); params.bottomMargin = dp(8); options.addView(option, params); option.setEnabled(!answered); option.setOnClickListener(value -> { if (quiz.phase != QuizEngine.Phase.QUESTION) return; if (speech != null) speech.stop(); quiz.select(item); quiz.save(store); String answerMode = store.prefs.getString("read_answer", "never"); if (answerMode.equals("always") || answerMode.equals("incorrect") && !currentQuestion.correct()) speak(currentQuestion.answer); render(); }); } }
        // On an unrevealed flashcard the button reveals the meaning, and otherwise it says
        // "Results" on the last item and "Next" before that. In multiple choice it is dimmed and
        // inert until the question is answered.
        boolean result = quiz.index + 1 == total; TextView next = action(quiz.mode.equals("Flashcards") && !quiz.revealed ? t("Show meaning") : t(result ? "Results" : "Next"), () -> { if (speech != null) speech.stop(); quiz.next(store); render(); }, true); if (quiz.mode.equals("MCQ") && quiz.phase != QuizEngine.Phase.ANSWERED) { next.setAlpha(.4f); next.setOnClickListener(null); } footer(root).addView(next, lp(-1, 52)); }

    /**
     * Used both in the quiz flow and on the "quiz-results" detail screen, so it only adds to the
     * given parent.
     */
    void quizResultsInto(LinearLayout parent) {
        // The saved scroll offset is applied after layout through post(), since scrolling before
        // the content is measured would have no effect.
        ScrollView scroll = new ScrollView(this); parent.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); LinearLayout box = column(); box.setPadding(dp(sideInset() + horizontal), dp(8), dp(sideInset() + horizontal), dp(28)); scroll.addView(box); scroll.post(() -> scroll.scrollTo(0, resultScrollY)); boolean multiple = quiz.mode.equals("MCQ");
        // The correct and incorrect tiles set resultFilter to show only that group, and the "·
        // All" button clears it. Flashcards have no score and just show how many words were
        // studied.
        if (multiple) { LinearLayout summary = row(); box.addView(summary, lp(-1, 88)); boolean[] outcomes = {true, false}; for (int index = 0; index < outcomes.length; index++) { boolean correct = outcomes[index]; LinearLayout tile = column(); tile.setGravity(Gravity.CENTER); tile.setBackground(bg(soft(), 20)); TextView number = label(String.valueOf(correct ? quiz.correct() : quiz.wrong()), 22, true, ink()); number.setGravity(Gravity.CENTER); tile.addView(number, lp(-1, 30)); gap(tile, 7); TextView title = label(t(correct ? "Correct" : "Incorrect"), 13, false, muted()); title.setGravity(Gravity.CENTER); tile.addView(title, lp(-1, 20)); tile.setOnClickListener(value -> { resultFilter = correct ? "Correct" : "Incorrect"; resultScrollY = 0; render(); }); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1); if (correct) params.rightMargin = dp(12); summary.addView(tile, params); } gap(box, 18); if (!resultFilter.isEmpty()) box.addView(action(t(resultFilter) + " · " + t("All"), () -> { resultFilter = ""; resultScrollY = 0; render(); }, false), lp(-1, 44)); } else box.addView(label(quiz.sectionIds.size() + " " + t("words"), 22, true, ink()), lp(-1, 44));
        // In multiple choice, incorrect answers are listed before correct ones, each within
        // question order, and resultFilter can limit the list to one group.
        List<String> ids = new ArrayList<>(); if (multiple) { for (boolean correct : new boolean[]{false, true}) for (QuizEngine.Question question : quiz.questions) if (question.correct() == correct && (resultFilter.isEmpty() || resultFilter.equals(correct ? "Correct" : "Incorrect"))) ids.add(question.id); } else ids.addAll(quiz.sectionIds); String currentSection = "";
        // Terms deleted since the quiz are skipped. A heading is inserted whenever the list moves
        // from incorrect to correct. Tapping toggles the meaning, visible by default. A level
        // change or long-press saves the scroll position first, and the long-press sets
        // editorReturnQuiz so an edit returns here.
        for (String id : ids) { LibraryStore.Term term = store.find(id); if (term == null) continue; if (multiple) { QuizEngine.Question question = null; for (QuizEngine.Question candidate : quiz.questions) if (candidate.id.equals(id)) { question = candidate; break; } String section = question != null && question.correct() ? "Correct" : "Incorrect"; if (!currentSection.equals(section)) { gap(box, 12); box.addView(label(t(section), 12, false, muted()), lp(-1, 28)); currentSection = section; } } LinearLayout item = row(); item.setMinimumHeight(dp(IOSDesign.wordRowHeight)); box.addView(item, lp(-1, -2)); LinearLayout textBlock = column(); textBlock.setGravity(Gravity.CENTER_VERTICAL); item.addView(textBlock, new LinearLayout.LayoutParams(0, -2, 1)); textBlock.setPadding(0, dp(IOSDesign.wordRowInset), dp(16), dp(IOSDesign.wordRowInset)); TextView word = label(term.word, 22, true, ink()); word.setMaxLines(2); word.setEllipsize(TextUtils.TruncateAt.END); textBlock.addView(word, lp(-1, -2)); gap(textBlock, 10); TextView meaning = label(term.meaning, 15, false, muted()); meaning.setMaxLines(2); meaning.setAlpha(hiddenResults.contains(id) ? 0f : 1f); meaning.setEllipsize(TextUtils.TruncateAt.END); textBlock.addView(meaning, lp(-1, -2)); gap(textBlock, 6); TextView setName = label(term.group, 12, false, muted()); setName.setTypeface(medium); setName.setSingleLine(true); setName.setContentDescription(t("Set") + ": " + term.group); setName.setEllipsize(TextUtils.TruncateAt.MIDDLE); textBlock.addView(setName, lp(-1, -2)); Graphics.Level level = new Graphics.Level(this, term.level, accent, line()); level.setContentDescription(t("Level ") + " " + (term.level + 1)); level.setOnClickListener(value -> { resultScrollY = scroll.getScrollY(); store.level(term.id); render(); }); item.addView(level, lp(44, 44)); Graphics.Speaker speaker = new Graphics.Speaker(this, muted()); speaker.setContentDescription(t("Play pronunciation")); speaker.setOnClickListener(value -> speak(term.word)); item.addView(speaker, lp(44, 44)); textBlock.setOnClickListener(value -> { if (hiddenResults.contains(id)) hiddenResults.remove(id); else hiddenResults.add(id); meaning.setAlpha(hiddenResults.contains(id) ? 0f : 1f); }); View.OnLongClickListener edit = value -> { resultScrollY = scroll.getScrollY(); editorReturnQuiz = true; wordOptions(term); return true; }; item.setOnLongClickListener(edit); textBlock.setOnLongClickListener(edit); rule(box); item.post(() -> { float y = textBlock.getTop() + textBlock.getPaddingTop() + word.getHeight() / 2f - item.getHeight() / 2f; level.setTranslationY(y); speaker.setTranslationY(y); }); }
        // "Retry incorrect" appears only when there are wrong answers, and "Retry all" becomes the
        // primary button when everything was right. The footer continues to the next section while
        // remainingIds has ids and otherwise finishes and clears the saved quiz. "Start over"
        // discards the saved quiz without finishing.
        if (multiple) { gap(box, 16); LinearLayout actions = row(); box.addView(actions, lp(-1, 48)); if (quiz.wrong() > 0) { actions.addView(action(t("Retry incorrect"), () -> retryQuiz(true), true), new LinearLayout.LayoutParams(0, -1, 1)); actions.addView(new View(this), lp(12, 1)); } actions.addView(action(t("Retry all"), () -> retryQuiz(false), quiz.wrong() == 0), new LinearLayout.LayoutParams(0, -1, 1)); } LinearLayout footerBox = footer(parent); footerBox.addView(action(t(quiz.remainingIds.isEmpty() ? "Done" : "Continue"), () -> { resultScrollY = 0; resultFilter = ""; hiddenResults.clear(); if (quiz.remainingIds.isEmpty()) { QuizEngine.clear(store); quiz = null; tab = "Quiz"; } else { quiz.nextSection(store); quiz.save(store); } render(); }, true), lp(-1, 52)); gap(footerBox, 12); TextView restart = label(t("Start over"), 14, false, muted()); restart.setGravity(Gravity.CENTER); restart.setOnClickListener(value -> { QuizEngine.clear(store); quiz = null; resultScrollY = 0; resultFilter = ""; render(); }); footerBox.addView(restart, lp(-1, 44)); }
    /**
     * Builds a shuffled retry list, or only the wrong answers, dropping terms deleted since. It
     * swaps that list into remainingIds so nextSection() draws from it, then puts back the
     * sections still pending. Nothing happens if no questions remain.
     */
    void retryQuiz(boolean incorrectOnly) { List<String> questions = new ArrayList<>(); for (QuizEngine.Question question : quiz.questions) { if (incorrectOnly && question.correct()) continue; if (store.find(question.id) != null) questions.add(question.id); } if (questions.isEmpty()) return; Collections.shuffle(questions); ArrayList<String> previousSections = new ArrayList<>(quiz.remainingIds); quiz.remainingIds.clear(); quiz.remainingIds.addAll(questions); quiz.nextSection(store); quiz.remainingIds.clear(); quiz.remainingIds.addAll(previousSections); resultScrollY = 0; resultFilter = ""; hiddenResults.clear(); quiz.save(store); render(); }
    void quizResults() { if (quiz != null) quizResultsInto(body); }

    /**
     * Voices are limited to the saved accent tag and sorted by name, and entry 0 "System" stores
     * an empty voice so speak() uses the engine default. The readable label is saved next to the
     * voice name for this row. Speed offers four fixed rates, with 0.88 as the default.
     */
    void quizSettings() { LinearLayout group = detailCard(); switchRow(group, t("Read questions"), store.prefs.getBoolean("read_questions", false), value -> store.prefs.edit().putBoolean("read_questions", value).apply()); String readAnswer = store.prefs.getString("read_answer", "never"); settingsRow(group, t("Read answer"), t(readAnswer.equals("always") ? "Always" : readAnswer.equals("incorrect") ? "When incorrect" : "Never"), () -> { String[] values = {"never", "incorrect", "always"}; String[] labels = {t("Never"), t("When incorrect"), t("Always")}; new AlertDialog.Builder(this).setItems(labels, (dialog, index) -> { store.prefs.edit().putString("read_answer", values[index]).apply(); render(); }).show(); }); gap(body, 16); LinearLayout voice = detailCard(); String speechAccent = store.prefs.getString("speech_accent", "en-US"); settingsRow(voice, t("Accent"), t(speechAccent.equals("en-GB") ? "British" : speechAccent.equals("en-AU") ? "Australian" : "American"), () -> { String[] values = {"en-US", "en-GB", "en-AU"}; String[] labels = {t("American"), t("British"), t("Australian")}; new AlertDialog.Builder(this).setItems(labels, (dialog, index) -> { store.prefs.edit().putString("speech_accent", values[index]).apply(); render(); }).show(); }); settingsRow(voice, t("Voice"), store.prefs.getString("speech_voice_label", t("System")), () -> { List<Voice> voices = new ArrayList<>(); if (speech != null && speech.getVoices() != null) { for (Voice item : speech.getVoices()) if (item.getLocale().toLanguageTag().equals(store.prefs.getString("speech_accent", "en-US"))) voices.add(item); } voices.sort((left, right) -> left.getName().compareTo(right.getName())); String[] labels = new String[voices.size() + 1]; labels[0] = t("System"); for (int index = 0; index < voices.size(); index++) labels[index + 1] = voices.get(index).getName(); new AlertDialog.Builder(this).setItems(labels, (dialog, index) -> { store.prefs.edit().putString("speech_voice", index == 0 ? "" : voices.get(index - 1).getName()).putString("speech_voice_label", labels[index]).apply(); render(); }).show(); }); float rate = store.prefs.getFloat("speech_rate", 0.88f); settingsRow(voice, t("Speech speed"), rate + "×", () -> { String[] values = {"0.7×", "0.88×", "1×", "1.15×"}; new AlertDialog.Builder(this).setItems(values, (dialog, index) -> { float[] rates = {0.7f, 0.88f, 1, 1.15f}; store.prefs.edit().putFloat("speech_rate", rates[index]).apply(); render(); }).show(); }); }

    /**
     * The switch reports every toggle straight to the callback. The track uses the accent when
     * checked and the line colour when off.
     */
    void switchRow(LinearLayout parent, String title, boolean checked, java.util.function.Consumer<Boolean> changed) { LinearLayout row = row(); parent.addView(row, lp(-1, 58)); row.addView(label(title, 15, false, ink()), new LinearLayout.LayoutParams(0, -1, 1)); Switch control = new Switch(this); control.setContentDescription(title); control.setChecked(checked); control.setThumbTintList(ColorStateList.valueOf(WHITE)); control.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{accent, line()})); control.setOnCheckedChangeListener((view, value) -> changed.accept(value)); row.addView(control, lp(52, 44)); }

    /**
     * Builds the Settings tab: an account summary, preference rows, then import, export and
     * information tiles.
     */
    void settings() {
        // The account subtitle shows "Guest" with no userId, otherwise the nickname, or the email
        // when no nickname is set.
        LinearLayout account = row(); account.setPadding(dp(18), 0, dp(18), 0); account.setBackground(bg(soft(), 20)); content.addView(account, lp(-1, 80)); LinearLayout textBlock = column(); textBlock.setGravity(Gravity.CENTER_VERTICAL); account.addView(textBlock, new LinearLayout.LayoutParams(0, -1, 1)); textBlock.addView(label(t("Account"), 15, true, ink())); textBlock.addView(label(store.userId.isEmpty() ? t("Guest") : store.nickname.isEmpty() ? store.email : store.nickname, 13, false, muted())); account.addView(label("›", 25, false, muted())); account.setOnClickListener(value -> { screen = "account"; render(); });
        // The theme row expands the swatch grid inline rather than opening a dialog. The guide
        // link passes the current language as a query parameter.
        gap(content, 16); LinearLayout preferences = settingsCard(); settingsRow(preferences, t("Theme"), t(store.prefs.getString("theme", "Red")) + (themeExpanded ? "  ⌃" : "  ⌄"), () -> { themeExpanded = !themeExpanded; render(); }); if (themeExpanded) themeGrid(preferences); settingsRow(preferences, t("Language"), languageName() + "  ⌄", this::chooseLanguage); settingsRow(preferences, t("Notifications"), t(store.prefs.getBoolean("notifications", false) ? "On" : "Off") + "  ›", () -> { screen = "notifications"; render(); }); settingsRow(preferences, t("Quiz preferences"), "›", () -> { screen = "quiz-settings"; render(); }); settingsRow(preferences, t("How to use"), "↗", () -> open("https://vocab.example/guide/?lang=" + lang()));
        // Import and export use request codes 11 and 12, handled in onActivityResult(). The export
        // format is chosen first and kept in exportLevels until the result returns. Export is
        // disabled when the library is empty.
        gap(content, 16); LinearLayout importExport = settingsCard(); gap(importExport, 14); LinearLayout dataActions = row(); importExport.addView(dataActions, lp(-1, 56)); dataActions.addView(tile(t("Import CSV"), () -> { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("*/*"); intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/csv", "text/comma-separated-values", "text/plain", "application/csv"}); intent.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(intent, 11); }), new LinearLayout.LayoutParams(0, -1, 1)); dataActions.addView(new View(this), lp(12, 1)); TextView exportButton = tile(t("Export CSV"), () -> new AlertDialog.Builder(this).setItems(new String[]{t("With levels"), t("Without levels")}, (dialog, index) -> { exportLevels = index == 0; Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT); create.setType("text/csv"); create.addCategory(Intent.CATEGORY_OPENABLE); create.putExtra(Intent.EXTRA_TITLE, "Wordip-Words.csv"); startActivityForResult(create, 12); }).show()); exportButton.setEnabled(!store.terms.isEmpty()); exportButton.setAlpha(store.terms.isEmpty() ? .4f : 1f); dataActions.addView(exportButton, new LinearLayout.LayoutParams(0, -1, 1));
        // Each information tile opens a web page in the current language.
        gap(importExport, 12); LinearLayout links = row(); importExport.addView(links, lp(-1, 56)); links.addView(tile(t("Support"), () -> open("https://vocab.example/support/?lang=" + lang())), new LinearLayout.LayoutParams(0, -1, 1)); links.addView(new View(this), lp(12, 1)); links.addView(tile(t("Privacy Policy"), () -> open("https://vocab.example/policy/?lang=" + lang())), new LinearLayout.LayoutParams(0, -1, 1)); gap(importExport, 12); importExport.addView(tile(t("Terms of Use"), () -> open("https://vocab.example/terms/?lang=" + lang())), lp(-1, 56)); gap(importExport, 14);
    }
    private void toggleAnalytics() { if (store.prefs.getBoolean("analytics_opt_in", false)) { store.setAnalyticsConsent(false); render(); } else new AlertDialog.Builder(this).setTitle(t("Usage statistics")).setMessage(t("Optional: share a random installation ID and first/last activity dates to count users and return visits. No words, meanings or device details are sent. Kept for up to 30 days. Allow only if you are 16 or older. Turn off here at any time; all app features remain available.")).setNegativeButton(t("Not now"), null).setPositiveButton(t("Allow (16+)"), (dialog, value) -> { store.setAnalyticsConsent(true); render(); }).show(); }
    /**
     * A secondary button restyled as a flat canvas-coloured tile with ink text, used for grid
     * actions.
     */
    TextView tile(String value, Runnable click) { TextView view = action(value, click, false); view.setTextSize(14); view.setTypeface(medium); view.setTextColor(ink()); view.setBackground(bg(canvas(), 16)); return view; }

    /**
     * Swatches are laid out three per row, with a left margin on all but the first in each row.
     * The current theme gets an accent outline and a check. Tapping saves the theme and
     * re-renders, which runs setThemeColor() again.
     */
    void themeGrid(LinearLayout parent) { for (int row = 0; row < THEMES.length; row += 3) { LinearLayout item = row(); LinearLayout.LayoutParams params = lp(-1, 86); params.bottomMargin = dp(10); parent.addView(item, params); for (int index = row; index < Math.min(row + 3, THEMES.length); index++) { LinearLayout swatch = column(); pad(swatch, 8, 8); swatch.setGravity(Gravity.CENTER); swatch.setBackground(bg(canvas(), 14)); if (THEMES[index].equals(store.prefs.getString("theme", "Red"))) swatch.setBackground(outline(accent, 14)); TextView preview = label(THEMES[index].equals(store.prefs.getString("theme", "Red")) ? "✓" : "", 12, true, COLORS[index]); preview.setGravity(Gravity.CENTER); preview.setBackground(bg(IOSDesign.SURFACES[index], 10)); swatch.addView(preview, lp(-1, 30)); gap(swatch, 8); TextView name = label(t(THEMES[index]), 12, false, ink()); name.setGravity(Gravity.CENTER); swatch.addView(name, lp(-1, 20)); int selected = index; swatch.setOnClickListener(value -> { store.prefs.edit().putString("theme", THEMES[selected]).apply(); render(); }); LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(0, -1, 1); if (index % 3 != 0) swatchParams.leftMargin = dp(10); item.addView(swatch, swatchParams); } } }
    /**
     * Every change reschedules through NotificationPlanner. Set, level and interval rows appear
     * only while notifications are on. The interval is committed when the field loses focus and
     * clamped to 1–1440 minutes: "0" becomes 1 and "5000" becomes 1440.
     */
    void notificationSettings() { LinearLayout main = detailCard(); boolean enabled = store.prefs.getBoolean("notifications", false); switchRow(main, t("Random words"), enabled, value -> { store.prefs.edit().putBoolean("notifications", value).apply(); NotificationPlanner.schedule(this, store); render(); }); if (!enabled) return; gap(body, 16); LinearLayout card = detailCard(); settingsRow(card, t("Set"), store.prefs.getString("notification_group", "").isEmpty() ? t("All sets") : store.prefs.getString("notification_group", ""), () -> { String[] values = new String[store.groups.size() + 1]; values[0] = t("All sets"); for (int i = 0; i < store.groups.size(); i++) values[i + 1] = store.groups.get(i); new AlertDialog.Builder(this).setItems(values, (d, i) -> { store.prefs.edit().putString("notification_group", i == 0 ? "" : values[i]).apply(); NotificationPlanner.schedule(this, store); render(); }).show(); }); int levels = store.prefs.getInt("notification_levels", 7); settingsRow(card, t("Levels"), levels == 7 ? t("All levels") : levelList(levels), () -> { boolean[] checks = {(levels & 1) != 0, (levels & 2) != 0, (levels & 4) != 0}; new AlertDialog.Builder(this).setTitle(t("Levels")).setMultiChoiceItems(new String[]{"1", "2", "3"}, checks, (d, i, checked) -> checks[i] = checked).setNegativeButton(t("Cancel"), null).setPositiveButton(t("Save"), (d, value) -> { int selected = (checks[0] ? 1 : 0) | (checks[1] ? 2 : 0) | (checks[2] ? 4 : 0); store.prefs.edit().putInt("notification_levels", selected).apply(); NotificationPlanner.schedule(this, store); render(); }).show(); }); LinearLayout interval = row(); card.addView(interval, lp(-1, 58)); interval.addView(label(t("Interval"), 15, false, ink()), new LinearLayout.LayoutParams(0, -1, 1)); EditText input = field("25", String.valueOf(store.prefs.getInt("notification_interval", 25)), InputType.TYPE_CLASS_NUMBER); input.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); input.setBackgroundColor(Color.TRANSPARENT); interval.addView(input, lp(80, 44)); interval.addView(label(t("min"), 14, false, muted()), lp(32, 44)); input.setOnFocusChangeListener((view, focused) -> { if (!focused) { int value = Math.max(1, boundedNumber(input.getText().toString(), 1440)); input.setText(String.valueOf(value)); store.prefs.edit().putInt("notification_interval", value).apply(); NotificationPlanner.schedule(this, store); } }); }
    /**
     * levelList() lists the set bits of a level mask as 1-based numbers, or "None" when no bit is
     * set. For example, mask 5 (binary 101) gives "1, 3".
     */
    void settingsHeading(String value) { TextView view = label(value, 14, true, muted()); content.addView(view, lp(-1, 32)); } String levelList(int mask) { StringBuilder builder = new StringBuilder(); for (int level = 0; level < 3; level++) if ((mask & (1 << level)) != 0) { if (builder.length() > 0) builder.append(", "); builder.append(level + 1); } return builder.length() == 0 ? t("None") : builder.toString(); }
    /**
     * settingsCard() appends to content and so only works while a tab page is built. detailCard()
     * appends to body and only works while a detail screen is built.
     */
    LinearLayout settingsCard() { LinearLayout view = column(); view.setPadding(dp(18), dp(4), dp(18), dp(4)); view.setBackground(bg(soft(), 20)); content.addView(view, lp(-1, -2)); return view; } LinearLayout detailCard() { LinearLayout view = column(); view.setPadding(dp(18), dp(4), dp(18), dp(4)); view.setBackground(bg(soft(), 20)); body.addView(view, lp(-1, -2)); return view; }
    /**
     * The whole row is the click target. The value text is ellipsized to one line so long values
     * don't push the title off-screen.
     */
    void settingsRow(LinearLayout parent, String left, String right, Runnable click) { LinearLayout item = row(); item.setMinimumHeight(dp(58)); parent.addView(item, lp(-1, 58)); TextView name = label(left, 15, false, ink()); name.setTypeface(medium); item.addView(name, new LinearLayout.LayoutParams(0, -1, 1)); TextView value = label(right, 14, false, muted()); value.setSingleLine(true); value.setEllipsize(TextUtils.TruncateAt.END); item.addView(value); item.setOnClickListener(found -> click.run()); }
    /**
     * The language picker puts "System" at index 0 and stores "system" for it, so lang() follows
     * the device. Later entries store LANGS[index − 1]. languageName() shows "System" for any
     * value not in LANGS.
     */
    void chooseTheme() { new AlertDialog.Builder(this).setItems(THEMES, (dialog, index) -> { store.prefs.edit().putString("theme", THEMES[index]).apply(); render(); }).show(); } String languageName() { String current = store.prefs.getString("language", "system"); for (int index = 0; index < LANGS.length; index++) if (LANGS[index].equals(current)) return LANG_NAMES[index]; return t("System"); } void chooseLanguage() { String[] values = new String[LANGS.length + 1]; values[0] = t("System"); System.arraycopy(LANG_NAMES, 0, values, 1, LANG_NAMES.length); new AlertDialog.Builder(this).setItems(values, (dialog, index) -> { store.prefs.edit().putString("language", index == 0 ? "system" : LANGS[index - 1]).apply(); render(); }).show(); } void editInterval() { EditText input = field(t("Minutes"), String.valueOf(store.prefs.getInt("notification_interval", 25)), InputType.TYPE_CLASS_NUMBER); LinearLayout form = column(); pad(form, 20, 8); form.addView(input, lp(-1, 58)); new AlertDialog.Builder(this).setTitle(t("Interval")).setView(form).setNegativeButton(t("Cancel"), null).setPositiveButton(t("Save"), (dialog, value) -> { try { int minutes = Integer.parseInt(input.getText().toString()); if (minutes < 1 || minutes > 1440) { message("1–1440 min"); return; } store.prefs.edit().putInt("notification_interval", minutes).apply(); NotificationPlanner.schedule(this, store); render(); } catch (Exception ignored) { message(t("Enter minutes.")); } }).show(); }
    // Fetches the release manifest at most once every six hours and offers newer versions.
    private boolean updateChecking = false; private long updateCheckedAt = 0L; private AlertDialog updateDialog; private JSONObject pendingUpdate;
    /**
     * The timestamp is set before the request, so a failed check also waits six hours (21,600,000
     * ms). A manifest counts only with HTTP 200 without redirects, a versionCode above the
     * installed one, and a minimumSdk (26 if absent) no higher than the device's. A version the
     * user dismissed is not offered again for seven days (604,800,000 ms). The manifest address
     * can be overridden with the evtenia.releases system property.
     */
    void checkReleasedUpdate() { if (updateChecking || System.currentTimeMillis() - updateCheckedAt < 21_600_000L) return; updateChecking = true; updateCheckedAt = System.currentTimeMillis(); store.io.execute(() -> { JSONObject found = null; try { HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("evtenia.releases", "https://vocab.example/downloads/app-release.json")).openConnection(); connection.setConnectTimeout(6_000); connection.setReadTimeout(6_000); connection.setInstanceFollowRedirects(false); try { if (connection.getResponseCode() == 200) try (InputStream input = connection.getInputStream()) { JSONObject remote = new JSONObject(LibraryStore.read(input)); PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0); long current = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; if (remote.optLong("versionCode") > current && remote.optInt("minimumSdk", 26) <= Build.VERSION.SDK_INT) found = remote; } } finally { connection.disconnect(); } } catch (Exception ignored) {} JSONObject result = found; runOnUiThread(() -> { updateChecking = false; if (isFinishing() || isDestroyed() || result == null || store.prefs.getLong("update_dismissed", 0L) == result.optLong("versionCode") && System.currentTimeMillis() - store.prefs.getLong("update_dismissed_at", 0L) < 604_800_000L) return; pendingUpdate = result; showReleasedUpdate(); }); }); }
    /**
     * The dialog shows only on tab pages outside a running quiz, and only one at a time. Any
     * dismissal, by either button or outside the dialog, records the versionCode and time, which
     * checkReleasedUpdate() uses to hold back repeats.
     */
    void showReleasedUpdate() { if (pendingUpdate == null || !screen.isEmpty() || "Quiz".equals(tab) && quiz != null && quiz.phase != QuizEngine.Phase.SETUP || updateDialog != null) return; JSONObject remote = pendingUpdate; LinearLayout form = column(); pad(form, 24, 24); form.setBackground(bg(canvas(), 22)); form.addView(label(t("Update available"), 19, true, ink())); gap(form, 8); form.addView(label("Wordip " + remote.optString("versionName"), 14, false, muted())); gap(form, 24); updateDialog = new AlertDialog.Builder(this).setView(form).create(); form.addView(action(t("Update"), () -> { open("https://vocab.example/"); updateDialog.dismiss(); }, true), lp(-1, 52)); gap(form, 8); form.addView(action(t("Not now"), () -> updateDialog.dismiss(), false), lp(-1, 48)); updateDialog.setOnDismissListener(value -> { store.prefs.edit().putLong("update_dismissed", remote.optLong("versionCode")).putLong("update_dismissed_at", System.currentTimeMillis()).apply(); pendingUpdate = null; updateDialog = null; }); updateDialog.show(); if (updateDialog.getWindow() != null) updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
    /**
     * Hands the address to any app that can view it.
     */
    void open(String address) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))); }

    /**
     * Only successful results that carry a document URI are handled. An import larger than
     * 2,000,000 characters is refused, otherwise the rows go through CsvCodec and the imported
     * count is reported. Export writes UTF-8 with or without levels as chosen. Any exception's
     * message is shown, or a generic message if it has none.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (result == RESULT_OK && data != null && data.getData() != null) try { if (request == 11) { String csv; try (InputStream input = getContentResolver().openInputStream(data.getData())) { csv = LibraryStore.read(input); } if (csv.length() > 2_000_000) throw new Exception("CSV is too large."); message(CsvCodec.importInto(store, csv) + " " + t("words imported")); render(); } else if (request == 12) { String csv = CsvCodec.export(store, exportLevels); try (OutputStream output = getContentResolver().openOutputStream(data.getData())) { output.write(csv.getBytes(StandardCharsets.UTF_8)); } message(t("Exported")); } } catch (Exception e) { message(e.getMessage() == null ? t("Couldn’t complete the request. Try again.") : e.getMessage()); } }

    /**
     * The avatar uses the first code point of the name, via offsetByCodePoints, so a name starting
     * with a surrogate pair isn't split. Guests only see sign-in and sign-up buttons. Sign-out
     * copies the token before signOut() and sends the logout request in the background, ignoring
     * its outcome.
     */
    void account() { boolean guest = store.userId.isEmpty(); String nameValue = guest ? t("Guest") : store.nickname.isEmpty() ? store.email : store.nickname; LinearLayout card = detailCard(); LinearLayout header = row(); pad(header, 0, 14); card.addView(header, lp(-1, -2)); TextView avatar = label(guest ? "G" : nameValue.substring(0, nameValue.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT), 21, true, ink()); avatar.setGravity(Gravity.CENTER); avatar.setBackground(bg(accentSurface(), 15)); header.addView(avatar, lp(48, 48)); header.addView(new View(this), lp(14, 1)); LinearLayout nameBlock = column(); header.addView(nameBlock, new LinearLayout.LayoutParams(0, -2, 1)); TextView displayName = label(nameValue, 20, true, ink()); displayName.setTypeface(semibold); nameBlock.addView(displayName, lp(-1, -2)); if (!guest) { gap(nameBlock, 6); TextView email = label(store.email, 13, false, muted()); email.setTextIsSelectable(true); nameBlock.addView(email, lp(-1, -2)); header.addView(icon("✎", this::editNickname), lp(44, 44)); } if (guest) { gap(card, 16); card.addView(action(t("Sign in"), () -> { screen = "login"; render(); }, true), lp(-1, 52)); gap(card, 8); card.addView(tile(t("Create account"), () -> { screen = "register"; render(); }), lp(-1, 48)); gap(card, 14); return; } gap(body, 16); LinearLayout session = detailCard(); settingsRow(session, t("Sign out"), "", () -> { String token = store.token; store.io.execute(() -> { try { LibraryStore.request("logout", "POST", token, null); } catch (Exception ignored) {} }); store.signOut(); screen = ""; render(); }); rule(session); settingsRow(session, t("Delete account"), "", this::deleteAccount); }
    /**
     * The cleaned nickname (30 characters max) must not be empty. After the server accepts it, the
     * server's returned nickname is stored, falling back to the one typed.
     */
    void editNickname() { EditText input = field(t("Nickname"), store.nickname, InputType.TYPE_CLASS_TEXT); LinearLayout form = column(); pad(form, 20, 8); form.addView(input, lp(-1, 58)); new AlertDialog.Builder(this).setTitle(t("Edit nickname")).setView(form).setNegativeButton(t("Cancel"), null).setPositiveButton(t("Save"), (dialog, value) -> { String nickname = LibraryStore.clean(input.getText().toString(), 30); if (nickname.isEmpty()) { message(t("Enter a nickname.")); return; } api(() -> { JSONObject data = new JSONObject(); data.put("nickname", nickname); JSONObject result = LibraryStore.request("me", "POST", store.token, data); runOnUiThread(() -> { store.nickname = result.optJSONObject("user").optString("nickname", nickname); store.prefs.edit().putString("nickname", store.nickname).apply(); render(); }); }); }).show(); }
    /**
     * The account is deleted on the server with the entered password first. Only after that
     * succeeds are the user's saved library, base and revision entries removed and the session
     * signed out. A failure goes through api() to message().
     */
    void deleteAccount() { EditText password = field(t("Password"), "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); LinearLayout form = column(); pad(form, 20, 8); form.addView(password, lp(-1, 58)); new AlertDialog.Builder(this).setTitle(t("Delete account?")).setView(form).setNegativeButton(t("Cancel"), null).setPositiveButton(t("Delete"), (dialog, value) -> api(() -> { JSONObject data = new JSONObject(); data.put("email", store.email); data.put("password", password.getText().toString()); LibraryStore.request("account", "DELETE", store.token, data); runOnUiThread(() -> { String owner = store.userId; store.prefs.edit().remove("library_" + owner).remove("base_" + owner).remove("rev_" + owner).apply(); store.signOut(); screen = ""; render(); }); })).show(); }
    /**
     * Holds the nickname typed at sign-up until verification sends it with the register request.
     */
    String pendingNickname = "";
    /**
     * The same form serves sign-in and sign-up. The email is trimmed and lower-cased. Sign-up
     * requires a nickname and a password of 10 or more characters. The typed values go into the
     * pending fields so a re-render or the verify step keeps them. Sign-up requests a code and
     * moves to verify with the returned challenge, and sign-in stores the session and clears the
     * password.
     */
    void login(boolean register) { EditText nickname = register ? field(t("Nickname"), pendingNickname, InputType.TYPE_CLASS_TEXT) : null; if (nickname != null) { nickname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)}); body.addView(nickname, lp(-1, 56)); gap(body, 16); } EditText email = field(t("Email"), pendingEmail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); email.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)}); body.addView(email, lp(-1, 56)); gap(body, 16); EditText password = field(t(register ? "Password · 10+ characters" : "Password"), pendingPassword, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)}); LinearLayout row = row(); row.setBackground(bg(soft(), 16)); body.addView(row, lp(-1, 56)); password.setBackgroundColor(Color.TRANSPARENT); row.addView(password, new LinearLayout.LayoutParams(0, -1, 1)); row.addView(graphic("Eye", t("Show password"), () -> { password.setTransformationMethod(password.getTransformationMethod() == null ? PasswordTransformationMethod.getInstance() : null); password.setSelection(password.length()); }), lp(44, 44)); gap(body, 16); formError(body); if (register) { TextView notice = label(t("Signing in stores your words on our server for sync."), 12, false, muted()); body.addView(notice, lp(-1, -2)); gap(body, 12); LinearLayout policies = row(); body.addView(policies, lp(-1, 44)); policies.addView(action(t("Privacy policy"), () -> open("https://vocab.example/policy/?lang=" + lang()), false), new LinearLayout.LayoutParams(0, -1, 1)); policies.addView(new View(this), lp(8, 1)); policies.addView(action(t("Terms of Use"), () -> open("https://vocab.example/terms/?lang=" + lang()), false), new LinearLayout.LayoutParams(0, -1, 1)); gap(body, 12); } body.addView(action(register ? t("Send code") : t("Sign in"), () -> { String address = email.getText().toString().trim().toLowerCase(Locale.ROOT); String code = password.getText().toString(); if (!Patterns.EMAIL_ADDRESS.matcher(address).matches() || (register ? code.length() < 10 : code.isEmpty()) || nickname != null && nickname.getText().toString().trim().isEmpty()) { message(t("Enter a valid email and password.")); return; } pendingEmail = address; pendingPassword = code; String nextNickname = nickname == null ? "" : nickname.getText().toString().trim(); api(() -> { JSONObject data = new JSONObject(); data.put("email", address); data.put("password", code); JSONObject result = LibraryStore.request(register ? "request-code" : "login", "POST", "", data); runOnUiThread(() -> { if (register) { loginChallenge = result.optString("challenge"); pendingNickname = nextNickname; screen = "verify"; } else { store.updateSession(result); pendingPassword = ""; screen = ""; } render(); }); }); }, true), lp(-1, 54)); gap(body, 16); body.addView(action(register ? t("Sign in") : t("Create account"), () -> { screen = register ? "login" : "register"; render(); }, false), lp(-1, 50)); }
    /**
     * The "form-error" tag is how message() finds this label. The polite live region makes screen
     * readers announce new errors.
     */
    void formError(LinearLayout parent) { TextView error = label("", 13, false, accent); error.setTag("form-error"); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); parent.addView(error, lp(-1, -2)); gap(parent, 8); }
    /**
     * Resend asks for a new challenge and clears the code field. Verify needs exactly six digits,
     * then sends the email, password, challenge, code and nickname. On success the session is
     * stored and the pending password cleared.
     */
    void verify() { TextView address = label(pendingEmail, 15, false, muted()); body.addView(address, lp(-1, 42)); gap(body, 16); EditText code = field(t("Verification code"), "", InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); body.addView(code, lp(-1, 56)); gap(body, 16); LinearLayout row = row(); body.addView(row, lp(-1, 44)); row.addView(tile(t("Resend code"), () -> api(() -> { JSONObject data = new JSONObject(); data.put("email", pendingEmail); data.put("password", pendingPassword); JSONObject result = LibraryStore.request("request-code", "POST", "", data); runOnUiThread(() -> { loginChallenge = result.optString("challenge"); code.setText(""); }); })), new LinearLayout.LayoutParams(0, -1, 1)); row.addView(tile(t("Change email"), () -> { screen = "register"; render(); }), new LinearLayout.LayoutParams(0, -1, 1)); gap(body, 16); formError(body); body.addView(action(t("Verify"), () -> { String value = code.getText().toString().trim(); if (value.length() != 6) { message(t("Enter the six-digit code.")); return; } api(() -> { JSONObject data = new JSONObject(); data.put("email", pendingEmail); data.put("password", pendingPassword); data.put("challenge", loginChallenge); data.put("code", value); data.put("nickname", pendingNickname); JSONObject result = LibraryStore.request("register", "POST", "", data); runOnUiThread(() -> { store.updateSession(result); pendingPassword = ""; screen = ""; render(); }); }); }, true), lp(-1, 54)); }
    /**
     * Lets background actions throw checked exceptions so api() can report them in one place.
     */
    interface ApiAction { void run() throws Exception; }
    /**
     * While one request is in flight, further calls are dropped without queuing. The flag is
     * cleared on the main thread after the action finishes, whether it succeeded or failed, so a
     * double tap can't send twice.
     */
    void api(ApiAction action) { if (apiBusy) return; apiBusy = true; store.io.execute(() -> { try { action.run(); } catch (Exception exception) { runOnUiThread(() -> message(exception.getMessage() == null ? t("Couldn’t complete the request. Try again.") : exception.getMessage())); } finally { runOnUiThread(() -> apiBusy = false); } }); }
    /**
     * Chosen in the export dialog and read when the save-location result arrives.
     */
    boolean exportLevels = true;

    /**
     * Only onTextChanged is used, passing the whole current text to the callback on every edit.
     */
    static final class SimpleWatcher implements TextWatcher { final java.util.function.Consumer<String> onChange; SimpleWatcher(java.util.function.Consumer<String> callback) { onChange = callback; } public void beforeTextChanged(CharSequence value, int start, int count, int after) {} public void onTextChanged(CharSequence value, int start, int before, int count) { onChange.accept(value.toString()); } public void afterTextChanged(Editable editable) {} }
}
