package org.obvibex.keyboard;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.popup.AppUtils;
import app.popup.PopupDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.obvibex.keyboardfree.R;

/**
 * Platform and UI half of Keyboard: the current activity and contexts, screen size, strings,
 * fonts, dp/px helpers and view/dialog helpers. State is static, so every instance shares it.
 */
public class KeyboardBase {
    /**
     * These codes must not clash with request codes the activities use themselves, or
     * consumeActivityResult would take FOLDER_REQUEST results meant for them.
     */
    private static final int CHART_IMAGE_REQUEST = 1001, CHART_PHOTO_REQUEST = 1002, CHART_FILE_REQUEST = 1003, FOLDER_REQUEST = 1004;

    private static Context baseContext;
    private static int screenWidth, screenHeight;
    // Locked until TlsSetupThread has finished.
    private static boolean orientationLocked = true;
    /**
     * This is replaced by registerCloseList with the screen's own list. The list is held by
     * reference, so the screen's later adds show here too.
     */
    private static ArrayList<Runnable> dialogStack = new ArrayList<>();
    /**
     * This is the action waiting for the folder pick. Only one is kept, so a second request
     * replaces the first.
     */
    private static Function0<Unit> pendingAction;
    private static boolean startupDialogsShown;

    // ---- activity, context, screen, platform

    // The current activity is kept in Keyboard.currentActivity, which EventRecorder reads too.
    public Activity getActivity() { return Keyboard.currentActivity; }

    public void setActivity(Activity a) { Keyboard.currentActivity = a; }

    /** The current activity, or the context the service gave when there is no UI. */
    public Context getContext() { return getActivity() != null ? getActivity() : baseContext; }

    public Context getAppContext() { return getContext().getApplicationContext(); }

    public void initializeContext(Context c) {
        // A new Application is a new app start: the startup dialogs may show again.
        if (baseContext == null || baseContext.getApplicationContext() != c.getApplicationContext()) startupDialogsShown = false;
        baseContext = c;
    }

    public int getScreenWidth() { return screenWidth; }

    public int getScreenHeight() { return screenHeight; }

    public float screenWidth() { return screenWidth; }

    public float screenHeight() { return screenHeight; }

    public int getDisplayWidth() { return getScreenWidth(); }

    public int getDisplayHeight() { return getScreenHeight(); }

