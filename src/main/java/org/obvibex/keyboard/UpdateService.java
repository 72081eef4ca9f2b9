/*
 * Background poller that turns server state into notifications for friend requests, private
 * messages, subscriptions ("abo") and public replies. checkUpdates does the work on a new thread:
 * it initializes the shared Keyboard settings once, finds the polling interval from the intent or
 * the "updatecookie" file, and returns early if the user opted out of everything. It then compares
 * the current ids with the last ids shown and notifies only newer ones. Those ids are persisted in
 * "updates.sav". It finishes by growing the interval by 1.2 and scheduling the next run through
 * JobScheduler on API 26+ or through AlarmManager on older systems. A bound client can send
 * message 1234 to enter shut-up mode. All state is static and is shared by the service, its
 * handler and UpdateService26.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.IOException;
import java.util.Random;

import org.obvibex.keyboardfree.R;

public class UpdateService extends Service {


    /**
     * Delay in ms that the interval drops back to whenever something new is found, so polling
     * speeds up while there is activity.
     */
    public static int defaultInterval =  20000;
    /**
     * Current delay in ms before the next poll; 0 means unknown, and checkUpdates then restores it
     * from the cookie file.
     */
    public static int interval = 0;
    public static boolean initialized = false;
    /**
     * Growth stops once the interval reaches 20 minutes (1,200,000 ms), though the last step can
     * overshoot it by up to 20%.
     */
    public static int maxInterval = 20 * 60 * 1000;
    /**
     * Random tag from 0 to 999, set once per process; it only appears in logs.
     */
    public static int instanceId = 0;

    /**
     * 0 shows notifications; 1 suppresses them for one poll and is persisted as the last line of
     * "updates.sav".
     */
    private static int shutUpMode = 0;
    final Messenger messenger = new Messenger(new ShutUpHandler());

    /**
     * The last shown ids are persisted by saveSettings; only ids above them count as new.
     */
    private static int lastAboId = 0;
    private static int lastFriendRequestId = 0;

    private static long lastMessageId = 0;
    private static long lastReplyId = 0;

    /**
     * Monitor for loadSettings and saveSettings, so the file is never read while half written.
     */
    private static final Integer settingsLock = 1;


    class ShutUpHandler extends Handler {
        @Override
        public void handleMessage(Message msg){


            // Message 1234 switches to shut-up mode, clears all current notifications and
            // schedules a poll after the default interval.
            if (msg.what == 1234){
                shutUpMode = 1;
                saveSettings();


                Keyboard.KeyboardSettings vs = Keyboard.settings;
                NotificationManager notify = (NotificationManager)vs.getContext().getSystemService(NOTIFICATION_SERVICE);
                notify.cancelAll();

                interval = defaultInterval;
                AppUtils.log("UpdateService: NOT showing messages because told to shut up. Rescheduling with Keyboard sessionnr "+vs.getSessionNumber());
                scheduleNext(interval);

            }
            super.handleMessage(msg);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        AppUtils.log("UpdateService: Successfully binding for possible shut up.");
        // Binding hands out the Messenger's binder, which is how a client delivers the shut-up
        // message to ShutUpHandler.
        return messenger.getBinder();
    }


    /**
     * Only the first call loads settings and starts a session; a later call made during shut-up
     * mode just reloads the notification state.
     */
    private static void initialize(Context context){

        if (shutUpMode == 1 && initialized){
            AppUtils.log("UpdateService: will DISCARD all messages because told to shut up.");
            try{
                Chat.Companion.loadNotificationState(Keyboard.settings.getContext());
            }
            catch (Exception ex){
                AppUtils.log("UpdateService: Exception loading notification settings: "+ex.getMessage());
            }
        }

        if (!initialized){
            AppUtils.log("UpdateService: Initializing....");
            initialized = true;
            if (instanceId == 0)
                instanceId = (int)(Math.random()*1000);

            Keyboard.KeyboardSettings vs = Keyboard.settings;
            // The service may run without any activity, so the shared settings are brought up here

            vs.initializeContext(context);
            vs.loadPreferences(context);
            vs.loadCache(context);
            vs.startSession("", true);

            // loadSettings reads through Keyboard.settings' context, so it has to run after
            // initializeContext.
            loadSettings();
        }
    }



    /**
     * Returns START_STICKY at once; polling, notifying and rescheduling all happen on the new
     * thread.
     */
    public static int checkUpdates(final Context context, final Intent intent){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                initialize(context);

                Keyboard.KeyboardSettings vs = Keyboard.settings;
                AppUtils.log("UpdateService: Init with sessionnr " + vs.getSessionNumber()+" and with id "+instanceId);
                if (intent != null) {
                    // The interval extra is set by the alarm that scheduleNext registers; without
                    // it the value is 0 and the cookie file is used below.
                    interval = intent.getIntExtra("interval", 0);
                    boolean manual = intent.getBooleanExtra("manualstart", false);
                    if (manual) {

                        AppUtils.log("UpdateService: Manual start. Wait.");
                        // A manual start does not poll and only schedules a run 20 s later.
                        scheduleNext(20000);
                        return;

                    } else {
                        AppUtils.log("UpdateService: Automatic start. " + intent.getAction());
                    }
                }


                // If the cookie can't be read, the interval stays 0 and is replaced by the default
                // before rescheduling.
                if (interval == 0) {
                    try {
                        AppUtils.FileHelper input = AppUtils.FileHelper.openFileForReading(vs.getContext(), "updatecookie");
                        interval = Integer.valueOf(input.readLine());
                        input.close();
                    } catch (Exception ex) {
                        AppUtils.log("UpdateService: Alive Exception: "+ex.toString());
                    }

                    AppUtils.log("UpdateService: Alive with restored interval " + interval);
                }
                else{
                        AppUtils.log("UpdateService: Alive with interval "+interval);
                }
                



                try {
                    Chat.Companion.loadNotificationState(vs.getContext());
                } catch (Exception ex) {
                    AppUtils.log("UpdateService: Exception loading notification settings: "+ex.getMessage());
                    // This return comes before scheduleNext, so when the notification state fails
                    // to load, this call schedules no further run.
                    return;
                }
                AppUtils.log("UpdateService: Loaded notification settings.");

                // The service keeps running only if some notification type is enabled, and
                // subscriptions count only while at least one chart is subscribed; otherwise it
                // returns without rescheduling.
                boolean stillbusy = vs.isNewsEnabled() || vs.isMessagesEnabled() || vs.isFriendsEnabled();
                if (vs.isAboEnabled() && ChartPanel.subscribedChartIds.size() > 0)
                    stillbusy = true;

                if (!stillbusy) {
                    AppUtils.log("UpdateService: No more needed. User opted out. Good bye.");
                    return;
                }

                AppUtils.log("UpdateService: Enter thread.");
                // Holds the highest message id that was not new; it is used only for the log line
                // after the loop.
                long messageid = 0;
                boolean changed = false;

                try {

                    Chat.Companion.loadFriends(true, false);

                    // The friends list is iterated under its lock so it can't change mid-loop.
                    synchronized (Chat.Companion.getFriendsLock()) {
                        AppUtils.log("UpdateService: showing for news in " + Chat.friends.size() + " friends. Shut up=" + shutUpMode);
                        // Each entry is compared with the ids shown before this poll, so the list's
                        // order doesn't matter; the ids then keep the newest one shown.
                        long shownRequestId = lastFriendRequestId, shownMessageId = lastMessageId;
                        for (Chat.FriendEntry fe : Chat.friends) {

                            if (!fe.isAccepted()) {
                                // A request's entry carries the request id, which rises with each
                                // new request.
                                if (fe.getLastId() > shownRequestId) {
                                    if (vs.isFriendsEnabled()) {
                                        AppUtils.log("UpdateSercice: SHOWING friend request: " + fe.getName());
                                        vs.sendAsync("notificationfriend", fe.getName());

                                        if (shutUpMode == 0) {
                                            vs.showNotification(vs.getContext(), 1, context.getString(R.string.NotificationFriendRequest),
                                                    context.getString(R.string.von) + " " + fe.getName(), 1, 1, 0, "", true);
                                        }
                                        interval = defaultInterval;
                                    }
                                    else{
                                        AppUtils.log("UpdateService: NOT showing friend request: " + fe.getName() + " because user didn't consent.");
                                    }
                                    // The id advances even when friend notifications are off, so a
                                    // request skipped now is not shown later if the user opts in.
                                    lastFriendRequestId = (int) Math.max(lastFriendRequestId, fe.getLastId());
                                    changed = true;
                                } else
                                    AppUtils.log("UpdateService: NOT showing friend request: " + fe.getName() + " because we showed " + fe.getChatId() + " before.");

                            }

                            if (fe.isAccepted()) {

                                if (fe.getLastSender() != vs.getCacheTimestamp()) {
                                    if (fe.getLastId() > shownMessageId) {
                                        if (vs.isMessagesEnabled()) {
                                            AppUtils.log("UpdateService: SHOWING private message: " + fe.getLastMessage() + " because id was " + fe.getLastId() + " and last displayed was " + lastMessageId);
                                            String suffix = "";
                                            // The "writes" suffix is added only when the entry's
                                            // unread count is 0.
                                            if (fe.getUnreadCount() == 0)
                                                suffix = " " + context.getString(R.string.Writes);
                                            if (shutUpMode == 0) {
                                                vs.showNotification(vs.getContext(), 2, fe.getName() + suffix + ": ", fe.getLastMessage(), 2, 1, fe.getChatId(), fe.getName(), false);
                                            }
                                            vs.sendAsync("notificationmessage", fe.getLastMessage());
                                            interval = defaultInterval;
                                        }
                                        // The message id also advances when message notifications
                                        // are off, matching the rule for friend requests.
                                        lastMessageId = Math.max(lastMessageId, fe.getLastId());
                                        changed = true;
                                    } else {
                                        if (fe.getLastId() > messageid)
                                            messageid = fe.getLastId();
                                    }
                                }
                            }

                        }
                        if (messageid <= lastMessageId && !changed) {
                            AppUtils.log("UpdateService: NOT showing private message because newest message was " + messageid + ", we displayed " + lastMessageId);
                        }
                    }

                    // lastAboId advances before the consent and content checks, so a subscription
                    // update is considered at most once.
                    if (vs.getAboId() > lastAboId){
                        lastAboId = vs.getAboId();
                        changed = true;
                        if (vs.isAboEnabled()){

                            // The notification needs both an artist and a song; if either is
                            // empty, only an error is logged.
                            if (!vs.getAboArtist().equals("") && !vs.getAboSong().equals("")){
                                AppUtils.log("UpdateService: SHOWING abo about "+vs.getAboId());
                                if (shutUpMode == 0){
                                    vs.showNotification(vs.getContext(), 3, vs.getResourceString(R.string.PublishedASong),
                                            context.getString(R.string.von) + " " + vs.getAboArtist() + ": " + vs.getAboSong(), 0, 2, 0, "", true);
                                }
                                interval = defaultInterval;
                                vs.sendAsync("notificationabo", vs.getAboArtist()+" - "+vs.getAboSong());
                            }
                            else
                                AppUtils.log("UpdateSercice: Notification Error with "+vs.getAboId()+" and "+lastAboId);

                        }
                        else{
                            AppUtils.log("UpdateService: NOT showing ABO because user didn't consent");
                        }
                    }
                    else
                        AppUtils.log("UpdateService: NOT showing ABO because we found "+vs.getAboId()+" but we displayed "+lastAboId);



                    if (vs.getReplyId() > lastReplyId){
                        lastReplyId = vs.getReplyId();
                        changed = true;

                        if (vs.isNewsEnabled()){
                            AppUtils.log("UpdateService: SHOWING public Reply!");
                            if (shutUpMode == 0){
                                vs.showNotification(vs.getContext(), 4, vs.getResourceString(R.string.YouGotAMessage),
                                        AppUtils.fillPlaceholder(vs.getResourceString(R.string.PublishedReply), vs.getUserText()), 1, 3, 0, "", true);
                            }
                        }
                        else{
                            AppUtils.log("UpdateService: NOT showing public reply because user didn't consent.");
                        }
                        // Unlike subscriptions, a new reply resets the interval even when reply
                        // notifications are off.
                        interval = defaultInterval;
                    }
                    else
                        AppUtils.log("UpdateService: NOT showing public reply. Last Reply we got is "+vs.getReplyId()+" while we have displayed "+lastReplyId);



                } catch (IOException ex) {
                    AppUtils.log("UpdateSercice: Got IOException: "+ AppUtils.getStackTraceString(ex));
                } catch (java.lang.NumberFormatException ex) {
                    AppUtils.log("UpdateService: Got a NumberformatException: "+AppUtils.getStackTraceString((ex)));
                }

                // Shut-up lasts one poll: the ids found above were advanced without showing
                // anything, so those items are never shown. The mode then clears and the interval
                // becomes 25000/3 = 8333 ms, which the growth below turns into 9999 ms.
                if (shutUpMode == 1){
                    shutUpMode = 0;
                    interval = 500*50/3;
                    changed = true;
                    AppUtils.log("UpdateService: DISCARDING finished.");
                }
                // Settings are written only when an id or the mode changed.
                if (changed)
                    saveSettings();

                if (interval == 0)
                    interval = defaultInterval;
                // Starting from the default, successive polls wait 24000, 28800, 34560 ms and so
                // on, until the value reaches maxInterval.
                if (interval < maxInterval) {
                    interval = (int) (interval * 1.2f);
                }

                AppUtils.log("UpdateService: Resheduling with interval "+interval);
                scheduleNext(interval);

                AppUtils.log("UpdateService: finished work.");
            }
        });

        t.start();
        return Service.START_STICKY;
    }


    /**
     * The file holds a format version followed by the ids; version 1 has no reply id and versions
     * below 3 have no shut-up mode. On a parse error, the fields read before the failure keep
     * their new values and the rest keep their old ones.
     */
    public static void loadSettings(){

        AppUtils.log("UpdateService: Loading Settings!");
        synchronized(settingsLock) {
            AppUtils.FileHelper input = null;
            try {

                input = AppUtils.FileHelper.openFileForReading(Keyboard.settings.getContext(), "updates.sav");
                int version = Integer.valueOf(input.readLine());
                lastAboId = Integer.valueOf(input.readLine());
                AppUtils.log("UpdateService: Last Abo from Settings is " + lastAboId);
                lastFriendRequestId = Integer.valueOf(input.readLine());
                // lastMessageId is parsed as an int even though the field is a long.
                lastMessageId = Integer.valueOf(input.readLine());

                if (version >= 2) {
                    lastReplyId = Integer.valueOf(input.readLine());
                }
                if (version >= 3) {
                    shutUpMode = Integer.valueOf(input.readLine());
                }
            } catch (Exception ex) {
                AppUtils.log("UpdateService: Cannot load settings: "+ex.toString());
            } finally {
                if (input != null) input.close();
            }
            AppUtils.log("UpdateService: Loaded Settings with shutup "+shutUpMode);
        }
    }

    /**
     * The cookie is written before scheduling, so a restart without the interval extra can still
     * recover the current interval.
     */
    public static void scheduleNext(int adaptiveInterval){
        Keyboard.KeyboardSettings vs = Keyboard.settings;
// Cookie
        AppUtils.FileHelper.deleteFileInFilesDir(vs.getContext(), "updatecookie");


        try {
        AppUtils.FileHelper output = AppUtils.FileHelper.openFileForWriting(vs.getContext(), "updatecookie");
            output.writeLine(""+adaptiveInterval);
            output.close();
        } catch (Exception ex) {
            AppUtils.log("UpdateService: Alive Exception in Reshedule: "+ex.toString());
        }

        Runtime rt = Runtime.getRuntime();
        AppUtils.log("UpdateService: Sleeping "+adaptiveInterval+" with "+((rt.totalMemory()-rt.freeMemory())/(1024l * 1024l)) + "MB");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // A fixed job id means each schedule call replaces the pending job instead of adding a
            // second one.
            int jobId = 12;
            ComponentName serviceComponent = new ComponentName(vs.getContext(), UpdateService26.class);
            JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceComponent);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // A persisted job survives a device reboot.
            builder.setPersisted(true);
            // Minimum latency is only a lower bound; the system may run the job later.
            builder.setMinimumLatency(adaptiveInterval);

            JobInfo myJobInfo = builder.build();

            JobScheduler tm = (JobScheduler) vs.getContext().getSystemService(JOB_SCHEDULER_SERVICE);
            if (tm.schedule(myJobInfo) == JobScheduler.RESULT_SUCCESS)
                AppUtils.log( "UpdateService: "+ "Job scheduled in "+adaptiveInterval+"!");
            else
                AppUtils.log( "UpdateService: "+"Job not scheduled");
        }
        else
        {
            AlarmManager am = (AlarmManager) vs.getContext().getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(vs.getContext(), UpdateService.class);
            i.putExtra("interval", adaptiveInterval);
            // Cancelling the matching PendingIntent clears any earlier alarm, and
            // FLAG_UPDATE_CURRENT refreshes its interval extra, so only one alarm is pending.
            am.cancel(PendingIntent.getService(vs.getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
            PendingIntent pi = PendingIntent.getService(vs.getContext(), 0, i, 0);


            // RTC_WAKEUP wakes the device when the wall-clock time is reached.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + adaptiveInterval, pi);
            AppUtils.log("UpdateService: Scheduling Alarm.");

        }
    }


    /**
     * Writes format version 3 with six lines in the order loadSettings reads them; a write error
     * is logged and the file is still closed.
     */
    public static void saveSettings(){
        AppUtils.log("UpdateService: Saving Settings with shutup "+shutUpMode);
        synchronized(settingsLock){
            AppUtils.FileHelper output = AppUtils.FileHelper.openFileForWriting(Keyboard.settings.getContext(), "updates.sav");
            try {
                output.writeLine("" + 3);
                output.writeLine("" + lastAboId);
                output.writeLine("" + lastFriendRequestId);
                output.writeLine("" + lastMessageId);
                output.writeLine("" + lastReplyId);
                output.writeLine("" + shutUpMode);
            } catch (Exception ex) {
                AppUtils.log("UpdateService: Cannot save settings: "+ex.toString());
            }
            output.close();
        }
    }

    /**
     * Only the message and friend settings decide whether to start the service here; news and
     * subscription settings are not checked.
     */
    public static void startServiceIfNeeded(final Context context){



        try{
            Chat.Companion.loadNotificationState(context);
            Keyboard.KeyboardSettings vs = Keyboard.settings;
            if (vs.isMessagesEnabled() || vs.isFriendsEnabled()) {

                Runtime rt = Runtime.getRuntime();
                AppUtils.log("Notification: BootUp: Used Memory: " + ((rt.totalMemory()-rt.freeMemory())/(1024l*1024l)));
                Intent uintent = new Intent(context, UpdateService.class);
                context.startService(uintent);
            }
            else{
                AppUtils.log("Notification: Not starting service due to settings telling us we don't need outapp notifications.");
            }
        }
        catch (Exception ex){
            AppUtils.log("Notification: Exception loading the easy settings: "+ex.getMessage());
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Keyboard.KeyboardSettings vs = Keyboard.settings;
        vs.initializeContext(this);

        // A session number of 0 means no session yet, so the service gets a negative one between -1
        // and -100, apart from the positive ids.
        if (vs.getSessionNumber() == 0) {
            // The Random is seeded with the elapsed realtime.
            vs.setSessionNumber(-1 -new Random(AppUtils.elapsedRealtime()).nextInt(100));
            AppUtils.log("Service set sessionnr to " + vs.getSessionNumber()+" onStartCommand");
        }

        AppUtils.log("UpdateService: onStartCommand: Starting regularily with initialized "+initialized);


        // checkUpdates only starts the worker thread, so onStartCommand returns without waiting
        // for the poll.
        checkUpdates(this, intent);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }
}
