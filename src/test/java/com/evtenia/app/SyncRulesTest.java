/*
 * Tests the rules behind library sync and the update check. They cover the three-way merge of JSON
 * libraries, the retry after a 409 revision conflict, the local-only fallback when sync fails
 * after sign-in, and offering an update only for a higher versionCode the device SDK allows.
 * Server tests run a JDK HttpServer on the port named in LibraryStore.SERVER, with replies
 * scripted by a function from the request to a status and a body. Store requests run on their own
 * thread, so tests poll with Ui.until.
 */
package com.evtenia.app;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules under sync and the update check: merging, the revision-conflict retry, failures and versions. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
  /**
   * Null in the merge test, which starts no server; otherwise stopped after each test so the next
   * test can bind the port again.
   */
  HttpServer server;
  @After public void stop() { if (server != null) server.stop(0); }
  /** A scripted server on the port the app is pointed at; reply maps "METHOD path body" to [status, json]. */
  void serve(String path, Function<String, Object[]> reply) throws Exception {
    // Binds to the port of the app's own server URL so the store's requests reach this script;
    // backlog 0 lets the system choose.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(LibraryStore.SERVER).getPort()), 0);
    // The script receives "METHOD path body", with the body read fully as UTF-8. r[0] is the
    // status and r[1] is sent via toString, so either a JSONObject or a plain string works, with
    // the length set to its exact byte count.
    server.createContext(path, exchange -> { Object[] r = reply.apply(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); byte[] out = r[1].toString().getBytes(StandardCharsets.UTF_8); exchange.sendResponseHeaders((int) r[0], out.length); exchange.getResponseBody().write(out); exchange.close(); });
    server.start();
  }
  /**
   * Builds a library in the store's JSON shape: a "terms" array of Term.json() objects and a
   * "groups" array parsed from the given text.
   */
  static JSONObject lib(String groups, LibraryStore.Term... terms) throws Exception { JSONObject o = new JSONObject(); JSONArray list = new JSONArray(); for (LibraryStore.Term t : terms) list.put(t.json()); o.put("terms", list); o.put("groups", new JSONArray(groups)); return o; }
  static LibraryStore.Term term(String id, String word, String meaning, String group, int level) { return new LibraryStore.Term(id, word, meaning, group, level); }
  /**
   * A signed-in session with token t1 and user U1; tests later check that userId becomes U1.
   */
  static JSONObject session() throws Exception { return new JSONObject("{\"token\": \"t1\", \"user\": {\"id\": \"U1\", \"email\": \"u@example.com\", \"nickname\": \"\"}}"); }

  @Test public void mergeKeepsEditsFromBothSidesDeletionsAndGroups() throws Exception {
    JSONObject base = lib("[\"A\", \"B\"]", term("1", "one", "uno", "A", 0), term("2", "two", "dos", "A", 0), term("3", "three", "tres", "B", 0));
    JSONObject local = lib("[\"A\", \"C\"]", term("1", "one", "un", "A", 0), term("2", "two", "dos", "A", 0), term("4", "four", "cuatro", "C", 0));
    // Trace by id: 1 has a local meaning change and a remote level change; 2 is unchanged locally
    // but deleted remotely; 3 is deleted locally but changed remotely; 4 is new locally; 5 and 6
    // are new remotely, with 6 spelling "ONE" in group "a".
    JSONObject remote = lib("[\"A\", \"B\"]", term("1", "one", "uno", "A", 2), term("3", "three", "tres", "B", 1), term("5", "five", "cinco", "D", 0), term("6", "ONE", "x", "a", 0));
    JSONObject merged = LibraryStore.merge(base, local, remote);
    java.util.Map<String, LibraryStore.Term> byId = LibraryStore.byId(merged);
    // The merge keeps 1 with both edits, drops 2 and 3, keeps 4 and 5, and drops 6.
    assertEquals(List.of("1", "4", "5"), List.copyOf(byId.keySet())); assertEquals("un", byId.get("1").meaning); assertEquals(2, byId.get("1").level);
    // B goes because it was removed locally, C stays from the local side, and D comes from term
    // 5's group although no groups list names it.
    assertEquals(List.of("A", "C", "D"), LibraryStore.names(merged));
    // equivalent ignores the order of terms but, as the next assertion shows, not the order of
    // groups.
    assertTrue(LibraryStore.equivalent(merged, lib("[\"A\", \"C\", \"D\"]", term("5", "five", "cinco", "D", 0), term("4", "four", "cuatro", "C", 0), term("1", "one", "un", "A", 2))));
    assertFalse(LibraryStore.equivalent(merged, lib("[\"C\", \"A\", \"D\"]", term("1", "one", "un", "A", 2), term("4", "four", "cuatro", "C", 0), term("5", "five", "cinco", "D", 0))));
  }

  @Test public void revisionConflictRetriesWithTheServersNewLibrary() throws Exception {
    // One-element arrays so the handler lambda can change them; the server starts at revision 3
    // with an empty library.
    JSONObject[] stored = {lib("[]")}; int[] revision = {3}, posts = {0};
    serve("/api/auth/library", request -> { try {
      if (request.startsWith("GET")) return new Object[]{200, new JSONObject().put("revision", revision[0]).put("library", stored[0])};
      // The first POST is refused with 409 while the server library gains R1 and moves to revision
      // 4, as if another device had saved first.
      if (posts[0]++ == 0) { stored[0] = lib("[\"S\"]", term("R1", "remote", "from another device", "S", 0)); revision[0]++; return new Object[]{409, "{\"error\": \"The library changed on the server.\"}"}; }
      // The retry must carry revision 4, read after the conflict; on success the server stores the
      // library and replies with revision 5.
      JSONObject body = new JSONObject(request.substring(request.indexOf('{'))); assertEquals(revision[0], body.getInt("revision")); stored[0] = body.getJSONObject("library"); return new Object[]{200, new JSONObject().put("revision", ++revision[0])};
    } catch (Exception e) { throw new RuntimeException(e); } });
    // Applying the session makes the store pull the library, and the wait ends when it has taken
    // revision 3.
    Ui ui = new Ui(); LibraryStore store = ui.a.store; store.updateSession(session()); Ui.until(() -> store.revision == 3);
    // Saving a term pushes; after the conflict and the retry the store ends at revision 5.
    store.saveTerm(term("L1", "local", "made here", "Mine", 0)); Ui.until(() -> store.revision == 5);
    // Exactly two POSTs; the remote R1 was merged into the local store, and the server keeps both
    // R1 and L1.
    assertEquals(2, posts[0]); assertNotNull(store.find("R1")); assertEquals(2, LibraryStore.byId(stored[0]).size());
  }

  @Test public void failingSyncAfterSignInShowsSyncUnavailableOnTheTabs() throws Exception {
    // Login succeeds, but every other path under /api/auth/ answers 503.
    serve("/api/auth/", request -> { try { return request.startsWith("POST /api/auth/login") ? new Object[]{200, session()} : new Object[]{503, "{}"}; } catch (Exception e) { throw new RuntimeException(e); } });
    Ui ui = new Ui(); ui.tab("Settings"); ui.tap("Account"); ui.tap("Sign in"); ((android.widget.EditText) ui.desc("Email")).setText("u@example.com"); ((android.widget.EditText) ui.desc("Password")).setText("secret");
    // Toasts are reset so the wait ends on a toast from this sign-in, not an earlier one.
    ShadowToast.reset(); ui.tap("Sign in"); Ui.until(() -> ShadowToast.getTextOfLatestToast() != null);
    // The user stays signed in as U1 while the revision stays 0, because no library pull
    // succeeded.
    assertEquals("Sync unavailable. Changes stay on this device.", ShadowToast.getTextOfLatestToast()); assertEquals("U1", ui.a.store.userId); assertEquals(0, ui.a.store.revision);
  }

  @Test public void updateNeedsAHigherVersionAndASupportedSdk() throws Exception {
    // The manifest sits in an array so each pass of the loop can change what the server returns.
    String[] manifest = {""}; serve("/downloads/", request -> new Object[]{200, manifest[0]});
    // Saved so the finally can put the release URL back.
    String releases = System.getProperty("evtenia.releases");
    try {
      System.setProperty("evtenia.releases", "http://127.0.0.1:" + server.getAddress().getPort() + "/downloads/app-release.json");
      // versionCode 1 is not higher, versionCode 9 with minimumSdk 99 needs a newer SDK, and plain
      // versionCode 9 is the only offer that qualifies.
      for (String offered : new String[]{"{\"versionCode\": 1}", "{\"versionCode\": 9, \"minimumSdk\": 99}", "{\"versionCode\": 9}"}) {
        // A new activity runs the check; waiting on an empty task queued on store.io, then idling
        // the main looper, lets the check post its dialog first.
        manifest[0] = offered; ShadowAlertDialog.reset(); Ui ui = new Ui(); ui.a.store.io.submit(() -> {}).get(); Ui.idle();
        // The manifest text is the failure message, so a failing case names itself; only plain
        // versionCode 9 may show a dialog.
        assertEquals(offered, offered.equals("{\"versionCode\": 9}"), ShadowAlertDialog.getLatestAlertDialog() != null);
      }
    } finally { System.setProperty("evtenia.releases", releases); }
  }
}
