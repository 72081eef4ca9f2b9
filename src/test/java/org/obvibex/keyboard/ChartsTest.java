/*
 * Runs the room's charts panel in Robolectric against the stubbed keyboard server, covering
 * upload, play, likes, country filter, favourites, highscore, delete and comments. Each test logs
 * in through login(), which sets room, before opening the panel with radio(). Helpers then find
 * views by exact text or by drawable resource id, click them and let the app settle. Songs are
 * seeded straight into server.charts, and the shared server state is checked after the app's
 * requests. The panel held by RoomManager.INSTANCE is shared across tests, so closeCharts closes
 * it after each one.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import app.ads.MultipartUtility;
import app.popup.AppUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import stubs.server.Accounts;
import stubs.server.Charts;
import stubs.server.KeyboardServer;
import stubs.storage.ExternalStorageProvider;

/** The charts opened from the room's radio, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    public ChartsTest() throws Exception {
    }


    /**
     * Chart body for every seeded song, also written in CRLF form as the uploaded recording; the
     * tests treat it as opaque bytes.
     */
    static final byte[] SONG = ("36\n11.75\n120\n2\nP\n40\n1.0\n1010\n0\n12.0\n0\n0\n0\n0\n0\nS\n40\n12.0\n65000\n0\n120\n120\n0\n")
            .getBytes(StandardCharsets.UTF_8);

    /**
     * Taken when each test instance is built, so the helpers below read and seed the same server
     * the app posts to.
     */
    private final KeyboardServer server = AppRun.server();
    /**
     * Null until login() runs, so every helper that touches the window needs login() first.
     */
    private Room room;

    /** An account on the server, made by its createaccount request (password "pw"). */
    private Accounts.User account(String name) throws Exception {
        // New ids follow the highest one stored, starting at 1001 on an empty server; with 1001
        // and 1002 taken the next is 1003. The cast requires users to be a TreeMap so that lastKey
        // gives the highest id.
        long id = server.accounts.users.isEmpty() ? 1001 : ((java.util.TreeMap<Long, Accounts.User>) server.accounts.users).lastKey() + 1;
        MultipartUtility m = new MultipartUtility("https://musickeys.example/keyboard/createaccount153326123.php", "UTF-8");
        // The id is appended to keep names unique across accounts, so account("Me") with id 1003
        // is named "Me1003".
        m.addFormField("n", name + id);
        m.addFormField("id", "" + id);
        // Hashed from the id and "pw", the same password login() later stores in the app, so the
        // app's requests authenticate as this account.
        m.addFormField("npw", LoginDialog.hashPasswordWithId(id, "pw"));
        m.addFormField("h", "");
        m.finish();
        // Read back from the server rather than built locally, so a refused createaccount yields
        // null here.
        return server.accounts.users.get(id);
    }

    /** Starts the app (closing the log-in dialog) with the values of a new account, as a log-in leaves them. */
    private Accounts.User login() throws Exception {
        room = AppRun.start();
        // Back closes the log-in dialog that the start shows.
        room.onBackPressed();
        Accounts.User me = account("Me");
        Keyboard.instance.setChatId(me.id);
        Keyboard.instance.setUsername(me.name);
        Keyboard.instance.setPassword("pw");
        return me;
    }

    private ChartPanel radio() throws Exception {
        room.findViewById(R.id.RoomRadio).performClick();
        AppRun.settle(1500);
        // May be null if the click did not open the panel within the settle time.
        return RoomManager.INSTANCE.getChartTask();
    }

    private Charts.Song publish(String title, String country) throws Exception {
        // Each song gets a fresh "Artist" account, so every published song has its own author
        // apart from the tester's.
        return server.charts.publish(account("Artist"), title, country, SONG, null);
    }

    /** Clicks the visible view showing text (or its clickable parent) and lets the app answer. */
    private void click(String text) throws Exception {
        // The view must match the whole text exactly, as find() requires.
        View v = find(room.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        AppRun.settle(1500);
    }

    /**
     * RoomManager.INSTANCE outlives each test, so a panel left open would be found by the next
     * test's radio().
     */
    @org.junit.After
    public void closeCharts() {
        // The rooms of earlier tests stay attached: the charts open once at a time.
        if (RoomManager.INSTANCE.getChartTask() != null) RoomManager.INSTANCE.getChartTask().close();
    }

    private static View find(View v, String text) {
        // Anything INVISIBLE or GONE is pruned together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // Depth-first in child order, returning the first match found rather than the last.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private ImageView icon(int resId) {
        List<View> all = new ArrayList<>();
        collect(RoomManager.INSTANCE.getChartTask(), all);
        for (View v : all) {
            // Robolectric's shadow records the resource a drawable was inflated from, which
            // identifies icons that carry no text; only shown views count.
            if (v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == resId) return (ImageView) v;
        }
        return null;
    }

    private static void collect(View v, List<View> out) {
        // Pre-order and unfiltered: hidden views are collected too, so callers check visibility
        // themselves.
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The title views of the songs shown in the row with this title. */
    private static List<TextView> items(ChartPanel panel, String title) {
        // A row header shows its title followed by one space; the header's grandparent is the row,
        // whose second child wraps the item container.
        ViewGroup root = (ViewGroup) find(panel, title + " ").getParent().getParent();
        ViewGroup items = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        List<TextView> titles = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            // Hidden placeholders and non-group children are skipped; child 1 of each item is
            // taken as its title.
            if (item instanceof ViewGroup && item.getVisibility() == View.VISIBLE) titles.add((TextView) ((ViewGroup) item).getChildAt(1));
        }
        return titles;
    }

    private static List<String> row(ChartPanel panel, String title) {
        List<String> titles = new ArrayList<>();
        // Titles in display order; an item whose data has not arrived shows "" here, which the
        // favourites test waits on.
        for (TextView t : items(panel, title)) titles.add(t.getText().toString());
        return titles;
    }

    @Test
    public void anUploadedSongAppearsInItsRowAndPlays() throws Exception {
        // A saved recording in the recordings folder, served by the system's documents provider.
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(ExternalStorageProvider.info());
        File folder = new File(Environment.getExternalStorageDirectory(), "MusicKeyboard/Recordings");
        folder.mkdirs();
        // Its lines end in CRLF, the last one too: the file arrives and plays whole.
        byte[] recording = new String(SONG, StandardCharsets.UTF_8).replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, "R1.sav").toPath(), recording);
        login();
        ChartPanel panel = radio();
        click("Upload");
        click(room.getString(R.string.yes));
        // The upload flow asks for a document tree, and the test answers with the recordings
        // folder as if the user had picked it.
        Intent asked = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        shadowOf(room).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri("MusicKeyboard/Recordings")));
        AppRun.run(500);
        click("R1");
        List<View> all = new ArrayList<>();
        collect(room.getWindow().getDecorView(), all);
        // The upload dialog's fields are found by hint and label, since they sit outside the chart
        // panel's tree.
        for (View v : all) if (v instanceof EditText && "Title".contentEquals(((EditText) v).getHint())) ((EditText) v).setText("Moonlight");
        for (View v : all) if (v instanceof Button && "Upload".contentEquals(((Button) v).getText())) v.performClick();
        // Polls up to 50 times at 100 ms each for the new song to reach the row.
        for (int i = 0; i < 50 && !row(panel, "New songs").contains("Moonlight"); i++) AppRun.settle(100);
        assertTrue(row(panel, "New songs").contains("Moonlight"));
        // The server assigns the id, so it is looked up by title to compare with what the player
        // loads.
        long id = server.charts.songs.values().stream().filter(s -> s.title.equals("Moonlight")).findFirst().get().id;
        click("Moonlight");
        assertNotNull(find(room.getWindow().getDecorView(), "\u23f1 1:05"));
        // Playback starts asynchronously; waits up to 200 × 100 ms for the current slot to load
        // this chart.
        for (int i = 0; i < 200 && ChartPanel.chartSlots[ChartPanel.currentSlot].playedChartId != id; i++) AppRun.settle(100);
        EventRecorder slot = ChartPanel.chartSlots[ChartPanel.currentSlot];
        assertEquals(id, slot.playedChartId);
        assertTrue(slot.playing.get());
        assertArrayEquals(recording, Files.readAllBytes(new File(room.getFilesDir(), "temp.sav").toPath()));
    }

    @Test
    public void aSongFileMissingOnTheServerShowsTheMessage() throws Exception {
        Charts.Song song = publish("Lost", "us");
        // The chart entry stays listed while its file key, "charts/<id>.sav", is gone, so only the
        // download of the song fails.
        server.files.remove("charts/" + song.id + ".sav");
        login();
        radio();
        click("Lost");
        assertNotNull(find(room.getWindow().getDecorView(), "Sorry, but there is a problem with this song. Please try another!"));
    }

    @Test
    public void aLikeCountsOnceAsksForARatingOfTheAppAtFifteenAndASecondLikeSaysAlreadyRated() throws Exception {
        Charts.Song song = publish("Sunrise", "us");
        login();
        // Fourteen songs liked before: the fifteenth asks for a rating of the app.
        Keyboard.instance.setLikes(14);
        radio();
        click("Sunrise");
        icon(R.drawable.thumbup).performClick();
        AppRun.settle(1500);
        assertEquals(1, song.likes);
        click(room.getString(R.string.RateAppYes));
        // Accepting opens the store page for this package.
        assertEquals("market://details?id=" + room.getPackageName(), shadowOf(room).getNextStartedActivity().getDataString());
        icon(R.drawable.thumbup).performClick();
        AppRun.settle(1500);
        // The repeated like leaves the server count at 1.
        assertEquals(1, song.likes);
        assertNotNull(find(room.getWindow().getDecorView(), "You already rated for this song!"));
    }

    @Test
    public void aCountryChosenFiltersTheRows() throws Exception {
        publish("Berlin Song", "de");
        publish("Ohio Song", "us");
        login();
        ChartPanel panel = radio();
        assertTrue(row(panel, "New songs").contains("Ohio Song"));
        assertFalse(row(panel, "New songs").contains("Berlin Song"));
        // The chooser's label is built from the panel's current country, so the test needs no
        // fixed default.
        click("Songs from " + app.popup.CountryHelper.findEntry(panel.getCountryCode()).fullName + " \u25be");
        icon(R.drawable.de).performClick();
        icon(R.drawable.de).performClick();
        AppRun.settle(1500);
        assertEquals("de", panel.getCountryCode());
        assertTrue(row(panel, "New songs").contains("Berlin Song"));
        assertFalse(row(panel, "New songs").contains("Ohio Song"));
    }

    @Test
    public void everyCountryOfTheChooserShowsAFlagOfItsOwn() throws Exception {
        login();
        ChartPanel panel = radio();
        click("Songs from " + app.popup.CountryHelper.findEntry(panel.getCountryCode()).fullName + " \u25be");
        List<View> all = new ArrayList<>();
        collect(panel, all);
        GridLayout grid = null;
        for (View v : all) if (v instanceof GridLayout && v.isShown()) grid = (GridLayout) v;
        Set<Integer> flags = new HashSet<>();
        // Collects the resource id of every flag; a set the size of the grid means no two
        // countries share a drawable.
        for (int i = 0; i < grid.getChildCount(); i++) flags.add(shadowOf(((ImageView) grid.getChildAt(i)).getDrawable()).getCreatedFromResId());
        assertEquals(grid.getChildCount(), flags.size());
        assertNotNull(icon(R.drawable.pa));
    }

    @Test
    public void aSongTitleIsFittedAgainToANarrowerWidth() throws Exception {
        publish("Nocturne", "us");
        login();
        ChartPanel panel = radio();
        TextView title = null;
        for (TextView t : items(panel, "New songs")) if (t.getText().toString().equals("Nocturne")) title = t;
        float laidOut = title.getTextSize();
        // Measured narrower than its text (Robolectric's Paint makes a character 1 px wide at any
        // size), the title's font goes down to the least the fitting allows.
        int width = title.getPaddingLeft() + title.getPaddingRight() + title.getText().length() - 1;
        title.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(title.getHeight(), View.MeasureSpec.EXACTLY));
        assertTrue(title.getTextSize() < laidOut);
    }

    @Test
    public void aSongStillLoadingIsNotLoadedASecondTimeIntoTheSameFile() throws Exception {
        login();
        CountDownLatch slow = new CountDownLatch(1);
        // The handler blocks on the latch, so the first download stays in flight until the test
        // releases it.
        server.on("slowsong", r -> {
            slow.await();
            return List.of("36");
        });
        Runnable download = () -> {
            try {
                // Both threads use the same cache file, so the second must find the first one's
                // download in progress.
                AppUtils.downloadWithCache(room, "", "https://keyboard-charts.example/keyboard/slowsong153326123.php", "chart-slow", 24 * 60);
            } catch (Exception e) {
                // The second download gives up while the first still loads.
            }
        };
        Thread first = new Thread(download), second = new Thread(download);
        first.start();
        // Starts the second thread only once the server has seen the first request, waiting at
        // most about 5 s.
        for (int i = 0; i < 250 && requests("slowsong ") == 0; i++) Thread.sleep(20);
        second.start();
        // TIMED_WAITING shows the second thread is in its timed wait, so advancing the clock below
        // ends that wait.
        for (int i = 0; i < 500 && second.getState() != Thread.State.TIMED_WAITING; i++) Thread.sleep(10);
        // The first is still loading when the second has waited its 10 s for it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // The second thread is joined before the latch opens; releasing the first download earlier
        // would let the second find a finished file.
        second.join(3000);
        slow.countDown();
        first.join(3000);
        assertEquals(1, requests("slowsong "));
        // The handler's one line is stored ending in a newline.
        assertEquals("36\n", new String(Files.readAllBytes(new File(room.getCacheDir(), "chart-slow").toPath()), StandardCharsets.UTF_8));
    }

    private long requests(String prefix) {
        // Counts over a copy of the server's request log; the trailing space in the prefix limits
        // matches to that endpoint.
        return List.copyOf(server.seen).stream().filter(s -> s.startsWith(prefix)).count();
    }

    @Test
    public void favouritesAddedReorderedAndRemovedKeepTheServersOrder() throws Exception {
        Charts.Song alpha = publish("Alpha", "us");
        Charts.Song beta = publish("Beta", "us");
        Accounts.User me = login();
        ChartPanel panel = radio();
        // Opens each song, stars it and closes its card with ✕, so favourites are added in the
        // order Alpha, Beta.
        for (String title : new String[] {"Alpha", "Beta"}) {
            click(title);
            icon(R.drawable.star).performClick();
            AppRun.settle(1500);
            click("\u2715");
        }
        assertEquals(List.of("" + alpha.id, "" + beta.id), favourites(me));
        assertEquals(List.of("Alpha", "Beta"), row(panel, "Favorites"));
        ((View) items(panel, "Favorites").get(1).getParent()).performLongClick();
        AppRun.settle(1500);
        // The row reloads: blank places until the server's list has arrived.
        for (int i = 0; i < 50 && row(panel, "Favorites").contains(""); i++) AppRun.settle(100);
        assertEquals(List.of("" + beta.id, "" + alpha.id), favourites(me));
        assertEquals(List.of("Beta", "Alpha"), row(panel, "Favorites"));
        click("Beta");
        icon(R.drawable.star).performClick();
        AppRun.settle(1500);
        assertEquals(List.of("" + alpha.id), favourites(me));
        // After unstarring Beta, the app's own id set holds only Alpha's id, as an int.
        assertEquals(List.of((int) alpha.id), ChartPanel.ChartIdSet.INSTANCE.getChartIds());
    }

    private static List<String> favourites(Accounts.User u) {
        List<String> ids = new ArrayList<>();
        // Element 0 of each stored favourite is the song id, kept as a string.
        for (String[] f : u.favourites) ids.add(f[0]);
        return ids;
    }

    @Test
    public void theHighscoreListsTheUsersByLikesWithTheOwnRank() throws Exception {
        Accounts.User me = login();
        Charts.Song mine = server.charts.publish(me, "Mine", "us", SONG, null);
        mine.likes = 5000;
        Charts.Song top = publish("Top", "us");
        top.likes = 9000;
        Charts.Song low = publish("Low", "us");
        low.likes = 3000;
        // A listener's like today and a subscriber reach the app with the sync: the charts' top bar and the "You:" line show them.
        ChatTest.post("chartsrating", 0, "id", "" + mine.id, "r", "1", "user", "listener");
        account("Fan").subscriptions.add(me.id);
        // Returning to the room runs the sync that brings the like and the new subscriber to the
        // app.
        AchievementsTest.returnTo(room);
        radio();
        assertNotNull(find(room.getWindow().getDecorView(), "Charts  \uD83D\uDC4D 5001 (+1)"));
        click("Highscore");
        assertNotNull(find(room.getWindow().getDecorView(), "You: \uD83D\uDC4D 5001, 1 Subscribers, 1 songs"));
        android.widget.GridLayout grid = null;
        List<View> all = new ArrayList<>();
        collect(RoomManager.INSTANCE.getChartTask(), all);
        for (View v : all) if (v instanceof android.widget.GridLayout && v.isShown()) grid = (android.widget.GridLayout) v;
        List<String> names = new ArrayList<>();
        // Reads cells 7, 12 and 17, that is cell 2 of rows 1 to 3 with five cells per row after
        // the header row, whose first child holds the name.
        for (int i = 1; i <= 3; i++) names.add(((TextView) ((ViewGroup) grid.getChildAt(5 * i + 2)).getChildAt(0)).getText().toString());
        // Ranked by likes: Top with 9000, then the tester with 5001, then Low with 3000.
        assertEquals(List.of(server.accounts.users.get(top.author).name, me.name, server.accounts.users.get(low.author).name), names);
        // Cell 10 starts row 2, the tester's own row, and carries the highlight colour and the
        // rank "2 ".
        assertEquals(android.graphics.Color.argb(150, 255, 220, 180), ((android.graphics.drawable.ColorDrawable) grid.getChildAt(10).getBackground()).getColor());
        assertEquals("2 ", ((TextView) grid.getChildAt(10)).getText().toString());
    }

    @Test
    public void theOwnRankShowsUnderAListOfFewerEntriesThanAskedForWithoutTheUser() throws Exception {
        login();
        ChartPanel panel = radio();
        click("Highscore");
        ViewGroup highscore = (ViewGroup) ChatTest.find(room, "You: ").getParent();
        // A country's ranking (its own rank counted in the world): one entry of the 50 asked for, not the user's.
        new HighscoreRowsUpdater((TextView) highscore.getChildAt(2), List.of("999999", "de", "Anna", "40", "2", "7", "12"),
                (android.widget.LinearLayout) highscore.getChildAt(3), panel, 50).run();
        assertNotNull(find(room.getWindow().getDecorView(), room.getString(R.string.YourRank) + ": 7 (12 " + room.getString(R.string.Likes) + ")"));
    }

    @Test
    public void deletingOnesOwnSongRemovesIt() throws Exception {
        Accounts.User me = login();
        Charts.Song mine = server.charts.publish(me, "Farewell", "us", SONG, null);
        ChartPanel panel = radio();
        click("Farewell");
        click("Delete");
        click(room.getString(R.string.yes));
        // Deleting removes both the chart entry and its stored file on the server.
        assertNull(server.charts.songs.get(mine.id));
        assertNull(server.files.get("charts/" + mine.id + ".sav"));
        assertFalse(row(panel, "My songs").contains("Farewell"));
    }

    @Test
    public void aCommentSentShowsUnderTheSong() throws Exception {
        publish("Chatty", "us");
        login();
        radio();
        click("Chatty");
        List<View> all = new ArrayList<>();
        collect(RoomManager.INSTANCE.getChartTask(), all);
        // Fills every text field of the panel, which here is just the comment box.
        for (View v : all) if (v instanceof android.widget.EditText) ((android.widget.EditText) v).setText("Nice song");
        click("Send");
        assertNotNull(find(room.getWindow().getDecorView(), "Nice song"));
    }
}
