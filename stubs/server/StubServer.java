/*
 * Runs a loopback HTTP server that answers the app's shop API, update check, WeChat OAuth and
 * Qiniu upload requests from one in-memory data set read from a JSON seed. handle decodes the path
 * into segments, routes on the method plus the first two segments, and hands later segments to the
 * handlers as arguments, with the query and any POST form body merged into one parameter map. Shop
 * handlers read and change the shared seed lists and the bill map, so later requests see earlier
 * changes. Replies go out through reply, json and send. Files uploaded through the Qiniu form are
 * kept by key and served back by a GET on that key.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * StubServer — a stand-in for everything the app talks to over the network, for local runs and tests:
 * the shop's API server (Api/...), the update check (V/Merchant/Android), WeChat's OAuth endpoints
 * (sns/oauth2/access_token, sns/userinfo) and Qiniu's form upload (POST / multipart). One shop data set is loaded from a seed file into memory; every endpoint works
 * on it, so what a POST adds a later GET returns. Nothing is persisted.
 *
 * Start by hand:  java -cp <gson.jar>:<classes> server.StubServer [port]      (default 8765)
 * Seed file:      system property stub.seed, default stubs/server/seed.json (relative to the project root)
 *
 * Shop API replies are {"status":bool,"info":"...","data":"<JSON text>"} — data is a string that the
 * app parses a second time. Failures are HTTP 200 with status false (unknown routes: 404).
 */
public class StubServer {
    // ---- seed model (field names are the JSON names) ----
    static class Shop { int sid; String shopname; String coordinate; String printer; }
    static class User { int uid, sid, role; String real_name, phone_number, unionid; boolean cashier; }   // role 1 boss, 2 staff, 3 member
    static class Wx { String openid, unionid, nickname; int sex; String province, city, country, headimgurl; }
    static class Commodity { int snid, sid, sell_type_id; String commodity; BigDecimal unit_price; int frequency; }
    static class Pocket { int mpid, sid, uid, sell_type_id; String card_name; int frequency, frequency_balance; BigDecimal unit_price, money_balance; }
    static class Coupon { int id; String code; int sid; String saverType, saver; boolean used; }
    static class Banner { String img, url; }
    static class Version { int version; String name, url, desc; }
    static class Seed {
        List<Shop> shops = new ArrayList<>(); List<User> users = new ArrayList<>(); List<Wx> wechat = new ArrayList<>();
        List<Commodity> commodities = new ArrayList<>(); List<Pocket> pockets = new ArrayList<>();
        List<Coupon> coupons = new ArrayList<>(); List<Banner> banners = new ArrayList<>(); Version version;
    }

    static final String QINIU_AK = "stub-ak", QINIU_SK = "stub-sk", QINIU_BUCKET = "wgj";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Seed db;
    private final Map<Integer, JsonObject> bills = new LinkedHashMap<>();
    private final Map<String, Long> qiniuTokens = new HashMap<>();   // token -> deadline (epoch seconds)
    private final Map<String, byte[]> uploads = new HashMap<>();     // Qiniu key -> bytes
    private final Set<String> usedCodes = new HashSet<>();          // WeChat codes already exchanged
    private final Map<String, String> wxTokens = new HashMap<>();    // access_token -> openid
    private final SecureRandom random = new SecureRandom();
    private int nextUid, nextSnid, nextMpid, nextBid = 1;

    private StubServer(int port) throws IOException {
        String seedPath = System.getProperty("stub.seed", "stubs/server/seed.json");
        try (Reader r = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            db = GSON.fromJson(r, Seed.class);
        }
        for (User u : db.users) nextUid = Math.max(nextUid, u.uid);
        for (Commodity c : db.commodities) nextSnid = Math.max(nextSnid, c.snid);
        for (Pocket p : db.pockets) nextMpid = Math.max(nextMpid, p.mpid);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);   // default executor: one thread, so no locking needed
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException("stub server: " + e, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server at " + s.url());
    }

