/*
 * Part of the server stand-in (see KeyboardServer): the charts. Published songs with their files
 * (charts/<id>.sav, chartcovers/<id>.jpg in server.files), the song rows, ratings, favourites,
 * comments, plays, deleting one's own song and the artists' highscore.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Charts {

    /** A published song; likes, dislikes and plays as counted here. */
    public static final class Song {
        public final long id;
        public final long author;
        public final String title;
        public final String artist;
        public final String country;
        public final int day;
        public final int seconds;
        public final boolean cover;
        public int likes;
        public int dislikes;
        public int plays;
        /** 7 love song, 8 classic (the rows of these types), else 0. */
        public int category;
        /** Votes: voter (chat id, or the device of a logged-out user) -> rating (+1/-1), day. */
        final Map<String, int[]> votes = new HashMap<>();
        /** Comments, oldest first: id, date, time, text, author id. */
        final List<String[]> comments = new ArrayList<>();

        Song(long id, long author, String title, String artist, String country, int seconds, boolean cover) {
            this.id = id;
            this.author = author;
            this.title = KeyboardServer.clean(title);
            this.artist = artist;
            this.country = KeyboardServer.clean(country);
            this.day = Accounts.today();
            this.seconds = seconds;
            this.cover = cover;
        }

        List<String> record() {
            return List.of("" + id, title, artist, "" + author, country, cover ? "1" : "0", "0", "" + likes, "" + dislikes, "" + plays,
                    java.time.LocalDate.ofEpochDay(day).toString(), "" + seconds);
        }
    }

    /** Songs by chart id (rising with the upload). */
    public final Map<Long, Song> songs = new TreeMap<>();
    private final KeyboardServer server;
    private long lastSong;
    private long lastComment;

    Charts(KeyboardServer server) {
        this.server = server;
        server.on("chartlist", this::list);
        server.on("chartupload", this::upload);
        server.on("chartsrating", this::rate);
        server.on("favoriteadd", r -> favorite(r, true));
        server.on("favoriteremove", r -> favorite(r, false));
        server.on("favoriteswap", this::swap);
        server.on("chartdelete", this::delete);
        server.on("charthighscore", this::highscore);
        server.on("chartsplayed", this::played);
        server.on("chartsfinished", r -> List.of("1"));
        server.on("chartcomments", this::comments);
        server.on("chartcommentsend", this::comment);
    }

    /** Publishes a song of author: its .sav (and cover) become the static files; returns it, or null if the .sav can't be read. */
    public synchronized Song publish(Accounts.User author, String title, String country, byte[] sav, byte[] cover) {
        int seconds = seconds(sav);
        if (seconds < 0) return null;
        Song s = new Song(++lastSong, author.id, title, author.name, country, seconds, cover != null);
        server.files.put("charts/" + s.id + ".sav", sav);
        if (cover != null) server.files.put("chartcovers/" + s.id + ".jpg", cover);
        songs.put(s.id, s);
        return s;
    }

    /** Length of a .sav song (format 24 on) in seconds: its last event's time at its tempo; -1 if unreadable. */
    static int seconds(byte[] sav) {
        String[] l = new String(sav, StandardCharsets.UTF_8).split("\r?\n");
        try {
            int i = Integer.parseInt(l[0].trim()) >= 21 ? 2 : 1;
            double recorded = Double.parseDouble(l[i++]), last = 0;
            for (int n = Integer.parseInt(l[i++].trim()); n > 0; n--) {
                switch (l[i].trim()) {
                    case "P":
                        last = Double.parseDouble(l[i + 6]);
                        int values = 0;
                        for (int e = 7; e < 11; e++) if (Integer.parseInt(l[i + e].trim()) > 0) values++;
                        i += 11 + values;
                        break;
                    case "S":
                        last = Double.parseDouble(l[i + 3]);
                        i += Integer.parseInt(l[i + 4].trim()) > 0 ? 6 : 5;
                        break;
                    case "I":
                        last = Double.parseDouble(l[i + 1]);
                        i += 3;
                        break;
                    case "A":
                        last = Double.parseDouble(l[i + 2]);
                        i += 3;
                        break;
                    default:
                        last = Double.parseDouble(l[i + 3]);
                        i += 4;
                }
            }
            return (int) (last * recorded / Double.parseDouble(l[i]) / 1000);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private synchronized List<String> upload(KeyboardServer.Request r) {
        Accounts.User u = server.accounts.authorised(r);
        if (u == null) return List.of("-1", "Please log in first.");
        if (r.get("title").trim().isEmpty() || r.parts.get("song") == null) return List.of("-1", "A song and a title are needed.");
        Song s = publish(u, r.get("title").trim(), r.get("country"), r.parts.get("song"), r.parts.get("cover"));
        return s == null ? List.of("-1", "This song file can't be read.") : List.of("" + s.id);
    }

    private synchronized List<String> list(KeyboardServer.Request r) {
        int type = (int) r.getLong("type");
        String country = r.get("country");
        Accounts.User u = server.accounts.authorised(r);
        int recent = Accounts.today() - 30;
        Predicate<Song> in = s -> country.equals("xx") || s.country.equals(country);
        Comparator<Song> newest = Comparator.comparingLong(s -> -s.id);
        Comparator<Song> order = Comparator.comparingInt((Song s) -> -s.likes).thenComparing(newest);
        Predicate<Song> p;
        switch (type) {
            case 1: p = in.and(s -> s.day > recent); break;
            case 2: p = s -> s.day > recent; break;
            case 3: p = s -> true; break;
            case 4: p = in; order = Comparator.comparingInt((Song s) -> -s.plays).thenComparing(newest); break;
            case 5: p = s -> u != null && u.subscriptions.contains(s.author); break;
            case 6: p = in; order = newest; break;
            case 7: case 8: p = in.and(s -> s.category == type); order = newest; break;
            case 10: p = s -> u != null && s.author == u.id; order = newest; break;
            case 11: p = s -> s.id == r.getLong("id"); break;
            default: return List.of();
        }
        return songs.values().stream().filter(p).sorted(order).limit(r.getLong("count"))
                .flatMap(s -> s.record().stream()).collect(Collectors.toList());
    }

    private static final List<String> GONE = List.of("-1", "This song is not in the charts any more.");

    private synchronized List<String> rate(KeyboardServer.Request r) {
        Song s = songs.get(r.getLong("id"));
        Accounts.User u = server.accounts.authorised(r);
        int value = Long.signum(r.getLong("r"));
        if (s == null) return GONE;
        if (u == null && r.getLong("cid") != 0) return List.of("-1", "Please log in again.");
        if (u != null && u.id == s.author) return List.of("-1", "You can't rate your own song.");
        if (value == 0) return List.of("-1", "Unknown rating.");
        String voter = u != null ? "" + u.id : "device " + r.get("user");
        int[] old = s.votes.get(voter);
        if (old != null && old[0] == value) return List.of("already");
        if (old != null && old[0] > 0) s.likes--;
        if (old != null && old[0] < 0) s.dislikes--;
        if (value > 0) s.likes++;
        else s.dislikes++;
        s.votes.put(voter, new int[] {value, old == null ? Accounts.today() : old[1]});
        if (old != null) return List.of("ok1");
        return List.of("new", "" + songs.values().stream().filter(x -> x.votes.containsKey(voter) && x.votes.get(voter)[1] == Accounts.today()).count());
    }

    private static int index(Accounts.User u, long chartId) {
        for (int i = 0; i < u.favourites.size(); i++) if (u.favourites.get(i)[0].equals("" + chartId)) return i;
        return -1;
    }

    private synchronized List<String> favorite(KeyboardServer.Request r, boolean add) {
        Accounts.User u = server.accounts.authorised(r);
        if (u == null) return List.of("-1", "Please log in first.");
        long id = r.getLong("chid");
        Song s = songs.get(id);
        int at = index(u, id);
        if (add && s == null) return GONE;
        if (add == at >= 0) return List.of("-1", add ? "This song is already a favorite." : "This song is not a favorite.");
        if (add) u.favourites.add(new String[] {"" + id, s.artist, s.title, s.country, "" + s.author, s.cover ? "1" : "0", "0"});
        else u.favourites.remove(at);
        u.dataVersion++;
        return List.of("1");
    }

    /** chid1 goes to pos1 (the place of chid2) and chid2 to pos2. */
    private synchronized List<String> swap(KeyboardServer.Request r) {
        Accounts.User u = server.accounts.authorised(r);
        if (u == null) return List.of("-1", "Please log in first.");
        int a = index(u, r.getLong("chid1")), b = index(u, r.getLong("chid2"));
        if (a < 0 || b < 0 || a != r.getLong("pos2") || b != r.getLong("pos1")) return List.of("-1", "Your favorites have changed. Please try again.");
        Collections.swap(u.favourites, a, b);
        u.dataVersion++;
        return List.of("1");
    }

    private synchronized List<String> delete(KeyboardServer.Request r) {
        Accounts.User u = server.accounts.authorised(r);
        Song s = songs.get(r.getLong("chid"));
        if (u == null) return List.of("-1", "Please log in first.");
        if (s == null) return GONE;
        if (s.author != u.id) return List.of("-1", "You can only delete your own songs.");
        songs.remove(s.id);
        server.files.remove("charts/" + s.id + ".sav");
        server.files.remove("chartcovers/" + s.id + ".jpg");
        for (Accounts.User other : server.accounts.users.values()) {
            if (other.favourites.removeIf(f -> f[0].equals("" + s.id))) other.dataVersion++;
        }
        return List.of("1");
    }

    /** Likes of all songs of the artist. */
    synchronized int likes(long author) {
        return songs.values().stream().filter(s -> s.author == author).mapToInt(s -> s.likes).sum();
    }

    /** The artist's likes, of these the likes given today, and the artist's songs in the charts. */
    synchronized int[] artist(long author) {
        int[] a = new int[3];
        for (Song s : songs.values()) {
            if (s.author != author) continue;
            a[0] += s.likes;
            for (int[] v : s.votes.values()) if (v[0] > 0 && v[1] == Accounts.today()) a[1]++;
            a[2]++;
        }
        return a;
    }

    /** The newest song of these artists, or null. */
    synchronized Song newest(List<Long> artists) {
        Song newest = null;
        for (Song s : songs.values()) if (artists.contains(s.author)) newest = s;
        return newest;
    }

    /** Artists with likes, best first, of the country "selected" when it is given (an artist's country is that of their newest song). */
    private synchronized List<String> highscore(KeyboardServer.Request r) {
        Map<Long, String> country = new HashMap<>();
        for (Song s : songs.values()) country.put(s.author, s.country);
        String selected = r.get("selected");
        List<Accounts.User> ranked = new ArrayList<>(server.accounts.users.values());
        ranked.removeIf(u -> likes(u.id) == 0 || !selected.isEmpty() && !selected.equals(country.get(u.id)));
        ranked.sort(Comparator.comparingInt(u -> -likes(u.id)));
        List<String> out = new ArrayList<>();
        for (Accounts.User u : ranked.subList(0, (int) Math.min(ranked.size(), r.getLong("count")))) {
            out.addAll(List.of("" + u.id, country.get(u.id), u.name, "" + likes(u.id), "" + server.accounts.subscribers(u.id)));
        }
        Accounts.User me = server.accounts.authorised(r);
        out.addAll(List.of("" + (ranked.indexOf(me) + 1), "" + (me == null ? 0 : likes(me.id))));
        return out;
    }

    private synchronized List<String> played(KeyboardServer.Request r) {
        Song s = songs.get(r.getLong("id"));
        if (s != null) s.plays++;
        return List.of("1");
    }

    /** Newest first, 10 lines each: id, date, time, name, text, author id, days played, likes, deleted, colour. */
    private synchronized List<String> comments(KeyboardServer.Request r) {
        Song s = songs.get(r.getLong("id"));
        if (s == null) return GONE;
        List<String> out = new ArrayList<>();
        for (int i = s.comments.size() - 1; i >= 0 && out.size() < 10 * r.getLong("count"); i--) {
            String[] c = s.comments.get(i);
            Accounts.User a = server.accounts.users.get(Long.parseLong(c[4]));
            out.addAll(List.of(c[0], c[1], c[2], a == null ? "?" : a.name, c[3], c[4], "" + (a == null ? 0 : a.daysPlayed), "" + likes(Long.parseLong(c[4])), "0", "0"));
        }
        return out;
    }

    private synchronized List<String> comment(KeyboardServer.Request r) {
        Accounts.User u = server.accounts.authorised(r);
        Song s = songs.get(r.getLong("id"));
        String text = KeyboardServer.clean(r.get("msg")).trim();
        if (u == null) return List.of("-1", "Please log in first.");
        if (s == null) return GONE;
        if (text.isEmpty()) return List.of("-1", "Please write a comment.");
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        s.comments.add(new String[] {"" + ++lastComment, now.toLocalDate().toString(), String.format("%02d:%02d", now.getHour(), now.getMinute()), text, "" + u.id});
        return List.of("1");
    }
}
