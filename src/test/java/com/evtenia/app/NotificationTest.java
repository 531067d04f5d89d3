/*
 * Tests the random-word notification settings: the switch, the permission request, the alarm
 * interval, and the set and level filters. Turning the switch on asks for POST_NOTIFICATIONS under
 * request code 9, and no alarm exists until the test feeds a grant back through
 * onRequestPermissionsResult. Firing the scheduled alarm runs NotificationPlanner.onReceive, whose
 * post is read back from the shadow NotificationManager.
 */
package com.evtenia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity;

/** Random-word notifications from Settings > Notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  final Ui ui = new Ui();
  /**
   * Shadow of the activity's AlarmManager, used to inspect and fire the alarms that
   * NotificationPlanner.schedule sets.
   */
  final ShadowAlarmManager alarms = shadowOf(ui.a.getSystemService(AlarmManager.class));
  void open() { ui.tab("Settings"); ui.tap("Notifications"); }
  /**
   * Feeds a permission answer back under request code 9, the same code that schedule asks with.
   */
  void answer(int grant) { ui.a.onRequestPermissionsResult(9, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{grant}); Ui.idle(); }

  @Test public void switchAsksPermissionThenPlansAndPostsWordsOfTheSetAndLevels() {
    open(); ((Switch) ui.desc("Random words")).setChecked(true); Ui.idle();
    ShadowActivity.PermissionsRequest asked = shadowOf(ui.a).getLastRequestedPermission();
    // Without the permission, schedule returns after asking, so no alarm exists yet.
    assertEquals(9, asked.requestCode); assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]); assertTrue(alarms.getScheduledAlarms().isEmpty());
    // The shadow grant has to come first, because the result handler schedules again and schedule
    // rechecks checkSelfPermission.
    shadowOf(ui.a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); answer(PackageManager.PERMISSION_GRANTED);
    // The interval is the default 25 minutes, 1,500,000 ms.
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0); assertEquals(25 * 60_000L, alarm.getIntervalMs());
    ui.tap("Set"); Ui.item(2); assertEquals("Travel", ui.a.store.prefs.getString("notification_group", ""));
    // Raising the sixth word takes it from level 0 to 1; unchecking the first level turns the mask
    // 7 into 6.
    ui.a.store.level(ui.a.store.terms.get(5).id); ui.tap("Levels"); Ui.item(0); Ui.button(DialogInterface.BUTTON_POSITIVE);
    assertEquals(6, ui.a.store.prefs.getInt("notification_levels", 7));
    // With set Travel and mask 6, only words at levels 1 and 2 match, so the raised word is the
    // only candidate and the random pick must be ticket.
    alarm = alarms.getScheduledAlarms().get(0); alarms.fireAlarm(alarm); Ui.idle();
    Notification posted = shadowOf(ui.a.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("ticket", posted.extras.getString(Notification.EXTRA_TITLE)); assertEquals("a paper that lets you ride or enter", posted.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    // The interval is saved when the field loses focus, and rescheduling cancels the old alarm
    // first, so exactly one alarm remains.
    EditText interval = (EditText) ui.desc("25"); interval.requestFocus(); interval.setText("40"); interval.clearFocus(); Ui.idle();
    assertEquals(1, alarms.getScheduledAlarms().size()); assertEquals(40 * 60_000L, alarms.getScheduledAlarms().get(0).getIntervalMs());
    ((Switch) ui.desc("Random words")).setChecked(false); Ui.idle(); assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test public void noMatchingWordPostsNothingAndDenialTurnsSwitchOff() {
    // Mask 4 allows only the top level, which no starting word has, so onReceive returns before
    // posting; the null intent is never read.
    ui.a.store.prefs.edit().putInt("notification_levels", 4).apply(); new NotificationPlanner().onReceive(ui.a, null);
    assertTrue(shadowOf(ui.a.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    // A denied request must switch the setting back off and leave no alarm.
    open(); ((Switch) ui.desc("Random words")).setChecked(true); Ui.idle(); answer(PackageManager.PERMISSION_DENIED);
    assertFalse(((Switch) ui.desc("Random words")).isChecked()); assertTrue(alarms.getScheduledAlarms().isEmpty());
  }
}