    // ---- dispatch ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath();
            String[] seg = raw.replaceFirst("^/+", "").split("/", -1);
            for (int i = 0; i < seg.length; i++) seg[i] = decode(seg[i]);
            String path = String.join("/", seg);
            if (method.equals("POST") && path.isEmpty()) { qiniuUpload(ex); return; }
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            if (method.equals("POST")) p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String route = method + " " + (seg.length > 1 ? seg[0] + "/" + seg[1] : path).toLowerCase();
            String a = seg.length > 2 ? seg[2] : "", b = seg.length > 3 ? seg[3] : "";
            switch (route) {
                case "POST api/shop": apiShop(ex, p); return;
                case "GET api/swipe": apiSwipe(ex); return;
                case "GET api/qiniutoken": apiQiniuToken(ex); return;
                case "GET api/employeeping": apiEmployeePing(ex, a); return;
                case "GET api/employees": apiEmployees(ex, a); return;
                case "POST api/verification": apiVerification(ex, a, p); return;
                case "POST api/user": apiUser(ex, p); return;
                case "POST api/commodity": apiCommodity(ex, p); return;
                // an empty keyword ("Api/SaverQuery//sid") reaches here folded to "Api/SaverQuery/sid" by httpclient 4.5
                case "GET api/saverquery": apiSaverQuery(ex, b.isEmpty() ? "" : a, b.isEmpty() ? a : b); return;
                case "GET api/getmoneycard": apiMoneyCard(ex, a); return;
                case "POST api/bill": apiBill(ex, p); return;
                case "GET api/bill": apiGetBill(ex, a); return;
                case "GET api/sync": apiSync(ex, a); return;
                case "GET v/merchant": if (a.equalsIgnoreCase("android")) { apiVersion(ex); return; } break;
                case "GET sns/oauth2": if (a.equals("access_token")) { wxAccessToken(ex, p); return; } break;
                case "GET sns/userinfo": wxUserInfo(ex, p); return;
                default: break;
            }
            if (method.equals("GET") && path.startsWith("static/")) { staticFile(ex, path); return; }
            if (method.equals("GET") && path.equals("s")) { staticFile(ex, "static/article.html"); return; }   // WeChat articles (mp.weixin)
            if (method.equals("GET") && uploads.containsKey(path)) {
                String type = URLConnection.guessContentTypeFromName(path);
                send(ex, 200, type == null ? "application/octet-stream" : type, uploads.get(path));
                return;
            }
            reply(ex, 404, false, "no such api: " + method + " /" + path, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, false, "stub server error: " + e, null);
        }
    }

    // ---- shop API ----
    private void apiShop(HttpExchange ex, Map<String, String> p) throws IOException {
        String unionid = p.getOrDefault("unionid", "");
        boolean known = !unionid.isEmpty() && (find(db.wechat, w -> unionid.equals(w.unionid)) != null
                || find(db.users, u -> unionid.equals(u.unionid)) != null);
        if (!known) { fail(ex, "未找到该微信用户"); return; }
        JsonObject u = new JsonObject();   // the WeChat user info, as posted
        for (String k : new String[]{"openid", "nickname", "sex", "city", "province", "headimgurl", "unionid"}) {
            String v = p.getOrDefault(k, "");
            if (k.equals("sex")) u.addProperty(k, v.matches("\\d+") ? Integer.parseInt(v) : 0); else u.addProperty(k, v);   // sex is an int in D.UInfo
        }
        JsonArray shops = new JsonArray();
        for (User r : db.users) if (unionid.equals(r.unionid) && (r.role == 1 || r.role == 2)) shops.add(shopJson(r));
        ok(ex, "", obj("u", u, "shops", shops));
    }

    private void apiSwipe(HttpExchange ex) throws IOException {
        JsonArray list = new JsonArray();
        for (Banner bn : db.banners) list.add(obj("img", abs(bn.img), "url", abs(bn.url)));
        ok(ex, "", list);
    }

    private void apiQiniuToken(HttpExchange ex) throws IOException {
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String policy = b64(GSON.toJson(obj("scope", QINIU_BUCKET, "deadline", deadline)).getBytes(StandardCharsets.UTF_8));
        String token;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(QINIU_SK.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            token = QINIU_AK + ":" + b64(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8))) + ":" + policy;
        } catch (Exception e) { throw new RuntimeException(e); }
        qiniuTokens.put(token, deadline);
        reply(ex, 200, true, token, null);
    }

    private void apiEmployeePing(HttpExchange ex, String uid) throws IOException {
        User u = find(db.users, r -> str(r.uid).equals(uid) && r.role == 2);
        if (u == null) fail(ex, "该员工身份已被解除"); else ok(ex, "", shopJson(u));
    }

    private void apiEmployees(HttpExchange ex, String sid) throws IOException {
        Shop s = shop(sid);
        if (s == null) { fail(ex, "门店不存在"); return; }
        JsonArray list = new JsonArray();
        for (User u : db.users) if (u.sid == s.sid && (u.role == 1 || u.role == 2)) list.add(obj("uid", u.uid, "real_name", u.real_name, "unionid", u.unionid));
        ok(ex, "", list);
    }

    private void apiVerification(HttpExchange ex, String sid, Map<String, String> p) throws IOException {
        Shop s = shop(sid);
        if (s == null) { fail(ex, "门店不存在"); return; }
        String code = p.getOrDefault("code", "").trim();
        Coupon c = find(db.coupons, x -> x.sid == s.sid && x.code.equals(code));
        if (c == null) { fail(ex, "无效的券码"); return; }
        if (c.used) { fail(ex, "已经核销过了"); return; }
        c.used = true;
        ok(ex, "核销成功：" + c.saverType + " " + c.saver, obj("saverId", c.id, "saverType", c.saverType, "saver", c.saver));
    }

    private void apiUser(HttpExchange ex, Map<String, String> p) throws IOException {
        Shop s = shop(p.get("sid"));
        if (s == null) { fail(ex, "门店不存在"); return; }
        String by = p.getOrDefault("uid", "");   // who adds: must be the shop's boss or staff if given
        if (by.matches("\\d+") && find(db.users, u -> str(u.uid).equals(by) && u.sid == s.sid && u.role != 3) == null) {
            fail(ex, "无权为本店添加会员"); return;
        }
        String phone = p.getOrDefault("phone_number", "").trim(), name = p.getOrDefault("real_name", "").trim();
        if (phone.isEmpty() || name.isEmpty()) { fail(ex, "姓名和手机号不能为空"); return; }
        if (find(db.users, u -> u.sid == s.sid && u.role == 3 && phone.equals(u.phone_number)) != null) { fail(ex, "该手机号已是本店会员"); return; }
        User u = new User();
        u.uid = ++nextUid; u.sid = s.sid; u.role = 3; u.real_name = name; u.phone_number = phone;
        u.unionid = p.getOrDefault("unionid", "");
        db.users.add(u);
        ok(ex, "添加成功", obj("uid", u.uid));
    }

    private void apiCommodity(HttpExchange ex, Map<String, String> p) throws IOException {
        Shop s = shop(p.get("sid"));
        if (s == null) { fail(ex, "门店不存在"); return; }
        String name = p.getOrDefault("commodity", "").trim(), type = p.getOrDefault("sell_type_id", "");
        if (name.isEmpty()) { fail(ex, "名称不能为空"); return; }
        if (!type.matches("[01235]")) { fail(ex, "未知的销售类型"); return; }
        Commodity c = new Commodity();
        c.snid = ++nextSnid; c.sid = s.sid; c.sell_type_id = Integer.parseInt(type); c.commodity = name;
        c.unit_price = money(p.get("unit_price"));   // optional; the app keeps price and uses locally
        c.frequency = p.getOrDefault("frequency", "").matches("\\d+") ? Integer.parseInt(p.get("frequency")) : 1;
        db.commodities.add(c);
        ok(ex, "", GSON.toJsonTree(str(c.snid)));   // data is "\"<snid>\"": the app strips the quotes
    }

    private void apiSaverQuery(HttpExchange ex, String k, String sid) throws IOException {
        Shop s = shop(sid);
        if (s == null) { fail(ex, "门店不存在"); return; }
        JsonArray list = new JsonArray();
        for (Commodity c : db.commodities) if (c.sid == s.sid && c.sell_type_id == 5 && c.commodity.contains(k)) list.add(GSON.toJsonTree(c));
        ok(ex, "", list);
    }

    private void apiMoneyCard(HttpExchange ex, String uid) throws IOException {
        User u = find(db.users, r -> str(r.uid).equals(uid));
        if (u == null) { fail(ex, "会员不存在"); return; }
        JsonArray list = new JsonArray();
        for (Pocket pk : db.pockets) if (pk.uid == u.uid) list.add(GSON.toJsonTree(pk));
        ok(ex, "", list);
    }

    /** Stores a bill and applies it to the member's pockets; checks everything first so a refused bill changes nothing. */
    private void apiBill(HttpExchange ex, Map<String, String> p) throws IOException {
        JsonObject bill;
        try { bill = JsonParser.parseString(p.getOrDefault("bill", "")).getAsJsonObject(); }
        catch (RuntimeException e) { fail(ex, "账单格式错误"); return; }
        Shop s = shop(str(num(member(bill, "shop"), "sid", 0)));
        if (s == null) { fail(ex, "门店不存在"); return; }
        int muid = num(member(bill, "member"), "uid", 0);
        User m = muid == 0 ? null : find(db.users, u -> u.uid == muid && u.sid == s.sid);
        if (muid != 0 && m == null) { fail(ex, "会员不存在"); return; }
        List<Runnable> apply = new ArrayList<>();
        Map<Integer, Integer> uses = new HashMap<>();   // mpid -> times used in this bill
        JsonArray items = bill.has("items") && bill.get("items").isJsonArray() ? bill.getAsJsonArray("items") : new JsonArray();
        if (items.size() == 0) { fail(ex, "不能开空票据"); return; }
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            int type = num(it, "sell_type_id", -1), snid = num(it, "snid", 0), amount = num(it, "amount", 1);
            BigDecimal price = money(it.has("unit_price") ? it.get("unit_price").getAsString() : null);
            String name = it.has("commodity") && !it.get("commodity").isJsonNull() ? it.get("commodity").getAsString() : "";
            if (type == 4 || type == 6) {   // recharge / use: snid is the card's mpid
                int want = type == 4 ? 3 : 1;
                Pocket pk = find(db.pockets, x -> x.mpid == snid && x.uid == muid && x.sid == s.sid && x.sell_type_id == want);
                if (pk == null) { fail(ex, "会员卡不存在"); return; }
                if (type == 4) { apply.add(() -> pk.money_balance = pk.money_balance.add(price.multiply(BigDecimal.valueOf(amount)))); continue; }
                int used = uses.merge(pk.mpid, amount, Integer::sum);
                if (pk.frequency_balance < used) { fail(ex, "次卡剩余次数不足"); return; }
                apply.add(() -> pk.frequency_balance -= amount);
                continue;
            }
            if (type != 0 && type != 1 && type != 2 && type != 3 && type != 5) { fail(ex, "未知的销售类型"); return; }
            Commodity c = find(db.commodities, x -> x.snid == snid && x.sid == s.sid);
            if (c == null) { fail(ex, "商品不存在：" + name); return; }
            if (type == 1 || type == 3) {   // buying a number card / opening a money card gives the member a new pocket
                if (m == null) { fail(ex, "此项业务只允许会员购买"); return; }
                int freq = num(it, "frequency", c.frequency);
                apply.add(() -> {
                    Pocket pk = new Pocket();
                    pk.mpid = ++nextMpid; pk.sid = s.sid; pk.uid = muid; pk.sell_type_id = type;
                    pk.card_name = name.isEmpty() ? c.commodity : name; pk.unit_price = price;
                    pk.frequency = type == 1 ? freq : 0;
                    pk.frequency_balance = type == 1 ? freq * amount : 0;
                    pk.money_balance = type == 3 ? price.multiply(BigDecimal.valueOf(amount)) : BigDecimal.ZERO;
                    db.pockets.add(pk);
                });
            }
        }
        JsonObject pay = member(bill, "payType");
        if (num(pay, "sell_type_id", 0) == 3) {   // paid with a money card
            int mpid = num(pay, "mpid", 0);
            BigDecimal fees = money(bill.has("pay_fees") ? bill.get("pay_fees").getAsString() : null);
            Pocket pk = find(db.pockets, x -> x.mpid == mpid && x.uid == muid && x.sid == s.sid && x.sell_type_id == 3);
            if (pk == null) { fail(ex, "会员卡不存在"); return; }
            if (pk.money_balance.compareTo(fees) < 0) { fail(ex, "会员卡余额不足"); return; }
            apply.add(() -> pk.money_balance = pk.money_balance.subtract(fees));
        }
        int bid = nextBid++;
        bill.addProperty("bid", bid);
        bills.put(bid, bill);
        apply.forEach(Runnable::run);
        ok(ex, "记账成功", obj("bid", bid));
    }

    private void apiGetBill(HttpExchange ex, String bid) throws IOException {
        JsonObject bill = bid.matches("\\d+") ? bills.get(Integer.parseInt(bid)) : null;
        if (bill == null) fail(ex, "账单不存在"); else ok(ex, "", bill);
    }

    private void apiSync(HttpExchange ex, String sid) throws IOException {
        Shop s = shop(sid);
        if (s == null) { fail(ex, "门店不存在"); return; }
        JsonArray users = new JsonArray(), goods = new JsonArray();
        for (User u : db.users) if (u.sid == s.sid) users.add(obj("uid", u.uid, "sid", u.sid, "role", u.role, "real_name", u.real_name, "phone_number", u.phone_number));
        for (Commodity c : db.commodities) if (c.sid == s.sid) {
            JsonObject o = GSON.toJsonTree(c).getAsJsonObject();
            o.addProperty("unit_price", c.unit_price.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()); // prices as strings, e.g. "38.00"
            goods.add(o);
        }
        ok(ex, "", obj("users", users, "commodity", goods));
    }

    private void apiVersion(HttpExchange ex) throws IOException {
        Version v = db.version;
        ok(ex, "", obj("version", v.version, "name", v.name, "url", abs(v.url), "desc", v.desc));
    }

    // ---- WeChat OAuth (plain JSON) ----
    private void wxAccessToken(HttpExchange ex, Map<String, String> p) throws IOException {
        String code = p.getOrDefault("code", "");
        // The openid is taken from the code's text before its first dot, so any code shaped
        // "<seeded openid>.<anything>" is accepted, once only. WeChat's codes are opaque and tied
        // to an appid and secret, and this stub never reads either parameter.
        String openid = code.contains(".") ? code.substring(0, code.indexOf('.')) : "";
        Wx w = find(db.wechat, x -> x.openid.equals(openid));
        if (w == null || !"authorization_code".equals(p.get("grant_type")) || !usedCodes.add(code)) {
            json(ex, 200, obj("errcode", 40029, "errmsg", "invalid code"));
            return;
        }
        String token = hex(16);
        wxTokens.put(token, openid);
        // Tokens are stored with no expiry even though the reply announces 7200 seconds, so unlike
        // WeChat an old token still works in wxUserInfo. The refresh_token is random and no route
        // accepts it.
        json(ex, 200, obj("access_token", token, "expires_in", 7200, "refresh_token", hex(16), "openid", openid,
                "scope", "snsapi_userinfo", "unionid", w.unionid));
    }

    private void wxUserInfo(HttpExchange ex, Map<String, String> p) throws IOException {
        String openid = wxTokens.get(p.getOrDefault("access_token", ""));
        Wx w = openid == null || !openid.equals(p.get("openid")) ? null : find(db.wechat, x -> x.openid.equals(openid));
        if (w == null) { json(ex, 200, obj("errcode", 40001, "errmsg", "invalid credential")); return; }
        json(ex, 200, obj("openid", w.openid, "nickname", w.nickname, "sex", w.sex, "province", w.province, "city", w.city,
                "country", w.country == null ? "CN" : w.country, "headimgurl", abs(w.headimgurl), "privilege", new JsonArray(), "unionid", w.unionid));
    }

    // ---- Qiniu ----
    /** Form upload: multipart/form-data with token, key, file (and maybe crc32, x:...). */
    private void qiniuUpload(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", hex(8));   // the SDK treats replies without it as "not Qiniu"
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int bi = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/form-data") || bi < 0) { json(ex, 400, obj("error", "multipart/form-data expected")); return; }
        Map<String, byte[]> form = parseMultipart(ex.getRequestBody().readAllBytes(), ct.substring(bi + 9).replace("\"", "").split(";")[0].trim());
        String token = form.containsKey("token") ? new String(form.get("token"), StandardCharsets.UTF_8) : "";
        // Only tokens issued by apiQiniuToken during this run pass, matched as whole strings.
        // Unlike Qiniu, the HMAC signature inside the token is never recomputed or checked.
        Long deadline = qiniuTokens.get(token);
        if (deadline == null) { json(ex, 401, obj("error", "bad token")); return; }
        if (deadline < System.currentTimeMillis() / 1000) { json(ex, 401, obj("error", "expired token")); return; }
        byte[] file = form.get("file");
        if (file == null) { json(ex, 400, obj("error", "file is missing")); return; }
        if (form.containsKey("crc32")) {
            CRC32 crc = new CRC32();
            crc.update(file);
            if (!new String(form.get("crc32"), StandardCharsets.UTF_8).trim().equals(str(crc.getValue()))) { json(ex, 406, obj("error", "crc32 not match")); return; }
        }
        String hash = etag(file);
        String key = form.containsKey("key") ? new String(form.get("key"), StandardCharsets.UTF_8) : hash;
        uploads.put(key, file);
        json(ex, 200, obj("hash", hash, "key", key));
    }

    /** Splits a multipart body into name -> bytes (text fields are the UTF-8 bytes). */
    static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> out = new HashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + boundary;   // latin-1 keeps bytes 1:1
        for (int at = all.indexOf(sep); at >= 0; ) {
            int next = all.indexOf("\r\n" + sep, at + sep.length());
            if (next < 0) break;
            String part = all.substring(at + sep.length(), next);
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0) {
                java.util.regex.Matcher nm = java.util.regex.Pattern.compile("(?i)name=\"([^\"]*)\"").matcher(part.substring(0, head));
                if (nm.find()) out.put(nm.group(1), part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
            at = next + 2;
        }
        return out;
    }

    /** Qiniu's etag for files up to 4 MB: url-safe base64 of 0x16 + sha1. */
    static String etag(byte[] data) {
        try {
            // Files larger than 4 MB also get this single-hash form here. Qiniu instead hashes
            // them in 4 MB blocks and marks that with a 0x96 prefix.
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(data), e = new byte[21];
            e[0] = 0x16;
            System.arraycopy(sha, 0, e, 1, 20);
            return b64(e);
        } catch (Exception x) { throw new RuntimeException(x); }
    }

    // ---- static images: a small generated PNG (a solid colour picked from the path) ----
    private void staticFile(HttpExchange ex, String path) throws IOException {
        if (path.endsWith(".html")) {
            send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>活动</title></head><body><h1>" + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", png(160, 80, 0x808080 | (path.hashCode() & 0x7f7f7f)));
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;   // filter: none
            for (int x = 0; x < w; x++) { raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb; }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w); hd.writeInt(h); hd.write(new byte[]{8, 2, 0, 0, 0});   // 8-bit RGB
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        o.writeInt(data.length); o.writeBytes(type); o.write(data); o.writeInt((int) crc.getValue());
    }

    // ---- helpers ----
    private Shop shop(String sid) { return find(db.shops, s -> str(s.sid).equals(sid)); }

    private JsonObject shopJson(User u) {
        Shop s = find(db.shops, x -> x.sid == u.sid);
        return obj("sid", u.sid, "uid", u.uid, "role", u.role, "shopname", s == null ? "" : s.shopname, "real_name", u.real_name,
                "coordinate", s == null ? null : s.coordinate, "printer", s == null ? "" : s.printer, "cashier", u.cashier);
    }

    /** Server-relative paths ("/static/x.png") become absolute URLs on this server. */
    private String abs(String u) { return u != null && u.startsWith("/") ? url() + u.substring(1) : u; }

    static <T> T find(List<T> list, Predicate<T> p) {
        for (T t : list) if (p.test(t)) return t;
        return null;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonObject member(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject(); }

    static int num(JsonObject o, String k, int def) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def; } catch (RuntimeException e) { return def; }
    }

    static BigDecimal money(String s) {
        try { return s == null || s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim()); } catch (NumberFormatException e) { return BigDecimal.ZERO; }
    }

    static String str(Object o) { return String.valueOf(o); }
    static String b64(byte[] b) { return Base64.getUrlEncoder().encodeToString(b); }
    static String decode(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    private String hex(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private void ok(HttpExchange ex, String info, JsonElement data) throws IOException { reply(ex, 200, true, info, data); }
    private void fail(HttpExchange ex, String info) throws IOException { reply(ex, 200, false, info, null); }

    /** The shop API envelope; data is sent as a string holding JSON ("" when there is none). */
    private void reply(HttpExchange ex, int code, boolean status, String info, JsonElement data) throws IOException {
        json(ex, code, obj("status", status, "info", info, "data", data == null ? "" : GSON.toJson(data)));
    }

    private void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
