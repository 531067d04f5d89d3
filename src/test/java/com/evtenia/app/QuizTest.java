/*
 * Tests the quiz screen and QuizEngine: multiple choice with retry and continue, flashcards,
 * saving on back, the per-question time limit, and the rules for starting, sections, reverse mode
 * and saved quizzes. Screen tests start from six words and tap through the app, while the later
 * tests call QuizEngine directly with the store as its Data. Answers are picked by reading the
 * current Question, so they do not depend on how the options were shuffled.
 */
package com.evtenia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Quiz setup, multiple choice, flashcards and resuming, then the quiz's rules. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
  final Ui ui = new Ui();
  /**
   * Null outside MCQ or past the last question, as current() decides.
   */
  QuizEngine.Question q() { return ui.a.quiz.current(); }
  /**
   * A wrong pick is the first option that differs from the answer; options are distinct, so every
   * MCQ question with four options has one.
   */
  void answer(boolean right) { QuizEngine.Question q = q(); String pick = right ? q.answer : q.options.stream().filter(o -> !o.equals(q.answer)).findFirst().get(); ui.tap(pick); }
  /**
   * The count is read from the first child of the layout holding the tile's title.
   */
  String tile(String title) { return ((TextView) ((LinearLayout) ui.text(title).getParent()).getChildAt(0)).getText().toString(); }
  /**
   * The field whose text is "All" holds the section size; an empty field means the whole library,
   * 0 means all.
   */
  void start(int section) { ui.tab("Quiz"); ((EditText) ui.desc("All")).setText(section == 0 ? "" : String.valueOf(section)); ui.tap("Start"); }

  @Test public void multipleChoiceToResultsRetryContinueAndDone() {
    start(4); assertTrue(ui.shows("1 / 4")); assertEquals(4, q().options.size()); assertTrue(q().options.contains(q().answer));
    // Next stays dimmed at 0.4 alpha until the question is answered.
    assertEquals(0.4f, ui.text("Next").getAlpha(), 0.01);
    // Alternating right and wrong over four questions gives 2 correct and 2 incorrect; the last
    // button reads Results.
    for (int i = 0; i < 4; i++) { answer(i % 2 == 0); assertTrue(ui.shows("✓")); ui.tap(i == 3 ? "Results" : "Next"); }
    assertEquals("2", tile("Correct")); assertEquals("2", tile("Incorrect"));
    ui.tap("Incorrect"); assertTrue(ui.shows("Incorrect · All"));
    // Retrying the incorrect ones makes a two-question round.
    ui.tap("Retry incorrect"); assertTrue(ui.shows("1 / 2"));
    answer(true); ui.tap("Next"); answer(true); ui.tap("Results"); assertEquals("0", tile("Incorrect"));
    // Continue takes the next section, which holds the remaining 6 − 4 = 2 words.
    ui.tap("Continue"); assertTrue(ui.shows("1 / 2")); answer(false); ui.tap("Next"); answer(true); ui.tap("Results");
    // Done drops the quiz and clears the saved checkpoint, leaving an empty string.
    assertEquals("1", tile("Correct")); ui.tap("Done"); assertNull(ui.a.quiz); assertEquals("", ui.a.store.checkpoint()); assertTrue(ui.shows("Start"));
  }

  @Test public void flashcardsRevealThenCountWords() {
    ui.tab("Quiz"); ui.tap("Flashcards"); ui.tap("Start"); String first = ui.a.quiz.currentTerm(ui.a.store).meaning;
    assertFalse(ui.shows(first)); ui.tap("Show meaning"); assertTrue(ui.shows(first));
    // The first meaning was already revealed above, so each later card needs Show meaning before
    // Next, six cards in all.
    for (int i = 0; i < 6; i++) { if (i > 0) ui.tap("Show meaning"); ui.tap(i == 5 ? "Results" : "Next"); }
    assertTrue(ui.shows("6 words")); ui.tap("Done"); assertNull(ui.a.quiz);
  }

  @Test public void backSavesQuizAndResumeGoesOn() {
    // Back saves the quiz and closes it, with one question answered.
    start(0); answer(true); ui.tap("Next"); String prompt = q().prompt; ui.a.onBackPressed(); Ui.idle();
    assertNull(ui.a.quiz); assertTrue(ui.shows("Resume")); assertTrue(ui.shows("Start over"));
    // Resume reloads the saved quiz at question 2 of 6, with the earlier correct answer kept.
    ui.tap("Resume"); assertTrue(ui.shows("2 / 6")); assertEquals(prompt, q().prompt); assertEquals(1, ui.a.quiz.correct());
  }

  /** The quiz clock is the real one; the view's ticks run on the looper's clock. */
  static void wait(int ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); }

  /**
   * With a 2-second limit, the 2.2 seconds spent paused must not use up the question's time.
   */
  @Test public void timeLimitRunningOutCountsWrongAndPauseKeepsTimeLeft() {
    ui.tab("Quiz"); ((EditText) ui.desc("Time limit per question in seconds")).setText("2"); start(1);
    ui.a.onPause(); wait(2200); ui.a.onResume(); Ui.idle(); assertEquals(QuizEngine.Phase.QUESTION, ui.a.quiz.phase);
    // After resume the kept time runs out within the further 2.1 seconds, and the timeout answers
    // with a null choice.
    wait(2100); assertEquals(QuizEngine.Phase.ANSWERED, ui.a.quiz.phase);
    // A timed-out question counts as incorrect.
    assertNull(q().chosen); ui.tap("Results"); assertEquals("1", tile("Incorrect"));
  }

  @Test public void cannotStartMessages() {
    // Mask 0 selects no level at all.
    ui.tab("Quiz"); ui.a.quizLevels = 0; ui.tap("Start"); assertEquals("Select a level.", ShadowToast.getTextOfLatestToast());
    // Travel holds only two words, fewer than the four distinct answers MCQ needs.
    ui.a.quizLevels = 7; ui.a.quizGroup = "Travel"; ui.tap("Start"); assertEquals("At least 4 different answers needed.", ShadowToast.getTextOfLatestToast());
    // Flashcards with mask 4 find no word, so no quiz is created.
    ui.tap("Flashcards"); ui.a.quizLevels = 4; ui.tap("Start"); assertEquals("No matching words.", ShadowToast.getTextOfLatestToast()); assertNull(ui.a.quiz);
    // Flashcards need only one word, so both Travel words make up a single section.
    ui.a.quizLevels = 7; ui.tap("Start"); assertEquals(2, ui.a.quiz.sectionIds.size());
  }

  @Test public void sectionsSkipDeletedWordsAndReverseAsksMeanings() {
    // Section size 4 over six words puts four questions in the first section and leaves two ids
    // waiting; reverse asks meanings and expects words.
    LibraryStore store = ui.a.store; QuizEngine quiz = QuizEngine.start(store, "MCQ", "", 7, 4, 0, true);
    assertEquals(4, quiz.questions.size()); assertEquals(2, quiz.remainingIds.size());
    QuizEngine.Question q = quiz.current(); assertEquals(store.find(q.id).meaning, q.prompt); assertEquals(store.find(q.id).word, q.answer);
    // The deleted id is skipped by nextSection, so the second section has a single question.
    store.deleteTerm(quiz.remainingIds.get(0)); quiz.nextSection(store); assertEquals(1, quiz.questions.size()); assertTrue(quiz.remainingIds.isEmpty());
    // The first term goes from level 0 to 1, so mask 2 with Basics selects only that term.
    store.level(store.terms.get(0).id); QuizEngine level2 = QuizEngine.start(store, "Flashcards", "Basics", 2, 0, 0, false);
    assertEquals(java.util.List.of(store.terms.get(0).id), level2.sectionIds);
  }

  @Test public void savedQuizIsKeptPerAccount() {
    start(0); LibraryStore store = ui.a.store; assertNotNull(QuizEngine.restore(store));
    // The checkpoint key follows the account, so switching userId finds no saved quiz, and
    // switching back finds it again.
    store.userId = "someone"; assertNull(QuizEngine.restore(store)); store.userId = "";
    QuizEngine restored = QuizEngine.restore(store); assertEquals(ui.a.quiz.current().prompt, restored.current().prompt);
    // Unreadable JSON makes restore give null rather than throw.
    store.checkpoint("{broken"); assertNull(QuizEngine.restore(store));
  }
}
