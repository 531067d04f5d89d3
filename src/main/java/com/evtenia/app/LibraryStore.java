/*
 * Keeps a vocabulary library of terms sorted into named groups, stores it in SharedPreferences
 * under a key for each account, and merges it with a server copy. Every local edit goes through
 * persist, which saves the library, bumps a generation counter, notifies the listener and, when a
 * token exists, starts sync. Sync runs its HTTP work on one background thread and applies results
 * on the main thread. It does a three-way merge against the last synced snapshot, so edits made on
 * either side survive. A separate guest registration call reports the analytics consent choice,
 * throttled to one attempt per five minutes.
 */
package com.evtenia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the quiz engine's data source through find, terms, owner and the checkpoint
 * accessors.
 */
final class LibraryStore implements QuizEngine.Data {
  /**
   * Base URL that request appends its path to; a JVM system property can override it.
   */
  static final String SERVER = System.getProperty("evtenia.server", "https://library-sync.example/api/auth/");
  static final boolean ANALYTICS_AVAILABLE = false;
  interface Listener { void changed(); void message(String m); }
  /**
   * A single worker thread, so guest registration and sync requests run one at a time, in order.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Shared fields are read and written on the main thread; background tasks post their results
   * back through this handler.
   */
  final Handler main = new Handler(Looper.getMainLooper());
  final SharedPreferences prefs;
  final List<Term> terms = new ArrayList<>();
  final List<String> groups = new ArrayList<>();
  String guestId; String token = ""; String userId = ""; String email = ""; String nickname = "";
  /**
   * baseline is the JSON of the last library both sides agreed on and serves as the merge base.
   * generation counts local writes so sync can detect edits made while a request was in flight.
   */
  String baseline = ""; int revision = 0; private long generation = 0; private long lastGuestAttempt = 0;
  /**
   * syncing blocks overlapping syncs; syncAgain asks for one more run once the current one ends.
   */
  private boolean syncing = false, syncAgain = false;
  private int batchDepth = 0; private boolean batchDirty = false;
  Listener listener;

