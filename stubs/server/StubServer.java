// Stand-in for the Juvenile app's backend, for tests and the start command (stubs/server/run.sh).
// Not the real service: one process, all state in memory, seeded from seed.json, lost on exit.
// Run: java -cp <classes>:<gson.jar> StubServer <stub.p12> <seed.json>
//   HTTPS (key store stub.p12, password changeit) on 127.0.0.1:443, plain HTTP on 127.0.0.1:80 (the
//   Qiniu SDK uploads over http by default). Routes by path, whatever the host name:
//   /auth/v{1,2}/* and /web/v{1,2}/* the app's APIs; /android/Juvenile/<channel>.json the update JSON;
//   /v2/query (Qiniu zone query) and POST / multipart (Qiniu form upload); /log/* (Qiniu log);
//   /img/<name>.png, /video/<name>.mp4 and uploaded keys (media); *.html, /share, /form small pages.
// Login codes: POST auth/v2/phone/verify_code issues, for that phone, the code = LAST 6 DIGITS of the
//   phone number (the login screens need 6; also printed to the log); POST auth/v2/phone/login accepts it,
//   or its last 4 digits, once. oauth2/login
//   accepts any non-empty code (same code, same account). Later calls send "Authorization: Bearer <token>".
// Errors: HTTP status + {"error_code","message","status"}; 403 when a login is needed and missing/bad.
// Paging: page is 1-based (limit default 20); cursors (cursor_time, last_publish_time, cursor_weight)
//   return the items strictly older/lower than the cursor, newest first.
import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

public class StubServer {
  static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
  static final String AK = "stubAccessKey0001", SK = "stubSecretKey0001", BUCKET = "juvenile-avatar";
  static JsonObject S;
  static String MEDIA;
  static final Map<Long, JsonObject> stories = new LinkedHashMap<>();
  static final Map<Integer, JsonObject> authors = new LinkedHashMap<>(), tags = new HashMap<>(), prizes = new LinkedHashMap<>(), options = new HashMap<>();
  static final Map<Integer, Integer> optionParent = new HashMap<>(), votes = new HashMap<>();
  static final Map<Integer, Long> optionStory = new HashMap<>();
  static final Map<String, Acct> accounts = new LinkedHashMap<>(), tokens = new HashMap<>(), uploadUsers = new HashMap<>();
  static final Map<String, String> codes = new HashMap<>(), fileTypes = new HashMap<>();
  static final Map<String, byte[]> files = new HashMap<>(), pngs = new HashMap<>(), clips = new HashMap<>();
  static final Map<String, Set<Long>> deviceWatched = new HashMap<>();
  static int statEvents, statBatches, nextUid = 20001;
  static long lastT;
  static byte[] mp4;

  static class Acct {
    String uid, phone, nickname, gender = "unknown", avatar, deviceToken;
    int score;
    boolean pushFollow = true, pushRecommend = true;
    final Map<Long, Instant> supports = new HashMap<>(), collects = new HashMap<>();
    final Map<Integer, Instant> follows = new HashMap<>();
    final Set<Long> watched = new HashSet<>();
    final Set<Integer> chosen = new HashSet<>();
    final List<JsonObject> exchanges = new ArrayList<>();
    JsonObject address;
  }

  static class ApiErr extends RuntimeException {
    final int status; final String code;
    ApiErr(int status, String code, String message) { super(message); this.status = status; this.code = code; }
  }

  static class Reply {
    int status = 200; String type = "application/json; charset=utf-8"; byte[] data; final Map<String, String> headers = new HashMap<>();
    Reply(Object body) { data = body instanceof byte[] b ? b : (body instanceof String s ? s : G.toJson(body)).getBytes(UTF_8); }
    Reply type(String t) { type = t; return this; }
    Reply header(String k, String v) { headers.put(k, v); return this; }
    Reply status(int s) { status = s; return this; }
  }

  static class Req {
    HttpExchange x; String method, path; byte[] raw; JsonObject body; Acct acct; String[] g;
    final Map<String, String> q = new HashMap<>();
    boolean is(String m, String re) {
      Matcher mt = Pattern.compile(re).matcher(path);
      if (!method.equals(m) || !mt.matches()) return false;
      g = IntStream.rangeClosed(0, mt.groupCount()).mapToObj(mt::group).toArray(String[]::new);
      return true;
    }
    Integer qi(String k) {
      try { return qs(k) == null ? null : Integer.valueOf(qs(k)); } catch (NumberFormatException e) { throw err(400, "bad_request", "参数 " + k + " 无效"); }
    }
    String qs(String k) { String v = q.get(k); return v == null || v.isEmpty() ? null : v; }
    JsonObject body() { if (body == null) throw err(400, "bad_request", "请求体必须是 JSON 对象"); return body; }
    String s(String k) { JsonElement e = body().get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
    String need(String k) { String v = s(k); if (v == null || v.isBlank()) throw err(400, "bad_request", "缺少参数 " + k); return v; }
    JsonArray arr(String k) { JsonArray a = body().getAsJsonArray(k); if (a == null) throw err(400, "bad_request", "缺少参数 " + k); return a; }
    Acct login() { if (acct == null) throw err(403, "unauthorized", "请先登录"); return acct; }
    Acct self(String uid) { if (!login().uid.equals(uid)) throw err(403, "forbidden", "无权访问该用户"); return acct; }
    String device() { String d = qs("device_id"); return d != null ? d : x.getRequestHeaders().getFirst("Device-Id"); }
  }

  // ------------------------------------------------------------ start-up

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    if (args.length < 2) { System.err.println("usage: StubServer <stub.p12> <seed.json>"); System.exit(2); }
    load(JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject());
    mp4 = makeClip(30);
    KeyStore ks = KeyStore.getInstance(new File(args[0]), "changeit".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    for (HttpServer server : List.of(https, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64))) {
      server.createContext("/", StubServer::handle);
      server.setExecutor(Executors.newFixedThreadPool(8));
      server.start();
    }
    log("STUB READY on https://127.0.0.1:443 (" + stories.size() + " stories, " + authors.size() + " authors, " + accounts.size() + " accounts)");
  }

