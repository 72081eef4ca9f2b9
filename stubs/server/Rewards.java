/*
 * Part of the server stand-in (see KeyboardServer): reward claims (achievementget: the daily gift and
 * the daily 10/30-minute challenges), usage statistics and the event log. Gold, level points and the
 * last claim days live in Accounts' users; the day is Accounts.today().
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Rewards {

    /** Gold and level points per claim type t (0 daily gift, 10 and 30 minutes played today). */
    private static final Map<String, int[]> AMOUNTS = Map.of("0", new int[] {30, 10}, "10", new int[] {60, 2}, "30", new int[] {100, 4});

    /** Days of the last claim per user and type, "id/t". */
    private final Map<String, Integer> claimed = new HashMap<>();
    /** Usage counters (kb, ch, ro) summed per device. */
    public final Map<String, int[]> statistics = new HashMap<>();
    /** Logged events: t, data1, data2. */
    public final List<String[]> events = new ArrayList<>();
    private final Accounts accounts;

    Rewards(KeyboardServer server) {
        accounts = server.accounts;
        server.on("achievementget", this::claim);
        server.on("statistics", this::statistics);
        server.on("events", r -> {
            synchronized (events) {
                events.add(new String[] {r.get("t"), r.get("data1"), r.get("data2")});
            }
            return List.of("ok");
        });
    }

    private List<String> claim(KeyboardServer.Request r) {
        synchronized (accounts) {
            Accounts.User u = accounts.authorised(r);
            String t = r.get("t");
            int[] amount = AMOUNTS.get(t);
            int day = Accounts.today();
            if (u == null) return List.of("-1", "Please log in to get rewards.");
            if (amount == null) return List.of("-1", "Unknown reward.");
            int last = t.equals("0") ? u.lastRewardDay : claimed.getOrDefault(u.id + "/" + t, 0);
            if (last == day) {
                return t.equals("0") ? List.of("-2", "You already got today's gift. Come back tomorrow!", "" + day)
                        : List.of("-1", "You already got this reward today.");
            }
            if (t.equals("0")) u.lastRewardDay = day;
            else claimed.put(u.id + "/" + t, day);
            // Gold and points earned on the device since the last sync count too.
            u.gold = Math.max(u.gold, (int) r.getLong("cg")) + amount[0];
            u.levelPoints = Math.max(u.levelPoints, (int) r.getLong("cp")) + amount[1];
            u.dataVersion++;
            return List.of("1", "" + u.gold, "" + u.levelPoints, "" + day);
        }
    }

    private synchronized List<String> statistics(KeyboardServer.Request r) {
        int[] sum = statistics.computeIfAbsent(r.get("uid"), k -> new int[3]);
        sum[0] += (int) r.getLong("kb");
        sum[1] += (int) r.getLong("ch");
        sum[2] += (int) r.getLong("ro");
        return List.of("ok");
    }
}
