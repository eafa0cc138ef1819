// Replacement of the Bounce app's backend, written for running the app here: the in-memory state
// (catalogue, users, sessions, training results, battle entries, likes, comments, uploads) and the
// 36 POST paths the app calls, answered as {"status": int, "data": ...} with the keys and status codes
// that the app's request listeners (BounceManager) read.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;

final class Api {
    record Stage(int number, String title, String subTitle, String desc, String sidebar, String thumbnail, String dancer, String dancerDesc) {}
    record Level(int idx, int number, int stage, String title, String desc, String thumbnail, String icon, String movie, String json, String guide, int time, int limit) {}
    record Result(int level, int score, int score1, int score2, int repeats, int seconds, String date) {}
    record Question(String email, String text, String date) {}

    static final class Battle { int idx, level, views; String title, desc, start, end; }

    static final class User {
        int idx, mbr, push = 1, level = 1, images;
        String email, password, nick = "", nation = "", lang = "", image = "", verifyCode, levelDate, joined;
        boolean verified;
        final Map<String, String> fcm = new HashMap<>();
        final Map<Integer, Integer> repeats = new HashMap<>();
        final List<Result> results = new ArrayList<>();
    }

    static final class Entry {
        int idx, battle, user, score, score1, score2, views;
        String date;
        final Set<Integer> likes = new LinkedHashSet<>();
    }

    static final class Comment { int idx, entry, user; String text, date; }

    /** One API call: body fields (JSON or multipart text), file parts, the caller from the token. */
    static final class Req {
        final Map<String, Object> body;
        final Map<String, Multipart.Part> files;
        final String token;
        User user;

        Req(Map<String, Object> body, Map<String, Multipart.Part> files, String token) {
            this.body = body; this.files = files; this.token = token;
        }

        String s(String k) {
            Object v = body.get(k);
            return v == null ? "" : v instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : v.toString();
        }

        int n(String k, int def) {
            Object v = body.get(k);
            if (v instanceof Number num) return num.intValue();
            try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return def; }
        }