  static void load(JsonObject seed) {
    S = seed;
    MEDIA = "https://" + gs(S, "media_host") + "/";
    objs(S, "tags").forEach(t -> tags.put(gi(t, "id"), t));
    objs(S, "authors").forEach(t -> authors.put(gi(t, "id"), t));
    objs(S, "prizes").forEach(p -> prizes.put(gi(p, "id"), p));
    for (JsonObject s : objs(S, "stories")) {
      stories.put(s.get("id").getAsLong(), s);
      if (!s.has("quiz")) continue;
      for (int c : ids(gs(s.getAsJsonObject("quiz"), "root"))) optionParent.put(c, -1);
      for (JsonObject o : objs(s.getAsJsonObject("quiz"), "options")) {
        options.put(gi(o, "id"), o);
        optionStory.put(gi(o, "id"), s.get("id").getAsLong());
        if (o.has("children")) for (int c : ids(gs(o, "children"))) optionParent.put(c, gi(o, "id"));
      }
    }
    for (JsonObject o : objs(S, "accounts")) {
      Acct a = new Acct();
      a.uid = gs(o, "uid"); a.phone = gs(o, "phone"); a.nickname = gs(o, "nickname"); a.gender = gs(o, "gender");
      a.score = gi(o, "score");
      a.avatar = MEDIA + "img/user-" + a.uid + ".png";
      if (o.has("follows")) o.getAsJsonArray("follows").forEach(v -> a.follows.put(v.getAsInt(), now()));
      if (o.has("supports")) o.getAsJsonArray("supports").forEach(v -> a.supports.put(v.getAsLong(), now()));
      if (o.has("collects")) o.getAsJsonArray("collects").forEach(v -> a.collects.put(v.getAsLong(), now()));
      accounts.put(a.uid, a);
    }
  }

  // ------------------------------------------------------------ HTTP plumbing and helpers