    /** Reads the screen size; realSize includes the system bars (every caller passes false, true, false). */
    @SuppressWarnings("deprecation")
    public void updateScreenSize(Activity a, boolean unused, boolean realSize, boolean unused2) {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the status and navigation bars. The resources' metrics cover
        // only the app's area.
        if (realSize) a.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        else dm = a.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public boolean isScreenOn(Context c) { return ((PowerManager) c.getSystemService(Context.POWER_SERVICE)).isInteractive(); }

    public void setNavBarColor(Activity a) { a.getWindow().setNavigationBarColor(Color.BLACK); }

    public int getNavigationBarHeight(Context c) {
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // 0.
        int id = c.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? c.getResources().getDimensionPixelSize(id) : 0;
    }

    public boolean isSmallScreen(Context c) {
        // The size class is only the masked bits of screenLayout. The other bits hold length and
        // layout direction.
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** The chat icons give way to the text on narrow screens. */
    public boolean shouldHideIcons(Context c) { return c.getResources().getConfiguration().screenWidthDp < 600; }

    public boolean isOrientationLocked() { return orientationLocked; }

    public void setOrientationLocked(boolean b) { orientationLocked = b; }

    /** Common set-up of a screen: it becomes the current activity and gets the screen settings. */
    public void initActivity(Activity a) {
        prepareActivity(a);
        applyScreenSettings(a);
    }

    public void prepareActivity(Activity a) { setActivity(a); }

    public void applyScreenSettings(Activity a) {
        setNavBarColor(a);
        // realSize is true, so the percent helpers below scale against the full display, bars
        // included.
        updateScreenSize(a, false, true, false);
    }

    /** Remembers the close actions of the current screen; dialogs opened for it use them. */
    public void registerCloseList(Activity a, ArrayList<Runnable> closeList) {
        setActivity(a);
        dialogStack = closeList;
    }

    public ArrayList<Runnable> getDialogStack() { return dialogStack; }

    public boolean isReducedMotion() {
        // An animator duration scale of 0 means the user turned animations off. A missing setting
        // reads as 1, which is normal motion.
        return android.provider.Settings.Global.getFloat(getAppContext().getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    public int getSdkLevel() { return Build.VERSION.SDK_INT; }

    public int getApiLevel() { return getSdkLevel(); }

    public int getColumnCount() { return getSdkLevel(); }

    /** From Android 10 (Q) on, recordings go to a folder picked through the storage access framework. */
    public int getSdkThreshold() { return Build.VERSION_CODES.Q; }

    public int getChartImageRequestCode() { return CHART_IMAGE_REQUEST; }

    public int getChartPhotoRequestCode() { return CHART_PHOTO_REQUEST; }

    public int getChartFileRequestCode() { return CHART_FILE_REQUEST; }

    /** Handles the recordings-folder pick; every other result is left to the activity. */
    public boolean consumeActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
        // Returning false leaves the chart image, photo and file results to the activity.
        if (requestCode != FOLDER_REQUEST) return false;
        // The action is taken and cleared before the result is checked, so a cancelled pick drops
        // it. A later pick never runs a stale one.
        Function0<Unit> action = pendingAction;
        pendingAction = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // A persistable grant survives restarts; hasStorageAccess looks for it among the
            // persisted permissions.
            a.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ((KeyboardState) this).setStoragePath(uri.toString());
            // The action only runs when a folder was actually picked.
            if (action != null) action.invoke();
        }
        return true;
    }

    private boolean hasStorageAccess(Activity a) {
        // Below Q the runtime permission alone decides.
        if (getSdkLevel() < getSdkThreshold())
            return ContextCompat.checkSelfPermission(a, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        String path = ((KeyboardState) this).getStoragePath();
        for (UriPermission p : a.getContentResolver().getPersistedUriPermissions())
            if (p.getUri().toString().equals(path) && p.isWritePermission()) return true;
        return false;
    }

    /**
     * Runs action at once when the app may write to the recordings folder. Otherwise asks the user
     * with message and, on yes, asks for the folder (Android 10 on) or the storage permission.
     */
    public void requestPermissionThen(Function0<Unit> action, String message, ArrayList<Runnable> closeList, Activity a) {
        if (hasStorageAccess(a)) {
            action.invoke();
            return;
        }
        new PopupDialog(a, closeList, message, getResourceString(R.string.yes), () -> {
            if (getSdkLevel() < getSdkThreshold()) {
                // On this path the action is not stored, so nothing here runs it after the grant.
                ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RoomManager.INSTANCE.getPermissionRequestCode());
            } else {
                pendingAction = action;
                a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), FOLDER_REQUEST);
            }
        }, getResourceString(R.string.no), null);
    }

