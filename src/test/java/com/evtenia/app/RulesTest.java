/*
 * Tests the rules below the screens: CSV parsing, CSV import into the library, duplicate detection
 * through LibraryStore.key, and how sets are added, renamed and deleted along with their words.
 * Each test gets a new store on the app context, holding the starting six words, and checks
 * results directly on its terms and groups. Failing parses and imports are checked by their
 * exception messages.
 */
package com.evtenia.app;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of CSV parsing and import, and the library's keys and sets. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  final LibraryStore store = new LibraryStore(RuntimeEnvironment.getApplication());
  /**
   * Gives the exception message, or null when the call succeeds; a null store means parse only.
   */
  static String error(String csv, LibraryStore into) { try { if (into == null) CsvCodec.parse(csv); else CsvCodec.importInto(into, csv); return null; } catch (Exception e) { return e.getMessage(); } }

  @Test public void parseHandlesQuotesBomLineEndsAndBlankLines() throws Exception {
    // The BOM is dropped, CRLF ends a row, doubled quotes become one, a quoted comma and newline
    // stay in the field, a whitespace-only line is skipped, "" is one empty field and a trailing
    // comma adds an empty field.
    assertEquals(List.of(List.of("word", "meaning"), List.of("a \"b\"", "c,\nd"), List.of(""), List.of("e", "")),
        CsvCodec.parse("\uFEFFword,meaning\r\n\"a \"\"b\"\"\",\"c,\nd\"\n   \n\"\"\ne,"));
    // Spaces after a closing quote are ignored.
    assertEquals(List.of(List.of("x", "y")), CsvCodec.parse("\"x\"  ,y\n"));
    assertEquals("Invalid CSV quote.", error("ab\"c", null));
    assertEquals("Invalid CSV field.", error("\"a\"b", null));
    assertEquals("A quoted field is not closed.", error("\"open", null));
  }

  @Test public void importReadsLevelsOneOrZeroBasedAndChecksRows() throws Exception {
    // Levels 1 to 3 are read one-based and stored as 0 to 2; new terms go to the front, so x2 (3 →
    // 2) comes before x1 (1 → 0).
    assertEquals(2, CsvCodec.importInto(store, "word,meaning,group,level\nx1,m,S,1\nx2,m,S,3\n"));
    assertEquals(2, store.terms.get(0).level); assertEquals(0, store.terms.get(1).level);
    // A level column containing 0 is read zero-based, and "mastered" maps to 2; in front-first
    // order that gives y3 2, y2 2 and y1 0.
    assertEquals(3, CsvCodec.importInto(store, "Word,Meaning,Group,Level\ny1,m,S,0\ny2,m,S,2\ny3,m,S,mastered\n"));
    assertEquals(2, store.terms.get(0).level); assertEquals(2, store.terms.get(1).level); assertEquals(0, store.terms.get(2).level);
    // X1 in set s matches x1 in S once case is folded, so nothing is added.
    assertEquals(0, CsvCodec.importInto(store, "word,meaning,group\nX1,other,s\n"));
    int before = store.terms.size();
    // Rows are counted from the header as row 1, and one bad row rejects the whole file.
    assertEquals("Row 3 has an invalid level.", error("word,meaning,group,level\nz1,m,S,1\nz2,m,S,4\n", store));
    assertEquals("Row 2 is missing a word, meaning or set.", error("word,meaning,group\n ,m,S\n", store));
    assertEquals("Use word,meaning,group with an optional level column.", error("word,meaning\na,b\n", store));
    // None of the failing imports added any word.
    assertEquals("CSV is empty.", error("", store)); assertEquals(before, store.terms.size());
  }

  @Test public void duplicateKeysFoldAccentsCaseAndQuotes() {
    // The key trims and folds whitespace, case, accents and the curly apostrophe, so both texts
    // give the same key.
    assertEquals(LibraryStore.key("  Café’s\t time "), LibraryStore.key("cafe's time"));
    // The same word in the same set is refused, even with different case in both the word and the
    // set.
    assertFalse(store.saveTerm(new LibraryStore.Term("1", "APPLE", "x", "basics", 0)));
    assertTrue(store.saveTerm(new LibraryStore.Term("2", "apple", "x", "Travel", 0)));
    // Saving under an existing id edits that term in place, so changing the case of its own word
    // is allowed.
    LibraryStore.Term apple = store.terms.get(1); assertTrue(store.saveTerm(new LibraryStore.Term(apple.id, "Apple", "fruit", "Basics", 2)));
    // find matches ids regardless of case, and the total stays at 6 + 1 = 7.
    assertEquals("Apple", store.find(apple.id.toLowerCase()).word); assertEquals(7, store.terms.size());
  }

  @Test public void setsRenameAndDeleteWithTheirWords() {
    // " travel " clashes with Travel once trimmed and case-folded.
    assertFalse(store.addGroup(" travel ")); assertTrue(store.addGroup("Food"));
    // A rename that clashes with another set is refused, while changing only the case of its own
    // name is allowed and carries over to its words.
    assertFalse(store.renameGroup("Basics", "FOOD")); assertTrue(store.renameGroup("Basics", "basics"));
    assertEquals("basics", store.terms.get(0).group); assertEquals(List.of("basics", "Travel", "Food"), store.groups);
    // Deleting Travel removes its two words, leaving four.
    store.deleteGroup("Travel"); assertEquals(4, store.terms.size()); assertFalse(store.groups.contains("Travel"));
    // A new store on the same context loads four words, so the deletion was persisted.
    assertEquals(4, new LibraryStore(RuntimeEnvironment.getApplication()).terms.size());
  }
}