  static void handle(HttpExchange x) {
    Reply r;
    try {
      Req q = new Req();
      q.x = x; q.method = x.getRequestMethod(); q.path = x.getRequestURI().getPath(); q.raw = x.getRequestBody().readAllBytes();
      String query = x.getRequestURI().getRawQuery(), ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
      if (query != null) for (String kv : query.split("&")) {
        int i = kv.indexOf('=');
        if (i > 0) q.q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
      }
      if (q.raw.length > 0 && !ct.startsWith("multipart/")) try {
        JsonElement b = JsonParser.parseString(new String(q.raw, UTF_8));
        if (b.isJsonObject()) q.body = b.getAsJsonObject();
      } catch (JsonParseException e) { if (ct.contains("json")) throw err(400, "bad_request", "JSON 格式错误"); }
      synchronized (StubServer.class) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth != null) q.acct = tokens.get(auth.replaceFirst("(?i)^bearer\\s+", "").trim());
        r = route(q, ct);
      }
    } catch (ApiErr e) {
      r = error(e.status, e.code, e.getMessage());
    } catch (Exception e) {
      r = e instanceof RuntimeException ? error(400, "bad_request", "请求无效: " + e) : error(500, "internal_error", String.valueOf(e));
    }
    try (x) {
      r.headers.forEach((k, v) -> x.getResponseHeaders().set(k, v));
      x.getResponseHeaders().set("Content-Type", r.type);
      x.sendResponseHeaders(r.status, r.data.length == 0 ? -1 : r.data.length);
      x.getResponseBody().write(r.data);
    } catch (IOException e) { log("write failed: " + e); }
    log(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI() + " -> " + r.status);
  }

  static ApiErr err(int status, String code, String message) { return new ApiErr(status, code, message); }
  static Reply error(int status, String code, String message) { return new Reply(obj("error_code", code, "message", message, "status", status)).status(status); }
  static Reply ok() { return new Reply(obj("ok", true)); }
  static synchronized void log(String s) { System.out.println(Instant.now() + " " + s); System.out.flush(); }

  static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : G.toJsonTree(kv[i + 1]));
    return o;
  }
  static JsonArray arr(Stream<? extends JsonElement> s) { JsonArray a = new JsonArray(); s.forEach(a::add); return a; }
  static List<JsonObject> objs(JsonObject o, String k) { List<JsonObject> l = new ArrayList<>(); o.getAsJsonArray(k).forEach(e -> l.add(e.getAsJsonObject())); return l; }
  static List<Integer> ints(JsonArray a) { List<Integer> l = new ArrayList<>(); a.forEach(e -> l.add(e.getAsInt())); return l; }
  static List<Integer> ids(String csv) { return Arrays.stream(csv.split(",")).map(String::trim).filter(v -> !v.isEmpty()).map(Integer::valueOf).collect(Collectors.toList()); }
  static int gi(JsonObject o, String k) { return o.get(k).getAsInt(); }
  static String gs(JsonObject o, String k) { return o.get(k).getAsString(); }
  static long id(JsonObject s) { return s.get("id").getAsLong(); }
  static JsonObject imgs(String url) { return obj("normal", url, "large", url); }

  static Instant now() { lastT = Math.max(System.currentTimeMillis(), lastT + 1); return Instant.ofEpochMilli(lastT); }
  static Instant time(String s) {
    try { return Instant.parse(s); } catch (Exception ignored) { }
    try { return OffsetDateTime.parse(s).toInstant(); } catch (Exception ignored) { }
    try { return Instant.ofEpochMilli(Long.parseLong(s)); } catch (Exception ignored) { }
    throw err(400, "bad_request", "时间格式无效: " + s);
  }
  static Instant published(JsonObject s) { return time(gs(s, "published_at")); }

  static <T> Reply page(List<T> all, Integer limit, Integer page, Function<T, JsonElement> f) {
    int lim = limit == null || limit <= 0 ? 20 : Math.min(limit, 100), p = page == null || page < 1 ? 1 : page;
    return new Reply(arr(all.stream().skip((long) (p - 1) * lim).limit(lim).map(f)));
  }
  /** Items newest first, only those strictly older than the cursor (when given), at most limit. */
  static <T> Reply cursor(Collection<T> items, Function<T, Instant> time, String cursor, Integer limit, Function<T, JsonElement> f) {
    Instant c = cursor == null ? null : time(cursor);
    return page(items.stream().sorted(Comparator.comparing(time).reversed()).filter(t -> c == null || time.apply(t).isBefore(c)).collect(Collectors.toList()), limit, 1, f);
  }
  /** Stories by publish-time cursor when one is given or no page is asked for, otherwise by page. */
  static Reply stories(Req r, Collection<JsonObject> l, String cursorTime) {
    return cursorTime != null || r.qi("page") == null ? cursor(l, StubServer::published, cursorTime, r.qi("limit"), s -> article(s, r))
        : page(byDate(l), r.qi("limit"), r.qi("page"), s -> article(s, r));
  }

  // ------------------------------------------------------------ routing

  static Reply route(Req r, String ct) throws Exception {
    String p = r.path;
    Matcher api = Pattern.compile("/(web|auth)/v[12]/(.*)").matcher(p);
    if (api.matches()) { r.path = api.group(2); return api.group(1).equals("auth") ? auth(r) : web(r); }
    if (r.method.equals("GET") && p.matches("/android/Juvenile/[^/]+\\.json"))
      return new Reply(obj("url", S.get("download_url"), "version", S.getAsJsonObject("update").get("client_version")));
    if (p.equals("/v2/query")) return zone(r);
    if (r.method.equals("POST") && p.equals("/") && ct.startsWith("multipart/form-data")) return upload(r, ct);
    // Qiniu's upload-log endpoint is answered here with an empty body and a fresh X-Reqid, and the
    // posted log is read but kept nowhere, unlike Qiniu, which collects these logs.
    if (p.startsWith("/log/")) return new Reply("").header("X-Reqid", reqId());
    if (p.endsWith(".html") || p.equals("/share") || p.equals("/form")) return html(r);
    String key = p.substring(1);
    if (files.containsKey(key)) return media(r, files.get(key), fileTypes.get(key));
    if (p.matches("/img/[\\w.-]+\\.png")) return media(r, pngs.computeIfAbsent(key, StubServer::png), "image/png");
    JsonObject shown = p.matches("/video/story-\\d+\\.mp4") ? stories.get(Long.parseLong(p.substring(13, p.length() - 4))) : null;
    if (shown != null && shown.has("seconds")) // a story with a length of its own
      return media(r, clips.computeIfAbsent(key, k -> makeClip(gi(shown, "seconds") * 10)), "video/mp4");
    if (p.matches("/video/[\\w.-]+\\.mp4")) return media(r, mp4, "video/mp4");
    throw err(404, "not_found", "没有这个地址: " + p);
  }

  static Reply auth(Req r) {
    if (r.is("POST", "phone/verify_code")) {
      String phone = r.need("phone_number");
      if (!phone.matches("1\\d{10}")) throw err(400, "invalid_phone_number", "手机号格式不正确");
      codes.put(phone, phone.substring(5));
      log("verify code for " + phone + " (" + r.s("code_type") + "): " + phone.substring(5));
      return ok();
    }
    if (r.is("POST", "phone/login")) {
      String phone = r.need("phone_number");
      String code = codes.get(phone), given = r.need("verify_code");
      if (code == null || !given.equals(code) && !given.equals(code.substring(2))) throw err(400, "invalid_verify_code", "验证码错误或已失效");
      codes.remove(phone);
      return credentials(phone, "用户" + phone.substring(7));
    }
    if (r.is("POST", "oauth2/login")) return credentials(r.need("oauth2_type") + ":" + r.need("code"), "微信用户" + nextUid % 10000);
    throw err(404, "not_found", "没有这个接口: " + r.method + " " + r.path);
  }

  /** Logs in the account of that phone number (or oauth type:code), made on first use. */
  static Reply credentials(String login, String nickname) {
    Acct a = accounts.values().stream().filter(v -> login.equals(v.phone)).findFirst().orElse(null);
    if (a == null) {
      a = new Acct();
      a.uid = String.valueOf(nextUid++); a.phone = login; a.nickname = nickname; a.avatar = MEDIA + "img/avatar-default.png";
      accounts.put(a.uid, a);
      log("new account " + a.uid + " for " + login);
    }
    String t = UUID.randomUUID().toString().replace("-", "");
    tokens.put(t, a);
    return new Reply(obj("token_type", "Bearer", "access_token", t, "account_id", a.uid));
  }

  static Reply web(Req r) throws Exception {
    Acct a = r.acct;
    // stories
    if (r.is("GET", "home_articles")) return page(byDate(stories.values()), r.qi("limit"), r.qi("page"), s -> article(s, r));
    if (r.is("GET", "article/(\\d+)")) return new Reply(article(story(r.g[1]), r));
    if (r.is("GET", "tag/(\\d+)/articles")) {
      int t = Integer.parseInt(r.g[1]);
      if (!tags.containsKey(t)) throw err(404, "not_found", "标签不存在");
      return page(byDate(where(s -> hasTag(s, t))), r.qi("limit"), r.qi("page"), s -> article(s, r));
    }
    if (r.is("GET", "author/(\\d+)/articles")) {
      int au = authorId(r.g[1]);
      return page(byDate(where(s -> authorOf(s) == au)), r.qi("limit"), r.qi("page"), s -> article(s, r));
    }
    if (r.is("GET", "category/(\\d+)/articles")) {
      JsonObject c = find(objs(S, "author_categories"), Integer.parseInt(r.g[1]));
      Collection<Integer> as = c == null ? authors.keySet() : ints(c.getAsJsonArray("authors"));
      return stories(r, where(s -> as.contains(authorOf(s))), r.qs("last_publish_time"));
    }
    if (r.is("GET", "interactive_articles")) {
      Set<Long> seen = watched(r);
      List<JsonObject> quiz = byDate(where(s -> s.has("quiz")));
      quiz.sort(Comparator.comparing(s -> seen.contains(id(s))));
      Reply rep = page(quiz, r.qi("limit"), r.qi("page"), s -> article(s, r));
      quiz.stream().filter(s -> seen.contains(id(s))).findFirst().ifPresent(s -> rep.header("x-first-watched-id", String.valueOf(id(s))));
      return rep;
    }
    if (r.is("POST", "article/(\\d+)/(support|collect)/(up|down)")) {
      JsonObject s = story(r.g[1]);
      boolean up = r.g[3].equals("up"), support = r.g[2].equals("support");
      Map<Long, Instant> m = support ? r.login().supports : r.login().collects;
      boolean changed = up ? m.putIfAbsent(id(s), now()) == null : m.remove(id(s)) != null;
      if (changed && support) s.addProperty("support", gi(s, "support") + (up ? 1 : -1));
      return ok();
    }
    if (r.is("POST", "article/(\\d+)/share")) {
      JsonObject s = story(r.g[1]);
      s.addProperty("share", gi(s, "share") + 1);
      return ok();
    }
    // watched and quiz
    if (r.is("POST", "device/login/sync/watched_articles")) {
      r.login().watched.addAll(deviceWatched.getOrDefault(r.need("device_id"), Set.of()));
      return ok();
    }
    if (r.is("POST", "device/([^/]+)/watched_articles")) {
      for (JsonElement e : r.arr("watched_articles")) {
        long id = id(story(e.getAsJsonObject().get("article_id").getAsString()));
        deviceWatched.computeIfAbsent(r.g[1], k -> new HashSet<>()).add(id);
        if (a != null) a.watched.add(id);
      }
      return ok();
    }
    if (r.is("POST", "open/status")) {
      Set<Long> seen = new HashSet<>(deviceWatched.getOrDefault(r.need("device_id"), Set.of()));
      if (a != null) seen.addAll(a.watched);
      return new Reply(obj("show_interactive_dot", stories.values().stream().anyMatch(s -> s.has("quiz") && !seen.contains(id(s)))));
    }
    if (r.is("POST", "article_option/(\\d+)/choose")) {
      Acct me = r.login();
      int oid = option(r.g[1]), score = answered(me, optionParent.get(oid)) ? 0 : gi(options.get(oid), "score");
      me.chosen.add(oid);
      me.score += score;
      me.watched.add(optionStory.get(oid));
      log("user " + me.uid + " chose option " + oid + " (+" + score + ", now " + me.score + ")");
      return new Reply(obj("score", score));
    }
    if (r.is("POST", "device/choose/article/option")) {
      int oid = option(r.need("option_id"));
      votes.merge(oid, 1, Integer::sum);
      deviceWatched.computeIfAbsent(r.need("device_id"), k -> new HashSet<>()).add(optionStory.get(oid));
      log("offline vote for option " + oid + " (total " + votes.get(oid) + ")");
      return ok();
    }
    // authors and follows
    if (r.is("GET", "author/(\\d+)")) return new Reply(author(authorId(r.g[1]), a));
    if (r.is("POST", "user/follow/author")) {
      Acct me = r.login();
      int id = authorId(r.need("author_id"));
      if (Boolean.parseBoolean(r.need("follow"))) me.follows.putIfAbsent(id, now()); else me.follows.remove(id);
      return new Reply(obj("followed", me.follows.containsKey(id)));
    }
    if (r.is("POST", "user/batched_follow/author")) {
      Acct me = r.login();
      List<Integer> ids = new ArrayList<>();
      for (JsonElement e : r.arr("followed_authors")) ids.add(authorId(e.getAsJsonObject().get("author_id").getAsString()));
      ids.forEach(id -> me.follows.putIfAbsent(id, now()));
      return ok();
    }
    if (r.is("GET", "my/follow/authors")) {
      Acct me = r.login();
      return cursor(me.follows.keySet(), me.follows::get, r.qs("cursor_time"), r.qi("limit"), id -> {
        JsonObject o = author(id, me);
        o.addProperty("follow_at", me.follows.get(id).toString());
        return o;
      });
    }
    // authors recommended to this account: those it does not follow yet (the follow tab's header offers to follow them)
    if (r.is("GET", "my/author_categories")) { Acct me = r.login(); return page(authors.keySet().stream().filter(id -> !me.follows.containsKey(id)).collect(Collectors.toList()), 100, 1, StubServer::authorSummary); }
    if (r.is("GET", "my/follows")) { Acct me = r.login(); return stories(r, where(s -> me.follows.containsKey(authorOf(s))), r.qs("cursor_time")); }
    if (r.is("GET", "follow_updates")) {
      Acct me = r.login();
      Instant since = r.qs("last_seen_time") == null ? Instant.EPOCH : time(r.qs("last_seen_time"));
      return new Reply(obj("is_update", stories.values().stream().anyMatch(s -> me.follows.containsKey(authorOf(s)) && published(s).isAfter(since))));
    }
    if (r.is("GET", "author_categories")) {
      Integer cw = r.qi("cursor_weight");
      List<JsonObject> cats = objs(S, "author_categories");
      cats.sort(Comparator.comparing((JsonObject c) -> gi(c, "weight")).reversed());
      cats.removeIf(c -> cw != null && gi(c, "weight") >= cw);
      return page(cats, r.qi("limit"), 1, c -> {
        List<Integer> as = ints(c.getAsJsonArray("authors"));
        JsonObject o = c.deepCopy();
        o.add("authors", arr(as.stream().map(StubServer::authorSummary)));
        o.addProperty("is_choose_all", a != null && a.follows.keySet().containsAll(as));
        return o;
      });
    }
    // discovery
    if (r.is("GET", "discovery_info")) {
      JsonObject boards = S.getAsJsonObject("boards");
      return new Reply(obj("discovery_banners", arr(objs(S, "banners").stream().map(b -> {
            JsonObject o = b.deepCopy();
            o.addProperty("banner_image", MEDIA + "img/banner-" + gi(b, "id") + ".png");
            o.addProperty("is_show_banner", true);
            return o;
          })),
          "top_author_board", obj("name", boards.get("author"), "image", MEDIA + "img/board-author.png"),
          "top_article_board", obj("name", boards.get("article"), "image", MEDIA + "img/board-article.png")));
    }
    if (r.is("GET", "new_discovery")) return page(objs(S, "discoveries"), r.qi("limit"), r.qi("page"), d -> {
      int id = gi(d, "id"), target = gi(d, "obj_id");
      boolean isTag = gs(d, "obj_type").equals("tag");
      List<JsonObject> l = byDate(discoveryStories(d));
      return obj("id", id, "obj_type", d.get("obj_type"), "obj_id", String.valueOf(target),
          "obj_data", obj("name", isTag ? tags.get(target).get("name") : authors.get(target).get("nickname"), "description", d.get("description")),
          "top_article_image", MEDIA + "img/discovery-" + id + ".png",
          "top_article_type", !l.isEmpty() && l.get(0).has("quiz") ? "interactive" : "normal");
    });
    if (r.is("GET", "new_discovery/(\\d+)/play_list")) {
      JsonObject d = find(objs(S, "discoveries"), Integer.parseInt(r.g[1]));
      if (d == null) throw err(404, "not_found", "专题不存在");
      return stories(r, discoveryStories(d), r.qs("last_publish_time"));
    }
    if (r.is("GET", "discovery_leader_boards")) {
      String type = r.qs("board_type");
      if ("author".equals(type)) {
        List<Integer> l = new ArrayList<>(authors.keySet());
        l.sort(Comparator.comparing((Integer id) -> gi(author(id, null), "fans_counts")).reversed());
        return new Reply(arr(IntStream.range(0, Math.min(10, l.size())).mapToObj(i -> rank(i + 1, authors.get(l.get(i)), "author", author(l.get(i), a)))));
      }
      if ("article".equals(type)) {
        List<JsonObject> l = new ArrayList<>(stories.values());
        l.sort(Comparator.comparing((JsonObject s) -> gi(s, "support")).reversed());
        return new Reply(arr(IntStream.range(0, Math.min(10, l.size())).mapToObj(i -> rank(i + 1, l.get(i), "article", article(l.get(i), r)))));
      }
      throw err(400, "bad_request", "board_type 只能是 author 或 article");
    }
    // user
    if (r.is("GET", "me")) return new Reply(profile(r.login()));
    if (r.is("POST", "me")) {
      Acct me = r.login();
      String nick = r.s("nickname"), gender = r.s("gender");
      if (nick != null && (nick.isBlank() || nick.length() > 20)) throw err(400, "invalid_nickname", "昵称需为 1 到 20 个字");
      if (gender != null && !gender.matches("male|female|unknown")) throw err(400, "invalid_gender", "性别无效");
      if (nick != null) me.nickname = nick.trim();
      if (gender != null) me.gender = gender;
      return new Reply(profile(me));
    }
    if (r.is("GET", "my/(collects|supports)")) {
      boolean col = r.g[1].equals("collects");
      Map<Long, Instant> m = col ? r.login().collects : r.login().supports;
      return cursor(m.keySet(), m::get, r.qs("cursor_time"), r.qi("limit"), id -> {
        JsonObject o = article(stories.get(id), r);
        o.addProperty(col ? "collect_at" : "support_at", m.get(id).toString());
        return o;
      });
    }
    if (r.is("GET", "avatar/upload/token")) {
      String userToken = UUID.randomUUID().toString();
      uploadUsers.put(userToken, r.login());
      String enc = b64(G.toJson(obj("scope", BUCKET + ":avatar/" + a.uid + "/" + now().toEpochMilli(), "deadline", Instant.now().getEpochSecond() + 3600)).getBytes(UTF_8));
      return new Reply(obj("token", AK + ":" + sign(enc) + ":" + enc, "user_token", userToken));
    }
    if (r.is("GET", "user/(\\w+)/jpush") || r.is("PUT", "user/(\\w+)/jpush")) {
      Acct me = r.self(r.g[1]);
      if (r.method.equals("PUT") && r.s("is_receive_follow") != null) me.pushFollow = Boolean.parseBoolean(r.s("is_receive_follow"));
      if (r.method.equals("PUT") && r.s("is_receive_recommend") != null) me.pushRecommend = Boolean.parseBoolean(r.s("is_receive_recommend"));
      return new Reply(obj("is_receive_follow", me.pushFollow, "is_receive_recommend", me.pushRecommend));
    }
    if (r.is("POST", "user/(\\w+)/huawei_device_token")) { r.self(r.g[1]).deviceToken = r.s("device_token"); return ok(); }
    // events and prizes
    if (r.is("GET", "activity_infos")) {
      Integer id = r.qi("activity_id");
      String name = r.qs("activity_name");
      return new Reply(arr(objs(S, "activities").stream().filter(s -> (id == null || gi(s, "id") == id) && (name == null || gs(s, "name").equals(name))).map(s -> {
        JsonObject o = obj("id", s.get("id"), "name", s.get("name"), "web_url", s.get("web_url"), "created_at", s.get("created_at"), "end_at", s.get("end_at"),
            "is_activity_active", s.get("active").getAsBoolean() && time(gs(s, "end_at")).isAfter(Instant.now()),
            "is_show_poster_updated_at", s.get("poster_updated_at"));
        for (String k : List.of("banner", "poster", "player", "pop_ups")) {
          o.addProperty(k, MEDIA + "img/activity-" + gi(s, "id") + "-" + k + ".png");
          o.addProperty("is_show_" + k, true);
        }
        return o;
      })));
    }
    if (r.is("GET", "activity_prizes")) {
      Integer act = r.qi("activity_id");
      return page(prizes.values().stream().filter(p -> act == null || gi(p, "activity") == act).collect(Collectors.toList()), r.qi("limit"), r.qi("page"), p -> prize(p, a));
    }
    if (r.is("POST", "user/(\\w+)/exchange_prize")) {
      Acct me = r.self(r.g[1]);
      JsonObject p = prizes.get(Integer.valueOf(r.need("prize_id"))), addr = r.body().getAsJsonObject("address_info");
      if (p == null) throw err(404, "not_found", "奖品不存在");
      for (String k : List.of("name", "phone_number", "province", "city", "address"))
        if (gs(p, "prize_type").equals("physical") && (addr == null || !addr.has(k) || addr.get(k).isJsonNull() || gs(addr, k).isBlank()))
          throw err(400, "invalid_address", "请填写完整的收货地址");
      int price = gi(p, "score");
      if (gi(p, "left") <= 0) throw err(400, "prize_sold_out", "奖品已兑完");
      if (me.score < price) throw err(400, "insufficient_score", "积分不足，还差 " + (price - me.score) + " 积分");
      me.score -= price;
      p.addProperty("left", gi(p, "left") - 1);
      if (addr != null) { me.address = addr.deepCopy(); me.address.addProperty("id", Integer.parseInt(me.uid)); }
      JsonObject rec = obj("created_at", now().toString(), "prize_id", p.get("id"), "score", price, "uid", me.uid);
      me.exchanges.add(rec);
      rec.add("prize", prize(p, me));
      log("user " + me.uid + " exchanged prize " + p.get("id") + " for " + price + " (" + me.score + " left)");
      return ok();
    }
    if (r.is("GET", "user/(\\w+)/exchange_records"))
      return cursor(r.self(r.g[1]).exchanges, e -> time(gs(e, "created_at")), r.qs("cursor_time"), r.qi("limit"), e -> e);
    if (r.is("GET", "user/(\\w+)/recieve_address")) { Acct me = r.self(r.g[1]); return new Reply(me.address == null ? new JsonObject() : me.address); }
    // settings and statistics
    if (r.is("GET", "global_setting")) return new Reply(S.get("global_setting"));
    if (r.is("GET", "update_prompt")) return new Reply(S.get("update"));
    if (r.is("POST", "data/statistics")) {
      int n = r.arr("data").size();
      statEvents += n;
      statBatches++;
      log("statistics: " + n + " events from " + r.s("uuid") + " (" + statBatches + " batches, " + statEvents + " events in all)");
      return new Reply(obj("ok", true, "received", n));
    }
    throw err(404, "not_found", "没有这个接口: " + r.method + " " + r.path);
  }

  // ------------------------------------------------------------ views of the data

  static JsonObject story(String id) {
    JsonObject s = stories.get(Long.parseLong(id));
    if (s == null) throw err(404, "not_found", "故事不存在");
    return s;
  }
  static int authorId(String id) {
    if (!authors.containsKey(Integer.parseInt(id))) throw err(404, "not_found", "作者不存在");
    return Integer.parseInt(id);
  }
  static int option(String id) {
    if (!options.containsKey(Integer.parseInt(id))) throw err(404, "not_found", "选项不存在");
    return Integer.parseInt(id);
  }
  static int authorOf(JsonObject s) { return gi(s, "author"); }
  static boolean hasTag(JsonObject s, int t) { return ints(s.getAsJsonArray("tags")).contains(t); }
  static JsonObject find(List<JsonObject> l, int id) { return l.stream().filter(o -> gi(o, "id") == id).findFirst().orElse(null); }
  static List<JsonObject> where(Predicate<JsonObject> f) { return stories.values().stream().filter(f).collect(Collectors.toList()); }
  static List<JsonObject> byDate(Collection<JsonObject> l) { return l.stream().sorted(Comparator.comparing(StubServer::published).reversed()).collect(Collectors.toList()); }
  static List<JsonObject> discoveryStories(JsonObject d) {
    int target = gi(d, "obj_id");
    return where(gs(d, "obj_type").equals("tag") ? s -> hasTag(s, target) : s -> authorOf(s) == target);
  }
  static Set<Long> watched(Req r) {
    Set<Long> w = new HashSet<>(r.acct == null ? Set.of() : r.acct.watched);
    if (r.device() != null) w.addAll(deviceWatched.getOrDefault(r.device(), Set.of()));
    return w;
  }
  /** Whether the user has answered the question under option {@code parent} (-1: the story's first question). */
  static boolean answered(Acct a, int parent) { return a != null && a.chosen.stream().anyMatch(o -> optionParent.get(o) == parent); }

  static JsonObject article(JsonObject s, Req r) {
    Acct a = r.acct;
    long id = id(s);
    JsonObject quiz = s.getAsJsonObject("quiz"), frame = new JsonObject();
    String image = MEDIA + "img/frame-" + id + ".png";
    JsonObject o = obj("id", id, "title", s.get("title"), "video_play_form", s.has("play_form") ? s.get("play_form") : "repeat",
        "article_type", quiz != null ? "interactive" : "normal", "cover_img", imgs(MEDIA + "img/cover-" + id + ".png"),
        "author", author(authorOf(s), a), "final_share_count", s.get("share"), "final_support_count", s.get("support"),
        "cur_user_has_supported_this_story", a != null && a.supports.containsKey(id),
        "cur_user_has_collected_this_story", a != null && a.collects.containsKey(id),
        "cur_user_has_traversaled_this_story", watched(r).contains(id),
        "is_new_video", !s.has("new_video") || s.get("new_video").getAsBoolean(), "published_at", s.get("published_at"),
        "article_video_medias", arr(Stream.of(obj("id", (int) (id % 1000000), "url", MEDIA + "video/story-" + id + ".mp4",
            "video_image", image, "final_video_image", image, "weight", 1))),
        "child_option_ids", quiz == null ? null : quiz.get("root"), "cur_user_has_chosen", quiz != null && answered(a, -1),
        "article_option_medias", arr(quiz == null ? Stream.empty() : objs(quiz, "options").stream().map(so -> {
          int oid = gi(so, "id");
          return obj("id", oid, "title", so.get("title"), "score", so.get("score"), "url", MEDIA + "video/option-" + oid + ".mp4",
              "final_video_image", MEDIA + "img/option-" + oid + ".png", "child_option_ids", so.has("children") ? so.get("children") : "",
              "cur_user_has_chosen", answered(a, oid), "is_option_reelection", false);
        })));
    if (a != null && a.follows.containsKey(authorOf(s))) o.addProperty("follow_tips", "你关注的作者");
    return o;
  }

  static JsonObject authorSummary(int id) { return obj("id", id, "nickname", authors.get(id).get("nickname"), "avatar", imgs(MEDIA + "img/author-" + id + ".png")); }

  static JsonObject author(int id, Acct a) {
    JsonObject s = authors.get(id), o = authorSummary(id);
    List<JsonObject> mine = where(st -> authorOf(st) == id);
    Map<Integer, Integer> tc = new TreeMap<>();
    mine.forEach(st -> ints(st.getAsJsonArray("tags")).forEach(t -> tc.merge(t, 1, Integer::sum)));
    for (String k : List.of("introduction", "title", "official_certification")) o.add(k, s.get(k));
    o.addProperty("default_avatar", MEDIA + "img/avatar-default.png");
    o.addProperty("current_user_is_followed", a != null && a.follows.containsKey(id));
    o.addProperty("fans_counts", gi(s, "fans") + accounts.values().stream().filter(b -> b.follows.containsKey(id)).count());
    o.addProperty("final_support_counts", mine.stream().mapToInt(st -> gi(st, "support")).sum());
    o.addProperty("article_counts", mine.size());
    o.add("tags", arr(tc.entrySet().stream().map(e -> obj("id", e.getKey(), "name", tags.get(e.getKey()).get("name"), "count", e.getValue()))));
    return o;
  }

  /** A leader-board entry: rank as id and weight, trend against the seed's "prev_rank". */
  static JsonObject rank(int rank, JsonObject item, String key, JsonObject view) {
    int prev = item.has("prev_rank") ? gi(item, "prev_rank") : 0;
    return obj("id", rank, "weight", rank, "rank_trend", prev == 0 ? "new" : prev > rank ? "up" : prev < rank ? "down" : "same", key, view);
  }

  static JsonObject prize(JsonObject p, Acct a) {
    JsonObject o = obj("avatar_url", MEDIA + "img/prize-" + gi(p, "id") + ".png",
        "cur_user_exchange_count", a == null ? 0 : a.exchanges.stream().filter(e -> gi(e, "prize_id") == gi(p, "id")).count());
    for (String k : List.of("id", "name", "description", "score", "left", "prize_type", "prize_value")) o.add(k, p.get(k));
    return o;
  }

  static JsonObject profile(Acct a) {
    return obj("uid", a.uid, "nickname", a.nickname, "gender", a.gender, "avatar", imgs(a.avatar), "score", a.score,
        "support_count", a.supports.size(), "collect_count", a.collects.size(), "follow_count", a.follows.size());
  }

  static Reply html(Req r) {
    String title = r.path.contains("privacy") ? "隐私政策" : r.path.contains("agreement") ? "用户协议" : "吱扭";
    if (r.path.equals("/share")) title = gs(story(String.valueOf(r.qs("article_id"))), "title");
    return new Reply("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
        + "</h1><p>本页由测试用的后端替身提供（" + r.path + "）。</p></body></html>").type("text/html; charset=utf-8");
  }

  // ------------------------------------------------------------ Qiniu (zone query, form upload)

  static String reqId() { return UUID.randomUUID().toString().replace("-", "").substring(0, 16); }
  static Reply qiniuError(int status, String msg) { return new Reply(obj("error", msg)).status(status).header("X-Reqid", reqId()); }

  /**
   * The reply does not depend on the bucket. Any request with the stub's access key and bucket
   * name gets the same fixed upload hosts: upload/up under .qiniup.com for acc and src, and under
   * .qbox.me for the old_ entries. Qiniu's zone query instead returns the hosts of the region the
   * bucket lives in.
   */
  static Reply zone(Req r) {
    if (!AK.equals(r.qs("ak")) || !BUCKET.equals(r.qs("bucket"))) return qiniuError(400, "unknown ak or bucket");
    JsonObject up = new JsonObject();
    for (String k : List.of("acc", "src", "old_acc", "old_src")) {
      String domain = k.startsWith("old") ? ".qbox.me" : ".qiniup.com";
      up.add(k, obj("main", List.of("upload" + domain), "backup", List.of("up" + domain)));
    }
    return new Reply(obj("ttl", 86400, "up", up)).header("X-Reqid", reqId());
  }

  /** Form upload: token (checked: our key, signature, deadline, scope key), x:user_token (whose avatar), file. */
  static Reply upload(Req r, String ct) throws Exception {
    Map<String, Object[]> parts = multipart(r.raw, ct);
    String token = field(parts, "token"), key = field(parts, "key"), crc = field(parts, "crc32");
    String[] t = token == null ? new String[0] : token.split(":");
    if (t.length != 3 || !t[0].equals(AK) || !t[1].equals(sign(t[2]))) return qiniuError(401, "bad token");
    JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(t[2]), UTF_8)).getAsJsonObject();
    if (policy.get("deadline").getAsLong() < Instant.now().getEpochSecond()) return qiniuError(401, "expired token");
    String[] scope = gs(policy, "scope").split(":", 2);
    if (key != null && scope.length == 2 && !key.equals(scope[1])) return qiniuError(403, "key doesn't match with scope");
    // Qiniu treats x: fields as optional custom variables and stores the file whatever they hold.
    // This stub refuses, with 401, any upload whose x:user_token was not issued by
    // avatar/upload/token. A successful upload also becomes that account's avatar.
    Acct a = uploadUsers.get(field(parts, "x:user_token"));
    if (a == null) return qiniuError(401, "unknown x:user_token");
    byte[] data = parts.containsKey("file") ? (byte[]) parts.get("file")[1] : new byte[0];
    if (data.length == 0) return qiniuError(400, "file is empty");
    java.util.zip.CRC32 c = new java.util.zip.CRC32();
    c.update(data);
    if (crc != null && c.getValue() != Long.parseLong(crc)) return qiniuError(406, "crc32 not match");
    String hash = etag(data);
    if (key == null) key = scope.length == 2 ? scope[1] : hash;
    Matcher m = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher((String) parts.get("file")[0]);
    String type = m.find() && !m.group(1).startsWith("application/octet-stream") ? m.group(1).trim()
        : (data[0] & 0xff) == 0x89 ? "image/png" : (data[0] & 0xff) == 0xff ? "image/jpeg" : "application/octet-stream";
    files.put(key, data);
    fileTypes.put(key, type);
    a.avatar = MEDIA + key;
    log("upload " + key + " (" + data.length + " bytes, " + type + ") is now the avatar of user " + a.uid);
    // For a policy without a returnBody, Qiniu's default reply carries only key and hash. The
    // avatar object in this reply is added by the stub.
    return new Reply(obj("key", key, "hash", hash, "avatar", imgs(a.avatar))).header("X-Reqid", reqId());
  }

  static String field(Map<String, Object[]> parts, String name) { return parts.containsKey(name) ? new String((byte[]) parts.get(name)[1], UTF_8) : null; }

  /** name -> {part headers, part bytes} */
  static Map<String, Object[]> multipart(byte[] b, String ct) {
    Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
    if (!bm.find()) throw err(400, "bad_request", "multipart without boundary");
    byte[] sep = ("--" + bm.group(1)).getBytes(ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(ISO_8859_1);
    Map<String, Object[]> parts = new HashMap<>();
    for (int i = indexOf(b, sep, 0); i >= 0; ) {
      int start = i + sep.length, h = indexOf(b, crlf2, start), next = h < 0 ? -1 : indexOf(b, sep, h + 4);
      if (next < 0 || b[start] == '-') break;
      String head = new String(b, start, h - start, UTF_8);
      Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
      if (nm.find()) parts.put(nm.group(1), new Object[]{head, Arrays.copyOfRange(b, h + 4, Math.max(h + 4, next - 2))});
      i = next;
    }
    return parts;
  }

  static int indexOf(byte[] b, byte[] pat, int from) {
    outer:
    for (int i = from; i <= b.length - pat.length; i++) {
      for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
      return i;
    }
    return -1;
  }

  static String b64(byte[] b) { return Base64.getUrlEncoder().encodeToString(b); }

  static String sign(String data) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(SK.getBytes(UTF_8), "HmacSHA1"));
    return b64(mac.doFinal(data.getBytes(UTF_8)));
  }

  /** Qiniu's etag: SHA-1 of 4 MB blocks. */
  static String etag(byte[] d) throws Exception {
    ByteArrayOutputStream sums = new ByteArrayOutputStream();
    for (int o = 0, block = 4 << 20; o < d.length; o += block) sums.write(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(d, o, Math.min(d.length, o + block))));
    byte[] s = sums.toByteArray(), h = s.length == 20 ? s : MessageDigest.getInstance("SHA-1").digest(s);
    return b64(ByteBuffer.allocate(21).put((byte) (s.length == 20 ? 0x16 : 0x96)).put(h).array());
  }

  // ------------------------------------------------------------ media

  static Reply media(Req r, byte[] data, String type) {
    String range = r.x.getRequestHeaders().getFirst("Range");
    Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range));
    if (!m.matches()) return new Reply(data).type(type).header("Accept-Ranges", "bytes");
    int from = Integer.parseInt(m.group(1)), to = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
    if (from >= data.length) return new Reply(new byte[0]).status(416).type(type).header("Content-Range", "bytes */" + data.length);
    return new Reply(Arrays.copyOfRange(data, from, to + 1)).status(206).type(type).header("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
  }

  /** A 64x64 PNG of one colour picked from the name. */
  static byte[] png(String name) {
    BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.95f);
    for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) im.setRGB(x, y, rgb);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    try { ImageIO.write(im, "png", o); } catch (IOException e) { throw new UncheckedIOException(e); }
    return o.toByteArray();
  }

  /** H.264 bit writer: fixed-width fields, Exp-Golomb codes, NAL packing with emulation prevention. */
  static class Bits {
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    int cur, n;
    Bits u(int bits, int v) {
      for (int i = bits - 1; i >= 0; i--) {
        cur = cur << 1 | (v >> i & 1);
        if (++n == 8) { o.write(cur); cur = n = 0; }
      }
      return this;
    }
    Bits ue(int v) { int len = 32 - Integer.numberOfLeadingZeros(v + 1); return u(len - 1, 0).u(len, v + 1); }
    byte[] nal(int header) {
      u(1, 1);
      while (n != 0) u(1, 0);
      ByteArrayOutputStream e = new ByteArrayOutputStream();
      e.write(header);
      int zeros = 0;
      for (byte b : o.toByteArray()) {
        if (zeros >= 2 && (b & 0xff) <= 3) { e.write(3); zeros = 0; }
        e.write(b);
        zeros = b == 0 ? zeros + 1 : 0;
      }
      return e.toByteArray();
    }
  }

  /** The served clips: 128 x 96, 10 frames/s. */
  static byte[] makeClip(int frames) {
    try { return makeMp4(128, 96, frames); } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  /**
   * A valid MP4 (H.264 constrained baseline, w x h, 10 frames/s): one IDR frame of flat grey (every
   * macroblock Intra16x16 DC prediction, no residual), then P frames that skip every macroblock.
   */
  static byte[] makeMp4(int w, int h, int frames) throws IOException {
    int mbs = (w / 16) * (h / 16), dur = frames * 100;
    byte[] sps = new Bits().u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(w / 16 - 1).ue(h / 16 - 1).u(4, 0b1100).nal(0x67);
    byte[] pps = new Bits().ue(0).ue(0).u(2, 0).ue(0).ue(0).ue(0).u(3, 0).ue(0).ue(0).ue(0).u(3, 0).nal(0x68);
    ByteArrayOutputStream mdat = new ByteArrayOutputStream();
    int[] sizes = new int[frames];
    for (int f = 0; f < frames; f++) {
      Bits b = new Bits();
      if (f > 0) b.ue(0).ue(5).ue(0).u(4, f % 16).u(3, 0).ue(0).ue(mbs); // P slice: every macroblock skipped
      else {
        b.ue(0).ue(7).ue(0).u(4, 0).ue(0).u(2, 0).ue(0); // IDR slice header
        for (int i = 0; i < mbs; i++) b.ue(3).ue(0).ue(0).u(1, 1); // I16x16 DC pred, chroma DC, qp delta 0, no coefficients
      }
      byte[] nal = b.nal(f == 0 ? 0x65 : 0x41);
      new DataOutputStream(mdat).writeInt(nal.length);
      mdat.write(nal);
      sizes[f] = nal.length + 4;
    }
    int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
    byte[] ftyp = box("ftyp", "isom", 0x200, "isomiso2avc1mp41"), moov = null;
    for (int pass = 0, offset = 0; pass < 2; pass++, offset = ftyp.length + moov.length + 8) {
      byte[] avcC = box("avcC", new byte[]{1, 66, (byte) 0xC0, 30, (byte) 0xFF, (byte) 0xE1}, (short) sps.length, sps, new byte[]{1}, (short) pps.length, pps);
      byte[] avc1 = box("avc1", new byte[6], (short) 1, new byte[16], (short) w, (short) h, 0x00480000, 0x00480000, 0, (short) 1, new byte[32], (short) 0x18, (short) -1, avcC);
      byte[] stbl = box("stbl", box("stsd", 0, 1, avc1), box("stts", 0, 1, frames, 100), box("stss", 0, 1, 1),
          box("stsc", 0, 1, 1, frames, 1), box("stsz", 0, 0, frames, sizes), box("stco", 0, 1, offset));
      byte[] minf = box("minf", box("vmhd", 1, new byte[8]), box("dinf", box("dref", 0, 1, box("url ", 1))), stbl);
      byte[] mdia = box("mdia", box("mdhd", 0, 0, 0, 1000, dur, (short) 0x55C4, (short) 0), box("hdlr", 0, 0, "vide", new int[3], "VideoHandler\0"), minf);
      byte[] tkhd = box("tkhd", 3, 0, 0, 1, 0, dur, new int[2], new byte[8], matrix, w << 16, h << 16);
      moov = box("moov", box("mvhd", 0, 0, 0, 1000, dur, 0x00010000, (short) 0x0100, new byte[10], matrix, new int[6], 2), box("trak", tkhd, mdia));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(ftyp);
    out.write(moov);
    out.write(box("mdat", mdat.toByteArray()));
    return out.toByteArray();
  }

  static byte[] box(String type, Object... parts) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(o);
    d.writeInt(0);
    d.writeBytes(type);
    for (Object p : parts) {
      if (p instanceof byte[] b) d.write(b);
      else if (p instanceof int[] a) for (int v : a) d.writeInt(v);
      else if (p instanceof Integer i) d.writeInt(i);
      else if (p instanceof Short s) d.writeShort(s);
      else d.writeBytes((String) p);
    }
    byte[] r = o.toByteArray();
    ByteBuffer.wrap(r).putInt(r.length);
    return r;
  }
}
