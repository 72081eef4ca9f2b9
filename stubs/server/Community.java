/*
 * Part of the server stand-in (see KeyboardServer): friends and friend requests, ignores, profiles,
 * chat messages of public rooms and private chats (with voice, pictures and songs as files), the
 * friend list the background poll reads, and the news board.
 */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Community {

    /** A friendship (accepted) or a pending request from one user to another, with its greeting. */
    public static final class Friendship {
        public final long from;
        public final long to;
        public final long id;
        public final String greeting;
        public boolean accepted;

        Friendship(long from, long to, long id, String greeting) {
            this.from = from;
            this.to = to;
            this.id = id;
            this.greeting = greeting;
        }
    }

    /** A message of a public room (room = its code) or a private chat (room "", to = the receiver). */
    public static final class Message {
        public final long id;
        public final String room;
        public final long from;
        public final long to;
        public final String name;
        public final String text;
        public final String date;
        public final String time;
        public final int days;
        public boolean read;

        Message(long id, String room, long from, long to, String name, String text, int days) {
            this.id = id;
            this.room = room;
            this.from = from;
            this.to = to;
            this.name = name;
            this.text = text;
            this.days = days;
            Date now = new Date();
            date = new SimpleDateFormat("yyyy-MM-dd").format(now);
            time = new SimpleDateFormat("HH:mm").format(now);
        }
    }

    /** What a user uploaded with profileupload. */
    public static final class Profile {
        public String about = "";
        public String country = "xx";
        public int lessons = -1;
    }

    private final KeyboardServer server;
    public final List<Friendship> friendships = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<Long, Profile> profiles = new HashMap<>();
    /** Client version each user was last seen with. */
    private final Map<Long, Integer> versions = new HashMap<>();
    /** News board items, newest first. */
    private final List<String> news = new ArrayList<>();
    private final Random random = new Random();
    private long nextId = 1;

    Community(KeyboardServer server) {
        this.server = server;
        server.on("friendcheck", this::friendCheck);
        server.on("friendrequest", this::friendRequest);
        server.on("friendaccept", this::friendAccept);
        server.on("frienddelete", this::friendDelete);
        server.on("friendlist", this::friendList);
        server.on("ignoreadd", this::ignoreAdd);
        server.on("ignoreremove", this::ignoreRemove);
        server.on("profiledownload", this::profileDownload);
        server.on("profileupload", this::profileUpload);
        server.on("chatload", this::chatLoad);
        server.on("chatsend", this::chatSend);
        server.on("getnews", this::getNews);
    }

    /** Puts an item on top of the news board. */
    public synchronized void addNews(String item) {
        news.add(0, item);
    }

    /** The account a request speaks for (noting its client version), else null. */
    private Accounts.User user(KeyboardServer.Request r) {
        Accounts.User u = server.accounts.authorised(r);
        if (u != null && r.getLong("ver") > 0) versions.put(u.id, (int) r.getLong("ver"));
        return u;
    }

    private Friendship between(long a, long b) {
        for (Friendship f : friendships) if ((f.from == a && f.to == b) || (f.from == b && f.to == a)) return f;
        return null;
    }

    private static boolean ignores(Accounts.User u, long id) {
        for (String[] i : u.ignores) if (i[1].equals("" + id)) return true;
        return false;
    }

    /** Why u may not ask cid2 to be friends, or null; "" = already asked or friends. */
    private String requestRefused(Accounts.User u, KeyboardServer.Request r) {
        Accounts.User them = server.accounts.users.get(r.getLong("cid2"));
        if (u == null) return "Please log in first.";
        if (them == null) return "This user does not exist.";
        if (them == u) return "You cannot befriend yourself.";
        if (between(u.id, them.id) != null) return "";
        if (ignores(them, u.id)) return them.name + " does not accept friend requests from you.";
        return null;
    }

    private synchronized List<String> friendCheck(KeyboardServer.Request r) {
        String no = requestRefused(user(r), r);
        return no == null ? List.of("1") : no.isEmpty() ? List.of("-1") : List.of("0", no);
    }

    private synchronized List<String> friendRequest(KeyboardServer.Request r) {
        Accounts.User u = user(r);
        String no = requestRefused(u, r);
        if (no != null) return List.of(no.isEmpty() ? "-1" : no);
        String msg = r.get("msg").equals("null") ? "" : r.get("msg");
        friendships.add(new Friendship(u.id, r.getLong("cid2"), nextId++, msg));
        return List.of("1");
    }

    private synchronized List<String> friendAccept(KeyboardServer.Request r) {
        Accounts.User u = user(r);
        Friendship f = u == null ? null : between(u.id, r.getLong("cid2"));
        if (f == null || f.accepted || f.to != u.id) return List.of("There is no friend request from this user.");
        f.accepted = true;
        return List.of("1");
    }

    private synchronized List<String> friendDelete(KeyboardServer.Request r) {
        Accounts.User u = user(r);
        Friendship f = u == null ? null : between(u.id, r.getLong("cid2"));
        if (f == null) return List.of("You are not friends.");
        friendships.remove(f);
        return List.of("1");
    }

    /** Notice data (the newest song of the artists the user subscribes to, the newest public reply), then friends and requests to the user, each with the newest private message. */
    private synchronized List<String> friendList(KeyboardServer.Request r) {
        Accounts.User u = user(r);
        if (u == null) return List.of("0", "", "", "0", "0", "", "0", "0");
        Message reply = null;
        for (Message m : messages) {
            if (!m.room.isEmpty() && m.from != u.id && m.text.toLowerCase().contains("@" + u.name.toLowerCase())) reply = m;
        }
        List<long[]> order = new ArrayList<>();
        Map<Long, List<String>> entries = new HashMap<>();
        for (Friendship f : friendships) {
            long other = f.from == u.id ? f.to : f.from;
            if ((f.from != u.id && f.to != u.id) || (!f.accepted && f.to != u.id)) continue;
            Message last = null;
            int unread = 0;
            for (Message m : messages) {
                if (!m.room.isEmpty() || !((m.from == u.id && m.to == other) || (m.from == other && m.to == u.id))) continue;
                last = m;
                if (m.to == u.id && !m.read) unread++;
            }
            Accounts.User o = server.accounts.users.get(other);
            long lastId = !f.accepted ? f.id : last == null ? 0 : last.id;
            entries.put(other, List.of("" + other, o == null ? "?" : o.name, f.accepted ? "1" : "0", "" + (f.accepted && last != null ? last.from : 0),
                    "" + lastId, !f.accepted ? f.greeting : last == null ? "" : last.text, "" + (f.accepted ? unread : 0)));
            order.add(new long[] {lastId, other});
        }
        order.sort((a, b) -> Long.compare(a[0], b[0]));
        Charts.Song abo = server.charts.newest(u.subscriptions);
        List<String> out = new ArrayList<>(List.of(abo == null ? "0" : "" + abo.id, abo == null ? "" : abo.artist, abo == null ? "" : abo.title, "0",
                reply == null ? "0" : "" + reply.id, reply == null ? "" : reply.name, "0", "" + order.size()));
        for (long[] o : order) out.addAll(entries.get(o[1]));
        return out;
    }

    /** Friends with unread messages to the user and requests to the user: the envelopes of the sync. */
    synchronized int envelopes(long id) {
        int n = 0;
        for (Friendship f : friendships) {
            long other = f.from == id ? f.to : f.from;
            if (f.to == id && !f.accepted) n++;
            else if (f.accepted && (f.from == id || f.to == id) && messages.stream().anyMatch(m -> m.room.isEmpty() && m.from == other && m.to == id && !m.read)) n++;
        }
        return n;
    }

    private synchronized List<String> ignoreAdd(KeyboardServer.Request r) {
        Accounts.User u = user(r);
        if (u == null) return List.of("-1", "Please log in first.");
        if (!ignores(u, r.getLong("cid2")) || r.getLong("cid2") <= 0) u.ignores.add(new String[] {r.get("did2"), "" + r.getLong("cid2"), r.get("name2")});
        u.dataVersion++;
        return List.of("1");
    }

    private synchronized List<String> ignoreRemove(KeyboardServer.Request r) {
        Accounts.User u = user(r);
        if (u == null) return List.of("-1", "Please log in first.");
        long id = r.getLong("cid2");
        u.ignores.removeIf(i -> id > 0 ? i[1].equals("" + id) : i[0].equals(r.get("did2")));
        u.dataVersion++;
        return List.of("1");
    }

    private synchronized List<String> profileDownload(KeyboardServer.Request r) {
        Accounts.User u = server.accounts.users.get(r.getLong("cid"));
        if (u == null) return List.of();
        Profile p = profiles.getOrDefault(u.id, new Profile());
        // Rank among the users of the owner's country by likes, for an owner with likes.
        int likes = server.charts.likes(u.id), rank = likes > 0 ? 1 : 0;
        for (Accounts.User o : server.accounts.users.values()) {
            if (likes > 0 && server.charts.likes(o.id) > likes && profiles.getOrDefault(o.id, new Profile()).country.equals(p.country)) rank++;
        }
        return List.of("" + versions.getOrDefault(u.id, 0), "" + u.daysPlayed, "" + p.lessons, p.country, "" + likes, "" + server.accounts.subscribers(u.id),
                "" + u.levelPoints, "" + rank, p.about);
    }

    private synchronized List<String> profileUpload(KeyboardServer.Request r) {
        Accounts.User u = user(r);
        if (u == null) return List.of("-1", "Please log in first.");
        if (r.get("aboutme").length() > 500) return List.of("-1", "Text too long");
        Profile p = profiles.computeIfAbsent(u.id, id -> new Profile());
        p.about = r.get("aboutme");
        p.country = r.get("lang").isEmpty() ? "xx" : r.get("lang");
        p.lessons = (int) r.getLong("lm");
        u.daysPlayed = (int) r.getLong("dp");
        if (r.get("withpicture").equals("1") && r.file != null) server.files.put("profilepictures/" + u.id + ".jpg", r.file);
        u.dataVersion++;
        return List.of("1");
    }

    /** Whether u may read or write the chat with cid2: a login, and a friendship for private chats. */
    private String chatRefused(Accounts.User u, long friend) {
        if (friend <= 0) return null;
        if (u == null) return "Please log in first.";
        Friendship f = between(u.id, friend);
        return f == null || !f.accepted ? "You are not friends." : null;
    }

    private synchronized List<String> chatLoad(KeyboardServer.Request r) {
        Accounts.User u = user(r);
        long friend = r.getLong("cid2");
        String no = chatRefused(u, friend);
        if (no != null) return List.of("-1", no);
        List<String> out = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && out.size() < 10 * r.getLong("count"); i--) {
            Message m = messages.get(i);
            boolean mine = friend > 0 ? m.room.isEmpty() && ((m.from == u.id && m.to == friend) || (m.from == friend && m.to == u.id))
                    : friend == 0 && m.room.equals(r.get("room"));
            if (!mine) continue;
            if (friend > 0 && m.to == u.id) m.read = true;
            out.addAll(List.of("" + m.id, m.date, m.time, m.name, m.text, "" + m.from, "" + m.days, "0", "0", "0"));
        }
        return out;
    }

    private synchronized List<String> chatSend(KeyboardServer.Request r) {
        Accounts.User u = user(r);
        long friend = r.getLong("cid2");
        String type = r.get("type"), room = friend > 0 ? "" : r.get("room"), text = KeyboardServer.clean(r.get("msg")).trim();
        if (u == null) return List.of("-1", "Please log in first.");
        String no = chatRefused(u, friend);
        if (no != null) return List.of("-1", no);
        if (friend > 0 && ignores(server.accounts.users.get(friend), u.id)) return List.of("-1", "This user does not accept your messages.");
        if (friend <= 0 && room.isEmpty()) return List.of("-1", "There is no such chat.");
        if (type.equals("text") && text.isEmpty()) return List.of("-1", "Your message is empty.");
        if (!type.equals("text") && r.file == null) return List.of("-1", "The file is missing.");
        if ((type.equals("voice") || type.equals("picture")) && friend <= 0) return List.of("-1", "Only in private chats.");
        long id = nextId++;
        String key = Long.toHexString(random.nextLong() & 0xffffffffL);
        switch (type) {
            case "text":
                break;
            case "voice":
                server.files.put("privatevoice/v" + id + key, r.file);
                text = "[voice]v" + id + key;
                break;
            case "picture":
                server.files.put("privatefiles/p" + id + key, r.file);
                text = "[picture]p" + id + key;
                break;
            case "song":
                if (friend > 0) server.files.put("privatesongs/" + id + "-" + key + ".sav", r.file);
                else server.files.put("songs/" + id + ".sav", r.file);
                text = "[song]" + id + "-" + (friend > 0 ? key : "") + "|" + text;
                break;
            default:
                return List.of("-1", "Unknown message type.");
        }
        messages.add(new Message(id, room, u.id, Math.max(friend, 0), u.name, text, u.daysPlayed));
        return List.of("1");
    }

    private synchronized List<String> getNews(KeyboardServer.Request r) {
        return new ArrayList<>(news.subList(0, (int) Math.min(news.size(), r.getLong("count"))));
    }
}
