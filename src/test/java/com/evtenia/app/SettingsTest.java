/*
 * Robolectric tests that drive the Settings tab through the Ui helper and check the effects
 * elsewhere in the app. They cover quiz speech preferences reaching the TextToSpeech shadow, the
 * theme accent and dark background, CSV import and export through registered content streams, the
 * interface language, and the intents that links start. Each step opens a tab, taps a row, picks a
 * dialog entry by its index, then asserts.
 */
package com.evtenia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Switch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Quiz preferences, theme, CSV import and export, links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * JUnit makes a new instance for each test method, so every test starts with its own freshly
   * set-up activity.
   */
  final Ui ui = new Ui();
  /**
   * Shadow of that same activity: it hands back the intents the app starts for a result and
   * delivers results back to them.
   */
  final ShadowActivity shadow = shadowOf(ui.a);

  @Test public void quizPreferencesAreSavedAndUsedBySpeech() throws Exception {
    // Registers a high-quality UK voice with the shadow engine so the Voice picker has an entry
    // named en-gb-b to select.
    ShadowTextToSpeech.addVoice(new Voice("en-gb-b", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
    ui.tab("Settings"); ui.tap("Quiz preferences"); ((Switch) ui.desc("Read questions")).setChecked(true);
    // Dialog entries are chosen by position; the next line confirms that indexes 2, 1, 1 and 2
    // select Always, British, en-gb-b and 1.0×.
    ui.tap("Read answer"); Ui.item(2); ui.tap("Accent"); Ui.item(1); ui.tap("Voice"); Ui.item(1); ui.tap("Speech speed"); Ui.item(2);
    assertTrue(ui.shows("Always")); assertTrue(ui.shows("British")); assertTrue(ui.shows("en-gb-b")); assertTrue(ui.shows("1.0×"));
    // Back leaves the preferences page before switching tabs; with Read questions on, starting the
    // quiz should speak the current prompt.
    ui.a.onBackPressed(); ui.tab("Quiz"); ui.tap("Start"); ShadowTextToSpeech speech = shadowOf(ui.a.speech);
    assertEquals(ui.a.quiz.current().prompt, speech.getLastSpokenText()); assertEquals(Locale.UK, speech.getCurrentLanguage()); assertEquals("en-gb-b", speech.getCurrentVoice().getName());
    // TextToSpeech keeps its rate in the private mParams bundle under "rate", so it is read by
    // reflection; the 1.0× speed appears there as 100.
    Field params = TextToSpeech.class.getDeclaredField("mParams"); params.setAccessible(true); assertEquals(100, ((Number) ((Bundle) params.get(ui.a.speech)).get("rate")).intValue());
    // Picks the first option that is not the answer; with Read answer set to Always, the answer is
    // still spoken after this wrong pick.
    ui.tap(ui.a.quiz.current().options.stream().filter(o -> !o.equals(ui.a.quiz.current().answer)).findFirst().get());
    assertEquals(ui.a.quiz.current().answer, speech.getLastSpokenText());
  }

  @Test public void themeGridChangesAccentAndDarkTurnsScreensDark() {
    // Blue is the sixth accent in the grid, IOSDesign.ACCENTS[5].
    ui.tab("Settings"); ui.tap("Theme"); ui.tap("Blue"); assertEquals(IOSDesign.ACCENTS[5], ui.a.accent);
    ui.tap("Dark"); assertEquals(0xff000000, ((ColorDrawable) ui.a.root.getBackground()).getColor());
    ui.tab("Words"); assertEquals(0xff000000, ((ColorDrawable) ui.a.root.getBackground()).getColor());
  }

  @Test public void csvImportsAddRowsOrShowErrorsAndExportImportsBack() throws Exception {
    // Import CSV starts the document picker with request code 11; the captured intent is used to
    // send the picked file back.
    ui.tab("Settings"); ui.tap("Import CSV"); ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
    assertEquals(11, pick.requestCode); assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    Uri file = Uri.parse("content://files/words.csv");
    // A header plus two rows; the dog row quotes its meaning because it holds a comma, and the
    // quotes must keep "loyal, friendly pet" as one field.
    shadowOf(ui.a.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("word,meaning,group,level\ncat,small pet,Animals,3\n\"dog\",\"loyal, friendly pet\",Animals,1\n".getBytes(StandardCharsets.UTF_8)));
    shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file)); Ui.idle();
    // Six starter words plus two imported give 8, and the dog row, the last one in the file, sits
    // at index 0 of the terms.
    assertEquals("2 words imported", ShadowToast.getTextOfLatestToast()); assertEquals(8, ui.a.store.terms.size()); assertEquals("loyal, friendly pet", ui.a.store.terms.get(0).meaning);
    // The header names three columns but the row has two, so this import must fail.
    Uri bad = Uri.parse("content://files/bad.csv"); shadowOf(ui.a.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream("word,meaning,group\nfish,swims\n".getBytes(StandardCharsets.UTF_8)));
    shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(bad)); Ui.idle();
    // The header counts as row 1, so the bad row is reported as row 2; the count staying at 8
    // shows nothing from the failed file was added.
    assertEquals("Row 2 has an unexpected number of fields.", ShadowToast.getTextOfLatestToast()); assertEquals(8, ui.a.store.terms.size());
    // Pass 0 picks the first export choice, which writes a level column, and pass 1 writes none;
    // both passes go through the save picker with request code 12.
    for (int levels = 0; levels < 2; levels++) {
      ui.tap("Export CSV"); Ui.item(levels); ShadowActivity.IntentForResult save = shadow.getNextStartedActivityForResult(); assertEquals(12, save.requestCode);
      ByteArrayOutputStream written = new ByteArrayOutputStream(); Uri out = Uri.parse("content://files/out" + levels + ".csv"); shadowOf(ui.a.getContentResolver()).registerOutputStream(out, written);
      shadow.receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(out)); Ui.idle(); String csv = written.toString(StandardCharsets.UTF_8);
      // Export begins with a UTF-8 byte order mark, ends lines with CRLF, and quotes every text
      // field while leaving the level unquoted.
      assertTrue(csv.startsWith(levels == 0 ? "\uFEFFword,meaning,group,level\r\n" : "\uFEFFword,meaning,group\r\n")); assertTrue(csv.contains("\"cat\",\"small pet\",\"Animals\"" + (levels == 0 ? ",3" : "") + "\r\n"));
      // A second store on the same activity is emptied group by group; the groups are copied first
      // because deleteGroup changes the list being looped over.
      LibraryStore copy = new LibraryStore(ui.a); for (String g : new java.util.ArrayList<>(copy.groups)) copy.deleteGroup(g);
      // All 8 rows re-import. The file's level 3 for cat is stored as 2, so CSV levels are one
      // higher than stored levels, and a file without a level column leaves cat at 0.
      assertEquals(8, CsvCodec.importInto(copy, csv)); assertEquals(levels == 0 ? 2 : 0, copy.terms.stream().filter(t -> t.word.equals("cat")).findFirst().get().level);
    }
  }

  @Test public void languageChangesTextsAndSystemFollowsTheDevice() {
    // Default locale set to Germany before a fresh activity is built, so the System language
    // choice follows it; the finally restores the device locale for later tests.
    Locale device = Locale.getDefault(); Locale.setDefault(Locale.GERMANY);
    try { Ui fresh = new Ui(); assertTrue(fresh.shows("Wörter")); fresh.tab("Einstellungen"); assertTrue(fresh.shows("System  ⌄")); } finally { Locale.setDefault(device); }
    // Entry 7 in the language dialog is Deutsch, as the labels checked next confirm.
    ui.tab("Settings"); ui.tap("Language"); Ui.item(7);
    for (String german : new String[]{"Wörter", "Sets", "Quiz", "Einstellungen", "Konto", "Design", "Sprache", "Deutsch  ⌄", "CSV importieren"}) assertTrue(german, ui.shows(german));
    // With the device now Japanese, choosing System (entry 0) switches the texts to Japanese, so
    // System takes the device locale when it is chosen.
    Locale.setDefault(Locale.JAPAN);
    try { ui.tap("Sprache"); Ui.item(0); assertTrue(ui.shows("設定")); assertTrue(ui.shows("単語")); assertTrue(ui.shows("システム  ⌄")); } finally { Locale.setDefault(device); }
  }

  @Test public void linksOpenTheirPagesInTheLanguage() {
    // The language preference is written straight into the store's prefs before Settings is drawn,
    // so the links are built with lang=de.
    ui.a.store.prefs.edit().putString("language", "de").apply(); ui.tab("Settings");
    String[][] links = {{"Anleitung", "guide"}, {"Support", "support"}, {"Datenschutzerklärung", "policy"}, {"Nutzungsbedingungen", "terms"}};
    // Each German row opens an ACTION_VIEW intent to its own page path, with the language passed
    // as the lang query parameter.
    for (String[] link : links) { ui.tap(link[0]); Intent view = shadow.getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW, view.getAction()); assertEquals("https://vocab.example/" + link[1] + "/?lang=de", view.getDataString()); }
  }
}
