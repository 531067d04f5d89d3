/*
 * Test helper that builds MainActivity through Robolectric and finds views by walking the window's
 * view tree, matching exact text or content description. Clicks climb to the nearest clickable
 * ancestor, then idle the main looper so posted work runs before assertions. Dialog helpers act on
 * the latest AlertDialog Robolectric has recorded, and lookups fail with the missing text when
 * nothing matches.
 */
package com.evtenia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: starts MainActivity as the host does and taps the views it draws. */
final class Ui {
  final MainActivity a;
  /**
   * setup() takes the activity through create, start and resume, so its screens are drawn before
   * any test code runs.
   */
  Ui() { a = Robolectric.buildActivity(MainActivity.class).setup().get(); }
  /**
   * Runs every task queued on the main looper, so UI updates posted by clicks take effect before
   * the next assertion.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  /** Runs posted work until the condition holds: the store's requests run on its own thread. */
  static void until(BooleanSupplier done) { long end = System.currentTimeMillis() + 15_000; while (true) { idle(); if (done.getAsBoolean()) return; assertTrue("timed out", System.currentTimeMillis() < end); try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); } } }
  List<View> all(Predicate<View> match) { List<View> out = new ArrayList<>(); walk(a.getWindow().getDecorView(), match, out); return out; }
  /**
   * Depth-first walk that tests a parent before its children, so lists come out in layout order.
   */
  static void walk(View v, Predicate<View> match, List<View> out) { if (match.test(v)) out.add(v); if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), match, out); }
  /**
   * Only an exact match of the full text counts, and EditText fields are left out so typed input
   * is never taken for a label.
   */
  List<View> texts(String s) { return all(v -> v instanceof TextView t && !(v instanceof android.widget.EditText) && t.getText().toString().equals(s)); }
  boolean shows(String s) { return !texts(s).isEmpty(); }
  View text(String s) { List<View> found = texts(s); assertFalse("no view shows " + s, found.isEmpty()); return found.get(0); }
  View desc(String s) { List<View> found = all(v -> v.getContentDescription() != null && v.getContentDescription().toString().equals(s)); assertFalse("no view described " + s, found.isEmpty()); return found.get(0); }
  /** Clicks the view or its nearest clickable parent, then runs what it posted. */
  static void click(View v) { while (!v.isClickable() && v.getParent() instanceof View p) v = p; assertTrue(v.performClick()); idle(); }
  /** Taps the first view showing s that something can click. */
  void tap(String s) { for (View v : texts(s)) for (View p = v; p != null; p = p.getParent() instanceof View up ? up : null) if (p.isClickable()) { click(p); return; } fail("nothing to tap: " + s); }
  /**
   * Climbs from the first view showing s to the nearest long-clickable ancestor, then long-presses
   * it.
   */
  void hold(String s) { View v = text(s); while (!v.isLongClickable()) v = (View) v.getParent(); assertTrue(v.performLongClick()); idle(); }
  void tapDesc(String s) { click(desc(s)); }
  /**
   * Only clickable LinearLayouts described by the tab name count, and the last one in walk order
   * is clicked.
   */
  void tab(String name) { List<View> found = all(v -> v.isClickable() && v.getContentDescription() != null && v.getContentDescription().toString().equals(name) && v instanceof android.widget.LinearLayout); click(found.get(found.size() - 1)); }
  /** The field of the latest dialog that is described as s. */
  static android.widget.EditText dialogField(String s) { List<View> out = new ArrayList<>(); walk(dialog().getWindow().getDecorView(), v -> v instanceof android.widget.EditText && s.contentEquals(String.valueOf(v.getContentDescription())), out); return (android.widget.EditText) out.get(0); }
  static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
  /**
   * Clicks the list entry at index i in the latest dialog, then runs what that click posted.
   */
  static void item(int i) { shadowOf(dialog()).clickOnItem(i); idle(); }
  /**
   * which is a DialogInterface button constant such as BUTTON_POSITIVE.
   */
  static void button(int which) { dialog().getButton(which).performClick(); idle(); }
  /**
   * Reads the text of the view tagged form-error inside the current body.
   */
  String error() { return ((TextView) a.body.findViewWithTag("form-error")).getText().toString(); }
}