        boolean b(String k) { return Boolean.parseBoolean(s(k)) || "1".equals(s(k)); }
    }

    private record Route(int authFail, Function<Req, Map<String, Object>> handler) {}

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Path catalogFile;
    final int port;
    Map<String, Object> catalog;
    String appVersion, lastVerificationLink;
    int pageSize, poseFrames;
    final List<Stage> stages = new ArrayList<>();
    final TreeMap<Integer, Level> levels = new TreeMap<>();
    final List<Battle> battles = new ArrayList<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<Integer, Entry> entries = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, Integer> clicks = new HashMap<>();
    final List<Question> questions = new ArrayList<>();
    private int nextUser, nextEntry, nextComment;
    private final Map<String, Route> routes = new HashMap<>();

    Api(Path catalogFile, int port) {
        this.catalogFile = catalogFile;
        this.port = port;
        routes();
        reset();
    }

    // ---------------------------------------------------------------- catalogue and state

    /** Drops all state and loads the catalogue file again. */
    synchronized void reset() {
        try {
            catalog = Json.object(Files.readString(catalogFile, StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read catalogue " + catalogFile.toAbsolutePath(), e);
        }
        appVersion = str(catalog, "appVersion", "1.0");
        pageSize = num(catalog, "pageSize", 10);
        poseFrames = num(catalog, "poseFrames", 900);
        stages.clear(); levels.clear(); battles.clear(); users.clear(); sessions.clear();
        entries.clear(); comments.clear(); uploads.clear(); clicks.clear(); questions.clear();
        nextUser = nextEntry = nextComment = 0;
        lastVerificationLink = null;
        for (Map<String, Object> m : list(catalog, "stages"))
            stages.add(new Stage(num(m, "number", stages.size() + 1), str(m, "title", ""), str(m, "subTitle", ""), str(m, "desc", ""),
                    str(m, "sidebar", ""), str(m, "thumbnail", ""), str(m, "dancer", ""), str(m, "dancerDesc", "")));
        for (Map<String, Object> m : list(catalog, "levels")) {
            Level l = new Level(num(m, "idx", 0), num(m, "number", 0), num(m, "stage", 1), str(m, "title", ""), str(m, "desc", ""),
                    str(m, "thumbnail", ""), str(m, "icon", ""), str(m, "movie", ""), str(m, "json", ""), str(m, "guide", ""),
                    num(m, "time", 0), num(m, "limit", 60));
            levels.put(l.number(), l);
        }
        for (Map<String, Object> m : list(catalog, "battles")) {
            Battle b = new Battle();
            b.idx = num(m, "idx", battles.size() + 1);
            b.title = str(m, "title", ""); b.desc = str(m, "desc", "");
            b.start = str(m, "start", ""); b.end = str(m, "end", "");
            b.level = num(m, "level", 1); b.views = num(m, "views", 0);
            battles.add(b);
        }
        for (Map<String, Object> m : list(catalog, "users")) {
            User u = newUser(str(m, "email", ""), str(m, "password", ""));
            u.verified = !Boolean.FALSE.equals(m.get("verified"));
            u.nick = str(m, "nickname", ""); u.nation = str(m, "nation", ""); u.lang = str(m, "lang", "");
            u.level = Math.max(1, Math.min(num(m, "level", 1), levels.isEmpty() ? 1 : levels.lastKey()));
        }
        for (Map<String, Object> m : list(catalog, "entries")) {
            User u = byEmail(str(m, "user", ""));
            if (u == null) continue;
            Entry e = newEntry(num(m, "battle", 1), u, num(m, "score", 0), num(m, "score1", 0), num(m, "score2", 0));
            e.views = num(m, "views", 0);
            e.date = LocalDateTime.now().minusDays(num(m, "daysAgo", 0)).format(DATE);
            for (Object o : (List<?>) m.getOrDefault("likes", List.of())) {
                User l = byEmail(String.valueOf(o));
                if (l != null) e.likes.add(l.idx);
            }
        }
        for (Map<String, Object> m : list(catalog, "comments")) {
            User u = byEmail(str(m, "user", ""));
            if (u != null && entries.containsKey(num(m, "entry", 0))) newComment(num(m, "entry", 0), u, str(m, "text", ""));
        }
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof List ? (List<Map<String, Object>>) v : List.of();
    }

    static String str(Map<String, Object> m, String k, String def) {
        Object v = m == null ? null : m.get(k);
        return v == null ? def : v.toString();
    }

    static int num(Map<String, Object> m, String k, int def) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Number n ? n.intValue() : def;
    }

    static String now() { return LocalDateTime.now().format(DATE); }

    String mediaUrl(String name) { return name.isEmpty() ? "" : "http://media.example:" + port + "/media/" + name; }

    String profileUrl(User u) { return u.image.isEmpty() ? "" : "http://profile-api.example:" + port + "/" + u.image; }

    String pageUrl(String path) { return "http://api.example:" + port + path; }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User byNick(String nick) {
        for (User u : users.values()) if (!u.nick.isEmpty() && u.nick.equals(nick.trim())) return u;
        return null;
    }

    private User newUser(String email, String password) {
        User u = new User();
        u.idx = ++nextUser;
        u.mbr = 1000 + u.idx;
        u.email = email.trim();
        u.password = password;
        u.joined = u.levelDate = now();
        users.put(u.idx, u);
        return u;
    }

    private Entry newEntry(int battle, User u, int score, int score1, int score2) {
        Entry e = new Entry();
        e.idx = ++nextEntry;
        e.battle = battle; e.user = u.idx;
        e.score = score; e.score1 = score1; e.score2 = score2;
        e.date = now();
        entries.put(e.idx, e);
        return e;
    }

    private Comment newComment(int entry, User u, String text) {
        Comment c = new Comment();
        c.idx = ++nextComment;
        c.entry = entry; c.user = u.idx; c.text = text; c.date = now();
        comments.put(c.idx, c);
        return c;
    }

    Level level(int number) { return levels.get(number); }

    Stage stage(int number) {
        for (Stage s : stages) if (s.number() == number) return s;
        return null;
    }

    int stageOf(User u) {
        Level l = level(u.level);
        return l == null ? 1 : l.stage();
    }

    Battle battle(int idx) {
        for (Battle b : battles) if (b.idx == idx) return b;
        return null;
    }

    int enable(Battle b) {
        String today = now().substring(0, 10);
        return today.compareTo(b.start) >= 0 && (b.end.isEmpty() || today.compareTo(b.end.substring(0, Math.min(10, b.end.length()))) <= 0) ? 1 : 2;
    }

    void sendVerification(User u) {
        if (u.verifyCode == null) u.verifyCode = UUID.randomUUID().toString().replace("-", "");
        lastVerificationLink = pageUrl("/app/user/verify/" + u.verifyCode);
        System.out.println("[stubserver] verification mail to " + u.email + ": " + lastVerificationLink);
    }

    /** Verifies the account whose link carries this code; false when no account waits for it. */
    synchronized String verify(String code) {
        for (User u : users.values())
            if (code.equals(u.verifyCode)) {
                u.verified = true;
                u.verifyCode = null;
                return u.email;
            }
        return null;
    }

    // ---------------------------------------------------------------- dispatch

    static Map<String, Object> st(int status) { return Json.obj("status", status); }

    static Map<String, Object> ok(Object data) { return Json.obj("status", 1, "data", data); }

    boolean knows(String path) { return routes.containsKey(path); }

    /** Answers one POST; the caller must have checked knows(path). */
    synchronized Map<String, Object> call(String path, Req r) {
        Route route = routes.get(path);
        if (route.authFail != 0) {
            Integer uid = r.token == null ? null : sessions.get(r.token);
            r.user = uid == null ? null : users.get(uid);
            if (r.user == null) return st(route.authFail);
        }
        return route.handler.apply(r);
    }

    private void route(String path, int authFail, Function<Req, Map<String, Object>> h) { routes.put(path, new Route(authFail, h)); }

    private void routes() {
        route("/api/checkVersion/", 0, r -> r.s("os").isEmpty() ? st(11) : ok(List.of(Json.obj("os", r.s("os"), "currentVersion", appVersion))));
        route("/api/users/join", 0, this::join);
        route("/api/users/resendEmail", 0, r -> {
            User u = byEmail(r.s("email"));
            if (u == null) return st(21);
            if (!u.verified) sendVerification(u);
            return st(1);
        });
        route("/api/users/doLogin", 0, this::login);
        route("/api/sendToken", 0, r -> {
            User u = byEmail(r.s("email"));
            if (u == null) return st(12);
            u.fcm.put(r.s("deviceKey"), r.s("fcmToken"));
            return st(1);
        });
        route("/file/users/submitNation", 11, this::submitNation);
        route("/file/config/changeProfile", 21, r -> {
            Multipart.Part p = r.files.get("image_file");
            if (p == null) return st(11);
            if (p.data().length == 0) return st(12);
            storeProfileImage(r.user, p.data());
            return ok(Json.obj("profileUrl", r.user.image));
        });
        route("/api/config/logout", 21, r -> { sessions.remove(r.token); return st(1); });
        route("/api/config/withdraw", 11, r -> { withdraw(r.user); return st(1); });
        route("/api/config/changePassword", 21, r -> {
            if (!r.s("password").equals(r.user.password)) return st(11);
            if (r.s("change1").isEmpty() || !r.s("change1").equals(r.s("change2"))) return st(12);
            r.user.password = r.s("change1");
            return st(1);
        });
        route("/api/config/changeNick", 21, r -> {
            String nick = r.s("nick").trim();
            if (nick.equals(r.user.nick)) return st(11);
            if (nick.isEmpty() || byNick(nick) != null) return st(12);
            r.user.nick = nick;
            return st(1);
        });
        route("/api/config/changePush", 21, r -> {
            int agree = r.n("agree", 0);
            if (agree != 1 && agree != 2) return st(11);
            r.user.push = agree;
            return st(1);
        });
        route("/api/config/changeInfo", 21, r -> {
            String mode = r.s("mode"), change = r.s("change").trim().toUpperCase();
            if (mode.equals("NATION")) {
                if (!change.matches("[A-Z]{2}")) return st(12);
                r.user.nation = change;
            } else if (mode.equals("LANG")) {
                if (!List.of("KO", "EN", "US", "ES").contains(change)) return st(12);
                r.user.lang = change;
            } else return st(11);
            return st(1);
        });
        route("/api/stage/main", 21, this::stageMain);
        route("/api/stage/sidebar", 21, r -> {
            Map<String, Object> data = new LinkedHashMap<>();
            int current = stageOf(r.user);
            for (Stage s : stages)
                data.put(String.valueOf(s.number()), Json.obj("desc", s.sidebar(), "enable", s.number() <= current, "thumbnail", mediaUrl(s.thumbnail())));
            return data.containsKey("1") ? ok(Json.obj("stageCount", stages.size(), "data", data)) : st(13);
        });
        for (String type : List.of("enter", "doExercise", "endExercise", "doGuide", "endGuide"))
            route("/api/stage/level/" + type, 21, r -> click(r, type));
        route("/file/stage/level/finish", 21, this::trainingFinish);
        route("/api/battle/main", 12, this::battleList);
        route("/api/rank/main", 12, this::battleList);
        route("/api/battle/detail", 22, this::battleDetail);
        route("/api/battle/get/stats", 21, r -> {
            Battle b = battle(r.n("bi_idx", 0));
            if (b == null) return st(21);
            Map<String, Object> s = stats(b);
            return ok(List.of(Json.obj("total_count", s.get("totalCount"), "total_user", s.get("totalUser"),
                    "high", s.get("high"), "low", s.get("low"), "average", s.get("average"))));
        });
        route("/api/battle/detail/like", 33, r -> {
            Entry e = entries.get(r.n("bu_idx", 0));
            if (e == null) return st(31);
            if (r.n("like", 2) == 1) e.likes.remove(r.user.idx);
            else e.likes.add(r.user.idx);
            return ok(List.of(Json.obj("bu_like_count", e.likes.size())));
        });
        route("/api/battle/delete", 31, r -> {
            Entry e = entries.get(r.n("bu_idx", 0));
            if (e == null || e.user != r.user.idx) return st(12);
            removeEntry(e);
            return st(1);
        });
        route("/file/battle/finish", 21, this::battleFinish);
        route("/api/battle/comment/list", 12, this::commentList);
        route("/api/battle/comment/write", 21, r -> {
            if (!entries.containsKey(r.n("bu_idx", 0))) return st(12);
            if (r.s("uc_comment").trim().isEmpty()) return st(20);
            newComment(r.n("bu_idx", 0), r.user, r.s("uc_comment"));
            return st(1);
        });
        route("/api/battle/comment/update", 21, r -> {
            Comment c = comments.get(r.n("uc_idx", 0));
            if (c == null || c.user != r.user.idx || c.entry != r.n("bu_idx", c.entry)) return st(12);
            if (r.s("uc_comment").trim().isEmpty()) return st(20);
            c.text = r.s("uc_comment");
            return st(1);
        });
        route("/api/battle/comment/delete", 20, r -> {
            Comment c = comments.get(r.n("uc_idx", 0));
            Entry e = c == null ? null : entries.get(c.entry);
            if (c == null || (c.user != r.user.idx && (e == null || e.user != r.user.idx))) return st(12);
            comments.remove(c.idx);
            return st(1);
        });
        route("/api/rank/list/total", 21, this::rankTotal);
        route("/api/rank/list/nation", 21, this::rankNation);
        route("/api/users/profile/public", 21, this::profilePublic);
        route("/api/users/profile/info", 21, this::profileInfo);
    }

    // ---------------------------------------------------------------- account

    private Map<String, Object> join(Req r) {
        String email = r.s("email").trim(), p1 = r.s("password1"), p2 = r.s("password2");
        if (!"Y".equalsIgnoreCase(r.s("agree"))) return st(41);
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return st(21);
        if (p1.isEmpty() || !p1.equals(p2)) return st(51);
        if (byEmail(email) != null) return st(11);
        sendVerification(newUser(email, p1));
        return st(1);
    }

    private Map<String, Object> login(Req r) {
        User u = byEmail(r.s("email"));
        if (u == null) return st(21);
        if (u.password.isEmpty() || !r.s("passwd").equals(u.password)) return st(22);
        if (!u.verified) return st(2);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.idx);
        Map<String, Object> d = Json.obj("webToken", token, "mbr_idx", u.mbr, "ui_idx", u.idx, "email", u.email, "nation", u.nation,
                "lang", u.lang, "nicknm", u.nick, "imgpath", profileUrl(u), "event", 0);
        Object ev = catalog.get("event");
        if (ev instanceof Map<?, ?> m) {
            @SuppressWarnings("unchecked") Map<String, Object> e = (Map<String, Object>) m;
            d.put("event", 1);
            d.put("eventId", num(e, "id", 1));
            d.put("eventImage", mediaUrl(str(e, "image", "")));
            d.put("eventUrl", str(e, "url", ""));
        }
        return ok(d);
    }

    private Map<String, Object> submitNation(Req r) {
        String nation = r.s("nation").trim().toUpperCase(), lang = r.s("lang").trim().toUpperCase(), nick = r.s("nicknm").trim();
        if (!nation.matches("[A-Z]{2}")) return st(12);
        if (!List.of("KO", "US", "EN", "ES").contains(lang)) return st(13);
        if (nick.isEmpty()) return st(14);
        User other = byNick(nick);
        if (other != null && other != r.user) return st(2);
        r.user.nation = nation; r.user.lang = lang; r.user.nick = nick;
        Multipart.Part p = r.files.get("image_file");
        if (p != null && p.data().length > 0) storeProfileImage(r.user, p.data());
        return st(1);
    }

    private void storeProfileImage(User u, byte[] data) {
        u.image = "profile/u" + u.idx + "_" + (++u.images) + ".jpg";
        uploads.put(u.image, data);
    }

    private void withdraw(User u) {
        users.remove(u.idx);
        sessions.values().removeIf(v -> v == u.idx);
        for (Entry e : List.copyOf(entries.values())) if (e.user == u.idx) removeEntry(e);
        for (Entry e : entries.values()) e.likes.remove(u.idx);
        comments.values().removeIf(c -> c.user == u.idx);
    }

    private void removeEntry(Entry e) {
        entries.remove(e.idx);
        comments.values().removeIf(c -> c.entry == e.idx);
        uploads.remove("upload/bu" + e.idx + ".mp4");
    }

    // ---------------------------------------------------------------- training

    private Map<String, Object> levelJson(Level l) {
        return Json.obj("sl_idx", l.idx(), "sl_number", l.number(), "sl_title", l.title(), "sl_desc", l.desc(),
                "sl_thumbnail", mediaUrl(l.thumbnail()), "sl_movie", mediaUrl(l.movie()), "sl_json", mediaUrl(l.json()),
                "sl_guide", mediaUrl(l.guide()), "sl_time", l.time(), "sl_limit", l.limit());
    }

    private Map<String, Object> stageMain(Req r) {
        int shown = r.n("stage", 0) > 0 ? r.n("stage", 0) : stageOf(r.user);
        Stage s = stage(shown);
        if (s == null) return st(11);
        Stage mine = stage(stageOf(r.user));
        List<Object> ls = new ArrayList<>();
        for (Level l : levels.values()) if (l.stage() == shown) ls.add(levelJson(l));
        return ok(Json.obj("currentStage", shown,
                "user", Json.obj("si_number", stageOf(r.user), "sl_number", r.user.level, "ld_title", mine == null ? "" : mine.dancer(),
                        "ld_desc", mine == null ? "" : mine.dancerDesc()),
                "stage", Json.obj("si_number", s.number(), "si_title", s.title(), "si_sub_title", s.subTitle(), "si_desc", s.desc()),
                "levels", ls));
    }

    private Map<String, Object> click(Req r, String type) {
        int level = r.n("level", 0);
        if (level(level) == null) return st(31);
        clicks.merge(level + "/" + type, 1, Integer::sum);
        if (type.equals("doExercise")) r.user.repeats.put(level, Math.max(1, r.n("count", 1)));
        return st(1);
    }

    /** Scores of an uploaded result file: explicit "score"/"score1"/"score2", or the mean PAS/JPSS/JASS of its frames (0..1 or 0..100). */
    static int[] scores(byte[] json) {
        Object v;
        try { v = Json.parse(new String(json, StandardCharsets.UTF_8)); } catch (RuntimeException e) { return new int[3]; }
        if (v instanceof Map<?, ?> m && m.get("score") instanceof Number s) {
            int score = clamp(s.doubleValue());
            return new int[] {score, m.get("score1") instanceof Number a ? clamp(a.doubleValue()) : score,
                    m.get("score2") instanceof Number b ? clamp(b.doubleValue()) : score};
        }
        double[] sum = new double[3];
        int[] cnt = new int[3];
        collect(v, sum, cnt);
        double[] avg = new double[3];
        for (int k = 0; k < 3; k++) avg[k] = cnt[k] == 0 ? -1 : sum[k] / cnt[k];
        if (avg[0] < 0) avg[0] = avg[1] >= 0 && avg[2] >= 0 ? (avg[1] + avg[2]) / 2 : Math.max(0, Math.max(avg[1], avg[2]));
        for (int k = 1; k < 3; k++) if (avg[k] < 0) avg[k] = avg[0];
        double scale = Math.max(avg[0], Math.max(avg[1], avg[2])) <= 1.0 ? 100 : 1;
        return new int[] {clamp(avg[0] * scale), clamp(avg[1] * scale), clamp(avg[2] * scale)};
    }

    private static void collect(Object v, double[] sum, int[] cnt) {
        if (v instanceof Map<?, ?> m) {
            String[] keys = {"PAS", "JPSS", "JASS"};
            for (int k = 0; k < 3; k++)
                if (m.get(keys[k]) instanceof Number n) { sum[k] += n.doubleValue(); cnt[k]++; }
            for (Object o : m.values()) if (o instanceof Map || o instanceof List) collect(o, sum, cnt);
        } else if (v instanceof List<?> l) for (Object o : l) collect(o, sum, cnt);
    }

    private static int clamp(double d) { return (int) Math.max(0, Math.min(100, Math.round(d))); }

    private Map<String, Object> trainingFinish(Req r) {
        int number = r.n("level", -1);
        Level l = level(number);
        if (l == null || number > r.user.level) return st(22);
        Multipart.Part f = r.files.get("fileJson");
        if (f == null || r.files.size() != 1) return st(32);
        int[] sc = scores(f.data());
        int repeats = r.user.repeats.getOrDefault(number, 1);
        r.user.results.add(new Result(number, sc[0], sc[1], sc[2], repeats, l.time() * repeats, now()));
        int status = 1, levelUp = 0;
        String levelDesc = "";
        if (sc[0] >= l.limit() && number == r.user.level && level(number + 1) != null) {
            int before = stageOf(r.user);
            r.user.level = number + 1;
            r.user.levelDate = now();
            levelUp = 1;
            status = 2;
            Stage s = stage(stageOf(r.user));
            if (stageOf(r.user) != before && s != null) {
                status = 3;
                levelDesc = s.dancer() + " - " + s.dancerDesc();
            }
        }
        Map<Integer, Integer> best = new HashMap<>();
        for (Result res : r.user.results) best.merge(res.level(), res.score(), Math::max);
        List<Object> suggest = levels.values().stream()
                .filter(x -> x.number() <= r.user.level && x.number() != number)
                .sorted(Comparator.comparingInt((Level x) -> best.getOrDefault(x.number(), -1)).thenComparing(x -> -x.number()))
                .limit(3)
                .map(x -> (Object) Json.obj("sl_number", x.number(), "sl_title", x.title(), "sl_thumbnail", mediaUrl(x.thumbnail()),
                        "sl_movie", mediaUrl(x.movie()), "sl_json", mediaUrl(x.json())))
                .collect(Collectors.toList());
        Map<String, Object> data = Json.obj("score", sc[0], "level", r.user.level, "levelUp", levelUp, "levelDesc", levelDesc,
                "score1", sc[1], "score2", sc[2], "starPoint", sc[0] / 20, "suggestLevels", suggest);
        return Json.obj("status", status, "data", data);
    }

    // ---------------------------------------------------------------- battles

    private Map<String, Object> page(int page, int records) {
        return Json.obj("currentPage", page, "pageSize", pageSize, "totalPage", (records + pageSize - 1) / pageSize,
                "records", records, "startIndex", (page - 1) * pageSize);
    }

    private <T> List<T> slice(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize));
    }

    private List<Entry> entriesOf(Battle b) {
        return entries.values().stream().filter(e -> e.battle == b.idx).collect(Collectors.toList());
    }

    private Map<String, Object> battleList(Req r) {
        int page = r.n("page", 1);
        if (page < 1) return st(11);
        List<Object> rows = new ArrayList<>();
        for (Battle b : slice(battles, page)) {
            Level l = level(b.level);
            if (l == null) return st(21);
            List<Entry> es = entriesOf(b);
            String info = Json.write(Json.obj("user_total", es.size(), "user_unique", es.stream().map(e -> e.user).distinct().count()));
            rows.add(Json.obj("bi_idx", b.idx, "bl_title", b.title, "bl_desc", b.desc, "bi_start", b.start, "bi_end", b.end,
                    "bi_count", b.views, "sl_idx", l.idx(), "sl_number", l.number(), "sl_thumbnail", mediaUrl(l.thumbnail()),
                    "sl_icon", mediaUrl(l.icon()), "sl_movie", mediaUrl(l.movie()), "sl_json", mediaUrl(l.json()),
                    "sl_time", l.time(), "enable", enable(b), "battle_info", info));
        }
        return ok(Json.obj("page", page(page, battles.size()), "list", rows));
    }

    private static Comparator<Entry> order(String mode) {
        Comparator<Entry> recent = Comparator.comparingInt((Entry e) -> -e.idx);
        if (mode.equals("popular")) return Comparator.comparingInt((Entry e) -> -e.likes.size()).thenComparingInt(e -> -e.views).thenComparing(recent);
        if (mode.equals("rank")) return Comparator.comparingInt((Entry e) -> -e.score).thenComparingInt(e -> e.idx);
        return recent;
    }

    private Map<String, Object> battleDetail(Req r) {
        Battle b = battle(r.n("bi_idx", 0));
        if (b == null) return st(11);
        if (r.b("count")) b.views++;
        List<Entry> es = entriesOf(b);
        if (es.isEmpty()) return st(2);
        es.sort(order(r.s("mode")));
        int page = Math.max(1, r.n("page", 1));
        List<Object> rows = new ArrayList<>();
        for (Entry e : slice(es, page)) {
            User u = users.get(e.user);
            rows.add(Json.obj("ui_idx", u.idx, "ui_nickname", u.nick, "ui_profile_url", profileUrl(u), "bu_idx", e.idx,
                    "bu_view_count", e.views, "bu_like_count", e.likes.size(), "bu_result", e.score,
                    "bu_thumbnail", mediaUrl("upload/bu" + e.idx + ".png"), "bu_movie", mediaUrl("upload/bu" + e.idx + ".mp4"),
                    "comment_count", commentCount(e), "is_like", e.likes.contains(r.user.idx) ? 1 : 2, "ud_nation", u.nation));
        }
        return ok(Json.obj("page", page(page, es.size()), "list", rows, "battle", Json.obj("bi_count", b.views)));
    }

    private int commentCount(Entry e) { return (int) comments.values().stream().filter(c -> c.entry == e.idx).count(); }

    /** totalCount, totalUser, high, low, average of a battle's entries (zeros when it has none). */
    private Map<String, Object> stats(Battle b) {
        List<Entry> es = entriesOf(b);
        IntSummaryStatistics s = es.stream().mapToInt(e -> e.score).summaryStatistics();
        return Json.obj("totalCount", es.size(), "totalUser", (int) es.stream().map(e -> e.user).distinct().count(),
                "high", es.isEmpty() ? 0 : s.getMax(), "low", es.isEmpty() ? 0 : s.getMin(), "average", (int) Math.round(s.getAverage()));
    }

    private Map<String, Object> battleFinish(Req r) {
        Battle b = battle(r.n("bi_idx", 0));
        if (b == null || enable(b) != 1) return st(22);
        Multipart.Part movie = r.files.get("fileMovie"), json = r.files.get("fileJson");
        if (movie == null || json == null) return st(32);
        if (movie.data().length == 0) return st(31);
        int[] sc = scores(json.data());
        Entry e = newEntry(b.idx, r.user, sc[0], sc[1], sc[2]);
        uploads.put("upload/bu" + e.idx + ".mp4", movie.data());
        List<Entry> ranked = entriesOf(b);
        ranked.sort(order("rank"));
        return ok(Json.obj("score", e.score, "score1", e.score1, "score2", e.score2, "starPoint", e.score / 20, "bi_idx", b.idx,
                "bu_idx", e.idx, "rank", ranked.indexOf(e) + 1, "stats", stats(b)));
    }

    // ---------------------------------------------------------------- comments

    private Map<String, Object> commentList(Req r) {
        Entry e = entries.get(r.n("bu_idx", 0));
        if (e == null) return st(3);
        int page = r.n("page", 1);
        if (page < 1) return st(11);
        List<Comment> cs = comments.values().stream().filter(c -> c.entry == e.idx)
                .sorted(Comparator.comparingInt((Comment c) -> -c.idx)).collect(Collectors.toList());
        List<Object> rows = new ArrayList<>();
        for (Comment c : slice(cs, page)) {
            User u = users.get(c.user);
            rows.add(Json.obj("uc_idx", c.idx, "ui_idx", u.idx, "ui_profile_url", profileUrl(u), "ui_nickname", u.nick,
                    "ud_nation", u.nation, "uc_comment", c.text, "uc_reply_count", 0, "reg_date", c.date,
                    "is_mine", c.user == r.user.idx ? 1 : 2));
        }
        return cs.isEmpty() ? st(2) : ok(Json.obj("page", page(page, cs.size()), "list", rows));
    }

    // ---------------------------------------------------------------- rankings

    /** Each user's best entry in a battle, best first (ties: earlier entry first). */
    private List<Entry> bestPerUser(Battle b) {
        Map<Integer, Entry> best = new LinkedHashMap<>();
        List<Entry> es = entriesOf(b);
        es.sort(order("rank"));
        for (Entry e : es) best.putIfAbsent(e.user, e);
        return new ArrayList<>(best.values());
    }

    private Map<String, Object> rankRow(Entry e) {
        User u = users.get(e.user);
        Stage s = stage(stageOf(u));
        return Json.obj("ui_idx", u.idx, "ui_nickname", u.nick, "dl_level", stageOf(u), "ld_title", s == null ? "" : s.dancer(),
                "ud_nation", u.nation, "ui_profile_url", profileUrl(u), "bu_idx", e.idx, "bu_result", e.score,
                "bu_thumbnail", mediaUrl("upload/bu" + e.idx + ".png"), "bu_movie", mediaUrl("upload/bu" + e.idx + ".mp4"), "reg_date", e.date);
    }

    private Map<String, Object> rankTotal(Req r) {
        Battle b = battle(r.n("bi_idx", 0));
        if (b == null) return st(12);
        List<Entry> ranked = bestPerUser(b);
        if (ranked.isEmpty()) return st(2);
        int page = Math.max(1, r.n("page", 1));
        List<Object> rows = new ArrayList<>(), header = new ArrayList<>();
        for (Entry e : slice(ranked, page)) rows.add(rankRow(e));
        for (int k = 0; k < ranked.size(); k++)
            if (ranked.get(k).user == r.user.idx) {
                Map<String, Object> mine = rankRow(ranked.get(k));
                mine.put("rank", k + 1);
                header.add(mine);
            }
        return ok(Json.obj("page", page(page, ranked.size()), "list", rows, "header", header));
    }

    /** Nations ranked by the sum of their users' best scores in the battle. */
    private Map<String, Object> rankNation(Req r) {
        Battle b = battle(r.n("bi_idx", 0));
        if (b == null) return st(11);
        Map<String, Integer> sum = new HashMap<>();
        for (Entry e : bestPerUser(b)) {
            String nation = users.get(e.user).nation;
            if (!nation.isEmpty()) sum.merge(nation, e.score, Integer::sum);
        }
        if (sum.isEmpty()) return st(2);
        List<Object> rows = sum.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .map(x -> (Object) Json.obj("ud_nation", x.getKey(), "result", x.getValue())).collect(Collectors.toList());
        return ok(Json.obj("list", rows));
    }

    // ---------------------------------------------------------------- profiles

    private Map<String, Object> profile(User u, User caller, String mode, int page, boolean withLike) {
        Stage s = stage(stageOf(u));
        Level cur = level(u.level);
        List<Entry> mine = entries.values().stream().filter(e -> e.user == u.idx).sorted(order(mode)).collect(Collectors.toList());
        List<Object> rows = new ArrayList<>();
        for (Entry e : slice(mine, page)) {
            Battle b = battle(e.battle);
            Map<String, Object> row = Json.obj("bu_idx", e.idx, "bi_idx", e.battle, "bu_view_count", e.views, "bu_like_count", e.likes.size(),
                    "bu_result", e.score, "bu_comment_count", commentCount(e), "bu_thumbnail", mediaUrl("upload/bu" + e.idx + ".png"),
                    "bu_movie", mediaUrl("upload/bu" + e.idx + ".mp4"), "reg_date", e.date, "bl_title", b == null ? "" : b.title,
                    "bl_desc", b == null ? "" : b.desc, "enable", b == null ? 2 : enable(b));
            if (withLike) row.put("is_like", e.likes.contains(caller.idx) ? 1 : 2);
            rows.add(row);
        }
        return Json.obj("user", Json.obj("ui_idx", u.idx, "ui_email", u.email, "ui_nickname", u.nick, "ui_profile_url", profileUrl(u),
                        "ud_language", u.lang, "ud_nation", u.nation),
                "dancer", Json.obj("dl_level", stageOf(u), "ld_title", s == null ? "" : s.dancer()),
                "currentLevel", Json.obj("si_number", stageOf(u), "sl_number", u.level, "sl_title", cur == null ? "" : cur.title(),
                        "sl_desc", cur == null ? "" : cur.desc()),
                "battle", Json.obj("count", mine.size(), "result", mine.stream().mapToInt(e -> e.score).max().orElse(0)),
                "list", rows, "page", page(page, mine.size()));
    }

    private Map<String, Object> profilePublic(Req r) {
        User u = r.n("ui_idx", 0) > 0 ? users.get(r.n("ui_idx", 0)) : byNick(r.s("nickname").replaceFirst("^@", ""));
        if (u == null) return st(11);
        return ok(profile(u, r.user, r.s("mode"), Math.max(1, r.n("page", 1)), true));
    }

    private static String clock(int seconds) { return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60); }

    @SuppressWarnings("unchecked")
    private Map<String, Object> profileInfo(Req r) {
        User u = r.user;
        Map<String, Object> d = profile(u, u, "recent", Math.max(1, r.n("page", 1)), false);
        ((Map<String, Object>) d.get("currentLevel")).put("reg_date", u.levelDate);
        Level next = level(u.level + 1);
        d.put("nextLevel", Json.obj("si_number", next == null ? 0 : next.stage(), "sl_number", next == null ? 0 : next.number(),
                "sl_title", next == null ? "" : next.title(), "sl_desc", next == null ? "" : next.desc()));
        String today = now().substring(0, 10);
        int tc = 0, tt = 0, ac = 0, at = 0;
        for (Result x : u.results) {
            ac += x.repeats(); at += x.seconds();
            if (x.date().startsWith(today)) { tc += x.repeats(); tt += x.seconds(); }
        }
        d.put("statsToday", Json.obj("count", String.valueOf(tc), "time", clock(tt)));
        d.put("statsTotal", Json.obj("count", String.valueOf(ac), "time", clock(at)));
        Result high = u.results.stream().max(Comparator.comparingInt(Result::score)).orElse(null);
        Result recent = u.results.isEmpty() ? null : u.results.get(u.results.size() - 1);
        d.put("stats", Json.obj("high", scoreJson(high), "recent", scoreJson(recent)));
        return ok(d);
    }

    private static Map<String, Object> scoreJson(Result x) {
        return Json.obj("result", x == null ? 0 : x.score(), "score1", x == null ? 0 : x.score1(), "score2", x == null ? 0 : x.score2());
    }
}
