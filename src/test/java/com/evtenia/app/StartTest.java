/*
 * One test launches MainActivity as a new guest and checks the starter library: six words in the
 * Basics and Travel groups, shown in the content, with their count shown once in the top bar.
 */
package com.evtenia.app;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void newGuestSeesStarterWordsAndCount() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View content = activity.findViewById(android.R.id.content);
    ArrayList<View> found = new ArrayList<>();
    content.findViewsWithText(found, "apple", View.FIND_VIEWS_WITH_TEXT); assertFalse(found.isEmpty());
    // found still holds the apple matches, so 2 is the apple and ticket matches together.
    content.findViewsWithText(found, "ticket", View.FIND_VIEWS_WITH_TEXT); assertEquals(2, found.size());
    assertEquals(6, activity.store.terms.size());
    assertTrue(activity.store.groups.contains("Basics") && activity.store.groups.contains("Travel"));
    // Cleared first so only top-bar matches count; findViewsWithText matches substrings, so
    // exactly one top-bar view contains "6".
    found.clear(); activity.topBar.findViewsWithText(found, "6", View.FIND_VIEWS_WITH_TEXT); assertEquals(1, found.size());
  }
}
