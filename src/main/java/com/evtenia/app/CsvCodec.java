/*
 * Turns CSV text into word terms for the library store and writes them back out. `parse` splits
 * text into rows of fields, handling quotes and line breaks. `importInto` checks the header,
 * validates and converts every row, and only then saves the terms inside one store batch. `export`
 * writes every stored term as quoted CSV with a byte-order mark and CRLF line ends, which `parse`
 * accepts again.
 */
package com.evtenia.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class CsvCodec {
  static List<List<String>> parse(String text) throws Exception {
    // Drops a leading byte-order mark, such as the one `export` writes, so it does not end up in
    // the first header name.
    if (text.startsWith("\uFEFF")) text = text.substring(1);
    List<List<String>> rows = new ArrayList<>();
    List<String> row = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    // `quoted` means inside quotes, and `fieldQuoted` means the current field's closing quote was
    // seen. `content` means the line had a comma or quote, so a line like `""` is kept even though
    // its text is blank.
    boolean quoted = false, fieldQuoted = false, content = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quoted) {
        if (c == '"') {
          // A doubled quote inside quotes yields one literal quote, so `"a""b"` becomes `a"b`.
          if (i + 1 < text.length() && text.charAt(i + 1) == '"') field.append(text.charAt(++i));
          else { quoted = false; fieldQuoted = true; }
        } else field.append(c);
      } else if (c == '"' && (field.length() != 0 || fieldQuoted)) throw new Exception("Invalid CSV quote.");
      else if (c == '"') { quoted = true; content = true; }
      else if (c == ',') { row.add(field.toString()); field.setLength(0); fieldQuoted = false; content = true; }
      else if (c == '\n' || c == '\r') {
        // Treats CRLF as a single break so Windows text does not produce empty rows.
        if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
        row.add(field.toString()); field.setLength(0);
        // Drops blank lines: a line of only spaces, with no comma or quote, gives one blank field
        // and is skipped.
        if (content || row.size() > 1 || !row.get(0).trim().isEmpty()) rows.add(row);
        row = new ArrayList<>(); fieldQuoted = false; content = false;
      } else if (fieldQuoted) { if (!Character.isWhitespace(c)) throw new Exception("Invalid CSV field."); }
      else field.append(c);
    }
    if (quoted) throw new Exception("A quoted field is not closed.");
    // Keeps the last row when the text has no trailing line break, unless it is blank as above.
    if (content || !row.isEmpty() || !field.toString().trim().isEmpty()) { row.add(field.toString()); rows.add(row); }
    return rows;
  }

  static int importInto(LibraryStore store, String text) throws Exception {
    List<List<String>> rows = parse(text);
    if (rows.isEmpty()) throw new Exception("CSV is empty.");
    List<String> head = rows.get(0);
    // The level column counts only when there are exactly four columns and the fourth is named
    // level. All header names are trimmed and compared ignoring case.
    boolean level = head.size() == 4 && head.get(3).trim().equalsIgnoreCase("level");
    if (head.size() != (level ? 4 : 3) || !head.get(0).trim().equalsIgnoreCase("word")
        || !head.get(1).trim().equalsIgnoreCase("meaning") || !head.get(2).trim().equalsIgnoreCase("group"))
      throw new Exception("Use word,meaning,group with an optional level column.");
    // A level of 0 anywhere means the numeric levels are already zero-based.
    boolean zeroBased = false;
    // If levels are 1,2,3 they shift to 0,1,2. If any row has 0 they are kept as 0,1,2, so a file
    // with both 0 and 3 fails the range check.
    if (level) for (List<String> r : rows) if (r.size() == 4 && r.get(3).trim().equals("0")) zeroBased = true;
    List<LibraryStore.Term> parsed = new ArrayList<>();
    for (int r = 1; r < rows.size(); r++) {
      List<String> values = rows.get(r);
      // Every data row must have as many fields as the header; the reported row number counts the
      // header as row 1.
      if (values.size() != head.size()) throw new Exception("Row " + (r + 1) + " has an unexpected number of fields.");
      String word = LibraryStore.clean(values.get(0), 200), meaning = LibraryStore.clean(values.get(1), 500), group = LibraryStore.clean(values.get(2), 100);
      if (word.isEmpty() || meaning.isEmpty() || group.isEmpty()) throw new Exception("Row " + (r + 1) + " is missing a word, meaning or set.");
      int status = 0;
      if (level) {
        String value = values.get(3).trim().toLowerCase(Locale.ROOT); int number = -1;
        // Text that is not a number falls back to names, for example "mastered" gives 2. Names are
        // never shifted, and an unknown name stays -1 and fails below.
        try { number = Integer.parseInt(value) - (zeroBased ? 0 : 1); } catch (Exception ignored) {
          if (value.equals("familiar")) number = 1;
          else if (value.equals("mastered")) number = 2;
          else if (value.equals("difficult")) number = 0;
        }
        if (number < 0 || number > 2) throw new Exception("Row " + (r + 1) + " has an invalid level.");
        status = number;
      }
      parsed.add(new LibraryStore.Term(UUID.randomUUID().toString(), word, meaning, group, status));
    }
    // All rows are validated before the first save, so one bad row aborts the import with nothing
    // saved. `endBatch` runs even if a save throws. The count covers only saves that returned
    // true.
    int added = 0; store.beginBatch();
    try { for (LibraryStore.Term term : parsed) if (store.saveTerm(term)) added++; }
    finally { store.endBatch(); }
    return added;
  }

  static String export(LibraryStore store, boolean levels) {
    StringBuilder out = new StringBuilder("\uFEFFword,meaning,group");
    if (levels) out.append(",level");
    out.append("\r\n");
    for (LibraryStore.Term term : store.terms) {
      out.append(quote(term.word)).append(',').append(quote(term.meaning)).append(',').append(quote(term.group));
      // Writes levels one-based, so 0 becomes 1. Without any 0 in the file, import shifts them
      // back down.
      if (levels) out.append(',').append(term.level + 1);
      out.append("\r\n");
    }
    return out.toString();
  }

  /**
   * Always quotes and doubles inner quotes, so `say "hi"` becomes `"say ""hi"""`.
   */
  static String quote(String value) { return "\"" + value.replace("\"", "\"\"") + "\""; }
}
