/*
 * Tests adding, editing and deleting words and making, renaming, deleting and opening sets,
 * tapping through the app as a user would. Each test starts from a new app whose library holds six
 * words, four in Basics and two in Travel. Words are looked up by their exact text, and changes
 * are checked both in the store and in what the screen shows.
 */
package com.evtenia.app;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Adding, editing and deleting words, and sets. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
  final Ui ui = new Ui();
  /**
   * The cast fails with a ClassCastException if the view found for this text is not an EditText.
   */
  EditText field(String hint) { return (EditText) ui.desc(hint); }
  /**
   * Gives the first term whose word equals the text exactly, or null when there is none.
   */
  LibraryStore.Term find(String word) { for (LibraryStore.Term t : ui.a.store.terms) if (t.word.equals(word)) return t; return null; }

  @Test public void addWordClearsFormAndChecksInput() {
    // With both fields empty, Add only shows a toast and saves nothing.
    ui.tap("+"); ui.tap("Add"); assertEquals("Enter a word and meaning.", ShadowToast.getTextOfLatestToast());
    // The padded word is stored trimmed, in the default Basics set, as the new first term.
    field("Word").setText("  bread "); field("Meaning").setText("food baked from flour"); ui.tap("1"); ui.tap("Add");
    LibraryStore.Term t = ui.a.store.terms.get(0); assertEquals("bread", t.word); assertEquals("Basics", t.group); assertEquals(1, t.level);
    // After a successful add the form is emptied but stays open for the next word.
    assertEquals("", field("Word").getText().toString()); assertEquals("editor", ui.a.screen);
    // "Bréad" folds accent and case to the same key as "bread" in Basics, so it is refused and the
    // count stays at 6 + 1 = 7.
    field("Word").setText("Bréad"); field("Meaning").setText("other"); ui.tap("Add");
    assertEquals("This word already exists in the set.", ShadowToast.getTextOfLatestToast()); assertEquals(7, ui.a.store.terms.size());
  }

  @Test public void newSetFromEditorReturnsWithDraft() {
    // The neutral button of the set picker opens the new-set form while the word's edit is still
    // pending.
    ui.hold("house"); Ui.item(0); ui.tap("1"); ui.tap("Basics"); Ui.button(DialogInterface.BUTTON_NEUTRAL);
    field("Set name").setText("Rooms"); ui.tap("Save"); assertTrue(ui.shows("2")); ui.tap("Save");
    // The word both moves to the new set and keeps the level chosen before the detour.
    assertEquals("Rooms", find("house").group); assertEquals(1, find("house").level);
    ui.tap("+"); field("Word").setText("sea"); field("Meaning").setText("salt water"); ui.tap("Basics");
    // When a new set is started from the add form, the screen switches to set-editor.
    Ui.button(DialogInterface.BUTTON_NEUTRAL); assertEquals("set-editor", ui.a.screen);
    field("Set name").setText("Nature"); ui.tap("Save");
    // Saving the set returns to the editor with the typed word still there and the new set
    // selected.
    assertEquals("editor", ui.a.screen); assertEquals("sea", field("Word").getText().toString()); assertTrue(ui.shows("Nature"));
    ui.tap("Add"); assertEquals("Nature", find("sea").group); assertTrue(ui.a.store.groups.contains("Nature"));
  }

  @Test public void longPressEditsOrDeletesWord() {
    ui.hold("apple"); Ui.item(0);
    // Saving an edit closes the editor, leaving the screen value empty.
    field("Meaning").setText("a red fruit"); ui.tap("Save"); assertEquals("", ui.a.screen); assertEquals("a red fruit", find("apple").meaning);
    // Choosing delete only asks first; the word stays until the positive button is pressed.
    ui.hold("apple"); Ui.item(1); assertNotNull(find("apple"));
    Ui.button(DialogInterface.BUTTON_POSITIVE); assertNull(find("apple")); assertFalse(ui.shows("apple"));
  }

  @Test public void setsShowCountsAndAreMadeRenamedDeletedAndOpened() {
    // Raising apple twice gives one word at the top level, so the counts shown are 25% for one of
    // four and 17% for one of six, rounded.
    ui.a.store.level(find("apple").id); ui.a.store.level(find("apple").id); ui.tab("Sets");
    assertTrue(ui.shows("6 words")); assertTrue(ui.shows("4 words")); assertTrue(ui.shows("25%")); assertTrue(ui.shows("17%"));
    // Set names clash regardless of case, so "basics" is refused against Basics.
    ui.tap("+"); field("Set name").setText("basics"); ui.tap("Save"); assertEquals("Use a different set name.", ShadowToast.getTextOfLatestToast());
    field("Set name").setText("Food"); ui.tap("Save"); assertTrue(ui.shows("Food")); assertTrue(ui.shows("0 words"));
    // The third "⋯" belongs to Food, the newest set; after the rename, Meals keeps that third
    // place.
    Ui.click(ui.all(v -> v instanceof android.widget.TextView t && "⋯".contentEquals(t.getText())).get(2)); Ui.item(0);
    field("Set name").setText("Meals"); ui.tap("Save"); assertEquals(3, ui.a.store.groups.indexOf("Meals") + 1);
    // The second menu is Travel's, and deleting it also removes its words, such as ticket.
    Ui.click(ui.all(v -> v instanceof android.widget.TextView t && "⋯".contentEquals(t.getText())).get(1)); Ui.item(1); Ui.button(DialogInterface.BUTTON_POSITIVE);
    assertFalse(ui.a.store.groups.contains("Travel")); assertNull(find("ticket")); assertTrue(ui.shows("4 words"));
    // Tapping a set on the Sets tab opens the Words tab filtered to that set.
    ui.tap("Basics"); assertEquals("Words", ui.a.tab); assertTrue(ui.shows("Basics  ⌄")); assertTrue(ui.shows("apple"));
  }
}