  LibraryStore(Context c) {
    prefs = c.getSharedPreferences("evtenia", Context.MODE_PRIVATE);
    guestId = prefs.getString("guest_id", "");
    if (guestId.isEmpty()) { guestId = UUID.randomUUID().toString(); prefs.edit().putString("guest_id", guestId).apply(); }
    // The stored user id is used only when a token exists, so a missing token always opens the
    // guest library.
    token = TokenVault.load(prefs); userId = token.isEmpty() ? "" : prefs.getString("user_id", ""); email = prefs.getString("email", ""); nickname = prefs.getString("nickname", "");
    load();
    // Only a guest with no saved guest library gets the starter words. Any failure to read or
    // parse the asset aborts construction.
    if (userId.isEmpty() && prefs.getString("guest_library", "").isEmpty()) {
      try (InputStream inputStream = c.getAssets().open("starter-vocabulary.json")) {
        JSONArray starter = new JSONArray(read(inputStream));
        for (int i = 0; i < starter.length(); i++) {
          JSONObject item = starter.getJSONObject(i);
          String group = item.getString("group");
          addGroupLocal(group);
          terms.add(new Term(UUID.randomUUID().toString(), item.getString("word"),
              item.getString("meaning"), group, 0));
        }
      }
      catch (Exception e) { throw new IllegalStateException("Missing shared iOS starter vocabulary", e); }
      // Written straight to prefs rather than through persist, so seeding neither notifies the
      // listener nor starts a sync.
      prefs.edit().putString("guest_library", library().toString()).apply();
    }
  }
  /**
   * Null becomes "". Example: "  Big   dog " becomes "Big dog"; a result longer than max is cut to
   * its first max chars.
   */
  static String clean(String s, int max) { String v = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFKC).trim().replaceAll("\\s+", " "); return v.length() > max ? v.substring(0, max) : v; }
  /**
   * Comparison key that ignores case, accents and curly quote or dash variants, e.g. "Café" and
   * "cafe" both give "cafe".
   */
  static String key(String s) { return Normalizer.normalize(clean(s, 500), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replace('’', '\'').replace('‘', '\'').replace('‐', '-').replace('‑', '-'); }
  String localKey() { return userId.isEmpty() ? "guest_library" : "library_" + userId; }
  /**
   * Terms with a blank word, meaning or group are dropped. A term's group is added even if the
   * group list lacks it. Baseline and revision are read for the current account; the guest uses
   * the keys with an empty id.
   */
  void load() {
    terms.clear(); groups.clear(); JSONObject value = parse(prefs.getString(localKey(), "")); JSONArray groupList = value.optJSONArray("groups"), termList = value.optJSONArray("terms");
    if (groupList != null) for (int i = 0; i < groupList.length(); i++) addGroupLocal(groupList.optString(i));
    if (termList != null) for (int i = 0; i < termList.length(); i++) { JSONObject item = termList.optJSONObject(i); if (item != null) { Term t = Term.from(item); if (!t.word.isEmpty() && !t.meaning.isEmpty() && !t.group.isEmpty()) { addGroupLocal(t.group); terms.add(t); } } }
    baseline = prefs.getString("base_" + userId, ""); revision = prefs.getInt("rev_" + userId, 0);
  }
  /**
   * During a batch this only marks the library dirty; the save happens once, in the outermost
   * endBatch.
   */
  void persist() { if (batchDepth > 0) { batchDirty = true; return; } prefs.edit().putString(localKey(), library().toString()).apply(); generation++; if (listener != null) listener.changed(); scheduleSync(); }
  void beginBatch() { batchDepth++; }
  /**
   * Nested batches flush only when the depth returns to zero. Extra calls at depth zero do
   * nothing.
   */
  void endBatch() { if (batchDepth > 0 && --batchDepth == 0 && batchDirty) { batchDirty = false; persist(); } }
  JSONObject library() {
    JSONObject out = new JSONObject(); JSONArray jsonTerms = new JSONArray(), jsonGroups = new JSONArray();
    for (Term t : terms) jsonTerms.put(t.json());
    for (String g : groups) jsonGroups.put(g);
    try { out.put("terms", jsonTerms); out.put("groups", jsonGroups); } catch (Exception ignored) {}
    return out;
  }
  /**
   * Skips blanks and names whose key matches an existing group, without saving.
   */
  void addGroupLocal(String input) { String g = clean(input, 100); if (!g.isEmpty() && groups.stream().noneMatch(x -> key(x).equals(key(g)))) groups.add(g); }
  boolean addGroup(String input) { String g = clean(input, 100); if (g.isEmpty() || groups.stream().anyMatch(x -> key(x).equals(key(g)))) return false; groups.add(g); persist(); return true; }
  /**
   * The clash check skips oldName itself, so "verbs" can be renamed to "Verbs". Terms move only if
   * their group equals oldName exactly.
   */
  boolean renameGroup(String oldName, String input) { String g = clean(input, 100); if (g.isEmpty() || groups.stream().anyMatch(x -> !x.equals(oldName) && key(x).equals(key(g)))) return false; int index = groups.indexOf(oldName); if (index < 0) return false; groups.set(index, g); for (Term t : terms) if (t.group.equals(oldName)) t.group = g; persist(); return true; }
  /**
   * Removes the group's terms by exact name match, then saves.
   */
  void deleteGroup(String name) { groups.remove(name); terms.removeIf(t -> t.group.equals(name)); persist(); }
  /**
   * Rejects a term missing any field, or one whose group and word keys match a different term. An
   * existing id is replaced in place; a new id is inserted at the front.
   */
  boolean saveTerm(Term t) { if (t.word.isEmpty() || t.meaning.isEmpty() || t.group.isEmpty()) return false; for (Term existing : terms) if (!existing.id.equals(t.id) && key(existing.group).equals(key(t.group)) && key(existing.word).equals(key(t.word))) return false; addGroupLocal(t.group); for (int i = 0; i < terms.size(); i++) if (terms.get(i).id.equals(t.id)) { terms.set(i, t); persist(); return true; } terms.add(0, t); persist(); return true; }
  /**
   * A valid UUID is rewritten in upper case, so lookups match whatever case the caller uses; other
   * strings pass through unchanged.
   */
  static String canonicalId(String raw) { try { return UUID.fromString(raw).toString().toUpperCase(Locale.ROOT); } catch (Exception ignored) { return raw; } }
  void deleteTerm(String id) { String uuid = canonicalId(id); terms.removeIf(t -> t.id.equals(uuid)); persist(); }
  @Override public Term find(String id) { String uuid = canonicalId(id); for (Term t : terms) if (t.id.equals(uuid)) return t; return null; }
  @Override public List<Term> terms() { return terms; }
  @Override public String owner() { return userId; }
  @Override public String checkpoint() { return prefs.getString(QuizEngine.checkpointKey(this), ""); }
  /**
   * An empty value removes the stored checkpoint instead of saving "".
   */
  @Override public void checkpoint(String value) { (value.isEmpty() ? prefs.edit().remove(QuizEngine.checkpointKey(this)) : prefs.edit().putString(QuizEngine.checkpointKey(this), value)).apply(); }
  /**
   * Cycles the level 0, 1, 2, 0.
   */
  void level(String id) { Term t = find(id); if (t != null) { t.level = (t.level + 1) % 3; persist(); } }
  /**
   * The constructor normalizes every field and clamps level to 0..2, so 5 becomes 2 and -1 becomes
   * 0. A null needsReview means unset and is left out of the JSON. from gives an entry without an
   * id a new random one. same compares every field except id.
   */
  static final class Term { String id, word, meaning, group; int level; Boolean needsReview; Term(String i, String w, String m, String g, int l) { id = canonicalId(i); word = clean(w, 200); meaning = clean(m, 500); group = clean(g, 100); level = Math.max(0, Math.min(2, l)); } JSONObject json() { JSONObject o = new JSONObject(); try { o.put("id", id); o.put("word", word); o.put("meaning", meaning); o.put("group", group); o.put("level", level); if (needsReview != null) o.put("needsReview", needsReview); } catch (Exception ignored) {} return o; } static Term from(JSONObject o) { Term t = new Term(o.optString("id", UUID.randomUUID().toString()), o.optString("word"), o.optString("meaning"), o.optString("group"), o.optInt("level")); if (o.has("needsReview") && !o.isNull("needsReview")) t.needsReview = o.optBoolean("needsReview"); return t; } boolean same(Term o) { return o != null && word.equals(o.word) && meaning.equals(o.meaning) && group.equals(o.group) && level == o.level && Objects.equals(needsReview, o.needsReview); } }
  /**
   * Empty or malformed text yields an empty object, so callers read absent arrays as null.
   */
  static JSONObject parse(String s) { try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); } }
  /**
   * Reads in 8 KB chunks and throws once more than 2,100,000 bytes have been collected.
   */
  static String read(InputStream in) throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int n; while ((n = in.read(buffer)) != -1) { out.write(buffer, 0, n); if (out.size() > 2_100_000) throw new Exception("Response too large."); } return new String(out.toByteArray(), StandardCharsets.UTF_8); }
  /**
   * Redirects are not followed. Any status outside 2xx throws with the server's "error" text, or
   * "Request failed (status)" when there is none.
   */
  static JSONObject request(String path, String method, String bearer, JSONObject body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection(); c.setRequestMethod(method); c.setConnectTimeout(12000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false); c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("Cache-Control", "no-store");
    if (!bearer.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + bearer);
    if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
    // Error bodies come from the error stream, which may be null. Such a body is then treated as
    // empty.
    int status = c.getResponseCode(); InputStream source = status >= 400 ? c.getErrorStream() : c.getInputStream(); String text; try { text = source == null ? "" : read(source); } finally { if (source != null) source.close(); } c.disconnect();
    JSONObject value = parse(text); if (status < 200 || status >= 300) throw new Exception(value.optString("error", "Request failed (" + status + ")")); return value;
  }
  void notifyMessage(String m) { if (listener != null) listener.message(m); }
  /**
   * Disabling marks a withdrawal as pending so it is still sent. Clearing the throttle makes the
   * next call go out immediately.
   */
  void setAnalyticsConsent(boolean enabled) { prefs.edit().putBoolean("analytics_opt_in", enabled).putBoolean("analytics_withdraw_pending", !enabled).apply(); lastGuestAttempt = 0; registerGuest(); }
  /**
   * Posts itself to the main thread when called from elsewhere. Nothing is sent unless consent is
   * on or a withdrawal is pending.
   */
  void registerGuest() {
    if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::registerGuest); return; }
    boolean enabled = prefs.getBoolean("analytics_opt_in", false); boolean withdrawal = prefs.getBoolean("analytics_withdraw_pending", false); if (!enabled && !withdrawal) return;
    // A stamp of zero means no recent attempt; otherwise attempts within 300000 ms of the last one
    // are skipped.
    long now = SystemClock.elapsedRealtime(); if (lastGuestAttempt != 0 && now - lastGuestAttempt < 300000) return; lastGuestAttempt = now; String bearer = token; JSONObject body = new JSONObject();
    try { body.put("id", guestId); body.put("analyticsConsent", enabled); body.put("policyVersion", "2026-10-22"); } catch (Exception e) { return; }
    // A successful withdrawal clears the pending flag. A failure resets the throttle on the main
    // thread, so the next call retries.
    io.execute(() -> { try { request("guest", "POST", bearer, body); if (!enabled) prefs.edit().putBoolean("analytics_withdraw_pending", false).apply(); } catch (Exception ignored) { main.post(() -> lastGuestAttempt = 0); } });
  }
  /**
   * Ignored unless the result has a user id. The token is kept when the result lacks one, and the
   * library is reloaded only if the account changed.
   */
  void updateSession(JSONObject result) { JSONObject user = result.optJSONObject("user"); if (user == null) return; String newId = user.optString("id"); if (newId.isEmpty()) return; String old = userId; token = result.optString("token", token); userId = newId; email = user.optString("email"); nickname = user.optString("nickname"); TokenVault.save(prefs, token); prefs.edit().putString("user_id", userId).putString("email", email).putString("nickname", nickname).apply(); if (!old.equals(userId)) load(); lastGuestAttempt = 0; if (listener != null) listener.changed(); registerGuest(); sync(); }
  /**
   * After clearing the session, load switches back to the guest library; no sync starts.
   */
  void signOut() { token = ""; userId = ""; email = ""; nickname = ""; TokenVault.clear(prefs); prefs.edit().remove("user_id").remove("email").remove("nickname").apply(); load(); if (listener != null) listener.changed(); }
  void scheduleSync() { if (!token.isEmpty()) sync(); }
  // Pulls the server library, merges it with local changes and pushes the result; retries up to three times on revision conflicts.
  void sync() { if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::sync); return; } registerGuest(); if (token.isEmpty()) return; if (syncing) { syncAgain = true; return; } syncing = true; String account = userId, bearer = token, baseSnapshot = baseline; JSONObject local = library(); long snapshotGeneration = generation; io.execute(() -> {
    JSONObject merged = null; int newRevision = 0; Exception failure = null;
    // Each pass fetches the server copy and merges it with the snapshot, using the baseline as
    // base or empty when there is none. It posts only if the merge differs from the server copy,
    // sending the fetched revision. A write error mentioning "changed" restarts the loop with a
    // fresh fetch; every other path reaches break. After three such conflicts merged stays null
    // with no failure, so no message is shown.
    for (int attempt = 0; attempt < 3; attempt++) { try { JSONObject server = request("library", "GET", bearer, null); newRevision = server.optInt("revision", 0); JSONObject remote = server.optJSONObject("library"); if (remote == null) remote = empty(); JSONObject candidate = merge(baseSnapshot.isEmpty() ? empty() : parse(baseSnapshot), local, remote); if (!equivalent(candidate, remote)) { JSONObject body = new JSONObject(); body.put("revision", newRevision); body.put("library", candidate); try { JSONObject put = request("library", "POST", bearer, body); newRevision = put.optInt("revision", newRevision + 1); } catch (Exception write) { if (write.getMessage() != null && write.getMessage().contains("changed")) continue; throw write; } } merged = candidate; failure = null; } catch (Exception exception) { failure = exception; newRevision = 0; } break; }
    // Final copies so the main-thread lambda can read the outcome.
    JSONObject synced = merged; int syncedRevision = newRevision; Exception error = failure;
    // Results are dropped if the account or token changed meanwhile. With no local edits since the
    // snapshot, the synced copy is taken as is. Otherwise the snapshot serves as base, the current
    // library as local and the synced copy as remote, keeping edits made during the request. If
    // the result still differs from the server copy, another sync follows.
    main.post(() -> { try { if (synced == null) { if (error != null) notifyMessage("Sync unavailable. Changes stay on this device."); return; } if (!account.equals(userId) || !bearer.equals(token)) return; baseline = synced.toString(); revision = syncedRevision; prefs.edit().putString("base_" + account, baseline).putInt("rev_" + account, revision).apply(); JSONObject resolved = snapshotGeneration == generation ? synced : merge(local, library(), synced); if (!equivalent(resolved, library())) replace(resolved); if (!equivalent(resolved, synced)) syncAgain = true; } finally { syncing = false; if (syncAgain) { syncAgain = false; sync(); } } });
  }); }
  /**
   * Group lists must match in order. Terms are compared by id, ignoring their order.
   */
  static boolean equivalent(JSONObject a, JSONObject b) { if (!names(a).equals(names(b))) return false; Map<String, Term> left = byId(a), right = byId(b); return left.keySet().equals(right.keySet()) && left.keySet().stream().allMatch(id -> left.get(id).same(right.get(id))); }
  /**
   * Does nothing if either array is missing. Unlike persist, it saves without starting another
   * sync.
   */
  void replace(JSONObject value) { JSONArray jsonTerms = value.optJSONArray("terms"), jsonGroups = value.optJSONArray("groups"); if (jsonTerms == null || jsonGroups == null) return; terms.clear(); groups.clear(); for (int i = 0; i < jsonGroups.length(); i++) addGroupLocal(jsonGroups.optString(i)); for (int i = 0; i < jsonTerms.length(); i++) { JSONObject obj = jsonTerms.optJSONObject(i); if (obj != null) { Term t = Term.from(obj); addGroupLocal(t.group); terms.add(t); } } prefs.edit().putString(localKey(), library().toString()).apply(); generation++; if (listener != null) listener.changed(); }
  static JSONObject empty() { JSONObject o = new JSONObject(); try { o.put("terms", new JSONArray()); o.put("groups", new JSONArray()); } catch (Exception ignored) {} return o; }
  /**
   * When an id repeats, the first entry is kept.
   */
  static Map<String, Term> byId(JSONObject value) { Map<String, Term> out = new LinkedHashMap<>(); JSONArray items = value.optJSONArray("terms"); if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject obj = items.optJSONObject(i); if (obj != null) { Term t = Term.from(obj); out.putIfAbsent(t.id, t); } } return out; }
  /**
   * Drops empty names and exact repeats, keeping first-seen order.
   */
  static List<String> names(JSONObject value) { List<String> out = new ArrayList<>(); JSONArray items = value.optJSONArray("groups"); if (items != null) for (int i = 0; i < items.length(); i++) { String g = items.optString(i); if (!g.isEmpty() && !out.contains(g)) out.add(g); } return out; }
  // Three-way merge of base, local and remote libraries, field by field for terms edited on both sides.
  static JSONObject merge(JSONObject base, JSONObject local, JSONObject remote) { Map<String, Term> b = byId(base), l = byId(local), r = byId(remote); List<String> ids = new ArrayList<>(); for (Map<String, Term> map : Arrays.asList(l, r, b)) for (String id : map.keySet()) if (!ids.contains(id)) ids.add(id); List<Term> merged = new ArrayList<>(); Set<String> identities = new HashSet<>(); for (String id : ids) { Term bt = b.get(id), lt = l.get(id), rt = r.get(id); Term result; if (bt == null) result = lt != null ? lt : rt; else if (lt == null || rt == null) result = null; else if (!lt.same(bt)) if (rt.same(bt)) result = lt; else { result = new Term(id, lt.word.equals(bt.word) ? rt.word : lt.word, lt.meaning.equals(bt.meaning) ? rt.meaning : lt.meaning, lt.group.equals(bt.group) ? rt.group : lt.group, lt.level == bt.level ? rt.level : lt.level); result.needsReview = Objects.equals(lt.needsReview, bt.needsReview) ? rt.needsReview : lt.needsReview; } else result = rt; if (result != null && identities.add(key(result.group) + "\u001f" + key(result.word))) merged.add(result); }
    // Each id, taken in local, remote, then base order, has been resolved above. New on one side
    // means kept; in base but missing on either side means deleted; changed on one side takes that
    // side. Changed on both means per field: local wins where it differs from base. E.g. base
    // "cat"/"A", local meaning "B", remote word "Cat" gives "Cat"/"B". Later terms repeating a
    // group and word key are dropped. Groups follow the same rule: base [A,B], local [A,B,C],
    // remote [A] gives [A,C]. Groups still used by kept terms are appended.
    List<String> bg = names(base), lg = names(local), rg = names(remote); List<String> mergedGroups = new ArrayList<>(); for (String group : lg) if (!bg.contains(group) || rg.contains(group)) mergedGroups.add(group); for (String group : rg) if ((!bg.contains(group) || lg.contains(group)) && !mergedGroups.contains(group)) mergedGroups.add(group); for (Term t : merged) if (!mergedGroups.contains(t.group)) mergedGroups.add(t.group);
    // Terms and groups are written in the merged order, which is also the order replace loads them
    // in.
    JSONObject out = empty(); JSONArray jsonTerms = new JSONArray(), jsonGroups = new JSONArray(); for (Term t : merged) jsonTerms.put(t.json()); for (String g : mergedGroups) jsonGroups.put(g);
    try { out.put("terms", jsonTerms); out.put("groups", jsonGroups); } catch (Exception ignored) {} return out; }
}
