/*
 * Tests the word list: revealing meanings row by row or all at once, shuffling, group and level
 * filters with search and reset, level bars, and pronunciation through TextToSpeech. Rows are read
 * by structure: the view tagged word-list holds row layouts whose first child is a LinearLayout
 * with the word at index 0 and the meaning at index 2. A hidden meaning has alpha 0 and a shown
 * one alpha 1.
 */
package com.evtenia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The word list, levels and pronunciation. */
@RunWith(RobolectricTestRunner.class)
public class WordsTest {
  final Ui ui = new Ui();
  /**
   * Keeps only children whose first child is itself a LinearLayout, skipping anything in the list
   * that is not a word row.
   */
  List<LinearLayout> rows() { List<LinearLayout> out = new ArrayList<>(); LinearLayout list = ui.a.content.findViewWithTag("word-list"); for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i) instanceof LinearLayout row && row.getChildAt(0) instanceof LinearLayout) out.add(row); return out; }
  static TextView word(LinearLayout row) { return (TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(0); }
  static TextView meaning(LinearLayout row) { return (TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(2); }
  List<String> words() { List<String> out = new ArrayList<>(); for (LinearLayout row : rows()) out.add(word(row).getText().toString()); return out; }

  @Test public void meaningsShowOneByOneOrAllAndShuffleReorders() {
    LinearLayout first = rows().get(0); assertEquals(0f, meaning(first).getAlpha(), 0);
    // Tapping the word reveals that row's meaning.
    Ui.click(word(first)); assertEquals(1f, meaning(first).getAlpha(), 0);
    ui.tapDesc("Show all meanings"); for (LinearLayout row : rows()) assertEquals(1f, meaning(row).getAlpha(), 0);
    ui.tapDesc("Hide all meanings"); for (LinearLayout row : rows()) assertEquals(0f, meaning(row).getAlpha(), 0);
    // The shuffle control's description names the current order, "Newest first" before the tap.
    List<String> before = words(); ui.tapDesc("Shuffle words · Newest first");
    // The order must change while the set of words stays the same, so shuffling neither adds nor
    // drops words.
    assertNotEquals(before, words()); assertEquals(new java.util.HashSet<>(before), new java.util.HashSet<>(words()));
    // After shuffling, the same control is described with "Shuffled" and stays enabled.
    assertTrue(ui.desc("Shuffle words · Shuffled").isEnabled());
  }

  @Test public void setLevelAndSearchFiltersWithReset() {
    // Entry 2 in the group menu is Travel, which holds only journey and ticket.
    ui.tap("All words  ⌄"); Ui.item(2); assertEquals(List.of("journey", "ticket"), words());
    // Group entry 0 combined with level entry 2 leaves no words, which brings up the "No results"
    // state.
    ui.tap("Travel  ⌄"); Ui.item(0); ui.tap("All levels  ⌄"); Ui.item(2); assertTrue(words().isEmpty());
    assertTrue(ui.shows("No results")); ui.tap("Reset filters"); assertEquals(6, words().size());
    ui.tapDesc("Search words"); EditText search = ui.a.searchInput;
    // Search ignores case and accents: "ÁPPLE" finds apple.
    search.setText("ÁPPLE"); assertEquals(List.of("apple"), words());
    // Search also matches meanings, so "Stream of WATER" finds river.
    search.setText("Stream of WATER"); assertEquals(List.of("river"), words());
    search.setText("zzz"); assertTrue(ui.shows("No results"));
    // With "r" typed, long-press river, pick dialog entry 1, then confirm with the positive
    // button.
    search.setText("r"); ui.hold("river"); Ui.item(1); Ui.button(android.content.DialogInterface.BUTTON_POSITIVE);
    // river is gone while journey still matches "r", and the shown count drops from six to 5.
    assertFalse(words().contains("river")); assertTrue(words().contains("journey")); assertTrue(ui.shows("5"));
  }

  @Test public void levelBarsCycleAndAreSaved() {
    String id = ui.a.store.terms.get(0).id;
    // Each bar is described by the stored level plus one. Trace: "Level  1" makes it 1, "Level  2"
    // makes it 2, and "Level  3" wraps it back to 0.
    for (int expected : new int[]{2, 3, 1}) { ui.tapDesc("Level  " + (expected == 1 ? 3 : expected - 1)); assertEquals(expected - 1, ui.a.store.find(id).level); }
    // A fresh LibraryStore reads level 1 back, so the tap was saved to storage and not only kept
    // in memory.
    ui.tapDesc("Level  1"); assertEquals(1, new LibraryStore(ui.a).find(id).level);
  }

  @Test public void speakerSpeaksWithAccentOrKorean() {
    // The first Play pronunciation button belongs to the apple row, and with no accent set, speech
    // uses Locale.US.
    ShadowTextToSpeech speech = shadowOf(ui.a.speech);
    ((View) ui.all(v -> "Play pronunciation".contentEquals(String.valueOf(v.getContentDescription()))).get(0)).performClick();
    assertEquals("apple", speech.getLastSpokenText()); assertEquals(Locale.US, speech.getCurrentLanguage());
    // The accent is written straight to prefs; speak reads it on each call, so river is spoken
    // with Locale.UK.
    ui.a.store.prefs.edit().putString("speech_accent", "en-GB").apply(); ui.a.speak("river");
    assertEquals(Locale.UK, speech.getCurrentLanguage());
    // Hangul text is spoken with Locale.KOREA even while the English accent is set to UK.
    ui.a.speak("사과"); assertEquals("사과", speech.getLastSpokenText()); assertEquals(Locale.KOREA, speech.getCurrentLanguage());
    // QUEUE_FLUSH drops any speech still queued, so each new word replaces the last.
    assertEquals(TextToSpeech.QUEUE_FLUSH, speech.getQueueMode());
  }
}
