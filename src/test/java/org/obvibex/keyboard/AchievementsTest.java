package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import stubs.server.Accounts;
import stubs.server.KeyboardServer;

/** The daily gift, level rewards, the challenges, the sync, statistics and events. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    /** A server account, and this device logged in to it (the values a log-in stores). */
    static Accounts.User account(KeyboardServer server, long id, int gold, int points) {
        Accounts.User u = new Accounts.User(id, "player" + id, LoginDialog.hashPasswordWithId(id, "secret1"));
        u.h = "";
        u.gold = gold;
        u.levelPoints = points;
        synchronized (server.accounts) {
            server.accounts.users.put(id, u);
        }
        // The device is given the stored values of a log-in directly, with no dialog.
        Keyboard.instance.setChatId(id);
        Keyboard.instance.setUsername(u.name);
        Keyboard.instance.setPassword("secret1");
        return u;
    }

    static Room startRoom() throws Exception {
        Room room = AppRun.start();
        // Open close runnables mean the log-in dialog is shown; back closes it.
        if (!RoomManager.INSTANCE.getCloseRunnables().isEmpty()) room.onBackPressed(); // the log-in dialog
        AppRun.settle(1500); // the room's first sync tells the server's day
        return room;
    }

    /** Leaves the room and comes back: it uploads the statistics, syncs and shows the day's gift. */
    static void returnTo(Room room) throws Exception {
        // The same order Android uses when the user leaves and comes back.
        room.onPause();
        room.onStop();
        room.onStart();
        room.onResume();
        AppRun.settle(3000);
    }

    static String screen(Room room) {
        return LessonsTest.screen(room);
    }

    @Test
    public void theDailyGiftAddsTheServersGoldAndPointsOnceAndShowsTheLevelReached() throws Exception {
        KeyboardServer server = AppRun.server();
        Room room = startRoom();
        Accounts.User u = account(server, 7001, 100, 5);
        // The account is made after the room started, so only this sync brings it.
        returnTo(room);
        assertEquals(100, Keyboard.instance.getGold());
        // The room shows the synced gold, not the value it read as it came back.
        assertEquals("100", ((TextView) ((ViewGroup) room.findViewById(R.id.RoomGold)).getChildAt(1)).getText().toString());
        assertEquals(1, Achievements.AchievementHelper.getLevel());
        View gift = room.findViewById(R.id.RoomGift);
        assertEquals(View.VISIBLE, gift.getVisibility());

        gift.performClick();
        AppRun.settle(2000);
        // The gift added 30 gold (100 to 130) and 10 points (5 to 15) on the server.
        assertEquals(130, u.gold);
        assertEquals(15, u.levelPoints);
        assertTrue(screen(room), screen(room).contains(room.getString(R.string.AchievementDailyUnlocked)));
        LessonsTest.find(room.getWindow().getDecorView(), "Yay").performClick();
        AppRun.run(100);
        // The device's values are checked after the popup is closed.
        assertEquals(130, Keyboard.instance.getGold());
        assertEquals(15, Keyboard.instance.getLevelPoints());
        // 15 points are level 2: its reward names the lesson that needs level 2.
        assertEquals(2, Achievements.AchievementHelper.getLevel());
        assertTrue(screen(room), screen(room).contains("Congratulations! You have unlocked:"));
        assertTrue(screen(room), screen(room).contains("- an advanced lesson: " + Lessons.lessons.stream().filter(l -> l.requiredPoints == 2).findFirst().get().title));
        assertEquals(View.GONE, gift.getVisibility());

        // A second claim the same day is refused with the server's message; nothing is added.
        gift.performClick();
        AppRun.settle(2000);
        assertTrue(screen(room), screen(room).contains("You already got today's gift"));
        assertEquals(130, u.gold);
        // The device stores the server's day of the claim.
        assertEquals(Accounts.today(), Keyboard.instance.getLastChallengeDay());

        // Leaving the room uploaded the usage counters; the app's events were logged.
        assertTrue(server.rewards.statistics.containsKey(Keyboard.instance.getDeviceSerial()));
        synchronized (server.rewards.events) {
            // An event is an array with its name at index 0 and its text at index 2. Server
            // threads append, so it is read under the lock.
            assertTrue(server.rewards.events.stream().anyMatch(e -> e[0].equals("ChallengeDaily") && e[2].equals("New Gold: 130")));
        }
    }

    @Test
    public void aDailyChallengeIsOfferedOnceReachedAndPaidOncePerDay() throws Exception {
        KeyboardServer server = AppRun.server();
        Room room = startRoom();
        Achievements a = openAchievements(room);
        assertEquals(View.GONE, a.findViewById(R.id.Daily10Reward).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.Daily10Progress)).getText().toString().endsWith("\n0/10"));
        assertEquals(View.GONE, a.findViewById(R.id.GuitarReward).getVisibility());

        // Eleven minutes in the room reach the 10-minute challenge, not the 30-minute one.
        Accounts.User u = account(server, 7002, 50, 0);
        returnTo(room);
        // The clock moves between the two returns, so the second one counts 11 minutes in the
        // room.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        returnTo(room);
        a = openAchievements(room);
        assertEquals(View.GONE, a.findViewById(R.id.Daily30Reward).getVisibility());
        View reward = a.findViewById(R.id.Daily10Reward);
        assertEquals(View.VISIBLE, reward.getVisibility());
        reward.performClick();
        AppRun.settle(2000);
        // The challenge paid 60 gold (50 to 110) and 2 points.
        assertEquals(110, u.gold);
        LessonsTest.find(a.getWindow().getDecorView(), "Yay").performClick();
        AppRun.run(100);
        assertEquals(110, Keyboard.instance.getGold());
        assertEquals(2, Keyboard.instance.getLevelPoints());
        assertEquals(View.VISIBLE, a.findViewById(R.id.Daily10Finished).getVisibility());

        // The server pays each challenge once a day.
        reward.performClick();
        AppRun.settle(2000);
        assertTrue(LessonsTest.screen(a), LessonsTest.screen(a).contains("You already got this reward today."));
        assertEquals(110, u.gold);
    }

    static Achievements openAchievements(Room room) throws Exception {
        room.findViewById(R.id.RoomLevel).performClick();
        return Robolectric.buildActivity(Achievements.class, AppRun.nextStarted(room)).setup().get();
    }

    @Test
    public void aSyncBringsAnotherDevicesUnlocksFavouritesAndLessons() throws Exception {
        KeyboardServer server = AppRun.server();
        Room room = startRoom();
        Instruments.Instrument guitar = Instruments.instruments.get(Instruments.InstrumentList.guitarIndex());
        assertTrue(guitar.isUnlockRequired());
        assertEquals(0, Lessons.lessons.get(3).progress);
        Accounts.User u = account(server, 7003, 0, 0);
        synchronized (server.accounts) {
            // Its first field is the chart id, which the sync adds to the chart ids (77).
            u.favourites.add(new String[] {"77", "Bob", "My Song", "de", "1002", "0", "0"});
            u.unlocks.add(guitar.instrumentId);
            u.lessons.put(3, 100);
            // The version is raised with the changes; after the sync the device holds the same
            // version.
            u.dataVersion++;
        }
        returnTo(room);
        assertEquals(List.of(77), ChartPanel.ChartIdSet.INSTANCE.getChartIds());
        assertFalse(guitar.isUnlockRequired());
        assertEquals(100, Lessons.lessons.get(3).progress);
        assertEquals(u.dataVersion, Keyboard.instance.getDataVersion());
        // Three listeners like the player's song: the next sync brings the likes, and the room's poster shows the new rank as it completes.
        assertTrue(screen(room), screen(room).contains(room.getString(R.string.RankNovice)));
        long song = server.charts.publish(u, "Tune", "us", ChartsTest.SONG, null).id;
        // Three ratings of 1 from three different users move the rank from Novice to Trainee.
        for (int i = 0; i < 3; i++) ChatTest.post("chartsrating", 0, "id", "" + song, "r", "1", "user", "listener" + i);
        returnTo(room);
        assertTrue(screen(room), screen(room).contains(room.getString(R.string.RankTrainee)));
    }
}
