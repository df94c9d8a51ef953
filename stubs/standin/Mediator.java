/*
 * Stand-in for the product's mediator server (Common.P2PServerStart + "/P2Pserver", called through
 * mediator.SendCmd): the product's own server can't be had here. Written from the client's calls
 * (SendCmd, PeriodicTask, Commands, Peer_Connection, UDP, HTTP, P2PService, MainActivity,
 * ServicesActivity, P2pFirebaseMessagingService).
 *
 * Each request is "userid=U&password=<md5 hex of the password>&<name>=<value>&..." in a GET query or
 * a POST form body (SendCmd posts it), and the reply is one line of text. A user or password that
 * doesn't match the users file gets "403 Forbidden". Who is online (seen within ONLINE_MILLIS), since
 * when, platform, version, push token, last location, the links asked for and their states live in
 * memory while it runs; the push messages it would send to a user's token are queued for whatever
 * plays the push service (StandIns.takePushes).
 *
 * Users file, written by the run or test: one user a line, "<user> <password> <group>[,<group>...]",
 * separated by blanks; empty lines and lines starting with '#' are skipped. Example:
 *   alice secret1 team,family
 *   bob secret2 team
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Mediator implements HttpHandler {
    static final long ONLINE_MILLIS = 5 * 60 * 1000;

    static class User {
        String name, md5, os = "", sw = "", token, location;
        List<String> groups;
        long lastSeen, since, activity;
    }

    /** One link asked for by want2connect2: "from" asks, "to" is asked. */
    static class Conn {
        String key, from, to, group, fromIP, fromPort, fromLocal, toIP, toPort, toLocal;
        int options, fromState, toState;
        boolean delivered, accepted, rejected, disconnected;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Conn> conns = new HashMap<>();
    private final Map<String, List<String>> pushes = new HashMap<>();
    private final String base, stun;
    private final SecureRandom random = new SecureRandom();

    Mediator(File usersFile, String base, String stun) throws IOException {
        this.base = base;
        this.stun = stun;
        for (String line : Files.readAllLines(usersFile.toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2 || f[0].startsWith("#"))
                continue;
            User u = new User();
            u.name = f[0];
            u.md5 = md5(f[1]);
            u.groups = f.length > 2 ? Arrays.asList(f[2].split(",")) : new ArrayList<>();
            users.put(u.name, u);
        }
    }

    /** As common.String2MD5hash: lowercase hex of the MD5 of the ISO-8859-1 bytes. */
    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized List<String> takePushes(String token) {
        List<String> l = pushes.remove(token);
        return l != null ? l : new ArrayList<>();
    }

    private void push(User u, String msg) {
        if (u != null && u.token != null) {
            pushes.computeIfAbsent(u.token, k -> new ArrayList<>()).add(msg);
            System.out.println("standin mediator: push to " + u.name + ": " + msg);
        }
    }

    private boolean online(User u) {
        return u.lastSeen > 0 && System.currentTimeMillis() - u.lastSeen < ONLINE_MILLIS;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        // as a servlet's parameters: the query's, then a form body's (SendCmd posts its request)
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!form.isEmpty())
            raw = raw == null ? form : raw + "&" + form;
        for (String kv : raw != null ? raw.split("&") : new String[0]) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        String reply;
        int code = 200;
        synchronized (this) {
            User u = users.get(first(q, "userid"));
            if (u == null || !u.md5.equalsIgnoreCase(first(q, "password"))) {
                code = 403;
                reply = "Forbidden";
            } else {
                long now = System.currentTimeMillis();
                if (!online(u))
                    u.since = now;
                u.lastSeen = now;
                q.remove("userid");
                q.remove("password");
                String name = q.isEmpty() ? "" : q.keySet().iterator().next();
                reply = answer(u, name, q.getOrDefault(name, new ArrayList<>()));
            }
        }
        byte[] b = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static String first(Map<String, List<String>> q, String name) {
        List<String> l = q.get(name);
        return l == null || l.isEmpty() ? "" : l.get(0);
    }

    private static String arg(List<String> v, int i) {
        return i < v.size() ? v.get(i) : "";
    }

    private String answer(User u, String name, List<String> v) {
        long now = System.currentTimeMillis();
        Conn c;
        switch (name) {
            case "options": // platform, version, -1, push token
                u.os = arg(v, 0);
                u.sw = arg(v, 1);
                if (v.size() > 3)
                    u.token = v.get(3);
                u.activity = now;
                return "status=1,options=0,server=" + base + ",stun1=" + stun + ",stun2=" + stun;
            case "getstun":
                return stun;
            case "getgroups":
                return String.join(",", u.groups);
            case "getusers":
            case "getonlineusers":
                List<String> l = new ArrayList<>();
                if (u.groups.contains(arg(v, 0)))
                    for (User o : users.values())
                        if (o != u && o.groups.contains(arg(v, 0)) && (name.equals("getusers") || online(o)))
                            l.add(o.name);
                return String.join(",", l);
            case "getsinceonline":
            case "getsinceoffline": // date,time,platform,activity date,activity time[,location]
                User o = users.get(arg(v, 0));
                String key = name.substring(3);
                if (o == null || o.lastSeen == 0)
                    return key + "=-";
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
                return key + "=" + f.format(new Date(online(o) ? o.since : o.lastSeen)) + "," + o.os + ","
                        + f.format(new Date(o.activity)) + (o.location != null ? "," + o.location : "");
            case "setsactivitytime":
                u.activity = now;
                return "state=ok";
            case "setlocation": // lat-lng;accuracy;time;provider
                u.location = arg(v, 0);
                return "state=ok";
            case "getLocation": // peer, provider: P2pFirebaseMessagingService takes the provider
                push(users.get(arg(v, 0)), "getLocation=" + arg(v, 1));
                return "state=ok";
            case "want2connect2": // peer, public ip, public port, group, con_options, local addresses
                User t = users.get(arg(v, 0));
                String group = arg(v, 3);
                if (t == null || t == u || !t.groups.contains(group) || !u.groups.contains(group))
                    return "state=deny," + arg(v, 0) + " is no peer of group " + group;
                push(t, "wake");
                if (!online(t))
                    return "state=offline";
                c = new Conn();
                c.key = String.format("%016x", random.nextLong());
                c.from = u.name;
                c.to = t.name;
                c.group = group;
                c.fromIP = arg(v, 1);
                c.fromPort = arg(v, 2);
                c.options = Integer.parseInt(arg(v, 4));
                c.fromLocal = arg(v, 5);
                conns.put(c.key, c);
                return "state=ok=" + c.key + "=" + t.os + "=" + t.sw;
            case "connstate":
                if (v.size() < 4) { // 0: an incoming request for this user, once
                    for (Conn r : conns.values())
                        if (r.to.equals(u.name) && !r.delivered && !r.accepted && !r.rejected && !r.disconnected) {
                            r.delivered = true;
                            User from = users.get(r.from);
                            return "requireconnect=" + r.from + "," + r.fromIP + "," + r.fromPort + "," + r.key + ","
                                    + r.group + "," + r.options + "," + r.fromLocal + "," + from.os + "," + from.sw;
                        }
                    return "state=idle";
                }
                c = conns.get(arg(v, 3)); // state, public ip, public port, key
                if (c == null)
                    return "state=unknown";
                if (c.from.equals(u.name)) {
                    c.fromState = Integer.parseInt(arg(v, 0));
                    c.fromIP = arg(v, 1);
                    c.fromPort = arg(v, 2);
                } else {
                    c.toState = Integer.parseInt(arg(v, 0));
                    c.toIP = arg(v, 1);
                    c.toPort = arg(v, 2);
                }
                if (c.disconnected)
                    return "disconnected=" + c.key;
                if (c.from.equals(u.name) && c.rejected)
                    return "rejected=" + c.to + "," + c.key;
                if (c.from.equals(u.name) && c.accepted)
                    return "confirmed=" + c.to + "," + c.toIP + "," + c.toPort + "," + c.key + "," + c.toLocal;
                return "state=" + arg(v, 0);
            case "accept": // peer, key, public ip, public port, local addresses
                c = conns.get(arg(v, 1));
                if (c == null || !c.to.equals(u.name) || !c.from.equals(arg(v, 0)))
                    return "state=unknown";
                c.accepted = true;
                c.toIP = arg(v, 2);
                c.toPort = arg(v, 3);
                c.toLocal = arg(v, 4);
                push(users.get(c.from), "wake");
                if ((c.options & 0xff) == 2) // relay only: the called side learns the relay by push
                    push(u, "connecthttp=" + c.from + "&" + base);
                return "accepted=" + c.key;
            case "reject": // key, peer
                c = conns.get(arg(v, 0));
                if (c == null || !c.to.equals(u.name))
                    return "state=unknown";
                c.rejected = true;
                push(users.get(c.from), "wake");
                return "rejected=" + c.key;
            case "busy": // peer, key
                push(users.get(arg(v, 0)), "busy=" + u.name);
                return "busy=" + arg(v, 0);
            case "connected": // key, con_options
            case "newConnection": // peer, con_options, key, relay URL
                c = conns.get(arg(v, name.equals("connected") ? 0 : 2));
                if (c == null)
                    return "state=unknown";
                c.options = Integer.parseInt(arg(v, 1));
                if (name.equals("newConnection"))
                    push(users.get(arg(v, 0)), "connecthttp=" + u.name + "&" + arg(v, 3));
                return "state=ok";
            case "disconnect": // key, 0 or -1
                c = conns.get(arg(v, 0));
                if (c != null && !c.disconnected)
                    disconnect(c, u);
                return "disconnected=" + arg(v, 0);
            case "disconnectall":
                int n = 0;
                for (Conn r : conns.values())
                    if ((r.from.equals(u.name) || r.to.equals(u.name)) && !r.disconnected && !r.rejected) {
                        disconnect(r, u);
                        n++;
                    }
                return "disconnected=" + n;
            default:
                return "error=unknown request " + name;
        }
    }

    private void disconnect(Conn c, User u) {
        c.disconnected = true;
        push(users.get(c.from.equals(u.name) ? c.to : c.from), "disconnect=" + u.name);
    }
}
