/*
 * Stand-in for the lobby server, for trying and testing the client; not the game's real server.
 * A plain in-memory server on the loopback address that speaks the lobby protocol over HTTP (one
 * POST a request) and over a socket (one writeUTF reply to each writeUTF request) at once.
 * Players register and log in, enter one room a game kind (4 tables of 2 seats for kind 13, of 4
 * for kind 20), take seats, chat, ask each other, and play rounds that end when a countdown runs
 * out. Run: java stubs/LobbyServer.java [httpPort socketPort], by default 85 and 84.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Executors;

public class LobbyServer {

    static class User {
        String uid, name, password;
        int avatar, gameId = 13, pos = -1, total;
        boolean computer, inRoom, ready, playing;
        Table table;
        final List<String> queue = new ArrayList<>();

        User(String uid, String name, String password) {
            this.uid = uid;
            this.name = name;
            this.password = password;
        }
    }

    static class Table {
        final int index;
        final User[] seats;
        boolean running;
        String starter;
        final Set<String> agreed = new HashSet<>();
        final Map<Integer, String> askers = new HashMap<>();

        Table(int index, int seatCount) {
            this.index = index;
            this.seats = new User[seatCount];
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, List<Table>> rooms = new HashMap<>();
    int nextUid = 10001;

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 85;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 84;
        LobbyServer server = new LobbyServer();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/servlet/server.ServerServlet", exchange -> {
            try {
                String header = exchange.getRequestHeaders().getFirst("autodata");
                byte[] body = header != null ? header.getBytes(StandardCharsets.ISO_8859_1) : exchange.getRequestBody().readAllBytes();
                byte[] reply = server.request(new User[1], decode(body)).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
                exchange.getResponseBody().write(reply);
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        ServerSocket sockets = new ServerSocket(socketPort, 50, loopback);
        System.out.println("lobby stand-in: http " + httpPort + ", socket " + socketPort);
        while (true) {
            Socket socket = sockets.accept();
            new Thread(() -> server.serve(socket)).start();
        }
    }

    /** One connection is one user; a drop without 10 leaves the user where they were. */
    void serve(Socket socket) {
        User[] holder = new User[1];
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                out.writeUTF(request(holder, in.readUTF()));
                out.flush();
            }
        } catch (IOException e) {
            // the connection ended
        }
    }

    /** Handles each '|' part of a request; the reply is the answers, then what was queued for the user. */
    synchronized String request(User[] holder, String text) {
        String[] parts = text.split("\\|", -1);
        List<String> replies = new ArrayList<>();
        if (code(parts[0]) == 27) {
            String answer = login(holder, parse(parts[0]));
            if (!answer.startsWith("27")) return answer;
            replies.add(answer);
        } else if (holder[0] == null) {
            Map<String, String> last = parse(parts[parts.length - 1]);
            User user = users.get(last.get("uid"));
            if (user == null || !user.password.equals(last.get("uiv"))) return "";
            holder[0] = user;
        }
        User user = holder[0];
        if (replies.isEmpty()) {
            for (String part : parts) handle(user, code(part), parse(part), replies);
        }
        if (replies.stream().anyMatch(m -> m.startsWith("3&"))) user.queue.removeIf(m -> m.startsWith("3&")); // older views
        replies.addAll(user.queue);
        user.queue.clear();
        return String.join("|", replies);
    }

    String login(User[] holder, Map<String, String> p) {
        String uid = p.getOrDefault("uid", ""), pass = p.getOrDefault("uiv", ""), name = clean(p.getOrDefault("uname", ""));
        User user;
        if (uid.isEmpty()) {
            if (name.isEmpty()) return "请输入用户名";
            if (byName(name) != null) return "用户名已被注册";
            user = new User(String.valueOf(nextUid++), name, pass);
            users.put(user.uid, user);
        } else {
            user = users.containsKey(uid) ? users.get(uid) : byName(uid);
            if (user == null || !user.password.equals(pass)) return "用户名或密码错误";
        }
        user.avatar = toInt(p.get("imgidx"));
        if (!"1".equals(p.get("prior"))) {
            // A fresh login starts over; prior=1 carries on where the dropped connection left off.
            leaveSeat(user);
            user.queue.clear();
        }
        holder[0] = user;
        return "27&uid=" + user.uid + "&uname=" + user.name + "&room=1";
    }

    void handle(User u, int code, Map<String, String> p, List<String> out) {
        Table t = u.table;
        switch (code) {
        case 3 -> {
            if (p.containsKey("gameid")) {
                int gameId = toInt(p.get("gameid"));
                if (gameId != u.gameId) leaveSeat(u);
                u.gameId = gameId;
            } else {
                leaveSeat(u);
            }
            u.inRoom = true;
            out.add(roomView(u));
            if (u.table != null && u.table.running) out.add(roundStart(u.table)); // back after a drop
            broadcastRoom(u);
        }
        case 5 -> takeSeat(u, toInt(p.get("tbid")) - u.gameId * 10, toInt(p.get("pos")), out);
        case 6 -> chat(u, clean(p.getOrDefault("text", "")), p.get("touid"));
        case 14 -> {
            if (t == null || t.running) return;
            u.ready = true;
            if (humans(t).stream().allMatch(x -> x.ready)) startRound(t);
            else for (User x : humans(t)) x.queue.add(tableView(t));
        }
        case 17, 18 -> {
            if (t == null) return;
            String label = code == 17 ? "和局" : "重开";
            if ("1".equals(p.get("req"))) {
                t.askers.put(code, u.uid);
                for (User x : humans(t)) {
                    if (x != u) x.queue.add(code + "&requid=" + u.uid + "&text=" + u.name + "请求" + label + "，同意吗？");
                }
            } else {
                User asker = users.get(p.getOrDefault("requid", t.askers.get(code)));
                if (asker != null) {
                    asker.queue.add(notice(u.name + ("1".equals(p.get("resp")) ? "同意了" : "拒绝了") + "您的" + label + "请求"));
                }
            }
        }
        case 20 -> {
            if (t == null || t.running) return;
            List<User> others = humans(t);
            others.remove(u);
            if (others.isEmpty()) {
                startRound(t);
                return;
            }
            t.starter = u.uid;
            t.agreed.clear();
            for (User x : others) x.queue.add("28&requid=" + u.uid + "&text=" + u.name + "请求现在开始，同意吗？");
        }
        case 28 -> {
            if (t == null || t.starter == null) return;
            User starter = users.get(t.starter);
            if (!"1".equals(p.get("resp"))) {
                t.starter = null;
                starter.queue.add(notice(u.name + "不同意现在开始"));
                starter.queue.add(roomView(starter));
                return;
            }
            t.agreed.add(u.uid);
            if (humans(t).stream().allMatch(x -> x == starter || t.agreed.contains(x.uid))) startRound(t);
        }
        case 25 -> {
            // This player's time ran out: they lose a point, the others win one.
            if (t == null || !t.running) return;
            t.running = false;
            StringJoiner scores = new StringJoiner(",");
            for (User x : t.seats) {
                int score = x == u ? -1 : 1;
                x.total += score;
                x.ready = x.computer;
                scores.add(x.name + "  " + score + "  " + x.total);
            }
            for (User x : humans(t)) x.queue.add("16&scores=" + scores);
        }
        case 10 -> {
            leaveSeat(u);
            u.inRoom = false;
            broadcastRoom(u);
        }
        default -> {
            // 8 and the empty string are heartbeats: only the queue goes back.
        }
        }
    }

    void takeSeat(User u, int index, int pos, List<String> out) {
        List<Table> tables = room(u.gameId);
        if (index >= 0 && index < tables.size() && pos >= 0 && pos < tables.get(index).seats.length) {
            Table t = tables.get(index);
            User seated = t.seats[pos];
            if (t.running || (seated != null && !seated.computer)) {
                out.add(notice("这个座位已经有人了"));
            } else {
                leaveSeat(u);
                t.seats[pos] = u;
                u.table = t;
                u.pos = pos;
                broadcastRoom(u);
            }
        }
        out.add(roomView(u));
    }

    void chat(User u, String text, String toUid) {
        String message = "6&uid=" + u.uid + "&uname=" + u.name + "&text=" + text;
        if (toUid != null) {
            User to = users.get(toUid);
            if (to != null) to.queue.add(message + "&priv=1");
        } else if (u.table != null) {
            for (User x : humans(u.table)) if (x != u) x.queue.add(message);
        } else {
            for (User x : users.values()) if (x != u && x.inRoom && x.gameId == u.gameId) x.queue.add(message);
        }
    }

    /** Computer players take the free seats and every human at the table gets the round. */
    void startRound(Table t) {
        for (int i = 0; i < t.seats.length; i++) {
            if (t.seats[i] == null) {
                User computer = new User("0", "电脑", "");
                computer.computer = true;
                computer.table = t;
                computer.pos = i;
                t.seats[i] = computer;
            }
        }
        t.running = true;
        t.starter = null;
        for (User x : humans(t)) {
            x.ready = false;
            x.playing = true;
            x.queue.add(roundStart(t));
        }
        broadcastRoom(humans(t).get(0));
    }

    String roundStart(Table t) {
        StringJoiner names = new StringJoiner(","), heads = new StringJoiner(",");
        for (User x : t.seats) {
            names.add(x.name);
            heads.add(String.valueOf(x.avatar));
        }
        return "15&names=" + names + "&heads=" + heads;
    }

    /** Frees the user's seat; a running round ends for the others with a prompt. */
    void leaveSeat(User u) {
        Table t = u.table;
        if (t == null) return;
        t.seats[u.pos] = null;
        u.table = null;
        u.pos = -1;
        u.ready = false;
        u.playing = false;
        if (t.running) {
            t.running = false;
            for (User x : humans(t)) x.queue.add("11&text=" + u.name + "离开了，本局结束。回到房间吗？");
        }
        if (humans(t).isEmpty()) {
            for (int i = 0; i < t.seats.length; i++) t.seats[i] = null;
        }
    }

    List<Table> room(int gameId) {
        return rooms.computeIfAbsent(gameId, g -> {
            List<Table> tables = new ArrayList<>();
            for (int i = 0; i < 4; i++) tables.add(new Table(i, g == 20 ? 4 : 2));
            return tables;
        });
    }

    List<User> humans(Table t) {
        List<User> list = new ArrayList<>();
        for (User x : t.seats) if (x != null && !x.computer) list.add(x);
        return list;
    }

    String roomView(User u) {
        List<Table> tables = room(u.gameId);
        StringJoiner ids = new StringJoiner(","), names = new StringJoiner(","), levels = new StringJoiner(",");
        boolean full = true;
        for (Table t : tables) {
            for (User x : t.seats) {
                full &= x != null;
                ids.add(x == null ? "" : x.uid);
                names.add(x == null ? "" : x.name);
                levels.add(x == null ? "" : x.computer ? "-" : String.valueOf(1 + Math.max(0, x.total) / 10));
            }
        }
        long online = users.values().stream().filter(x -> x.inRoom && x.gameId == u.gameId).count();
        int seat = u.table == null ? -1 : u.table.index * u.table.seats.length + u.pos;
        return "3&room=1&offset=" + u.gameId * 10 + "&tables=" + tables.size() + "&full=" + (full ? 1 : 0)
                + "&hint=" + online + "人在线&ids=" + ids + "&names=" + names + "&levels=" + levels + "&seat=" + seat;
    }

    /** The room view to everyone else in the room who is not in a round. */
    void broadcastRoom(User u) {
        for (User x : users.values()) {
            if (x != u && x.inRoom && x.gameId == u.gameId && !x.playing) {
                x.queue.removeIf(m -> m.startsWith("3&"));
                x.queue.add(roomView(x));
            }
        }
    }

    String tableView(Table t) {
        StringJoiner names = new StringJoiner(","), heads = new StringJoiner(","), ready = new StringJoiner(",");
        for (User x : t.seats) {
            names.add(x == null ? "" : x.name);
            heads.add(x == null ? "-1" : String.valueOf(x.avatar));
            ready.add(x != null && x.ready ? "1" : "0");
        }
        return "20&names=" + names + "&heads=" + heads + "&ready=" + ready;
    }

    User byName(String name) {
        for (User x : users.values()) if (x.name.equals(name)) return x;
        return null;
    }

    static String notice(String text) {
        return "12&title=服务消息&text=" + text;
    }

    /** Takes out the characters that frame a message. */
    static String clean(String text) {
        return text.replaceAll("[|&,=]", " ");
    }

    static int code(String part) {
        int amp = part.indexOf('&');
        return toInt(amp < 0 ? part : part.substring(0, amp));
    }

    static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Map<String, String> parse(String part) {
        Map<String, String> values = new HashMap<>();
        for (String pair : part.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return values;
    }

    /** Reads the client's %XX form back into text. */
    static String decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '%' && i + 2 < data.length) {
                out.write(Integer.parseInt(new String(data, i + 1, 2, StandardCharsets.ISO_8859_1), 16));
                i += 2;
            } else {
                out.write(data[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
