package com.evtenia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuizEngine {
  interface Data { LibraryStore.Term find(String id); List<LibraryStore.Term> terms(); String owner(); String checkpoint(); void checkpoint(String value); }
  enum Phase { SETUP, QUESTION, ANSWERED, RESULT }
  /**
   * chosen stays null until a choice is made, and is null too when the time ran out.
   */
  static final class Question { String id, prompt, answer, chosen; final List<String> options = new ArrayList<>(); boolean correct() { return answer.equals(chosen); } }
  Phase phase = Phase.SETUP; String mode = "MCQ"; int index = 0, sectionSize = 0, timeLimit = 0; boolean reverse = false, revealed = false;
  /**
   * deadline is a System.currentTimeMillis() time and 0 while no timer runs; left holds the
   * milliseconds kept by pause until resume starts the clock again.
   */
  long deadline = 0, left = 0;
  final List<Question> questions = new ArrayList<>(); final List<String> sectionIds = new ArrayList<>(), remainingIds = new ArrayList<>();
  /**
   * The distinct answers of every word in the quiz, from which wrong options are drawn.
   */
  final List<String> answers = new ArrayList<>();

  /**
   * One saved quiz per account, so one account never sees another's.
   */
  static String checkpointKey(Data data) { return "quiz_" + data.owner(); }
  /**
   * levels is a mask with bits 1, 2 and 4 for levels 1 to 3, and an empty group means all sets.
   * MCQ needs four distinct answers and Flashcards one word; otherwise the quiz stays in SETUP.
   */
  static QuizEngine start(Data data, String mode, String group, int levels, int sectionSize, int timeLimit, boolean reverse) {
    QuizEngine quiz = new QuizEngine(); quiz.mode = mode; quiz.sectionSize = sectionSize; quiz.timeLimit = timeLimit; quiz.reverse = reverse;
    for (LibraryStore.Term t : data.terms()) if (matches(t, group, levels)) { quiz.remainingIds.add(t.id); String answer = quiz.answer(t); if (!quiz.answers.contains(answer)) quiz.answers.add(answer); }
    if (quiz.canStart()) { Collections.shuffle(quiz.remainingIds); quiz.nextSection(data); }
    return quiz;
  }
  /**
   * A word of the set (an empty group means all sets) whose level bit is in the mask; the
   * notifications pick their words the same way.
   */
  static boolean matches(LibraryStore.Term t, String group, int levels) { return (group.isEmpty() || t.group.equals(group)) && (levels & (1 << t.level)) != 0; }
  boolean canStart() { return phase != Phase.SETUP || (mode.equals("MCQ") ? answers.size() >= 4 : !remainingIds.isEmpty()); }
  String answer(LibraryStore.Term t) { return reverse ? t.word : t.meaning; }
  /**
   * Takes the next section out of remainingIds (sectionSize 0 takes all), skipping words deleted
   * since. An empty section goes straight to the results.
   */
  void nextSection(Data data) {
    sectionIds.clear(); questions.clear(); index = 0; revealed = false;
    while (!remainingIds.isEmpty() && (sectionSize <= 0 || sectionIds.size() < sectionSize)) { LibraryStore.Term t = data.find(remainingIds.remove(0)); if (t == null) continue; sectionIds.add(t.id); if (mode.equals("MCQ")) questions.add(question(t)); }
    phase = sectionIds.isEmpty() ? Phase.RESULT : Phase.QUESTION; arm();
  }
  Question question(LibraryStore.Term t) {
    Question q = new Question(); q.id = t.id; q.prompt = reverse ? t.meaning : t.word; q.answer = answer(t);
    List<String> wrong = new ArrayList<>(answers); wrong.remove(q.answer); Collections.shuffle(wrong);
    q.options.add(q.answer); q.options.addAll(wrong.subList(0, Math.min(3, wrong.size()))); Collections.shuffle(q.options); return q;
  }
  /**
   * Every MCQ question gets timeLimit seconds; Flashcards have no timer.
   */
  void arm() { left = 0; deadline = phase == Phase.QUESTION && mode.equals("MCQ") && timeLimit > 0 ? System.currentTimeMillis() + timeLimit * 1000L : 0; }
  Question current() { return mode.equals("MCQ") && index < questions.size() ? questions.get(index) : null; }
  LibraryStore.Term currentTerm(Data data) { return index < sectionIds.size() ? data.find(mode.equals("MCQ") ? questions.get(index).id : sectionIds.get(index)) : null; }
  /**
   * A null choice is the time running out, and counts as wrong.
   */
  void select(String choice) { if (phase != Phase.QUESTION || current() == null) return; current().chosen = choice; phase = Phase.ANSWERED; deadline = 0; left = 0; }
  /**
   * Flashcards reveal the meaning first, then move on. Words deleted since are skipped, and past
   * the last one the results show.
   */
  void next(Data data) {
    if (mode.equals("Flashcards") && !revealed) { revealed = true; return; }
    revealed = false; index++; while (index < sectionIds.size() && currentTerm(data) == null) index++;
    phase = index >= sectionIds.size() ? Phase.RESULT : Phase.QUESTION; arm();
  }
  int correct() { int n = 0; for (Question q : questions) if (q.correct()) n++; return n; }
  int wrong() { return questions.size() - correct(); }
  /**
   * pause keeps the time left; resume starts the clock again and changes nothing when it runs.
   */
  void pause() { if (deadline > 0) { left = Math.max(1, deadline - System.currentTimeMillis()); deadline = 0; } }
  void resume() { if (deadline == 0 && left > 0 && phase == Phase.QUESTION) { deadline = System.currentTimeMillis() + left; left = 0; } }

  void save(Data data) {
    JSONObject o = new JSONObject(); JSONArray list = new JSONArray();
    try {
      for (Question q : questions) { JSONObject item = new JSONObject(); item.put("id", q.id); item.put("prompt", q.prompt); item.put("answer", q.answer); item.put("chosen", q.chosen == null ? JSONObject.NULL : q.chosen); item.put("options", new JSONArray(q.options)); list.put(item); }
      o.put("phase", phase.name()); o.put("mode", mode); o.put("index", index); o.put("sectionSize", sectionSize); o.put("timeLimit", timeLimit); o.put("reverse", reverse); o.put("revealed", revealed);
      o.put("left", deadline > 0 ? Math.max(1, deadline - System.currentTimeMillis()) : left); o.put("questions", list); o.put("sectionIds", new JSONArray(sectionIds)); o.put("remainingIds", new JSONArray(remainingIds)); o.put("answers", new JSONArray(answers));
    } catch (Exception ignored) {}
    data.checkpoint(o.toString());
  }
  /**
   * Gives null when nothing readable is saved. The clock stays stopped until resume.
   */
  static QuizEngine restore(Data data) {
    String saved = data.checkpoint(); if (saved.isEmpty()) return null;
    try {
      JSONObject o = new JSONObject(saved); QuizEngine quiz = new QuizEngine(); quiz.phase = Phase.valueOf(o.getString("phase")); quiz.mode = o.getString("mode"); quiz.index = o.getInt("index"); quiz.sectionSize = o.optInt("sectionSize"); quiz.timeLimit = o.optInt("timeLimit"); quiz.reverse = o.optBoolean("reverse"); quiz.revealed = o.optBoolean("revealed"); quiz.left = o.optLong("left");
      JSONArray list = o.getJSONArray("questions"); for (int i = 0; i < list.length(); i++) { JSONObject item = list.getJSONObject(i); Question q = new Question(); q.id = item.getString("id"); q.prompt = item.getString("prompt"); q.answer = item.getString("answer"); q.chosen = item.isNull("chosen") ? null : item.getString("chosen"); strings(item.getJSONArray("options"), q.options); quiz.questions.add(q); }
      strings(o.getJSONArray("sectionIds"), quiz.sectionIds); strings(o.getJSONArray("remainingIds"), quiz.remainingIds); strings(o.getJSONArray("answers"), quiz.answers);
      return quiz.phase == Phase.SETUP ? null : quiz;
    } catch (Exception e) { return null; }
  }
  static void strings(JSONArray from, List<String> into) throws Exception { for (int i = 0; i < from.length(); i++) into.add(from.getString(i)); }
  static void clear(Data data) { data.checkpoint(""); }
}
