// Stand-in for the app's server (and the download, map, geocoding and cell/wifi hosts it calls): in memory, on port 80 of the address that the hosts file gives client.example.
package com.solvivo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    static final String HOST = "http://client.example/";
    static final File FILES = new File("stubs/server-files");
    static final double NEAR = 10000;
    static final String LOGIN = " user.do/updatepassword user.do/loginupdate user.do/uploadpic user.do/setphoto user.do/delpic"
            + " user.do/update user.do/setxiaoqu user.do/list2 user.do/list3 user.do/list5 want.do/add want.do/del want.do/list3 ";
    static final String USER = "L_ID L_userID L_name L_nickname L_sex L_photo L_birthday L_city L_lastlogin L_last_location1"
            + " L_last_location2 L_xiaoqu L_xiaoqu_ID L_xiaoqu_location1 L_xiaoqu_location2 L_xiaoqu_photo L_xiaoqu_city L_newcode";
    static final String CHAT = "L_ID L_r_ID1 L_r_ID2 L_r_ID1_nickname L_other_ID L_other_nickname L_other_photo L_other_sex"
            + " L_content L_dataType L_createtime";
    static final String NOTICE = "L_ID L_type L_r_ID1 L_r_nickname1 L_r_photo L_r_sex1 L_createtime";

    static final List<Map<String, String>> users = new ArrayList<>(), pics = new ArrayList<>(), xiaoqus = new ArrayList<>(),
            stores = new ArrayList<>(), types = new ArrayList<>(), wants = new ArrayList<>(), chats = new ArrayList<>(),
            notices = new ArrayList<>(), feedbacks = new ArrayList<>();
    static final Set<String> friends = new HashSet<>(), requests = new HashSet<>(), blacks = new HashSet<>();
    static final Map<String, byte[]> uploads = new HashMap<>();
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static boolean started;
    static int seq;
    static long now;
    static Map<String, String> P;

    public static synchronized void start() {
        if (started) return;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("client.example"), 80), 50);
            server.createContext("/", StandInServer::handle);
            clear();
            server.start();
        } catch (BindException e) {
            // Port taken: the stand-in already runs in this JVM, started from another class loader.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
    }

    // Goes through HTTP so that the running instance is cleared even when it was started from another class loader.
    public static void reset() {
        start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://client.example/stand-in/reset").openConnection();
            c.getInputStream().close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    static void clear() throws IOException {
        for (Collection<?> c : Arrays.asList(users, pics, xiaoqus, stores, types, wants, chats, notices, feedbacks, friends,
                requests, blacks)) {
            c.clear();
        }
        uploads.clear();
        seq = 0;
        for (String[] f : table("communities.txt")) {
            xiaoqus.add(rec("L_ID", id(), "L_newcode", f[0], "L_xiaoqu", f[1], "L_city", f[2], "L_xiaoqu_location1", f[3],
                    "L_xiaoqu_location2", f[4], "L_xiaoqu_photo", HOST + "pic/xiaoqu.png"));
        }
        for (String[] f : table("wanttypes.txt")) {
            types.add(rec("id", f[0], "name", f[1], "desc", f[2], "color", f[3], "pic", HOST + "pic/type" + f[0] + ".png"));
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = ex.getRequestBody().readAllBytes();
            P = new HashMap<>();
            now = Math.max(now + 1, new Date().getTime());
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(new String(body, UTF_8));
            byte[] pic = uploads.get(name);
            Map<String, String> kind = path.startsWith("/pic/type") ? byId(types, "id", name.replaceAll("^type|\\.png$", "")) : null;
            if (path.equals("/upload.do")) {
                String f = p("filename"), file = id() + (f.contains(".") ? f.substring(f.lastIndexOf('.')).toLowerCase() : ".jpg");
                uploads.put(file, body);
                reply(ex, "text/plain; charset=UTF-8", (HOST + "pic/" + file).getBytes(UTF_8));
            } else if (path.endsWith(".do")) {
                String xml = call(name);
                if (!xml.contains("<count>")) xml += tag("count", "0");
                reply(ex, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + xml + "</root>").getBytes(UTF_8));
            } else if (path.startsWith("/pic/") && pic != null) {
                reply(ex, name.endsWith(".png") ? "image/png" : "image/jpeg", pic);
            } else if (path.equals("/pic/xiaoqu.png")) {
                reply(ex, "image/png", png(0xc8a070));
            } else if (kind != null) {
                reply(ex, "image/png", png(Integer.decode(kind.get("color"))));
            } else if (path.equals("/sisserver")) {
                reply(ex, "image/png", png(0xb8d8b0));
            } else if (path.equals("/maps/geo")) {
                reply(ex, "text/plain; charset=UTF-8", geocode().getBytes(UTF_8));
            } else if (path.equals("/loc/json")) {
                reply(ex, "application/json", locate(new String(body, UTF_8)).getBytes(UTF_8));
            } else if (path.equals("/stand-in/reset")) {
                clear();
                reply(ex, "text/plain", "ok".getBytes(UTF_8));
            } else if (name.endsWith(".apk") && new File(FILES, name).isFile()) {
                reply(ex, "application/vnd.android.package-archive", Files.readAllBytes(new File(FILES, name).toPath()));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static String call(String action) throws IOException {
        String m = p("method"), t = p("type");
        Map<String, String> me = null, u = m.equals("uploadpic") ? byId(users, "L_name", p("username")) : user(p("userid"));
        for (Map<String, String> o : users) {
            if (o.get("vcode").equals(p("verifycode"))) me = o;
        }
        if ((action.matches("chat.do|friend.do|message.do|shoucang.do")
                || LOGIN.contains(" " + action + "/" + m + (m.equals("list") ? t : "") + " ")) && (me == null || u == null)) {
            return res("2", "请先登录");
        }
        switch (action) {
        case "user.do": return user(m, t, u);
        case "xiaoqu.do": return xiaoqu(m, t);
        case "want.do": return want(m, t, u);
        case "chat.do": return chat(m, t, u);
        case "friend.do": return friend(t, u);
        case "message.do": return message(m, u);
        case "shoucang.do": return shoucang(t, u);
        case "version.do": return version();
        default: return res("0", "未知的请求");
        }
    }

    static String user(String m, String t, Map<String, String> u) throws IOException {
        switch (m) {
        case "register":
            if (p("username").isEmpty() || p("password").isEmpty()) return res("0", "用户名和密码不能为空");
            if (byId(users, "L_name", p("username")) != null) return res("0", "该用户名已被注册");
            String id = id();
            u = rec("L_ID", id, "L_userID", String.valueOf(10000 + Integer.parseInt(id)), "L_name", p("username"),
                    "pw", p("password"), "L_nickname", p("nickname"), "L_sex", "2", "L_renqi", "0");
            users.add(u);
            return login(u, "注册成功");
        case "login":
            u = byId(users, "L_name", p("username"));
            if (u == null || !u.get("pw").equals(p("password"))) return res("0", "用户名或密码错误");
            return login(u, "登录成功");
        case "feedback":
            feedbacks.add(new HashMap<>(P));
            return res("100", "感谢您的反馈");
        case "updatepassword":
            if (!u.get("pw").equals(p("password"))) return res("0", "原密码错误");
            u.put("pw", p("newupdatepwd"));
            return res("1", "密码修改成功");
        case "loginupdate":
            seen(u);
            if (time(now).substring(0, 10).equals(u.get("renqiday"))) return res("0", "欢迎回来");
            u.put("renqiday", time(now).substring(0, 10));
            u.put("L_renqi", String.valueOf(Integer.parseInt(u.get("L_renqi")) + 2));
            return res("1", "人气+2");
        case "uploadpic":
            pics.add(rec("L_ID", id(), "owner", u.get("L_ID"), "url", p("pic")));
            if (g(u, "L_photo").isEmpty()) u.put("L_photo", p("pic"));
            return res("1", "图片已上传") + tag("Result", "100");
        case "setphoto":
            u.put("L_photo", p("photo"));
            return res("1", "头像设置成功");
        case "delpic":
            Map<String, String> pic = byId(pics, "L_ID", p("picid"));
            if (pic == null || !pic.get("owner").equals(u.get("L_ID"))) return res("0", "图片不存在") + tag("Result", "0");
            pics.remove(pic);
            if (pic.get("url").equals(u.get("L_photo"))) u.put("L_photo", "");
            return res("1", "图片已删除") + tag("Result", "100");
        case "update":
            if (!p("sex").isEmpty()) u.put("L_sex", p("sex"));
            if (!p("nickname").isEmpty()) u.put("L_nickname", p("nickname"));
            if (!p("birthday_y").isEmpty()) {
                u.put("L_birthday", String.format("%s-%02d-%02d", p("birthday_y"), Integer.parseInt(p("birthday_m")),
                        Integer.parseInt(p("birthday_d"))));
            }
            return res("1", "资料修改成功");
        case "setxiaoqu":
            Map<String, String> x = byId(xiaoqus, "L_ID", p("xiaoquid"));
            for (Map<String, String> c : xiaoqus) {
                if (x == null && c.get("L_xiaoqu").equals(p("xiaoquname")) && sameCity(c.get("L_city"), p("xiaoqucity"))) x = c;
            }
            if (x == null) {
                if (p("xiaoquname").isEmpty()) return res("0", "请选择小区");
                String[] city = null;
                for (String[] c : table("cities.txt")) {
                    if (sameCity(c[0], p("xiaoqucity")) && !p("xiaoqucity").isEmpty()) city = c;
                }
                boolean at = Double.isNaN(num(p("xiaoqux"))) && city != null;
                x = rec("L_ID", id(), "L_xiaoqu", p("xiaoquname"), "L_city", p("xiaoqucity"), "L_newcode", p("newcode"),
                        "L_xiaoqu_location1", at ? city[1] : p("xiaoqux"), "L_xiaoqu_location2", at ? city[2] : p("xiaoquy"),
                        "L_xiaoqu_photo", p("xiaoquicon"));
                xiaoqus.add(x);
            }
            u.put("xq", x.get("L_ID"));
            u.put("xqtime", time(now));
            return res("1", "居住小区已设置") + tag("L_ID", x.get("L_ID"));
        case "detail":
            if (u == null) return res("0", "该用户不存在");
            Map<String, String> v = view(u), home = byId(xiaoqus, "L_ID", g(u, "xq"));
            List<Map<String, String>> album = new ArrayList<>(), ws = new ArrayList<>();
            String uid = u.get("L_ID"), viewer = p("touserid"), photos = "", ids = "";
            for (Map<String, String> o : pics) {
                if (o.get("owner").equals(uid)) album.add(o);
            }
            for (Map<String, String> o : album) {
                photos += (photos.isEmpty() ? "" : ",") + o.get("url");
                ids += (ids.isEmpty() ? "" : ",") + o.get("L_ID");
            }
            for (Map<String, String> w : wants) {
                if (w.get("L_r_ID").equals(uid)) ws.add(0, w);
            }
            Map<String, String> w = ws.isEmpty() ? null : ws.get(0);
            v.putAll(rec("photos", photos, "photoids", ids, "wantcount", String.valueOf(ws.size()), "wantL_ID", g(w, "L_ID"),
                    "wantL_content", g(w, "L_content"), "wantL_createtime", g(w, "L_createtime"), "wantL_type", g(w, "L_type"),
                    "L_friend_count", String.valueOf(friends(uid).size()), "shoucangcount", String.valueOf(stored(uid).size()),
                    "isfriend", friends.contains(viewer + "|" + uid) ? "1" : "0",
                    "isblacklist", blacks.contains(viewer + "|" + uid) ? "1" : "0"));
            Map<String, String> hv = home == null ? rec() : xq(home);
            for (String k : "L_ID L_xiaoqu L_city L_xiaoqu_photo L_xiaoqu_location1 L_xiaoqu_location2 L_newcode".split(" ")) {
                v.put("xiaoqu" + k, g(hv, k));
            }
            v.put("xiaoquL_juzhu_count", g(hv, "L_juzhu_count").isEmpty() ? "0" : hv.get("L_juzhu_count"));
            v.put("xiaoquL_shoucang_count", g(hv, "L_shoucang_count").isEmpty() ? "0" : hv.get("L_shoucang_count"));
            v.put("xiaoquL_linju_count", v.get("xiaoquL_juzhu_count"));
            return res("1", "获取成功") + tags(v, USER + " L_renqi L_friend_count photos photoids wantcount wantL_ID wantL_content"
                    + " wantL_createtime wantL_type shoucangcount isfriend isblacklist xiaoquL_ID xiaoquL_xiaoqu xiaoquL_city"
                    + " xiaoquL_xiaoqu_photo xiaoquL_xiaoqu_location1 xiaoquL_xiaoqu_location2 xiaoquL_newcode"
                    + " xiaoquL_juzhu_count xiaoquL_shoucang_count xiaoquL_linju_count");
        case "list":
            List<Map<String, String>> l = new ArrayList<>();
            String xid = p("xiaoquid"), key = p("keyword"), me = g(u, "L_ID");
            for (Map<String, String> o : users) {
                Map<String, String> ov = view(o);
                String oid = o.get("L_ID");
                if (t.equals("1") ? !Double.isNaN(num(g(o, "L_last_location1")) + num(g(o, "L_last_location2")))
                        : t.equals("2") ? o != u && !g(u, "xq").isEmpty() && g(u, "xq").equals(o.get("xq"))
                                && !Double.isNaN(num(ov.get("L_xiaoqu_location1")) + num(ov.get("L_xiaoqu_location2")))
                        : t.equals("3") ? friends.contains(me + "|" + oid)
                        : t.equals("4") ? !key.isEmpty() && (g(o, "L_nickname").contains(key) || o.get("L_name").contains(key))
                        : t.equals("5") ? blacks.contains(me + "|" + oid)
                        : t.equals("6") ? stored(oid).contains(xid)
                        : t.equals("7") && !xid.isEmpty() && xid.equals(o.get("xq"))) {
                    l.add(ov);
                }
            }
            if (t.equals("1") || t.equals("2")) {
                byDistance(l, num(p("location1")), num(p("location2")), "L_last_location1", "L_last_location2");
            }
            return items(l, "user", USER + " L_want_content", 20);
        default:
            return res("0", "未知的请求");
        }
    }

    static String login(Map<String, String> u, String message) {
        u.put("vcode", UUID.randomUUID().toString().replace("-", ""));
        seen(u);
        return res("1", message) + tag("vcode", u.get("vcode")) + tags(view(u), USER);
    }

    static void seen(Map<String, String> u) {
        if (!Double.isNaN(num(p("location1")) + num(p("location2")))) {
            u.put("L_last_location1", p("location1"));
            u.put("L_last_location2", p("location2"));
        }
        u.put("L_lastlogin", time(now));
    }

    static String xiaoqu(String m, String t) {
        Map<String, String> x = byId(xiaoqus, "L_ID", p("xiaoquid"));
        double lon = num(p("location1")), lat = num(p("location2"));
        List<Map<String, String>> l = new ArrayList<>();
        if (m.equals("detail")) {
            if (x == null) return res("0", "没有该小区");
            Map<String, String> v = xq(x), in = null, st = null;
            String id = x.get("L_ID");
            for (Map<String, String> o : users) {
                if (id.equals(o.get("xq")) && (in == null || o.get("xqtime").compareTo(in.get("xqtime")) >= 0)) in = o;
            }
            for (Map<String, String> s : stores) {
                if (s.get("xiaoqu").equals(id)) st = s;
            }
            Map<String, String> su = st == null ? null : user(st.get("user"));
            List<Map<String, String>> near = near(num(x.get("L_xiaoqu_location1")), num(x.get("L_xiaoqu_location2")), id);
            Map<String, String> n = near.isEmpty() ? rec() : near.get(0);
            v.putAll(rec("isshoucang", stored(p("userid")).contains(id) ? "1" : "0", "ruzhuUsersL_nickname", g(in, "L_nickname"),
                    "ruzhuUsersL_name", g(in, "L_name"), "ruzhuUsersL_photo", g(in, "L_photo"),
                    "ruzhuUsersL_modifytime", g(in, "xqtime"), "shoucangUsersL_nickname", g(su, "L_nickname"),
                    "shoucangUsersL_name", g(su, "L_name"), "shoucangUsersL_photo", g(su, "L_photo"),
                    "shoucangUsersL_modifytime", g(st, "time"), "zhoubianxiaoqucount", String.valueOf(near.size()),
                    "zhoubianXiaoqusL_xiaoqu", g(n, "L_xiaoqu"), "zhoubianXiaoqusL_juzhu_count", g(n, "L_juzhu_count"),
                    "zhoubianXiaoqusL_shoucang_count", g(n, "L_shoucang_count"),
                    "zhoubianXiaoqusL_xiaoqu_photo", g(n, "L_xiaoqu_photo")));
            StringBuilder sb = new StringBuilder(res("1", "获取成功")).append(tags(v, "isshoucang L_ID L_xiaoqu L_city L_newcode"
                    + " L_xiaoqu_photo L_xiaoqu_location1 L_xiaoqu_location2 L_juzhu_count L_shoucang_count ruzhuUsersL_nickname"
                    + " ruzhuUsersL_name ruzhuUsersL_photo ruzhuUsersL_modifytime shoucangUsersL_nickname shoucangUsersL_name"
                    + " shoucangUsersL_photo shoucangUsersL_modifytime zhoubianxiaoqucount zhoubianXiaoqusL_xiaoqu"
                    + " zhoubianXiaoqusL_juzhu_count zhoubianXiaoqusL_shoucang_count zhoubianXiaoqusL_xiaoqu_photo"));
            for (Map<String, String> type : types) {
                int count = 0;
                for (Map<String, String> w : wants) {
                    if (id.equals(w.get("xq")) && type.get("id").equals(w.get("L_type"))) count++;
                }
                if (count > 0) {
                    sb.append("<xiaoqudetail>").append(tags(rec("xiaoqudetailsid", type.get("id"), "xiaoqudetailsname",
                            type.get("name"), "xiaoqudetailscount", String.valueOf(count), "xiaoqudetailspic", type.get("pic")),
                            "xiaoqudetailsid xiaoqudetailsname xiaoqudetailscount xiaoqudetailspic")).append("</xiaoqudetail>");
                }
            }
            return sb.toString();
        }
        if (m.equals("lpzd")) {
            if (t.equals("2")) return items(near(lon, lat, null), "xiaoqu", "L_ID L_xiaoqu L_city L_newcode L_xiaoqu_location1"
                    + " L_xiaoqu_location2 L_xiaoqu_photo", 10);
            for (Map<String, String> c : xiaoqus) {
                if (c.get("L_xiaoqu").contains(p("keyword")) && sameCity(c.get("L_city"), p("city"))) l.add(c);
            }
            return items(l, "xiaoqu", "L_ID L_xiaoqu L_city L_newcode L_xiaoqu_location1 L_xiaoqu_location2 L_xiaoqu_photo", 10);
        }
        if (!m.equals("list")) return res("0", "未知的请求");
        if (t.equals("3") || t.equals("4")) l = near(lon, lat, t.equals("4") ? p("xiaoquid") : null);
        for (Map<String, String> c : xiaoqus) {
            if (t.equals("2") && stored(p("userid")).contains(c.get("L_ID"))
                    || t.equals("5") && !p("keyword").isEmpty() && c.get("L_xiaoqu").contains(p("keyword"))) {
                l.add(xq(c));
            }
        }
        return items(l, "xiaoqu", "L_ID L_xiaoqu L_juzhu_count L_shoucang_count L_xiaoqu_photo", 20);
    }

    static String want(String m, String t, Map<String, String> u) {
        List<Map<String, String>> l = new ArrayList<>();
        switch (m) {
        case "typelist":
            for (Map<String, String> k : types) {
                l.add(new HashMap<>(k));
                l.get(l.size() - 1).put("count", String.valueOf(wants.stream().filter(w -> k.get("id").equals(w.get("L_type"))).count()));
            }
            return items(l, "xiaoqudetail", "id name desc pic color count", 100);
        case "add":
            Map<String, String> x = byId(xiaoqus, "L_ID", p("xiaoquid").isEmpty() ? g(u, "xq") : p("xiaoquid"));
            if (p("content").isEmpty() || byId(types, "id", p("wanttypeid")) == null) return res("0", "请选择类别并填写内容");
            boolean home = x != null && !Double.isNaN(num(x.get("L_xiaoqu_location1")) + num(x.get("L_xiaoqu_location2")));
            String id = id();
            wants.add(rec("L_ID", id, "L_content", p("content"), "L_createtime", time(now), "L_type", p("wanttypeid"),
                    "L_r_ID", u.get("L_ID"), "xq", g(x, "L_ID"),
                    "x", home ? x.get("L_xiaoqu_location1") : g(u, "L_last_location1"),
                    "y", home ? x.get("L_xiaoqu_location2") : g(u, "L_last_location2")));
            return res("1", "发布成功") + tag("count", "1") + "<want>" + tag("L_ID", id) + "</want>";
        case "del":
            Map<String, String> w = byId(wants, "L_ID", p("wantid"));
            if (w == null || !w.get("L_r_ID").equals(u.get("L_ID"))) return res("0", "删除失败");
            wants.remove(w);
            return res("1", "删除成功");
        case "list":
            double lon = num(p("location1")), lat = num(p("location2"));
            for (int i = wants.size() - 1; i >= 0; i--) {
                Map<String, String> o = wants.get(i);
                String by = o.get("L_r_ID");
                if ((p("wanttypeid").isEmpty() || p("wanttypeid").equals(o.get("L_type")))
                        && (t.equals("1") || t.equals("2") ? distance(lon, lat, num(o.get("x")), num(o.get("y"))) <= NEAR
                        : t.equals("3") ? friends.contains(u.get("L_ID") + "|" + by)
                        : t.equals("4") ? by.equals(p("userid"))
                        : t.equals("5") && !p("xiaoquid").isEmpty() && o.get("xq").equals(p("xiaoquid")))) {
                    Map<String, String> v = new HashMap<>(o), poster = user(by), type = byId(types, "id", o.get("L_type"));
                    Set<String> responders = new HashSet<>();
                    for (Map<String, String> c : chats) {
                        if (o.get("L_ID").equals(c.get("wantid")) && !c.get("from").equals(by)) responders.add(c.get("from"));
                    }
                    v.putAll(rec("L_nickname", nick(poster), "L_photo", g(poster, "L_photo"), "L_sex", g(poster, "L_sex"),
                            "L_xiaoqu", g(byId(xiaoqus, "L_ID", o.get("xq")), "L_xiaoqu"),
                            "L_focus_count", String.valueOf(responders.size()), "L_wanttype_name", g(type, "name"),
                            "L_wanttype_photo", g(type, "pic")));
                    l.add(v);
                }
            }
            return items(l, "want", "L_ID L_content L_createtime L_type L_r_ID L_nickname L_photo L_sex L_xiaoqu L_focus_count"
                    + " L_wanttype_name L_wanttype_photo", 20);
        default:
            return res("0", "未知的请求");
        }
    }

    static String chat(String m, String t, Map<String, String> u) {
        String me = u.get("L_ID"), to = p("touserid");
        long since = p("lasttime").isEmpty() ? Long.MAX_VALUE : since(p("lasttime"));
        LinkedHashMap<String, Map<String, String>> rows = new LinkedHashMap<>();
        List<Map<String, String>> l = new ArrayList<>();
        switch (m) {
        case "add":
            Map<String, String> other = user(to);
            if (other == null) return res("0", "用户不存在");
            if (blacks.contains(to + "|" + me)) return res("0", "对方已把你加入黑名单");
            boolean hi = t.equals("3");
            chats.add(rec("L_ID", id(), "from", me, "to", other.get("L_ID"), "L_content", hi ? nick(u) + "向你打招呼" : p("content"),
                    "L_dataType", hi || p("datatype").isEmpty() ? "1" : p("datatype"), "wantid", t.equals("2") ? p("wantid") : "",
                    "t", String.valueOf(now), "L_createtime", time(now)));
            return res("1", hi ? "打招呼成功" : "发送成功");
        case "list":
            if (t.equals("3")) {
                for (Map<String, String> c : chats) {
                    if (!p("wantid").isEmpty() && c.get("wantid").equals(p("wantid")) && !c.get("from").equals(me)) {
                        rows.remove(c.get("from"));
                        rows.put(c.get("from"), c);
                    }
                }
                for (Map<String, String> c : rows.values()) {
                    Map<String, String> by = user(c.get("from"));
                    l.add(0, rec("datalistL_r_ID1", c.get("from"), "datalistL_other_ID", c.get("from"),
                            "datalistL_other_nickname", nick(by), "datalistL_nickname", nick(by),
                            "datalistL_other_sex", g(by, "L_sex"), "datalistL_other_photo", g(by, "L_photo"),
                            "datalistL_content", c.get("L_content"), "datalistL_createtime", c.get("L_createtime")));
                }
                return items(l, "chat", "datalistL_r_ID1 datalistL_other_ID datalistL_other_nickname datalistL_nickname"
                        + " datalistL_other_sex datalistL_other_photo datalistL_content datalistL_createtime", 20);
            }
            Map<String, Integer> unread = new HashMap<>();
            int news = 0;
            for (Map<String, String> c : chats) {
                String with = c.get("from").equals(me) ? c.get("to") : c.get("from");
                if (!c.containsKey("x" + me) && (c.get("from").equals(me) || c.get("to").equals(me))) {
                    rows.remove(with);
                    rows.put(with, c);
                    if (c.get("to").equals(me) && !c.containsKey("read")) unread.merge(with, 1, Integer::sum);
                    if (with.equals(to)) l.add(row(c, me));
                    if (with.equals(to) && c.get("to").equals(me) && Long.parseLong(c.get("t")) > since) news++;
                    if (with.equals(to) && c.get("to").equals(me) && t.equals("2")) c.put("read", "1");
                }
            }
            if (t.equals("2")) {
                int size = num(p("pagesize"), 20), end = l.size() - num(p("page"), 0) * size;
                StringBuilder sb = new StringBuilder(res("1", "获取成功")).append(tag("count", String.valueOf(l.size())))
                        .append(tag("newtime", newtime())).append(tag("newcount", String.valueOf(news)));
                for (Map<String, String> c : end > 0 ? l.subList(Math.max(0, end - size), end) : l.subList(0, 0)) {
                    sb.append("<chat>").append(tags(c, CHAT)).append("</chat>");
                }
                return sb.toString();
            }
            l.clear();
            for (Map.Entry<String, Map<String, String>> e : rows.entrySet()) {
                Map<String, String> r = row(e.getValue(), me);
                r.put("L_r_ID1", e.getKey());
                r.put("newCounttouser", String.valueOf(unread.getOrDefault(e.getKey(), 0)));
                l.add(0, r);
            }
            return items(l, "chat", CHAT + " newCounttouser", 20);
        case "newlist":
            for (int i = chats.size() - 1; i >= 0; i--) {
                Map<String, String> c = chats.get(i);
                if (c.get("to").equals(me) && !c.containsKey("x" + me) && !c.get("from").equals(to)
                        && Long.parseLong(c.get("t")) > since) {
                    l.add(row(c, me));
                }
            }
            return items(l, "chat", CHAT, 20);
        case "del":
        case "delall":
            int hidden = 0;
            for (Map<String, String> c : chats) {
                if (m.equals("del") ? c.get("L_ID").equals(p("chatid")) && (c.get("from").equals(me) || c.get("to").equals(me))
                        : c.get("from").equals(me) && c.get("to").equals(to) || c.get("from").equals(to) && c.get("to").equals(me)) {
                    c.put("x" + me, "1");
                    hidden++;
                }
            }
            return m.equals("del") && hidden == 0 ? res("0", "消息不存在") : res("1", "删除成功");
        default:
            return res("0", "未知的请求");
        }
    }

    static Map<String, String> row(Map<String, String> c, String me) {
        Map<String, String> r = new HashMap<>(c), from = user(c.get("from")), other = user(c.get("from").equals(me) ? c.get("to") : c.get("from"));
        r.putAll(rec("L_r_ID1", c.get("from"), "L_r_ID2", c.get("to"), "L_r_ID1_nickname", nick(from),
                "L_other_ID", g(other, "L_ID"), "L_other_nickname", nick(other), "L_other_photo", g(other, "L_photo"),
                "L_other_sex", g(other, "L_sex")));
        return r;
    }

    static String friend(String t, Map<String, String> u) {
        Map<String, String> o = user(p("touserid"));
        if (o == null) return res("0", "用户不存在");
        String a = u.get("L_ID"), b = o.get("L_ID");
        switch (t) {
        case "1":
            if (friends.contains(a + "|" + b)) return res("0", "你们已经是好友了");
            if (blacks.contains(b + "|" + a)) return res("0", "对方拒绝了你的好友请求");
            requests.add(a + "|" + b);
            notice(b, "1", a);
            return res("1", "好友请求已发送");
        case "2":
            friends.removeAll(Arrays.asList(a + "|" + b, b + "|" + a));
            return res("1", "已解除好友关系");
        case "3":
            if (!requests.remove(b + "|" + a)) return res("0", "好友请求已失效");
            friends.addAll(Arrays.asList(a + "|" + b, b + "|" + a));
            notice(b, "2", a);
            return res("1", "已添加为好友");
        case "4":
            requests.remove(b + "|" + a);
            return res("1", "已拒绝好友请求");
        case "5":
            blacks.add(a + "|" + b);
            friends.removeAll(Arrays.asList(a + "|" + b, b + "|" + a));
            requests.removeAll(Arrays.asList(a + "|" + b, b + "|" + a));
            return res("1", "已加入黑名单");
        case "6":
            blacks.remove(a + "|" + b);
            return res("1", "已移出黑名单");
        default:
            return res("0", "未知的请求");
        }
    }

    static void notice(String owner, String type, String from) {
        notices.add(rec("L_ID", id(), "owner", owner, "L_type", type, "from", from, "t", String.valueOf(now), "L_createtime", time(now)));
    }

    static String message(String m, Map<String, String> u) {
        String me = u.get("L_ID");
        long since = m.equals("newlist") ? since(p("lasttime")) : Long.MIN_VALUE;
        List<Map<String, String>> l = new ArrayList<>();
        if (m.equals("del") || m.equals("delall")) {
            boolean gone = notices.removeIf(n -> n.get("owner").equals(me) && (m.equals("delall") || n.get("L_ID").equals(p("messageid"))));
            return gone || m.equals("delall") ? res("1", "删除成功") : res("0", "通知不存在");
        }
        for (int i = notices.size() - 1; i >= 0; i--) {
            Map<String, String> n = notices.get(i), from = user(n.get("from"));
            if (n.get("owner").equals(me) && Long.parseLong(n.get("t")) > since) {
                Map<String, String> v = new HashMap<>(n);
                v.putAll(rec("L_r_ID1", n.get("from"), "L_r_nickname1", nick(from), "L_r_photo", g(from, "L_photo"),
                        "L_r_sex1", g(from, "L_sex")));
                l.add(v);
            }
        }
        return m.matches("list|newlist") ? items(l, "notice", NOTICE, 20) : res("0", "未知的请求");
    }

    static String shoucang(String t, Map<String, String> u) {
        String me = u.get("L_ID"), id = p("xiaoquid");
        if (byId(xiaoqus, "L_ID", id) == null) return res("0", "没有该小区");
        boolean has = stored(me).contains(id);
        if (t.equals("1")) {
            if (has) return res("0", "已经收藏过该小区");
            stores.add(rec("user", me, "xiaoqu", id, "time", time(now)));
            return res("1", "收藏成功");
        }
        if (!has) return res("0", "没有收藏该小区");
        stores.removeIf(s -> s.get("user").equals(me) && s.get("xiaoqu").equals(id));
        return res("1", "已取消收藏");
    }

    static String version() throws IOException {
        Properties v = new Properties();
        try (InputStream in = new FileInputStream(new File(FILES, "version.properties"))) {
            v.load(in);
        }
        if (v.getProperty("newversion").equals(p("version"))) v.setProperty("code", "0");
        return res("1", "") + tags(rec("code", v.getProperty("code"), "newversion", v.getProperty("newversion"),
                "url", v.getProperty("url"), "isupdate", v.getProperty("isupdate")), "code newversion url isupdate");
    }

    // Geocoder reply, CSV "status,accuracy,\"address\"": the city nearest to q=lat,lng.
    static String geocode() throws IOException {
        String[] q = p("q").split(",");
        String[] best = null;
        double d = Double.MAX_VALUE;
        for (String[] c : table("cities.txt")) {
            double cd = q.length == 2 ? distance(num(q[1]), num(q[0]), num(c[1]), num(c[2])) : Double.NaN;
            if (cd < d) {
                d = cd;
                best = c;
            }
        }
        // A real reverse geocoder returns the address at the point; this one returns only the
        // nearest city in cities.txt and its distance in km, so a point 3500 m from that city's
        // centre gives "(距市中心3.5公里)". Status 602 with an empty address comes back when q is not
        // two numbers, when either number does not parse (the distance is then NaN and never
        // wins), or when the table is empty.
        return best == null ? "602,0,\"\"" : String.format("200,4,\"中国%s市(距市中心%.1f公里)\"", best[0], d / 1000);
    }

    // Cell and wifi lookup: the mean position of the known cells (lac/cid) and BSSIDs in the request.
    static String locate(String json) throws IOException {
        Map<String, double[]> known = new HashMap<>();
        for (String[] f : table("towers.txt")) known.put(f[0].toLowerCase(), new double[] {num(f[1]), num(f[2])});
        double lon = 0, lat = 0;
        int n = 0;
        Matcher o = Pattern.compile("\\{[^{}]*\\}").matcher(json);
        while (o.find()) {
            String item = o.group(), mac = field(item, "mac_address");
            double[] at = known.get(mac != null ? mac.toLowerCase() : field(item, "location_area_code") + "/" + field(item, "cell_id"));
            if (at != null) {
                lon += at[0];
                lat += at[1];
                n++;
            }
        }
        // Each matching cell (keyed "lac/cid") or BSSID (matched in lower case) counts equally in
        // the mean, and accuracy is always 500, whereas a real cell/wifi lookup works out both
        // from its own data. When nothing in the request matches, the reply is "{}".
        return n == 0 ? "{}" : String.format("{\"location\":{\"latitude\":%.6f,\"longitude\":%.6f,\"accuracy\":500}}", lat / n, lon / n);
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static Map<String, String> view(Map<String, String> u) {
        Map<String, String> v = new HashMap<>(u), x = byId(xiaoqus, "L_ID", g(u, "xq")), w = null;
        for (Map<String, String> o : wants) {
            if (o.get("L_r_ID").equals(u.get("L_ID"))) w = o;
        }
        v.putAll(rec("L_xiaoqu_ID", g(x, "L_ID"), "L_xiaoqu", g(x, "L_xiaoqu"), "L_xiaoqu_location1", g(x, "L_xiaoqu_location1"),
                "L_xiaoqu_location2", g(x, "L_xiaoqu_location2"), "L_xiaoqu_photo", g(x, "L_xiaoqu_photo"),
                "L_xiaoqu_city", g(x, "L_city"), "L_newcode", g(x, "L_newcode"), "L_want_content", g(w, "L_content")));
        v.putIfAbsent("L_lastlogin", "1900-01-01 00:00:00");
        return v;
    }

    static Map<String, String> xq(Map<String, String> x) {
        int in = 0, st = 0;
        for (Map<String, String> o : users) {
            if (x.get("L_ID").equals(o.get("xq"))) in++;
        }
        for (Map<String, String> s : stores) {
            if (x.get("L_ID").equals(s.get("xiaoqu"))) st++;
        }
        Map<String, String> v = new HashMap<>(x);
        v.put("L_juzhu_count", String.valueOf(in));
        v.put("L_shoucang_count", String.valueOf(st));
        return v;
    }

    static List<Map<String, String>> near(double lon, double lat, String except) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> c : xiaoqus) {
            if (!c.get("L_ID").equals(except)
                    && distance(lon, lat, num(c.get("L_xiaoqu_location1")), num(c.get("L_xiaoqu_location2"))) <= NEAR) {
                l.add(xq(c));
            }
        }
        byDistance(l, lon, lat, "L_xiaoqu_location1", "L_xiaoqu_location2");
        return l;
    }

    static void byDistance(List<Map<String, String>> l, double lon, double lat, String x, String y) {
        if (!Double.isNaN(lon + lat)) l.sort(Comparator.comparingDouble(o -> distance(lon, lat, num(g(o, x)), num(g(o, y)))));
    }

    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static List<String> friends(String id) {
        List<String> l = new ArrayList<>();
        for (String f : friends) {
            if (f.startsWith(id + "|")) l.add(f);
        }
        return l;
    }

    static List<String> stored(String user) {
        List<String> l = new ArrayList<>();
        for (Map<String, String> s : stores) {
            if (s.get("user").equals(user)) l.add(s.get("xiaoqu"));
        }
        return l;
    }

    static String items(List<Map<String, String>> l, String root, String keys, int size) {
        StringBuilder sb = new StringBuilder(res("1", "获取成功")).append(tag("count", String.valueOf(l.size())))
                .append(tag("newtime", newtime()));
        int from = Math.min(l.size(), num(p("page"), 0) * num(p("pagesize"), size));
        for (Map<String, String> r : l.subList(from, Math.min(l.size(), from + num(p("pagesize"), size)))) {
            sb.append('<').append(root).append('>').append(tags(r, keys)).append("</").append(root).append('>');
        }
        return sb.toString();
    }

    static String res(String result, String message) {
        return tag("result", result) + tag("message", message);
    }

    static String tags(Map<String, String> r, String keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys.split(" ")) sb.append(tag(k, g(r, k)));
        return sb.toString();
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    static Map<String, String> rec(String... kv) {
        Map<String, String> r = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return r;
    }

    static Map<String, String> byId(List<Map<String, String>> l, String key, String value) {
        for (Map<String, String> r : l) {
            if (r.get(key).equals(value)) return r;
        }
        return null;
    }

    static Map<String, String> user(String id) {
        for (Map<String, String> u : users) {
            if (u.get("L_ID").equals(id) || u.get("L_userID").equals(id)) return u;
        }
        return null;
    }

    static String nick(Map<String, String> u) {
        return g(u, "L_nickname").isEmpty() ? g(u, "L_name") : u.get("L_nickname");
    }

    static String g(Map<String, String> r, String k) {
        return r == null || r.get(k) == null ? "" : r.get(k);
    }

    static String p(String k) {
        String v = P.get(k);
        return v == null || v.equals("null") ? "" : v;
    }

    static boolean sameCity(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.startsWith(b) || b.startsWith(a);
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    static int num(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    static String id() {
        return String.valueOf(++seq);
    }

    static String time(long t) {
        return TIME.format(new Date(t));
    }

    // newtime keeps milliseconds so that the lasttime echoed back splits events within one second.
    static String newtime() {
        return time(now) + String.format(".%03d", now % 1000);
    }

    static long since(String s) {
        try {
            return TIME.parse(s).getTime() + (s.length() > 20 ? Integer.parseInt(s.substring(20)) : 0);
        } catch (Exception e) {
            return 0;
        }
    }

    static void parse(String q) throws IOException {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            P.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    static List<String[]> table(String name) throws IOException {
        List<String[]> l = new ArrayList<>();
        for (String line : Files.readAllLines(new File(FILES, name).toPath(), UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) l.add(line.split(","));
        }
        return l;
    }

    static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) image.setRGB(i % 64, i / 64, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }
}
