/*
 * Robolectric tests that run the app's background poll and check the notifications it posts and
 * what tapping them opens. Each test sets up accounts, friend requests, messages or songs on the
 * stub server through ChatTest, then runs a poll as the started UpdateService or as the scheduled
 * UpdateService26 job 12, and reads the shadow NotificationManager. Every poll goes through
 * poll(), which deletes the updatecookie file, runs the start action and waits until the file is
 * back, so a poll counts as finished once it has booked the next one. Posted notifications stay
 * until cancelAll, so tests that expect a quiet second poll cancel first, or the first poll's
 * notification would still be counted.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import stubs.server.KeyboardServer;

/** The background poll's notifications, each type opening its screen from a cold start, the shut-up message, the news board. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The grant is made on the shadow application before any poll runs, so posting is not
        // refused for want of the notification permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs one poll and waits until it has booked the next one (updatecookie). */
    private List<Notification> poll(Runnable start) throws Exception {
        File cookie = new File(app.getFilesDir(), "updatecookie");
        // Deleting first makes the loop below wait for the cookie written by this run, not one
        // left by an earlier poll.
        cookie.delete();
        start.run();
        // Up to 100 rounds of AppRun.settle(100), ending as soon as the cookie exists.
        for (int i = 0; i < 100 && !cookie.exists(); i++) AppRun.settle(100);
        // Fails when the poll booked no next run within the limit.
        assertTrue(cookie.exists());
        // Every notification still posted, including those of earlier polls that were not
        // cancelled.
        return shadowOf(nm).getAllNotifications();
    }

    /** One notification was shown: the friend request or message of name. */
    private void assertOnlyFrom(List<Notification> shown, String name) {
        assertEquals(1, shown.size());
        // The text is R.string.von, a space and the name: for the name Bob this is von + " Bob". A
        // song passes "Bob: Night Train" as the name.
        assertEquals(app.getString(R.string.von) + " " + name, shadowOf(shown.get(0)).getContentText().toString());
    }

    /** The poll the room started (UpdateService), then the one it booked (job 12, UpdateService26). */
    private List<Notification> servicePoll() throws Exception {
        // Taking the next started service consumes it; the room start is expected to have started
        // UpdateService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // The service is built with that same intent and given flags 0 and start id 1.
        return poll(() -> Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1));
    }

    private List<Notification> jobPoll() throws Exception {
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job 12 must already be pending, booked by an earlier poll or by the unlock; with none
        // pending, getPendingJob gives null and this line throws.
        assertEquals(UpdateService26.class.getName(), js.getPendingJob(12).getService().getClassName());
        // The job is run by calling onStartJob with null parameters, not through the scheduler.
        return poll(() -> Robolectric.buildService(UpdateService26.class).create().get().onStartJob(null));
    }

    /** The room started, Ann logged in and Bob's friend request waiting for her; Bob's name. */
    private static String requestToLoggedInAnn() throws Exception {
        ChatTest.startRoom();
        String an = ChatTest.name("Ann"), bn = ChatTest.name("Bob");
        long a = ChatTest.account(an), b = ChatTest.account(bn);
        ChatTest.logIn(a, an);
        // The request goes from Bob (b, bn) to Ann (a, an); she is already logged in, so it waits
        // for the next poll.
        ChatTest.friendRequest(b, bn, a, an);
        return bn;
    }

    @Test
    public void aFriendRequestNotifiesOnceAndTheNextPollStaysQuiet() throws Exception {
        String bn = requestToLoggedInAnn();

        List<Notification> shown = servicePoll();
        // The first poll shows the request; after cancelling, the booked job poll shows nothing,
        // so a request is notified once across polls.
        assertOnlyFrom(shown, bn);
        nm.cancelAll();
        assertEquals(0, jobPoll().size());
    }

    @Test
    public void requestsFromTwoPeopleAreEachNotifiedOnce() throws Exception {
        ChatTest.startRoom();
        KeyboardServer server = AppRun.server();
        String an = ChatTest.name("Ann"), bn = ChatTest.name("Bob"), cn = ChatTest.name("Cid");
        long a = ChatTest.account(an), b = ChatTest.account(bn), c = ChatTest.account(cn);
        ChatTest.logIn(a, an);
        ChatTest.friendRequest(b, bn, a, an);
        ChatTest.friendRequest(c, cn, a, an);

        // One notification stays posted after the poll, showing Cid; that Bob's request was
        // notified too is checked through the server's event log.
        assertOnlyFrom(servicePoll(), cn);
        ChatTest.until(() -> notified(server, "notificationfriend", bn) && notified(server, "notificationfriend", cn));
        nm.cancelAll();
        // Neither request is shown again by the next poll.
        assertEquals(0, jobPoll().size());
    }

    /** The poll told the server (the app's event log) of this notification. */
    private static boolean notified(KeyboardServer server, String type, String data) {
        // Reads under the list's own lock, so the stream never runs while another thread holding
        // that lock adds events.
        synchronized (server.rewards.events) {
            // An event is a String array whose index 0 is the type and index 2 the data, here the
            // sender's name or the message text.
            return server.rewards.events.stream().anyMatch(e -> e[0].equals(type) && e[2].equals(data));
        }
    }

    @Test
    public void newMessagesOfTwoFriendsListedNewestFirstAreEachNotified() throws Exception {
        ChatTest.startRoom();
        KeyboardServer server = AppRun.server();
        String an = ChatTest.name("Ann"), bn = ChatTest.name("Bob"), cn = ChatTest.name("Cid");
        long[] ab = ChatTest.friendsAB(an, bn);
        long a = ab[0], b = ab[1], c = ChatTest.account(cn);
        ChatTest.friendRequest(c, cn, a, an);
        // Ann accepts Cid, so both Bob and Cid are her friends before either sends.
        ChatTest.post("friendaccept", a, "cid2", "" + c);
        ChatTest.post("chatsend", b, "name", bn, "room", "", "cid2", "" + a, "type", "text", "msg", "From Bob");
        ChatTest.post("chatsend", c, "name", cn, "room", "", "cid2", "" + a, "type", "text", "msg", "From Cid");
        // Ann logs in after both messages were sent, so both wait for the poll.
        ChatTest.logIn(a, an);
        // A friend list with the newest entry first: the head, then its entries of 7 lines in reverse.
        KeyboardServer.Handler own = AppRun.answer("friendlist", h -> r -> {
            // The first 8 lines are kept as the head; a list shorter than 8 lines would make
            // subList throw.
            List<String> list = h.handle(r), out = new ArrayList<>(list.subList(0, 8));
            // With 22 lines (head plus two entries) i starts at 15 and copies 15 to 21, then 8 to
            // 14, then stops at 1: the last entry comes first.
            for (int i = list.size() - 7; i >= 8; i -= 7) out.addAll(list.subList(i, i + 7));
            return out;
        });
        try {
            // The number posted is not checked; each message must reach the event log.
            servicePoll();
            ChatTest.until(() -> notified(server, "notificationmessage", "From Bob") && notified(server, "notificationmessage", "From Cid"));
        } finally {
            server.on("friendlist", own);
        }
    }

    /** A new process (nothing initialised, no screen yet) taps the notification: the screen it opens, loaded. */
    private Activity coldTap(Notification shown) throws Exception {
        // Clearing initDone and the settings' activity makes the app look like a process that has
        // just started.
        KeyboardState.initDone = false;
        Keyboard.settings.setActivity(null);
        // The notification's content intent holds the intent that opens LoadingFromNotification,
        // which is built and set up with it.
        LoadingFromNotification loading = Robolectric.buildActivity(LoadingFromNotification.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // The loading screen starts the real screen; the class to build is read from the component
        // of the intent it started.
        Intent next = AppRun.nextStarted(loading);
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        AppRun.settle(1500);
        // The screen that was opened must be Keyboard.instance's current activity, and
        // initialisation must have run again.
        assertSame(screen, Keyboard.instance.getActivity());
        assertTrue(KeyboardState.initDone);
        return screen;
    }

    @Test
    public void eachNotificationOpensItsScreenFromAColdStart() throws Exception {
        ShadowChoreographer.setPaused(true); // the room's animations, as in AppRun.start
        KeyboardServer server = AppRun.server();
        String an = ChatTest.name("Ann"), bn = ChatTest.name("Bob");
        long[] ab = ChatTest.friendsAB(an, bn);
        long a = ab[0], b = ab[1];
        // A private message to Ann: room "" with cid2 set to her account.
        ChatTest.post("chatsend", b, "name", bn, "room", "", "cid2", "" + a, "type", "text", "msg", "Are you coming tonight?");
        // A message with room "xx" and cid2 "0", which the world chat shows below; b in the text
        // makes it unique to this run.
        ChatTest.post("chatsend", b, "name", bn, "room", "xx", "cid2", "0", "type", "text", "msg", "Concert at eight " + b);
        ChatTest.logIn(a, an);
        // Bob's message, from a scheduled poll of the process with no screen; a reply and a new song as the service shows them.
        List<Notification> shown = poll(() -> Robolectric.buildService(UpdateService26.class).create().get().onStartJob(null));
        assertEquals(1, shown.size());
        Notification message = shown.get(0);
        // The reply and song notifications are posted directly with ids 4 and 3 and read back by
        // those ids.
        Keyboard.settings.showNotification(app, 4, "Reply", "", 0, 3, 0, "", false);
        Keyboard.settings.showNotification(app, 3, "New song", "", 0, 2, 0, "", false);
        Notification reply = shadowOf(nm).getNotification(4), song = shadowOf(nm).getNotification(3);

        Activity chat = coldTap(message);
        // The private chat is headed by the envelope sign and Bob's name and shows his message.
        assertNotNull(ChatTest.find(chat, "\u2709 " + bn));
        assertNotNull(ChatTest.find(chat, "Are you coming tonight?"));

        // The reply, tapped after the message, opens the world chat and not the message's private one.
        Activity world = coldTap(reply);
        assertNotNull(ChatTest.find(world, "World chat"));
        assertNotNull(ChatTest.find(world, "Concert at eight " + b));

        Activity room = coldTap(song);
        assertEquals(Room.class, room.getClass());
        // The song notification opens the Room with its keyboard button visible and a chart task
        // started.
        assertEquals(View.VISIBLE, room.findViewById(R.id.RoomKeyboard).getVisibility());
        assertNotNull(RoomManager.INSTANCE.getChartTask());
        // Each of the three taps reports a "notification" event whose index 1 is this device's
        // serial; the wait ends at exactly three.
        ChatTest.until(() -> {
            synchronized (server.rewards.events) {
                return server.rewards.events.stream().filter(e -> e[0].equals("notification") && e[1].equals(Keyboard.instance.getDeviceSerial())).count() == 3;
            }
        });
    }

    @Test
    public void theShutUpMessageSilencesOnePoll() throws Exception {
        Room room = ChatTest.startRoom();
        String an = ChatTest.name("Ann"), bn = ChatTest.name("Bob"), cn = ChatTest.name("Cid");
        long a = ChatTest.account(an), b = ChatTest.account(bn), c = ChatTest.account(cn);
        ChatTest.logIn(a, an);
        Intent started = shadowOf(app).getNextStartedService();
        // A live service is built from the intent the room start used, so the app's bind and the
        // poll below reach the same instance.
        UpdateService service = Robolectric.buildService(UpdateService.class, started).create().get();
        // Binding to UpdateService is routed to this instance's binder, so opening the chat can
        // talk to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UpdateService.class),
                new ComponentName(app, UpdateService.class), service.onBind(started));
        ChatTest.friendRequest(b, bn, a, an);

        // Opening the chat tells the service to shut up: the app shows the news itself.
        ChatTest.openChat(room);
        // The test waits up to 50 settle rounds for updates.sav before polling.
        File saved = new File(app.getFilesDir(), "updates.sav");
        for (int i = 0; i < 50 && !saved.exists(); i++) AppRun.settle(100);
        // Though Bob's request is waiting, the poll on the told service posts nothing.
        assertEquals(0, poll(() -> service.onStartCommand(started, 0, 1)).size());

        ChatTest.friendRequest(c, cn, a, an);
        // Only one poll is silenced: the next job poll shows Cid's new request.
        List<Notification> shown = jobPoll();
        assertOnlyFrom(shown, cn);
    }

    @Test
    public void theJobTheServiceBooksPollsAndFinishes() throws Exception {
        ChatTest.startRoom();
        String an = ChatTest.name("Ann"), bn = ChatTest.name("Bob");
        long a = ChatTest.account(an), b = ChatTest.account(bn);
        ChatTest.logIn(a, an);
        // With no request yet the poll is quiet and posts nothing.
        assertEquals(0, servicePoll().size());
        // A quiet poll books job 12 in 20 s * 1.2, as the system takes it: persisted (boot permission), bound through BIND_JOB_SERVICE.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(12);
        assertEquals(24000, job.getMinLatencyMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertTrue(job.isPersisted());
        // A persisted job needs RECEIVE_BOOT_COMPLETED in the manifest, which is checked here.
        assertTrue(List.of(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains(Manifest.permission.RECEIVE_BOOT_COMPLETED));
        // The scheduler binds only to a service guarded by BIND_JOB_SERVICE.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.getPackageManager().getServiceInfo(job.getService(), 0).permission);

        ChatTest.friendRequest(b, bn, a, an);
        UpdateService26 service = Robolectric.buildService(UpdateService26.class).create().get();
        // onStartJob returning true means the job goes on after the call returns, until the
        // service calls jobFinished.
        List<Notification> shown = poll(() -> assertTrue(service.onStartJob(null)));
        assertOnlyFrom(shown, bn);
        // Waits up to 50 real 100 ms sleeps for the service to finish the job.
        for (int i = 0; i < 50 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(100);
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void unlockingThePhoneBooksAPollInASecond() throws Exception {
        String bn = requestToLoggedInAnn();
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // No job is pending before the unlock, so the job checked below was booked by it.
        assertNull(js.getPendingJob(12));
        // The unlock reaches BootUp2 as the manifest registers it: job 12 in 1 s, whose run polls.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Lets the broadcast be delivered and handled.
        AppRun.run(100);
        assertEquals(1000, js.getPendingJob(12).getMinLatencyMillis());
        List<Notification> shown = jobPoll();
        assertOnlyFrom(shown, bn);
    }

    @Test
    public void aNewSongOfASubscribedArtistIsNotified() throws Exception {
        ChatTest.startRoom();
        String an = ChatTest.name("Ann"), bn = ChatTest.name("Bob");
        long a = ChatTest.account(an), b = ChatTest.account(bn);
        ChatTest.logIn(a, an);
        KeyboardServer server = AppRun.server();
        // Ann is subscribed to Bob by changing the server's state directly.
        server.accounts.users.get(a).subscriptions.add(b);
        server.charts.publish(server.accounts.users.get(b), "Night Train", "us", ChartsTest.SONG, null);

        List<Notification> shown = servicePoll();
        // The text names Bob and the song after a colon; the title is R.string.PublishedASong.
        assertOnlyFrom(shown, bn + ": Night Train");
        assertEquals(app.getString(R.string.PublishedASong), shadowOf(shown.get(0)).getContentTitle().toString());
    }

    @Test
    public void theNewsBoardShowsTheServersRows() throws Exception {
        // The news is added before the room starts, so the room's first load can show it.
        AppRun.server().community.addNews("<b>Concert</b> in the park tonight");
        Room room = AppRun.start();
        AppRun.settle(1500);
        // The shown row keeps the text without the <b> markup.
        assertNotNull(ChatTest.find(room, "Concert in the park tonight"));
    }
}
