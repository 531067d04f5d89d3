/*
 * Tests account creation, sign-in and deletion, two-way library sync and the release check by
 * driving the app under Robolectric against a local server that python3 runs from stubs/server.py.
 * The server is started once for the class, and a daemon thread copies everything it prints into
 * the console queue. Tests read verification codes from that queue, so they depend on the server
 * printing a code line for each request. Before each test the "evtenia.releases" property is
 * pointed at a manifest that is not there, and only the update test restores the real one.
 */
package com.evtenia.app;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The account, sync and update check against the stand-in server of stubs/, which this class starts. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  /**
   * The process and queue are static, so every test in the class shares them; console grows
   * without bound, and lines that code() skips while searching are gone for good.
   */
  static Process stub; static final BlockingQueue<String> console = new LinkedBlockingQueue<>();
  /**
   * Read once when the class loads, before any test changes it, so stopStub and the update test
   * can put the real value back; start() calls replace on it, so the property must be set.
   */
  static final String RELEASES = System.getProperty("evtenia.releases");
  Ui ui;

  /**
   * The port comes from LibraryStore.SERVER, so the server listens exactly where the app's
   * requests go; redirectErrorStream merges stderr into the same stream, so errors land in console
   * too.
   */
  @BeforeClass public static void startStub() throws Exception {
    stub = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(URI.create(LibraryStore.SERVER).getPort())).redirectErrorStream(true).start();
    // readLine blocks until the process prints or exits; the try-with-resources closes the reader
    // once the stream ends.
    Thread reader = new Thread(() -> { try (BufferedReader in = new BufferedReader(new InputStreamReader(stub.getInputStream()))) { for (String line; (line = in.readLine()) != null; ) console.add(line); } catch (Exception ignored) {} });
    // Being a daemon, the blocked reader thread cannot keep the JVM alive; setup fails unless the
    // first line printed starts with "listening" within 20 seconds, and a null from poll fails it
    // too.
    reader.setDaemon(true); reader.start(); assertTrue(console.poll(20, TimeUnit.SECONDS).startsWith("listening"));
  }
  /**
   * Putting the property back matters because later test classes in the same JVM read it.
   */
  @AfterClass public static void stopStub() { stub.destroy(); System.setProperty("evtenia.releases", RELEASES); }
  /** Only the update test reads the served manifest; the others ask for one that is not there. */
  @Before public void start() { System.setProperty("evtenia.releases", RELEASES.replace("app-release", "none")); ui = new Ui(); }

  /**
   * Each line may take up to 10 seconds to arrive; a line such as "code <email> 482913" yields
   * "482913", the text after its last space, and lines for other emails are dropped along the way.
   */
  static String code(String email) throws Exception { for (String line; (line = console.poll(10, TimeUnit.SECONDS)) != null; ) if (line.startsWith("code " + email + " ")) return line.substring(line.lastIndexOf(' ') + 1); throw new AssertionError("no code for " + email); }
  /**
   * The cast fails the test with a ClassCastException if the view found for that text is not an
   * EditText.
   */
  EditText field(String hint) { return (EditText) ui.desc(hint); }
  /**
   * Arguments alternate key and value, so body("email", e, "password", p) builds {"email": e,
   * "password": p}; an odd count throws ArrayIndexOutOfBoundsException.
   */
  static JSONObject body(Object... pairs) throws Exception { JSONObject o = new JSONObject(); for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); return o; }
  /**
   * "Sign in" is tapped twice: the first tap opens the form and the second submits it, after which
   * store.userId has to become non-empty.
   */
  void signIn(String email, String password) { ui.tab("Settings"); ui.tap("Account"); ui.tap("Sign in"); field("Email").setText(email); field("Password").setText(password); ui.tap("Sign in"); Ui.until(() -> !ui.a.store.userId.isEmpty()); }
  /** An account made as another device would, through the app's own request. */
  static JSONObject account(String email) throws Exception {
    // Both calls pass an empty token; register needs the challenge returned here together with the
    // code the server prints for this email.
    JSONObject challenge = LibraryStore.request("request-code", "POST", "", body("email", email, "password", "secret-password"));
    return LibraryStore.request("register", "POST", "", body("email", email, "password", "secret-password", "challenge", challenge.getString("challenge"), "code", code(email), "nickname", "Bo"));
  }

  @Test public void createAccountEditNicknameSignOutSignInAndDelete() throws Exception {
    // System.nanoTime makes the email new on every run, so the server never already has the
    // account.
    String email = "ann" + System.nanoTime() + "@example.com";
    // "ann" has no domain, so the first Send code is refused before any request is made.
    ui.tab("Settings"); ui.tap("Account"); ui.tap("Create account"); field("Nickname").setText("Ann"); field("Email").setText("ann"); field("Password · 10+ characters").setText("correct horse");
    ui.tap("Send code"); assertEquals("Enter a valid email and password.", ui.error());
    field("Email").setText(email); ui.tap("Send code"); Ui.until(() -> ui.a.screen.equals("verify"));
    // A three-digit code is rejected locally with the six-digit message.
    field("Verification code").setText("123"); ui.tap("Verify"); assertEquals("Enter the six-digit code.", ui.error());
    field("Verification code").setText(code(email)); ui.tap("Verify"); Ui.until(() -> ui.a.screen.isEmpty());
    assertTrue(ui.shows("Ann")); assertEquals(email, ui.a.store.email);
    ui.tap("Account"); ui.tap("✎"); Ui.dialogField("Nickname").setText("Annie"); Ui.button(DialogInterface.BUTTON_POSITIVE); Ui.until(() -> ui.shows("Annie"));
    // After signing out, the store falls back to the guest library of six words.
    ui.tap("Sign out"); assertTrue(ui.a.store.userId.isEmpty()); assertTrue(ui.shows("Guest")); assertEquals(6, ui.a.store.terms.size());
    signIn(email, "correct horse"); assertEquals("Annie", ui.a.store.nickname);
    // Once the account is deleted, the same email and password must be refused with the
    // wrong-credentials message.
    ui.tap("Account"); ui.tap("Delete account"); Ui.dialogField("Password").setText("correct horse"); Ui.button(DialogInterface.BUTTON_POSITIVE);
    Ui.until(() -> ui.a.store.userId.isEmpty()); ui.tap("Account"); ui.tap("Sign in"); field("Email").setText(email); field("Password").setText("correct horse"); ui.tap("Sign in");
    Ui.until(() -> ui.error().equals("Wrong email or password."));
  }

  @Test public void signedInLibrarySyncsBothWaysAndMergesEdits() throws Exception {
    String email = "bo" + System.nanoTime() + "@example.com"; account(email); signIn(email, "secret-password");
    // Both edits are made while signed in, so they have to reach the server without any further
    // step.
    LibraryStore store = ui.a.store; assertTrue(store.addGroup("Home")); assertTrue(store.saveTerm(new LibraryStore.Term(java.util.UUID.randomUUID().toString(), "door", "a way in", "Home", 0)));
    // A second login token for the same account plays the part of another device.
    String other = LibraryStore.request("login", "POST", "", body("email", email, "password", "secret-password")).getString("token");
    Ui.until(() -> { try { return LibraryStore.request("library", "GET", other, null).getJSONObject("library").toString().contains("door"); } catch (Exception e) { throw new RuntimeException(e); } });
    JSONObject server = LibraryStore.request("library", "GET", other, null); JSONObject library = server.getJSONObject("library"); JSONArray terms = library.getJSONArray("terms");
    // Index 0 is the door word pushed above; the server copy is raised to level 2 and gets a new
    // word with a fixed id, to be posted back at the revision just read.
    terms.getJSONObject(0).put("level", 2); terms.put(new LibraryStore.Term("B0000000-0000-0000-0000-000000000001", "window", "glass in a wall", "Home", 1).json());
    LibraryStore.request("library", "POST", other, body("revision", server.getInt("revision"), "library", library));
    // The local meaning changes after the server edit, so the store must merge the two changes
    // rather than let one side overwrite the other.
    LibraryStore.Term door = store.terms.get(0); store.saveTerm(new LibraryStore.Term(door.id, "door", "a way in or out", "Home", 0));
    Ui.until(() -> store.find("B0000000-0000-0000-0000-000000000001") != null && store.find(door.id).level == 2);
    assertEquals("a way in or out", store.find(door.id).meaning);
    // The merged meaning must also travel back to the server.
    Ui.until(() -> { try { return LibraryStore.request("library", "GET", other, null).toString().contains("a way in or out"); } catch (Exception e) { throw new RuntimeException(e); } });
  }

  /** A new activity checks again on resume; its check is over once the store's request thread is. */
  static Ui relaunch() throws Exception { ShadowAlertDialog.reset(); Ui next = new Ui(); next.a.store.io.submit(() -> {}).get(); Ui.idle(); return next; }
  /**
   * Clicks found.get(0) for the predicate of a TextView whose text equals the label, so a label
   * absent from the dialog fails with IndexOutOfBoundsException.
   */
  static void dialogTap(String text) { List<View> found = new java.util.ArrayList<>(); Ui.walk(Ui.dialog().getWindow().getDecorView(), v -> v instanceof android.widget.TextView t && t.getText().toString().equals(text), found); Ui.click(found.get(0)); }

  @Test public void newerReleaseOffersUpdateAndNotNowKeepsItQuietForSevenDays() throws Exception {
    // With the real manifest property restored, the release check finds a newer release, and the
    // dialog must already be showing after relaunch.
    System.setProperty("evtenia.releases", RELEASES); ui = relaunch(); assertTrue(Ui.dialog().isShowing());
    dialogTap("Update"); assertEquals("https://vocab.example/", shadowOf(ui.a).getNextStartedActivity().getDataString());
    // Clearing prefs drops any earlier dismissal, so the offer shows again; Not now then closes
    // it.
    ui.a.store.prefs.edit().clear().apply(); ui = relaunch(); dialogTap("Not now"); assertFalse(Ui.dialog().isShowing());
    // relaunch resets ShadowAlertDialog, so null means no dialog was built at all while the
    // dismissal is recent.
    ui = relaunch(); assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // The dismissal is moved 8 × 86,400,000 ms back, past the seven-day quiet period, so the offer
    // returns.
    ui.a.store.prefs.edit().putLong("update_dismissed_at", System.currentTimeMillis() - 8 * 86_400_000L).apply(); ui = relaunch(); assertTrue(Ui.dialog().isShowing());
  }
}
