/*
 * Part of the server stand-in (see KeyboardServer): accounts, log in, password reset and repair,
 * user names and e-mail addresses (renameuser), and the account sync (downloadachievements) in its
 * full positional form.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Accounts {

    /** One account, with the values the sync sends back. */
    public static final class User {
        public final long id;
        public String name;
        public String npw;
        public String h;
        public String email = "";
        public String device;
        public int gold;
        public int levelPoints;
        public int daysPlayed;
        public int dataVersion = 1;
        public int lastRewardDay;
        public int lessonPoints;
        public int lessonStars;
        /** Favourites in their order: chartId, artist, title, country, author id, cover, hdfile. */
        public final List<String[]> favourites = new ArrayList<>();
        /** Ignored users: device id, chat id, name. */
        public final List<String[]> ignores = new ArrayList<>();
        public final List<Integer> unlocks = new ArrayList<>();
        public final Map<Integer, Integer> lessons = new TreeMap<>();
        public final List<Long> subscriptions = new ArrayList<>();
        /** The counters the last sync sent (envelopes, new likes, likes, subscribers, songs); a change is new data. */
        List<String> counts;

        public User(long id, String name, String npw) {
            this.id = id;
            this.name = name;
            this.npw = npw;
        }
    }

    public final Map<Long, User> users = new TreeMap<>();
    /** Password reset requests the server could not mail: "name|address". */
    public final List<String> resetMails = new ArrayList<>();
    private final KeyboardServer server;

    Accounts(KeyboardServer server) {
        this.server = server;
        server.on("freeuser", this::freeUser);
        server.on("createaccount", this::createAccount);
        server.on("login", this::login);
        server.on("downloadachievements", this::sync);
        server.on("passwordreset", this::passwordReset);
        server.on("getusername", r -> {
            User u = users.get(r.getLong("cid"));
            return u == null ? List.of() : List.of(u.name);
        });
        server.on("repairpassword", r -> List.of(authorised(r) == null ? "repair" : "ok"));
        server.on("renameuser", this::rename);
    }

    /** Today's server day, the counter the sync and the reward claims share. */
    public static int today() {
        return (int) (System.currentTimeMillis() / 86_400_000L);
    }

    public synchronized User byName(String name) {
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    /** The account a request speaks for: cid with its id-based password hash, else null. */
    public synchronized User authorised(KeyboardServer.Request r) {
        User u = users.get(r.getLong("cid"));
        return u != null && u.npw.equals(r.get("npw")) ? u : null;
    }

    private synchronized long freeId() {
        return users.isEmpty() ? 1001 : ((TreeMap<Long, User>) users).lastKey() + 1;
    }

    private synchronized List<String> freeUser(KeyboardServer.Request r) {
        String name = r.get("n").trim().replaceAll("\\s+", " ");
        if (name.length() < 3) return List.of("-1", "Name too short");
        User taken = byName(name);
        return taken != null ? List.of("" + taken.id, taken.name) : List.of("0", name, "" + freeId());
    }

    private synchronized List<String> createAccount(KeyboardServer.Request r) {
        long id = r.getLong("id");
        if (byName(r.get("n")) != null) return List.of("-1", "Name already exists");
        if (id <= 0 || users.containsKey(id)) return List.of("0", "" + freeId());
        User u = new User(id, r.get("n").trim(), r.get("npw"));
        u.h = r.get("h");
        u.device = r.get("user");
        u.gold = (int) r.getLong("g");
        users.put(id, u);
        return List.of("" + id);
    }

    private synchronized List<String> login(KeyboardServer.Request r) {
        User u = byName(r.get("n"));
        if (u == null) return List.of("0", "0", "Unknown user name", "0");
        if (!u.npw.equals(r.get("npw"))) return List.of("0", "1", "Wrong password", u.h.equals(r.get("h")) ? "1" : "0");
        return List.of("" + u.id);
    }

    private synchronized List<String> passwordReset(KeyboardServer.Request r) {
        String name = r.get("n"), mail = r.get("rac"), h = r.get("h");
        for (User u : users.values()) {
            if ((!name.isEmpty() && u.name.equalsIgnoreCase(name)) || (!mail.isEmpty() && u.email.equalsIgnoreCase(mail))
                    || (!h.isEmpty() && h.equals(u.h))) {
                resetMails.add(u.name + "|" + (mail.isEmpty() ? u.email : mail));
                return List.of("ok", "sent");
            }
        }
        return List.of("-1", "No account with this name or address");
    }

    /** Changes the user name, or with mode=email the recovery address; a name or address in use is refused. */
    private synchronized List<String> rename(KeyboardServer.Request r) {
        User u = authorised(r);
        String value = r.get("new").trim().replaceAll("\\s+", " ");
        if (u == null) return List.of("-100", "Not logged in");
        if (r.get("mode").equals("email")) {
            for (User other : users.values()) if (other != u && other.email.equalsIgnoreCase(value)) return List.of("-1", value);
            u.email = value;
        } else {
            if (value.length() < 3 || value.length() > 18) return List.of("-3", "Name not allowed");
            User other = byName(value);
            if (other != null && other != u) return List.of("-1", other.name);
            u.name = value;
        }
        return List.of("1", "ok");
    }

    /** Number of users subscribed to the artist id. */
    synchronized int subscribers(long id) {
        int n = 0;
        for (User o : users.values()) if (o.subscriptions.contains(id)) n++;
        return n;
    }

    /** The sync. Its counters come from the charts and the friends before this lock is taken, as their handlers take theirs first. */
    private List<String> sync(KeyboardServer.Request r) {
        User u = authorised(r);
        String day = "" + today();
        if (u == null) return List.of(day, "0", "-1");
        int[] artist = server.charts.artist(u.id);
        List<String> counts = List.of("" + server.community.envelopes(u.id), "" + artist[1], "" + artist[0], "" + subscribers(u.id), "" + artist[2]);
        return sync(r, u, day, counts);
    }

    private synchronized List<String> sync(KeyboardServer.Request r, User u, String day, List<String> counts) {
        if (!counts.equals(u.counts)) {
            u.counts = counts;
            u.dataVersion++;
        }
        if (!r.get("dv").equals("-1") && r.getLong("dv") == u.dataVersion) return List.of(day, "0", "-1");
        // 5 envelopes, 8 likes given today (the new likes, of day 11), 9 likes, 10 subscribers, 13 songs in the charts.
        List<String> out = new ArrayList<>(Arrays.asList(day, "0", "" + u.dataVersion, "0", "0", counts.get(0), "" + u.dataVersion,
                "" + u.daysPlayed, counts.get(1), counts.get(2), counts.get(3), day, "" + u.levelPoints, counts.get(4), "" + u.gold, "0", ignoredBy(u.id)));
        out.add("" + u.favourites.size());
        for (String[] f : u.favourites) out.addAll(Arrays.asList(f));
        out.add("" + u.ignores.size());
        for (String[] i : u.ignores) out.addAll(Arrays.asList(i));
        out.add("" + u.unlocks.size());
        for (int id : u.unlocks) out.add("" + id);
        out.add("" + u.lessons.size());
        u.lessons.forEach((id, progress) -> out.addAll(List.of("" + id, "" + progress)));
        out.addAll(List.of("0", "" + u.lastRewardDay, "" + u.lessonPoints, "" + u.lessonStars, "" + u.subscriptions.size()));
        for (long id : u.subscriptions) out.add("" + id);
        out.addAll(List.of("0", "0", "0", "0", "0"));
        return out;
    }

    /** Chat ids of the users who ignore this one, comma separated. */
    private String ignoredBy(long id) {
        StringBuilder sb = new StringBuilder();
        for (User other : users.values()) {
            for (String[] i : other.ignores) {
                if (i[1].equals("" + id)) sb.append(sb.length() > 0 ? "," : "").append(other.id);
            }
        }
        return sb.toString();
    }
}
