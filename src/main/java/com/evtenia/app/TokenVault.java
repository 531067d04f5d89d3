package com.evtenia.app;

import android.content.SharedPreferences;

/**
 * Keeps the sign-in token in the SharedPreferences it is given. load gives "" when none is stored.
 */
final class TokenVault {
  static String load(SharedPreferences prefs) { return prefs.getString("token", ""); }
  static void save(SharedPreferences prefs, String token) { prefs.edit().putString("token", token).apply(); }
  static void clear(SharedPreferences prefs) { prefs.edit().remove("token").apply(); }
}