    public void openRatingPage(Activity a, String packageName) {
        // An empty packageName means this app's own page.
        String p = packageName.isEmpty() ? a.getPackageName() : packageName;
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + p)));
        } catch (ActivityNotFoundException e) {
            // The market: scheme needs a store app; without one, the same page opens in the
            // browser.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + p)));
        }
    }

    // ---- resources, strings, fonts

    public String getResourceString(int id) { return getAppContext().getString(id); }

    public String resourceString(int id) { return getResourceString(id); }

    public String getLocalizedString(int id) { return getResourceString(id); }

    /** The language code of the app's texts, e.g. "en". */
    public String getLanguage() { return getResourceString(R.string.language); }

    public String getLanguageTag() { return getLanguage(); }

    public Typeface getStandardFont() { return Typeface.DEFAULT; }

    public Typeface getHeadlineFont() { return Typeface.DEFAULT_BOLD; }

    public Typeface titleFont() { return getHeadlineFont(); }

    public Typeface getTypeface() { return getHeadlineFont(); }

    /** Gives every TextView below the group the standard font, keeping its bold/italic style. */
    public void applyFontRecursive(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) applyFontRecursive((ViewGroup) v);
            else if (v instanceof TextView) {
                TextView t = (TextView) v;
                // getStyle keeps bold or italic. A view without a typeface gets NORMAL.
                t.setTypeface(getStandardFont(), t.getTypeface() == null ? Typeface.NORMAL : t.getTypeface().getStyle());
            }
        }
    }

    public void applyStyle(ViewGroup group) { applyFontRecursive(group); }

    // ---- dp/px

    public int dpToPx(float dp) { return Math.round(dp * getAppContext().getResources().getDisplayMetrics().density); }

    public int dpToPx(int dp) { return dpToPx((float) dp); }

    public int dp(float dp) { return dpToPx(dp); }

    public int dpToPixels(float dp) { return dpToPx(dp); }

    public int dpToPixels(double dp) { return dpToPx((float) dp); }

    public int dpToPxDouble(double dp) { return dpToPx((float) dp); }

    public int dpToPxInt(int dp) { return dpToPx((float) dp); }

    public int dpDoubleToPx(double dp) { return dpToPx((float) dp); }

    public int toPixels(double dp) { return dpToPx((float) dp); }

    /**
     * The float is always a whole number of pixels, since it comes from dpToPx.
     */
    public float scale(float dp) { return dpToPx(dp); }

    public int scaleDp(float dp) { return dpToPx(dp); }

    // The scale helpers below take percent of the screen (the callers pass 0.5-7 for text sizes and
    // margins, 52 for a cover), so the layout keeps its proportions on every screen.
    public int scaleWidth(double percent) { return (int) Math.round(screenWidth * percent / 100); }

    /**
     * Dividing by 100.0 keeps floating point, so the result rounds. Integer division would
     * truncate it.
     */
    public int scaleHeight(int percent) { return (int) Math.round(screenHeight * percent / 100.0); }

    public float scaleFont(double w, double h) { return computeItemSize(w, h); }

    public int scaledSize(float dp) { return dpToPx(dp); }

    public int scaledSize(double dp) { return dpToPx((float) dp); }

    /** Percent of the screen's shorter side. */
    public int computeSmallTextSize(double percent) { return (int) Math.round(Math.min(screenWidth, screenHeight) * percent / 100); }

    /** Side of a square that fits w by h. */
    public int computeItemSize(double w, double h) { return Math.min(scaleWidth(w), (int) Math.round(screenHeight * h / 100)); }

    // ---- views and dialogs

    /** A plain-case button added to parent; Chat and Studio build their rows with it. */
    public Button addButton(ViewGroup parent, String text, View.OnClickListener click) {
        Button b = new Button(parent.getContext());
        b.setText(text);
        // This overrides the theme's default upper-case button text.
        b.setAllCaps(false);
        b.setOnClickListener(click);
        parent.addView(b);
        return b;
    }

    public TextView createDefaultTextView(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(Color.rgb(50, 50, 50));
        t.setTypeface(getStandardFont());
        return t;
    }

    public TextView makeTextView(Context c, String text) { return createDefaultTextView(c, text); }

    public TextView createSizedTextView(Context c, String text, double size) {
        TextView t = createDefaultTextView(c, text);
        // COMPLEX_UNIT_PX takes the computed pixels as they are, so the user's font scale is not
        // applied on top. createTitleView uses SP and does follow it.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, computeSmallTextSize(size));
        return t;
    }

    public TextView createTextView2(Context c, String html, double size) {
        TextView t = createSizedTextView(c, "", size);
        t.setText(Html.fromHtml(html));
        return t;
    }

    public TextView createTitleView(Context c, String text, int sizeSp) {
        TextView t = createDefaultTextView(c, text);
        t.setTypeface(getHeadlineFont(), Typeface.BOLD);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return t;
    }

    public TextView createLabel(Context c, String html) {
        TextView t = createDefaultTextView(c, "");
        t.setText(Html.fromHtml(html));
        return t;
    }

    /** An info icon beside the text, e.g. for a slide-in hint. */
    public View createInfoView(Context c, String text) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(c);
        icon.setImageResource(R.drawable.info);
        l.addView(icon, dpToPx(30), dpToPx(30));
        TextView t = createLabel(c, text);
        t.setPadding(dpToPx(10), 0, 0, 0);
        l.addView(t);
        return l;
    }

    public LinearLayout createHorizontalLayout(Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    // The largest power-of-two sample size that keeps the bitmap at least w by h.
    private static int sampleSize(BitmapFactory.Options o, double w, double h) {
        int s = 1;
        while (w > 0 && h > 0 && o.outWidth / (s * 2) >= w && o.outHeight / (s * 2) >= h) s *= 2;
        return s;
    }

    /** Decodes the resource scaled down to about w by h px into the view; may throw OutOfMemoryError. */
    public void loadImage(Context c, ImageView view, int resId, float w, float h) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass reads only the size and allocates no pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(c.getResources(), resId, o);
        o.inSampleSize = sampleSize(o, w, h);
        o.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeResource(c.getResources(), resId, o));
    }

    public void loadResourceImage(Context c, ImageView view, int resId, int w, int h) { loadImage(c, view, resId, w, h); }

    /** Decodes the image file scaled down to about w by h px into the view; may throw OutOfMemoryError. */
    public void loadScaledImage(ImageView view, String path, double w, double h) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inSampleSize = sampleSize(o, w, h);
        o.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(path, o);
        // decodeFile gives null for a missing or undecodable file; the view then keeps its old
        // image.
        if (b != null) view.setImageBitmap(b);
    }

    public void showOutOfMemoryDialog(Activity a, ArrayList<Runnable> closeList) {
        new PopupDialog(a, closeList, "<b>Out of memory:</b> your phone's memory runs low. Please close other apps and start the keyboard again.", getResourceString(R.string.OK));
    }

    /**
     * Asks for an account (login or new one) when there is none, once per app start. The log-in's own
     * download comes before the account is stored, so a sync then brings the account's state to the room.
     */
    public void showStartupDialogs(Activity a, ArrayList<Runnable> closeList) {
        // getCacheTimestamp is chatId, so a nonzero value means an account is stored and nothing
        // is asked.
        if (startupDialogsShown || ((KeyboardState) this).getCacheTimestamp() != 0) return;
        // The flag is set before the dialog opens, so another screen in the same start does not
        // open it a second time.
        startupDialogsShown = true;
        LoginDialog.showUsernameDialog(a, ((KeyboardState) this)::startSyncTask, null, "", closeList);
    }

    /**
     * Shows a system notification; a tap opens LoadingFromNotification with the type and chat.
     * priority is NotificationCompat's (0 default, 1 high, 2 max); alertOnce keeps updates of the
     * same id quiet.
     */
    public void showNotification(Context c, int id, String title, String text, int priority, int type, long chatId, String chatName, boolean alertOnce) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // There is one channel per priority because a channel's importance is fixed when it is
        // first created. Later createNotificationChannel calls do not change it.
        String channel = "keyboard" + priority;
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel(channel, c.getString(R.string.app_name),
                    priority > 0 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(c, LoadingFromNotification.class)
                .putExtra("TYPE", type).putExtra("CHATID", chatId).putExtra("CHATNAME", chatName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using id as the request code keeps each notification's PendingIntent separate.
        // FLAG_UPDATE_CURRENT swaps in the new extras for the same id, and Android 12 on requires
        // a mutability flag.
        PendingIntent pi = PendingIntent.getActivity(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(id, new NotificationCompat.Builder(c, channel).setSmallIcon(R.drawable.appicon)
                .setContentTitle(title).setContentText(text).setPriority(priority)
                .setOnlyAlertOnce(alertOnce).setAutoCancel(true).setContentIntent(pi).build());
    }

    public void setStatus(String status, boolean b) {
        // An empty status is not logged.
        if (!status.isEmpty()) AppUtils.log("Status: " + status);
    }

    public void updateStatus(String status) { setStatus(status, false); }
}
