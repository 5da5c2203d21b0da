/*
 * Stand-in for the game's server (the hosts named in com.torderia.common.utils.dataloader: the Core
 * and ChengYu_lequ client APIs). A plain in-memory server on the JDK's com.sun.net.httpserver, bound
 * to 127.0.0.1 on a free port and started in-process by the tests and the start; the app reaches it
 * through the api.host system property. Data files beside it: config.json (config entries by name)
 * and sections.json (the sections of linked idioms). What happens outside the app (following the
 * official account in WeChat, approval of the review screenshot, a new config) is a Java method.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    /** 提现：10000 金币 = 1 元；闯关奖励 3000 金币；每日红包需看 3 个视频 */
    static final int COINS_PER_YUAN = 10000, PASS_AWARD = 3000, DAILY_VIDEOS = 3;

    /** 一个玩家（游客）的全部数据 */
    static class User {
        String id, token, nickname, alipayName, alipayAccount;
        int passes, coin, commentStatus, dailyStatus, videoCount;
        boolean wxBound;
        Set<Integer> passedSections = new LinkedHashSet<>(), claimedSections = new LinkedHashSet<>();
        Set<String> passedIdioms = new LinkedHashSet<>(), collected = new LinkedHashSet<>();
        List<JSONObject> withdrawals = new ArrayList<>();
    }

    /** 某一关的最好成绩（用时最少） */
    static class Best {
        String userID;
        int exCount, costTime;
    }

    private final HttpServer http;
    private final Map<String, JSONObject> configs = new HashMap<>();
    private final JSONArray sections;
    private final Map<String, JSONObject> idioms = new LinkedHashMap<>(); // chengyuID -> chengyuData
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Best> best = new HashMap<>();
    private final List<String> feedbacks = new ArrayList<>();
    private final byte[] apk = placeholderPackage();
    private int nextUserID = 10001;

    private GameServer() throws IOException, JSONException {
        JSONObject config = new JSONObject(resource("config.json"));
        for (java.util.Iterator<String> it = config.keys(); it.hasNext(); ) {
            String name = it.next();
            configs.put(name, config.getJSONObject(name));
        }
        sections = new JSONArray(resource("sections.json"));
        for (int i = 0; i < sections.length(); i++) {
            JSONArray list = sections.getJSONObject(i).getJSONArray("chengyuList");
            for (int j = 0; j < list.length(); j++) {
                idioms.put(list.getJSONObject(j).getString("chengyuID"), list.getJSONObject(j).getJSONObject("chengyuData"));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** 在空闲端口上启动 */
    public static GameServer start() {
        try {
            return new GameServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "http://127.0.0.1:PORT" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- 外部世界 ----

    /** 用户在微信里关注了公众号（绑定） */
    public synchronized void bindWx(String userID) {
        users.get(userID).wxBound = true;
    }

    /** 评论截图审核通过 */
    public synchronized void approveComment(String userID) {
        users.get(userID).commentStatus = 3;
    }

    /** 替换一个配置项，如 setConfig("base", json with a newer versionCode) */
    public synchronized void setConfig(String name, String json) {
        try {
            configs.put(name, new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- 请求 ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/download/")) {
                // 占位安装包，支持 DownloadTask 的续传 Range: bytes=N-（已下载完时 416）
                String range = ex.getRequestHeaders().getFirst("Range");
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                if (from >= apk.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
                    send(ex, 416, new byte[0], "text/plain");
                } else {
                    if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
                    send(ex, from > 0 ? 206 : 200, Arrays.copyOfRange(apk, from, apk.length), "application/vnd.android.package-archive");
                }
                return;
            }
            if (path.startsWith("/headimg/")) {
                send(ex, 200, png(path.hashCode()), "image/png");
                return;
            }
            Map<String, String> p = params(ex);
            User u = users.get(ex.getRequestHeaders().getFirst("userID"));
            if (u != null && !u.token.equals(ex.getRequestHeaders().getFirst("token"))) {
                u = null;
            }
            JSONObject reply;
            if (path.equals("/Core/client/user/autoRegist")) {
                reply = autoRegist();
            } else if (path.equals("/Core/client/config/getConfigDetail")) {
                // 启动时先读配置再注册游客，所以配置不要求登录
                reply = config(p.get("configName"));
            } else if (u == null) {
                reply = o("message", "登录信息无效，请重新登录");
            } else {
                reply = api(path, u, p);
            }
            send(ex, reply == null ? 404 : 200, (reply == null ? o("message", "接口不存在") : reply).toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, ("{\"message\":\"服务器异常\"}").getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    private JSONObject api(String path, User u, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/Core/client/user/getUserInfo":
                return o("nickname", u.nickname, "headimg", headimg(u), "hasBindWX", u.wxBound);
            case "/Core/client/user/getCommentStatus":
                return o("status", u.commentStatus, "stautsName", u.commentStatus == 3 ? "已完成" : u.commentStatus == 1 ? "审核中" : "未评论");
            case "/Core/client/user/addCommentEvidence":
                if (u.commentStatus == 3) return o("status", 0, "message", "评论任务已完成");
                if (!p.containsKey("#upload")) return o("status", 0, "message", "请上传评论截图");
                u.commentStatus = 1;
                return o("status", 1, "message", "提交成功，请等待审核");
            case "/Core/client/user/feedback":
                feedbacks.add(u.id + ": " + decode(p.get("content")));
                return o("message", "感谢您的反馈");
            case "/ChengYu_lequ/client/game/getNextSection":
                return nextSection(u);
            case "/ChengYu_lequ/client/game/passSection":
                return passSection(u, new JSONObject(p.get("answerData")));
            case "/ChengYu_lequ/client/game/getPassSectionAward": {
                int id = Integer.parseInt(p.get("sectionID"));
                if (!u.passedSections.contains(id) || !u.claimedSections.add(id)) {
                    return o("status", 0, "message", "没有可领取的奖励");
                }
                u.coin += PASS_AWARD;
                return o("status", 1, "awardQuantity", PASS_AWARD, "message", "领取成功");
            }
            case "/ChengYu_lequ/client/game/getPassCountRankList": {
                List<User> rank = new ArrayList<>(users.values());
                rank.sort((a, b) -> b.passes - a.passes);
                JSONArray list = new JSONArray();
                for (User r : rank.subList(0, Math.min(50, rank.size()))) {
                    list.put(o("nickname", r.nickname, "headimg", headimg(r), "sectionPassCount", r.passes));
                }
                return o("list", list);
            }
            case "/ChengYu_lequ/client/game/getChengyuCollection":
                return o("chengyuAppearCount", u.passedIdioms.size(), "chengyuCollectedCount", u.collected.size());
            case "/ChengYu_lequ/client/game/getChengyuCollectionList": {
                JSONArray list = new JSONArray();
                for (String id : page(new ArrayList<>("1".equals(p.get("collected")) ? u.passedIdioms : u.collected), p)) {
                    list.put(o("chengyuData", idioms.get(id), "collected", u.collected.contains(id) ? 1 : 0));
                }
                return o("list", list);
            }
            case "/ChengYu_lequ/client/game/collectChengyu": {
                String id = p.get("chengyuID");
                if (!idioms.containsKey(id)) return o("status", 0, "message", "成语不存在");
                if (u.collected.remove(id)) return o("status", 1, "message", "已取消收藏");
                u.collected.add(id);
                return o("status", 1, "message", "收藏成功");
            }
            case "/Core/client/account/getAccountInfo":
                return o("coin", u.coin);
            case "/Core/client/account/getWxPubBindStatus":
                return o("status", u.wxBound ? 1 : 0);
            case "/Core/client/account/withdrawalToAlipay": {
                int quantity = Integer.parseInt(p.get("quantity"));
                if (!u.wxBound) return o("status", -1, "message", "请先关注公众号");
                if (u.alipayAccount == null) return o("status", 0, "message", "请先设置支付宝账户");
                if (quantity <= 0 || quantity > u.coin) return o("status", 0, "message", "金币不足");
                u.coin -= quantity;
                u.withdrawals.add(0, o("status", "审核中", "message", "支付宝提现" + ((float) quantity) / COINS_PER_YUAN + "元",
                        "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                return o("status", 1, "message", "提现申请已提交");
            }
            case "/Core/client/account/getWithdrawalRecord":
                return o("list", new JSONArray(page(u.withdrawals, p)));
            case "/Core/client/account/getAlipayInfo":
                return u.alipayAccount == null ? new JSONObject() : o("name", u.alipayName, "account", u.alipayAccount);
            case "/Core/client/account/setAlipayAccount":
                u.alipayName = decode(p.get("name"));
                u.alipayAccount = p.get("account");
                return o("status", 1, "message", "设置成功");
            case "/Core/client/award/getDailyAwardStatus":
                return o("status", u.dailyStatus, "videoCount", u.videoCount, "requireVideoCount", DAILY_VIDEOS);
            case "/Core/client/award/dailyAwardVideoDone":
                if (u.dailyStatus != 0) return o("message", "今日视频已看完");
                if (++u.videoCount >= DAILY_VIDEOS) u.dailyStatus = 1;
                return o("message", "已观看视频" + u.videoCount + "/" + DAILY_VIDEOS);
            case "/Core/client/award/getDailyAward":
                if (u.dailyStatus != 1) return o("status", 0, "message", u.dailyStatus == 2 ? "今日红包已领取" : "请先观看视频");
                if (!u.wxBound) return o("status", -1, "message", "请先关注公众号");
                u.dailyStatus = 2;
                return o("status", 1, "message", "领取成功");
            default:
                return null;
        }
    }

    private JSONObject autoRegist() throws JSONException {
        User u = new User();
        u.id = String.valueOf(nextUserID++);
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.nickname = "游客" + u.id;
        users.put(u.id, u);
        return o("userID", u.id, "token", u.token);
    }

    private JSONObject config(String name) throws JSONException {
        JSONObject c = configs.get(name);
        if (c == null) return o("message", "配置不存在");
        c = new JSONObject(c.toString());
        if (c.optString("downloadURL").startsWith("/")) {
            c.put("downloadURL", url() + c.getString("downloadURL"));
        }
        return c;
    }

    /** 玩家的下一关：各关依次轮流 */
    private JSONObject currentSection(User u) throws JSONException {
        return sections.getJSONObject(u.passes % sections.length());
    }

    private JSONObject nextSection(User u) throws JSONException {
        JSONObject s = new JSONObject(currentSection(u).toString());
        JSONArray list = s.getJSONArray("chengyuList");
        for (int i = 0; i < list.length(); i++) {
            list.getJSONObject(i).put("collected", u.collected.contains(list.getJSONObject(i).getString("chengyuID")) ? 1 : 0);
        }
        s.put("totalPassSectionCount", u.passes);
        Best b = best.get(s.getInt("id"));
        if (b != null) {
            User top = users.get(b.userID);
            s.put("topUserNickname", top.nickname).put("topUserHeadimg", headimg(top))
                    .put("topUserExCount", b.exCount).put("topUserCostTime", b.costTime);
        }
        return s;
    }

    /** answerData: {sectionID, exCount, costTime, answerList: {chengyuID: ["1心", "3意"]}} */
    private JSONObject passSection(User u, JSONObject answer) throws JSONException {
        JSONObject s = currentSection(u);
        int id = s.getInt("id");
        if (answer.optInt("sectionID") != id) return o("status", 0, "message", "不是当前关卡");
        JSONObject answers = answer.optJSONObject("answerList");
        JSONArray list = s.getJSONArray("chengyuList");
        for (int i = 0; i < list.length(); i++) {
            JSONArray given = answers == null ? null : answers.optJSONArray(list.getJSONObject(i).getString("chengyuID"));
            if (given == null || !given.toString().equals(requireWordToJson(list.getJSONObject(i).getString("requireWord")).toString())) {
                return o("status", 0, "message", "答案不正确");
            }
        }
        u.passes++;
        u.passedSections.add(id);
        for (int i = 0; i < list.length(); i++) {
            u.passedIdioms.add(list.getJSONObject(i).getString("chengyuID"));
        }
        Best b = best.get(id);
        int exCount = answer.optInt("exCount"), costTime = answer.optInt("costTime");
        if (b == null || costTime < b.costTime || (costTime == b.costTime && exCount < b.exCount)) {
            b = new Best();
            b.userID = u.id;
            b.exCount = exCount;
            b.costTime = costTime;
            best.put(id, b);
        }
        return o("status", 1, "message", "闯关成功");
    }

    /** 与 ChengYuGridView.requireWordToJson 相同："1心3意" -> ["1心", "3意"] */
    static JSONArray requireWordToJson(String requireWord) {
        JSONArray res = new JSONArray();
        Matcher m = Pattern.compile("\\d+").matcher(requireWord);
        while (m.find()) {
            res.put(requireWord.substring(m.start(), m.end() + 1));
        }
        return res;
    }

    // ---- 工具 ----

    private String headimg(User u) {
        return url() + "/headimg/" + u.id + ".png";
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int size = p.containsKey("pageSize") ? Integer.parseInt(p.get("pageSize")) : 20;
        int from = Math.min(all.size(), (p.containsKey("pageNow") ? Integer.parseInt(p.get("pageNow")) : 0) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static JSONObject o(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** 应用先 URLEncoder.encode 再作为表单参数发送的值（反馈内容、支付宝姓名），再解一次 */
    private static String decode(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /** 查询串与表单体的参数；multipart（上传图片）只记下收到了内容 */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            if (body.length > 0) p.put("#upload", String.valueOf(body.length));
        } else {
            parse(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parse(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
        ex.close();
    }

    private static String resource(String name) throws IOException {
        return new String(GameServer.class.getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** 占位安装包：几十 KB 的 zip（不是可安装的 APK） */
    private static byte[] placeholderPackage() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("README.txt"));
                zip.write("placeholder package served by the stand-in game server".getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("assets/filler.bin"));
                byte[] filler = new byte[40 * 1024];
                new Random(1).nextBytes(filler);
                zip.write(filler);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 48x48 的头像 PNG：白底上一个彩色圆 */
    private static byte[] png(int seed) throws IOException {
        int n = 48, rgb = 0x404040 | (seed & 0xBFBFBF);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < n; y++) {
            raw.write(0);
            for (int x = 0; x < n; x++) {
                int c = (x - 24) * (x - 24) + (y - 24) * (y - 24) < 22 * 22 ? rgb : 0xFFFFFF;
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) n, 0, 0, 0, (byte) n, 8, 2, 0, 0, 0}); // 8 位 RGB
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
