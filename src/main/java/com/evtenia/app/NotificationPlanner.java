package com.evtenia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plans an inexact repeating alarm every "notification_interval" minutes while the "notifications"
 * switch is on; the alarm comes back here and posts one random word of the chosen set and levels.
 */
public final class NotificationPlanner extends BroadcastReceiver {
  static final String CHANNEL = "random-words";
  static PendingIntent alarm(Context c) { return PendingIntent.getBroadcast(c, 0, new Intent(c, NotificationPlanner.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
  /**
   * Without the notification permission an Activity asks for it with request code 9, and
   * MainActivity.onRequestPermissionsResult schedules again once it is granted.
   */
  static void schedule(Context c, LibraryStore store) {
    AlarmManager alarms = c.getSystemService(AlarmManager.class); alarms.cancel(alarm(c));
    if (!store.prefs.getBoolean("notifications", false)) return;
    if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { if (c instanceof Activity activity) activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9); return; }
    long interval = store.prefs.getInt("notification_interval", 25) * 60_000L;
    alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, alarm(c));
  }
  /**
   * Nothing is posted when no word matches the set and level mask.
   */
  @Override public void onReceive(Context c, Intent intent) {
    LibraryStore store = new LibraryStore(c); String group = store.prefs.getString("notification_group", ""); int levels = store.prefs.getInt("notification_levels", 7); List<LibraryStore.Term> matches = new ArrayList<>();
    for (LibraryStore.Term t : store.terms) if (QuizEngine.matches(t, group, levels)) matches.add(t);
    if (matches.isEmpty()) return; LibraryStore.Term term = matches.get(new Random().nextInt(matches.size()));
    NotificationManager manager = c.getSystemService(NotificationManager.class); manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Random words", NotificationManager.IMPORTANCE_DEFAULT));
    PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    manager.notify(1, new Notification.Builder(c, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(term.word).setContentText(term.meaning).setContentIntent(open).setAutoCancel(true).build());
  }
}
