/*
 * Gathers static helpers for an Android app: permission and system-settings requests, date
 * strings, hex, hash and AES conversions, text-input filters and bold spans, sharing and opening
 * files, and downloads. The nested FileHelper is created by one of its static open methods and
 * then used either to read text lines and little- or big-endian binary values through two
 * independent readers, or to write strings and binary values; close releases whatever it opened.
 * downloadFile and downloadWithCache stream URLs to disk. The second also keeps a copy in the
 * cache directory, serves that copy while it is younger than a given age, and uses the shared
 * cachingFiles list so only one thread at a time works on a given cache name. SwipeDetector turns
 * touch events into direction callbacks.
 */
package app.popup;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {
    /**
     * Holds the server URLs that downloadFile is fetching: each is added before the transfer and
     * removed in its finally block, so the list's size is the number of downloads in progress.
     * remove drops one occurrence, so a URL fetched twice at once stays listed until both finish.
     */
    public static ArrayList<String> pendingDownloads = new ArrayList<String>();

    /**
     * Only RECORD_AUDIO's grant state is read. When it is not granted, the permission passed in is
     * requested with request code 1 and false is returned, so the caller has to wait for the
     * permission result callback before going on. True means recording is already allowed and
     * nothing was requested.
     */
    public static boolean requestAudioPermission(Activity msgContext, String permission) {
        int audioPermission = androidx.core.content.ContextCompat.checkSelfPermission(msgContext, Manifest.permission.RECORD_AUDIO);
        if (audioPermission != PackageManager.PERMISSION_GRANTED) {
            log("Permission: Requesting " + permission);
            androidx.core.app.ActivityCompat.requestPermissions(msgContext, new String[]{permission},1);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when both permissions are already granted. Otherwise only the missing ones
     * are requested, all with request code 1, and false is returned. The user's answer arrives
     * later in the activity's permission result callback, so false means "asked", not "denied".
     */
    public static boolean requestPermissions(Activity msgContext, String storagePermission, String writePermission) {
        boolean storageRight = androidx.core.content.ContextCompat.checkSelfPermission(msgContext, storagePermission) == PackageManager.PERMISSION_GRANTED;
        boolean writeRight = androidx.core.content.ContextCompat.checkSelfPermission(msgContext, writePermission) == PackageManager.PERMISSION_GRANTED;
        log("Permissions: Got " + androidx.core.content.ContextCompat.checkSelfPermission(msgContext, storagePermission) + " and " + androidx.core.content.ContextCompat.checkSelfPermission(msgContext, storagePermission));
        // The three branches cover every combination with at least one permission missing, so each
        // call makes at most one request.
        if (storageRight && ! writeRight) {
            androidx.core.app.ActivityCompat.requestPermissions(msgContext, new String[]{writePermission},1);
            return false;
        } else if (writeRight && ! storageRight) {
            androidx.core.app.ActivityCompat.requestPermissions(msgContext, new String[]{storagePermission},1);
            return false;
        } else if (! storageRight && ! writeRight) {
            log("Permissions: Requesting both");
            androidx.core.app.ActivityCompat.requestPermissions(msgContext, new String[]{storagePermission,writePermission},1);
            return false;
        }
        return true;
    }

    /**
     * Below API 23 no check is made and true is returned. From API 23, if the app cannot yet write
     * system settings, the system screen for this package is opened with request code 3 and false
     * is returned; canWrite has to be checked again when the activity receives that result.
     */
    static public boolean requestWriteSettings(Activity msgContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(msgContext)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens this app's own entry in the settings screen rather than
                // the general list.
                intent.setData(Uri.parse("package:" + msgContext.getPackageName()));
                msgContext.startActivityForResult(intent, 3);
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Sends the file through a chooser as an ACTION_SEND with MIME type audio/mp3, with the title
     * in EXTRA_SUBJECT and the text in EXTRA_TEXT. Any failure is caught and its message is passed
     * to a new PopupDialog, and nothing is thrown to the caller. Failures include a missing or
     * unreadable file, or a path outside the provider's configured roots.
     */
    public static void shareAudioFile(Context msgContext, String filePath, String msgTitle, String msgText) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/mp3");
            share.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
            share.putExtra(Intent.EXTRA_TEXT, msgText);
            File file = new File(filePath);
            // Existence and readability are tested before the content URI is built, so each of
            // these failures produces its own message in the dialog.
            if (! file.exists()) {
                throw new Exception("File does not exist!");
            }
            if (! file.canRead()) {
                throw new Exception("File cannot be read!");
            }
            // The authority is the application package name plus .provider, which has to match a
            // FileProvider declared for the app. The file is shared as a content URI, not as a raw
            // path.
            Uri uri = FileProvider.getUriForFile(msgContext,
                    msgContext.getApplicationContext().getPackageName() + ".provider", file);
            share.putExtra(Intent.EXTRA_STREAM, uri);

            msgContext.startActivity(Intent.createChooser(share,
                    "Share by..."));
        } catch (Exception e) {
            new PopupDialog(msgContext, null, "Error sharing document: " + e.getLocalizedMessage(), "OK");
        }
    }

    public static void finishActivity(Activity msgContext) {
        msgContext.finish();
    }

    /**
     * Timestamp.toString renders the current instant in the default time zone as yyyy-mm-dd
     * hh:mm:ss.fffffffff, so the first ten characters are the local yyyy-mm-dd date.
     */
    public static String getTodayDate() {
        Timestamp today = new Timestamp(System.currentTimeMillis());
        return today.toString().substring(0, 10);
    }

    /**
     * Reads dateRaw as yyyy-MM-dd HH:mm:ss, shifts it by the default zone's UTC offset and formats
     * it back in the same pattern. With an offset of +3600000 ms, 10:00:00 becomes 11:00:00, and
     * 23:30:00 rolls over into the next day. Text that does not parse yields an empty string.
     */
    public static String adjustForTimeZone(String dateRaw) {
        Calendar cal = GregorianCalendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date d = sdf.parse(dateRaw);

            // The offset is taken for the present moment, because cal was created now, not for the
            // parsed instant. A value from the other side of a daylight-saving change is therefore
            // shifted by today's offset.
            long milliseconds = d.getTime() + (TimeZone.getDefault()).getOffset(cal.getTimeInMillis());
            d.setTime(milliseconds);
            return sdf.format(d);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Subtracts 86,400,000 ms (24 × 60 × 60 × 1000, which still fits in an int) and keeps the
     * yyyy-mm-dd part, the same way getTodayDate does.
     */
    public static String getYesterdayDate() {
        Timestamp yesterday = new Timestamp(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        return yesterday.toString().substring(0, 10);
    }

    /**
     * Opens the vendor's auto-start management screen for the five manufacturers matched below,
     * the same list isCustomRomDevice tests. For any other maker the intent has no component. The
     * activity is started only when queryIntentActivities resolves the intent, so a missing vendor
     * app causes no ActivityNotFoundException. Any other exception is written to Logcat and
     * swallowed.
     */
    static public void openAutoStartSettings(Activity msgContext) {
        try {
            Intent intent = new Intent();
            String manufacturer = Build.MANUFACTURER;
            // Manufacturer names are compared case-insensitively, so the capitalisation reported
            // in Build.MANUFACTURER does not matter.
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            }
            else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            }
            else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            }
            else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            }
            else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }
            List<ResolveInfo> list = msgContext.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                msgContext.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("exc" , String.valueOf(e));
        }
    }

    /**
     * Lookup table for bytesToUpperHex: index n, from 0 to 15, gives the upper-case hex digit for
     * n.
     */
    final protected static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two upper-case hex characters, high nibble first, so the output is exactly
     * twice as long as the input. For example, byte 10 yields 0A and byte -1 yields FF.
     */
    static public String bytesToUpperHex(byte[] textIn) {
        char[] chars = new char[textIn.length * 2];
        for (int cntbyte = 0; cntbyte < textIn.length; cntbyte++) {
            // The & 0xFF mask turns a negative byte into 128–255, so v >>> 4 stays within 0–15 and
            // cannot index outside the table; -1 becomes 255.
            int v = textIn[cntbyte] & 0xFF;
            chars[cntbyte * 2] = HEX_DIGITS[v >>> 4];
            chars[cntbyte * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    public static long getAvailableStorageBytes() {
        // Measures the partition that holds the app data directory. Both factors are widened to
        // long before multiplying: 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000,
        // which is past Integer.MAX_VALUE.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesAvailable = (long) stat.getBlockSize() * (long)stat.getAvailableBlocks();
        return bytesAvailable;
    }

    /**
     * accountId only gates the lookup: 0 returns an empty string, and any other value is not used
     * further. The last account of type com.google wins. Only if there is none does the second
     * pass run. No match at all returns an empty string.
     */
    public static String getAccountName(Context msgContext, int accountId) {
        if (accountId == 0) return "";
        AccountManager manager = (AccountManager) msgContext.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] list = manager.getAccounts();

        String gmail = "";
        int i;

        for(i = 0; i < list.length; i++)
        {
            if(list[i].type.equals("com.google"))
            {
                gmail = list[i].name;
            }
        }

        if (gmail.equals("")) {
            for (i = 0; i < list.length; i++) {
                // The empty-string guard keeps the first com.amazon.account found. The PIM check
                // below has no guard, so any account whose type starts with com.amazon.pim
                // replaces it, and the last such account wins.
                if (gmail.equals("") && list[i].type.equals("com.amazon.account")) {
                    gmail = "Amazon: " + list[i].name;
                }
                if (list[i].type.startsWith("com.amazon.pim")) {
                    gmail = "Amazon PIM: " + list[i].name;
                }
            }
        }
        return gmail;
    }

    /**
     * Returns getAccountName's result with each character substituted one for one. Lower-casing
     * with Locale.ENGLISH keeps the result independent of the device locale. Every replacement
     * yields an upper-case or accented letter that no later step matches, so no character is
     * rewritten twice. Characters outside the table, such as the colon in an Amazon: prefix, pass
     * through unchanged, and an empty name stays empty.
     */
    public static String encodeAccountName(Context msgContext, int accountId) {
        if (accountId == 0) return "";
        String gmail = getAccountName(msgContext, accountId);
        gmail = gmail.toLowerCase(Locale.ENGLISH);
        gmail = gmail.replace("a", "K");
        gmail = gmail.replace("b", "S");
        gmail = gmail.replace("c", "Á");
        gmail = gmail.replace("d", "Â");
        gmail = gmail.replace("e", "A");
        gmail = gmail.replace("f", "Å");
        gmail = gmail.replace("g", "U");
        gmail = gmail.replace("h", "I");
        gmail = gmail.replace("i", "G");
        gmail = gmail.replace("j", "Æ");
        gmail = gmail.replace("k", "W");
        gmail = gmail.replace("l", "Ò");
        gmail = gmail.replace("m", "B");
        gmail = gmail.replace("n", "Ç");
        gmail = gmail.replace("o", "Ü");
        gmail = gmail.replace("p", "V");
        gmail = gmail.replace("q", "J");
        gmail = gmail.replace("r", "Ã");
        gmail = gmail.replace("s", "Ö");
        gmail = gmail.replace("t", "L");
        gmail = gmail.replace("u", "D");
        gmail = gmail.replace("v", "Ō");
        gmail = gmail.replace("w", "C");
        gmail = gmail.replace("x", "Ä");
        gmail = gmail.replace("y", "O");
        gmail = gmail.replace("z", "Ũ");
        gmail = gmail.replace("0", "R");
        gmail = gmail.replace("1", "M");
        gmail = gmail.replace("2", "Z");
        gmail = gmail.replace("3", "Y");
        gmail = gmail.replace("4", "F");
        gmail = gmail.replace("5", "X");
        gmail = gmail.replace("6", "N");
        gmail = gmail.replace("7", "P");
        gmail = gmail.replace("8", "Ó");
        gmail = gmail.replace("9", "Ī");

        gmail = gmail.replace("@", "E");
        gmail = gmail.replace(".", "H");
        gmail = gmail.replace("!", "Ï");
        gmail = gmail.replace("#", "Î");
        gmail = gmail.replace("$", "Ê");
        gmail = gmail.replace("%", "Ø");
        gmail = gmail.replace("&", "Í");
        gmail = gmail.replace("'", "Ì");
        gmail = gmail.replace("*", "Q");
        gmail = gmail.replace("+", "Ē");
        gmail = gmail.replace("-", "Ÿ");
        gmail = gmail.replace("/", "Ë");
        gmail = gmail.replace("=", "Û");
        gmail = gmail.replace("?", "Ú");
        gmail = gmail.replace("^", "É");
        gmail = gmail.replace("_", "È");
        gmail = gmail.replace("`", "Ô");
        gmail = gmail.replace("{", "Œ");
        gmail = gmail.replace("|", "Ù");
        gmail = gmail.replace("}", "Ŝ");
        gmail = gmail.replace("~", "Ñ");
        // The steps run in a fixed order. If any replacement produced a lower-case letter, a digit
        // or one of the listed symbols, a later step would rewrite it and the mapping would stop
        // being one to one.
        gmail = gmail.replace(" ", "T");

        return gmail;
    }
    /**
     * Wraps one opened source or destination. A reading helper gets two independent streams over
     * the same content. primaryBuffered decodes in the default charset and serves readLine.
     * secondaryBuffered decodes as ISO-8859-1 and serves the byte reads, because that charset maps
     * each byte 0–255 to the char with the same value. A writing helper gets output plus a
     * buffered ISO-8859-1 writer over it.
     */
    static public class FileHelper {
        /**
         * Set by readByte when it gets -1 and by readLine when it gets null, and never reset. The
         * binary reads also return -1 at the end, so this flag is how a caller tells end of data
         * apart from a real -1 value.
         */
        public boolean endOfFile = false;
        private BufferedWriter writer;
        private OutputStream output;

        private String fileName;
        private InputStream primaryInput;
        private InputStream secondaryInput;
        private InputStreamReader primaryReader;
        private InputStreamReader secondaryReader;
        private BufferedReader primaryBuffered;
        private BufferedReader secondaryBuffered;

        /**
         * sourcePath is relative to the app's files directory, while destPath is an absolute path
         * that is overwritten if it exists. Bytes are copied through a 1024-byte buffer until read
         * reports no more data.
         */
        public static void copyFileFromFilesDir(Context msgContext, String sourcePath, String destPath) throws IOException {
            InputStream in;
            OutputStream out;

            log("1Copying now " + msgContext.getFilesDir().toString() + "/" + sourcePath + " to " + destPath);
            File src = new File(msgContext.getFilesDir().toString() + "/" + sourcePath);
            File dst = new File(destPath);

            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }

        /**
         * Delegates to MediaFiles.Companion.copyUriToFile with the same arguments and returns its
         * File.
         */
        public static File openUriFile(Context msgContext, Uri inUri, String destPath) throws FileNotFoundException {
            return MediaFiles.Companion.copyUriToFile(msgContext, inUri, destPath);
        }

        /**
         * Both names go through getFileStreamPath, so they are plain names inside the files
         * directory. A name that contains a path separator makes that call throw
         * IllegalArgumentException.
         */
        public static void copyFileInternal(Context msgContext, String sourcePath, String destPath) throws IOException {
            InputStream in;
            OutputStream out;

            log("Copying " + sourcePath + " to " + destPath);
            File src = msgContext.getFileStreamPath(sourcePath);
            File dst = msgContext.getFileStreamPath(destPath);

            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }

        /**
         * Opens filePath relative to the files directory and logs the helper object's default
         * toString, not the file's contents.
         */
        public static void logDebugFile(Context msgContext, String filePath) throws FileNotFoundException, UnsupportedEncodingException {
            log("Debug was false and file was " + openFileForReading(msgContext, filePath));
        }

        /**
         * Deletes a file named relative to the files directory. The result of delete is ignored,
         * so a missing file passes without notice.
         */
        public static void deleteFileInFilesDir(Context msgContext, String myFile) {
            File dir = new File(msgContext.getFilesDir() + "/" + myFile);
            dir.delete();
        }

        /**
         * myFile is a plain filesystem path and myPath is a document URI string. An empty string
         * skips that half, and neither argument may be null. Returns true if either deletion
         * succeeded, so deleteFiles(ctx, path, "") reports just the path deletion. downloadFile
         * and downloadWithCache use that form to remove partial files.
         */
        public static boolean deleteFiles(Context msgContext, String myFile, String myPath) {
            File dir;
            boolean deleted1 = false;
            boolean deleted2 = false;

            if (! myFile.equals("")) {
                dir = new File(myFile);
                deleted1 = dir.delete();
            }
            if (! myPath.equals("")) {
                log("DELETE: " + myPath);
                androidx.documentfile.provider.DocumentFile tmpDocFile;

                // fromSingleUri wraps the URI as a single document, and its delete result reports
                // whether the provider actually removed it.
                tmpDocFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(msgContext, Uri.parse(myPath));
                if (tmpDocFile != null) {
                    log("DELETE: found file: " + tmpDocFile.toString());
                    deleted2 = tmpDocFile.delete();
                } else {
                    log("DELETE: Could not find file");
                    deleted2 = false;
                }
            }
            return (deleted1 || deleted2);
        }

        public static boolean fileExists(String filePath)  {
            boolean fileExists = false;

            if (new File(filePath).exists())  {
                fileExists = true;
            }
            return fileExists;
        }

        /**
         * Only the last character of each inserted chunk is checked, which covers typing one key
         * at a time. If it is a question mark, colon, double quote, asterisk, vertical bar, slash,
         * backslash, less-than or greater-than sign, the chunk minus that character replaces it,
         * so typing a colon inserts nothing. Returning null accepts the input unchanged.
         */
        public static InputFilter createFileNameFilter() {
            return new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    if (source.length() < 1) {
                        return null;
                    }

                    String charRegex = "?:\"*|/\\<>";
                    if (charRegex.indexOf(source.charAt(source.length() - 1)) > -1) {
                        return source.subSequence(0, source.length() - 1);
                    }
                    return null;
                }
            };
        }

        /**
         * Opens the raw resource twice so the line reader and the byte reader keep separate
         * positions. Any failure, such as an unknown resource id, is logged and null is returned.
         * The other reading open methods throw instead.
         */
        public static FileHelper openRawResourceForReading(Context msgContext, int fileRessource) {
            FileHelper file = null;
            try {
                file = new FileHelper();
                file.fileName = "";
                file.primaryInput = msgContext.getResources().openRawResource(fileRessource);
                file.secondaryInput = msgContext.getResources().openRawResource(fileRessource);
                file.primaryReader = new InputStreamReader(file.primaryInput);
                file.secondaryReader = new InputStreamReader(file.secondaryInput, "ISO-8859-1");
                file.primaryBuffered = new BufferedReader(file.primaryReader);
                file.secondaryBuffered = new BufferedReader(file.secondaryReader);
            } catch (Exception e) {
                log("OpenFile Warning: could not open ressource " + fileRessource);
                return null;
            }
            return file;
        }

        /**
         * Opens the content URI twice through the resolver, for the same reason as the
         * raw-resource variant. fileName keeps the URI text for close warnings, and
         * openInputStream failures surface as FileNotFoundException.
         */
        public static FileHelper openUriForReading(Context msgContext, Uri fileUri) throws FileNotFoundException, UnsupportedEncodingException {
            FileHelper file = new FileHelper();
            file.fileName = fileUri.toString();
            file.primaryInput = msgContext.getContentResolver().openInputStream(fileUri);
            file.secondaryInput = msgContext.getContentResolver().openInputStream(fileUri);
            file.primaryReader = new InputStreamReader(file.primaryInput);
            file.secondaryReader = new InputStreamReader(file.secondaryInput, "ISO-8859-1");
            file.primaryBuffered = new BufferedReader(file.primaryReader);
            file.secondaryBuffered = new BufferedReader(file.secondaryReader);
            return file;
        }

        /**
         * fileName is resolved inside the app's files directory. A missing file throws
         * FileNotFoundException from the first stream, before any reader is set up.
         */
        public static FileHelper openFileForReading(Context msgContext, String fileName) throws FileNotFoundException, UnsupportedEncodingException {
            FileHelper file = new FileHelper();
            file.fileName = fileName;

            log("The File Input Stream: Opening " + fileName);
            file.primaryInput = new FileInputStream(new File(msgContext.getFilesDir() + "/" + fileName));
            file.secondaryInput = new FileInputStream(new File(msgContext.getFilesDir() + "/" + fileName));
            file.primaryReader = new InputStreamReader(file.primaryInput);
            file.secondaryReader = new InputStreamReader(file.secondaryInput, "ISO-8859-1");
            file.primaryBuffered = new BufferedReader(file.primaryReader);
            file.secondaryBuffered = new BufferedReader(file.secondaryReader);
            return file;
        }

        /**
         * Takes an absolute path. fileName is not set here, so close warnings for this helper
         * print null.
         */
        public static FileHelper openPathForReading(String filePath) throws FileNotFoundException, UnsupportedEncodingException {
            FileHelper file = new FileHelper();
            File myFile = new File(filePath);
            file.primaryInput = new FileInputStream(myFile);
            file.primaryReader = new InputStreamReader(file.primaryInput);
            file.primaryBuffered = new BufferedReader(file.primaryReader);
            file.secondaryInput = new FileInputStream(myFile);
            file.secondaryReader = new InputStreamReader(file.secondaryInput, "ISO-8859-1");
            file.secondaryBuffered = new BufferedReader(file.secondaryReader);
            return file;
        }

        /**
         * The success flag from renameTo is only logged. On failure the old file stays where it
         * is, and no exception reaches the caller.
         */
        public static void renameFile(String oldName,String newName) {
            log("Renaming " + oldName + " to " + newName);
            File fileTo = new File(oldName);
            boolean result = fileTo.renameTo(new File(newName));
            log("Renaming was " + result);

        }

        /**
         * File.length returns 0 for a missing file, so a result of 0 does not tell an empty file
         * from an absent one.
         */
        public static long getFileSize(Context msgContext, String myFile) {
            File file = new File(msgContext.getFilesDir().getAbsolutePath() + "/" + myFile );
            return file.length();
        }

        /**
         * Opens the URI through the resolver for writing. As with the other writers, writeString
         * and the binary writes go through the ISO-8859-1 writer, while writeLine writes to output
         * directly.
         */
        public static FileHelper openUriForWriting(Context msgContext, Uri fileUri) throws FileNotFoundException, UnsupportedEncodingException {
            FileHelper file = new FileHelper();
            file.output = msgContext.getContentResolver().openOutputStream(fileUri);
            file.writer = new BufferedWriter(new OutputStreamWriter(file.output, "ISO-8859-1"));
            return file;
        }

        /**
         * Failures are logged, not thrown; the returned helper then has no output and no writer.
         * fileName is never set here, so the warning shows null.
         */
        public static FileHelper openFileForWriting(Context msgContext, String filePath) {
            FileHelper file = new FileHelper();
            try {
                file.output = new FileOutputStream(new File(msgContext.getFilesDir() + "/" + filePath));
                file.writer = new BufferedWriter(new OutputStreamWriter(file.output, "ISO-8859-1"));

            } catch (Exception e) {
                log("Warning: could not open file for writing " + file.fileName);
            }
            return file;
        }

        /**
         * FileOutputStream creates the file at the absolute path, or truncates it if it already
         * exists.
         */
        public static FileHelper openPathForWriting(String filePath) throws FileNotFoundException, UnsupportedEncodingException {
            FileHelper file = new FileHelper();
            File myFile = new File(filePath);
            log("Saving: Writing File to " + filePath);
            file.output = new FileOutputStream(myFile);
            file.writer = new BufferedWriter(new OutputStreamWriter(file.output, "ISO-8859-1"));
            log("Saving: BufferedWriter is active.");
            return file;
        }

        /**
         * Characters pass through the ISO-8859-1 writer, so chars 0–255 become single bytes. The
         * data stays buffered until close or the next writeLine flush.
         */
        public void writeString(String input) throws IOException {
            writer.write(input, 0, input.length());
        }

        /**
         * writer.write(int) writes one char, and with ISO-8859-1 a value from 0 to 255 becomes
         * that single byte. The callers below reduce values to that range first.
         */
        public void writeByte(short theByte) throws IOException {
            writer.write(theByte);
        }

        /**
         * Writes the low four bytes, least significant first, by repeated % 256 and / 256:
         * 0x01020304 is written as 04 03 02 01. A negative input gives negative remainders, which
         * is why writeUnsignedInt converts negatives before calling here.
         */
        public void writeLongLittleEndian(long theLong) throws Exception {
            int i;
            try {
                for (i = 0; i < 4; i++) {
                    writeByte((short) (theLong % 256));
                    theLong /= 256;
                }
            } catch (Exception e) {
                throw new Exception("Error in ReadInt: " + e.getLocalizedMessage());
            }
            return;
        }

        /**
         * The writer is flushed first so that bytes buffered by earlier writeString or writeByte
         * calls land before the line. The line is then written straight to output with a newline,
         * encoded in the platform default charset. Without the flush, the line would appear ahead
         * of that buffered data.
         */
        public void writeLine(String line) throws IOException {
            writer.flush();
            line += "\n";
            output.write(line.getBytes());
        }

        /**
         * Writes the low two bytes, least significant first: 258 is written as 02 01.
         */
        public void writeIntLittleEndian(int theInt) throws Exception {
            int i;

            try {
                for (i = 0; i < 2; i++) {
                    writeByte((short) (theInt % 256));
                    theInt /= 256;
                }
            } catch (Exception e) {
                throw new Exception("Error in ReadInt: " + e.getLocalizedMessage());
            }
            return;
        }

        /**
         * Splits the low two bytes the same way as writeIntLittleEndian, then writes the high byte
         * first: 258 is written as 01 02.
         */
        public void writeIntBigEndian(int theInt) throws Exception {
            int i;
            short[] array = new short[2];

            try {
                for (i = 0; i < 2; i++) {
                    array[i] = (short) (theInt % 256);
                    theInt /= 256;
                }
                writeByte(array[1]);
                writeByte(array[0]);
            } catch (Exception e) {
                throw new Exception("Error in ReadInt: " + e.getLocalizedMessage());
            }
            return;
        }

        /**
         * Adds 2^32 to a negative value so every remainder stays in 0–255: -1 becomes 4294967295
         * and is written as FF FF FF FF.
         */
        public void writeUnsignedInt(int theInt) throws Exception {
            if (theInt >= 0) {
                writeLongLittleEndian(theInt);
            } else {
                writeLongLittleEndian(theInt + 4294967296L);
            }
        }

        /**
         * Adds 65536 to a negative short: -2 becomes 65534 and is written little-endian as FE FF.
         */
        public void writeUnsignedShortLittleEndian(short theShort) throws Exception {
            if (theShort >= 0) {
                writeIntLittleEndian(theShort);
            } else {
                writeIntLittleEndian(theShort + 65536);
            }
        }

        /**
         * Uses the same conversion but writes the high byte first: -2 is written as FF FE.
         */
        public void writeShortBigEndian(short theShort) throws Exception {
            if (theShort >= 0) {
                writeIntBigEndian(theShort);
            } else {
                writeIntBigEndian(theShort + 65536);
            }
        }

        /**
         * Each resource is closed in its own try, so a failure on one does not skip the others.
         * Fields that a given open method never set stay null and are passed over.
         */
        public void close() {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    log("Warning: could not close file " + fileName);
                }
            }
            if (primaryInput != null) {
                try {
                    primaryInput.close();
                } catch (Exception e) {
                    log("Warning: could not close file " + fileName);
                }
            }
            if (secondaryInput != null) {
                try {
                    secondaryInput.close();
                } catch (Exception e) {
                    log("Warning: could not close file " + fileName);
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    log("Warning: could not close file " + fileName);
                }
            }
        }

        /**
         * Returns the next byte as 0–255 from the ISO-8859-1 reader, or -1 at the end, which also
         * sets endOfFile. This reader's position is independent of readLine's.
         */
        public int readByte() throws IOException {
            int tmpValue;

            tmpValue = secondaryBuffered.read();
            if (tmpValue == -1) {
                endOfFile = true;
            }
            return(tmpValue);
        }

        /**
         * Reads four bytes, least significant first: 04 03 02 01 gives 0x01020304, which is
         * 16909060. Returns -1 if any of the four hits the end. The top byte is widened to long
         * before shifting, so 0xFF in that position yields 4278190080 rather than a negative int.
         */
        public long readUnsignedInt() throws Exception {
            int i;
            int[] array = new int[4];

            try {
                for (i = 0; i < 4; i++) {
                    array[i] = readByte();
                }
            } catch (Exception e) {
                throw new Exception("Error in ReadInt: " + e.getLocalizedMessage());
            }
            for (i = 0; i < 4; i++) {
                if (array[i] == -1) {
                    return (-1);
                }
            }
            return (array[0] | array[1] << 8 | array[2] << 16 | (long) array[3] << 24);
        }

        /**
         * Reads from the default-charset reader, so lines and bytes are consumed independently of
         * each other. A null at the end sets endOfFile. Read errors are logged and replaced by a
         * generic exception.
         */
        public String readLine() throws Exception {
            String result;

            try {
                result = primaryBuffered.readLine();
                if (result == null) {
                    endOfFile = true;
                }
                return result;
            } catch (Exception e) {
                log("Warning: could not read from file " + fileName);
                throw new Exception("ReadLine error");
            }
        }

        /**
         * Reads two bytes, least significant first: 02 01 gives 258. Returns -1 if either byte is
         * past the end.
         */
        public int readUnsignedShort() throws Exception {
            int i;
            int[] array = new int[2];

            try {
                for (i = 0; i < 2; i++) {
                    array[i] = readByte();
                }
            } catch (Exception e) {
                throw new Exception("Error in ReadInt: " + e.getLocalizedMessage());
            }
            for (i = 0; i < 2; i++) {
                if (array[i] == -1) {
                    return(-1);
                }
            }
            return (array[0] | array[1] << 8);
        }

        /**
         * Maps unsigned values above 2147483647 to negatives by subtracting 2^32, so 4294967295
         * becomes -1. An end-of-file -1 also comes back as -1, so check endOfFile to tell the two
         * apart.
         */
        public int readSignedInt() throws Exception {
            long tmpResultLong;
            int tmpResult;

            tmpResultLong = readUnsignedInt();
            if (tmpResultLong > 2147483647) {
                tmpResultLong -= 4294967296L;
            }
            tmpResult = (int)tmpResultLong;
            return(tmpResult);
        }

        /**
         * Values above 32767 become negative by subtracting 65536, so 65534 becomes -2. End of
         * file also comes back as -1.
         */
        public short readShort() throws Exception {
            int tmpResultLong;
            short tmpResult;

            tmpResultLong = readUnsignedShort();
            if (tmpResultLong > 32767) {
                tmpResultLong -= 65536;
            }
            tmpResult = (short)tmpResultLong;
            return(tmpResult);
        }

        /**
         * Skips the same number of characters on both readers. On the ISO-8859-1 reader that count
         * is bytes, while the line reader counts decoded characters, which equal bytes only for
         * single-byte text.
         */
        public void skipBytes(long skipBytes) throws IOException {
            primaryBuffered.skip(skipBytes);
            secondaryBuffered.skip(skipBytes);
        }
    }

    /**
     * The context has to be an Activity, or the cast throws ClassCastException.
     * moveTaskToBack(true) sends the whole task to the background without finishing it.
     */
    public static void moveToBack(Context msgContext) {
        Activity activity = (Activity) msgContext;
        activity.moveTaskToBack(true);
    }

    /**
     * Every $$ is replaced. Without one, the value is appended after a space: "Found $$ items"
     * with 3 gives "Found 3 items", and "Found" with 3 gives "Found 3".
     */
    public static String fillPlaceholder(String msgText, String placeHolderValue) {
        if (msgText.contains("$$")) {
            msgText = msgText.replace("$$",  placeHolderValue);
        } else {
            msgText += (" " + placeHolderValue);
        }
        return msgText;
    }

    /**
     * If either $1 or $2 appears, both are replaced and nothing is appended. So "Page $1" with 2
     * and 9 gives "Page 2", and the second value is dropped. With neither marker, both values are
     * appended, each after a space.
     */
    public static String fillTwoPlaceholders(String msgText, String placeHolderValue1, String placeHolderValue2) {
        if (msgText.contains("$1") || msgText.contains("$2")) {
            msgText = msgText.replace("$1", placeHolderValue1);
            msgText = msgText.replace("$2", placeHolderValue2);
        } else {
            msgText += (" " + placeHolderValue1 + " " + placeHolderValue2);
        }
        return msgText;
    }

    /**
     * Follows the same rule with three markers. $1 is replaced before $2 and $3, so a first value
     * that contains $2 is rewritten by the next step.
     */
    public static String fillThreePlaceholders(String msgText, String placeHolderValue1, String placeHolderValue2, String placeHolderValue3) {
        if (msgText.contains("$1") || msgText.contains("$2") || msgText.contains("$3")) {
            msgText = msgText.replace("$1", placeHolderValue1);
            msgText = msgText.replace("$2", placeHolderValue2);
            msgText = msgText.replace("$3", placeHolderValue3);
        } else {
            msgText += (" " + placeHolderValue1 + " " + placeHolderValue2 + " " + placeHolderValue3);
        }
        return msgText;
    }

    /**
     * Parses hex pairs into bytes. The array is half the string's length, so an odd final
     * character is ignored, and a pair that is not hex throws NumberFormatException. Values above
     * 127 are shifted into the signed byte range, so FF parses to 255 and is stored as -1.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() - 1; i +=2) {
            int c = Integer.parseInt(hex.substring(i,i+2), 16);
            if (c > 127) c -= 256;
            data[i / 2] = (byte)c;
        }
        return data;
    }

    /**
     * Hashes the password three times, then the salt, then the password three times again, encoded
     * as UTF-8; password ab with salt x hashes abababxababab. The 20-byte SHA-1 digest comes back
     * as 40 upper-case hex characters via bytesToUpperHex.
     */
    public static String sha1Hash(String password, String salt) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String passwordPlusSalt = password + password + password + salt + password + password + password;
        MessageDigest crypt = MessageDigest.getInstance("SHA-1");
        byte[] bytesToEncrypt = passwordPlusSalt.getBytes("UTF-8");
        crypt.update(bytesToEncrypt, 0, bytesToEncrypt.length);
        return bytesToUpperHex(crypt.digest());
    }

    /**
     * Turns raw touches into swipe callbacks through a GestureDetector. onTouch forwards every
     * event, and the detector keeps receiving the gesture until onFling classifies it.
     */
    public static class SwipeDetector implements View.OnTouchListener {
        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * Minimum travel, in pixels, along the dominant axis for a fling to count as a swipe.
             */
            private static final int SWIPE_THRESHOLD = 100;
            /**
             * Minimum fling speed, in pixels per second, along that same axis.
             */
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            /**
             * Returning true on the first touch makes onTouch report the event as consumed, so the
             * view delivers the rest of the gesture. Returning false would mean onFling never
             * fires.
             */
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            /**
             * The axis with the larger travel decides the direction, and the swipe then needs more
             * than 100 px of travel and more than 100 px/s on that axis. With diffX 150, diffY 40
             * and velocityX 300, onSwipeRight is called; with diffX 80, onSwipeIgnored is called.
             * Y grows downward, so a positive diffY means a downward swipe. Exceptions are printed
             * and false is returned.
             */
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                result = onSwipeRight();
                            } else {
                                result = onSwipeLeft();
                            }
                        } else {
                            return(onSwipeIgnored());
                        }
                    } else {
                        if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffY > 0) {
                                result = onSwipeDown();
                            } else {
                                result = onSwipeUp();
                            }
                        } else {
                            return(onSwipeIgnored());
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;
            }
        }

        private GestureDetector detector = null;

        public SwipeDetector(Context context) {
            detector = new GestureDetector(context, new GestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        public boolean onSwipeLeft() {
            throw null;
        }
        public boolean onSwipeRight() {
            throw null;
        }
        /**
         * The hooks return false by default, which reports the fling as not handled; override them
         * to act on a direction.
         */
        public boolean onSwipeUp() {
            return false;
        }
        public boolean onSwipeDown() {
            return false;
        }
        public boolean onSwipeIgnored() {
            return false;
        }
    }

    /**
     * Installs a filter that strips characters in the listed code-point ranges from any inserted
     * text. setFilters replaces any filters already on the box, such as a length limit.
     */
    public static void setLatinOnlyFilter(EditText msgTextBox) {
        InputFilter latinOnlyFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder sanitizedString = new StringBuilder(end - start);
                boolean isAllLatinLetters = true;

                // Builds a copy of start..end without the disallowed characters. If nothing was
                // removed, null tells the framework to keep the input as it is. Otherwise the
                // shortened text replaces it, with spans copied over when the source carries them.
                // Typing x followed by U+4E00 inserts only x.
                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);

                    if (isAllowedChar(currentChar)) {
                        sanitizedString.append(currentChar);
                    } else {
                        isAllLatinLetters = false;
                    }
                }

                if (isAllLatinLetters) {
                    return null;
                } else {
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sanitizedString);
                        TextUtils.copySpansFrom((Spanned) source, start, sanitizedString.length(), null, sp, 0);
                        return sp;
                    } else {
                        return sanitizedString;
                    }
                }
            }

            // Each range excludes its upper bound, so 0x19FF, 0x2FDF, 0x31FF, 0x9FFF, 0xD7AF,
            // 0xFDFF and 0xFEFF themselves are allowed. Everything outside the ranges passes,
            // including Latin letters, digits and ASCII punctuation.
            private boolean isAllowedChar(char c) {
                if (c >= 0x0370 && c < 0x19FF) return false;
                if (c >= 0x2F00 && c < 0x2FDF) return false;
                if (c >= 0x3040 && c < 0x31FF) return false;
                if (c >= 0x4E00 && c < 0x9FFF) return false;
                if (c >= 0xA000 && c < 0xD7AF) return false;
                if (c >= 0xFB50 && c < 0xFDFF) return false;
                if (c >= 0xFE70 && c < 0xFEFF) return false;
                return true;
            }
        };

        msgTextBox.setFilters(new InputFilter[]{latinOnlyFilter});
    }

    /**
     * The bold spans go on runs of letters, digits and whitespace; any other character ends a run
     * and stays regular. end is clamped to the last index, and the loop includes it, stepping by
     * code point so surrogate pairs stay whole. For ab-c, ab gets a span over 0–2, the dash at 2
     * moves the start to 3, and the final check bolds 3–4. An empty string gets no spans.
     */
    public static SpannableString applyBoldToSymbols(SpannableString sp, int start, int end) {
        if (start < 0) start = 0;
        if (end > sp.length()-1) end = sp.length()-1;

        String text = sp.toString();
        int boldFrom=start;
        int boldUpto=boldFrom;

        for (int cntChar = start; cntChar <= end; cntChar += (Character.charCount(Character.codePointAt(text, cntChar)))) {
            if (! Character.isLetterOrDigit(Character.codePointAt(text, cntChar)) && ! Character.isWhitespace(Character.codePointAt(text, cntChar))) {
                // A run is closed only if it is non-empty. SPAN_INCLUSIVE_INCLUSIVE makes text
                // inserted at either edge of the span bold as well.
                if (boldFrom != boldUpto) sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldFrom, boldUpto, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                boldFrom = cntChar + Character.charCount(Character.codePointAt(text, cntChar));
                boldUpto = boldFrom;
            } else {
                boldUpto += Character.charCount(Character.codePointAt(text, cntChar));
            }
        }
        // Closes the last run, which reaches end without a symbol to end it.
        if (boldFrom != boldUpto) sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldFrom, boldUpto, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return(sp);
    }

    /**
     * Passes text.length() as end, which applyBoldToSymbols clamps to the last index, so the whole
     * string is scanned.
     */
    public static SpannableString makeBoldSymbols(String text) {
        SpannableString sp  = SpannableString.valueOf(text);
        int end =  text.length();
        int start = 0;
        sp = applyBoldToSymbols(sp, start, end);
        return(sp);
    }

    /**
     * Produces lower-case hex with two digits per byte: -1 becomes 255 and then ff, and 10 becomes
     * a, padded to 0a. The output differs from bytesToUpperHex only in letter case.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (int counter = 0; counter < bytes.length; counter++) {
            int myByte = bytes[counter];
            if (myByte < 0) myByte += 256;
            String myByteString = Integer.toHexString(myByte);
            if (myByteString.length() == 1){
                result.append("0" + myByteString);
            } else {
                result.append(myByteString);
            }
        }
        return result.toString();
    }

    /**
     * mkdir creates only the last path element, and its result is ignored, so if a parent is
     * missing nothing is created.
     */
    public static void makeDirectory(String dirPath) {
        File makeMe = new File(dirPath);
        makeMe.mkdir();
    }

    public static String escapeHtml(String rawString) {
        return Html.escapeHtml(rawString);
    }

    /**
     * The third argument is used as the MIME type in setDataAndType, so it must be a type such as
     * audio/mpeg, not a bare extension. The read grant lets the chosen app open a content URI, and
     * NEW_TASK allows starting from a non-activity context.
     */
    public static void openWithChooser(Context msgContext, Uri fileUri, String fileExtension) {
        Intent openFile = new Intent(Intent.ACTION_VIEW);
        openFile.setDataAndType(fileUri, fileExtension);
        openFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        msgContext.startActivity(Intent.createChooser(openFile, "Choose an application!"));

    }
    public static void openFileWithChooser(Context msgContext, String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri;
        File file= new File(fileName);

        String extension = MimeTypeMap.getFileExtensionFromUrl(android.net.Uri.fromFile(file).toString());
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (! extension.equalsIgnoreCase("") && mimetype != null) {
                intent.setDataAndType(Uri.fromFile(file), mimetype);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "text/*");
            }
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            fileUri = androidx.core.content.FileProvider.getUriForFile(msgContext , msgContext.getApplicationContext().getPackageName() + ".provider", file);
            if (! extension.equalsIgnoreCase("") && mimetype != null) {
                intent.setDataAndType(fileUri, mimetype);
            } else {
                intent.setDataAndType(fileUri, "text/*");
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        msgContext.startActivity(Intent.createChooser(intent, "Choose an application!"));
    }

    /**
     * Returns the public Music directory on shared storage; the path is returned even if the
     * directory does not exist yet.
     */
    public static String getMusicDirectoryPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    public static String getCacheDirPath(Context msgContext) {
        return msgContext.getCacheDir().getPath();
    }

    public static void clearFile(Context msgContext, String fileName) {
    }

    /**
     * A heuristic in which any single match among the build fields below reports an emulator. All
     * the fields are logged first.
     */
    public static boolean isEmulator() {
        String fingerprint = Build.FINGERPRINT;
        String model = Build.MODEL;
        String manuf = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String product = Build.PRODUCT;
        log("Emulator: Fingerprint is : " + fingerprint + " Model is " + model + " Manuf is " + manuf + " Brand is " + brand + " Product is " + product);

        return (
                fingerprint.startsWith("generic")
                        || fingerprint.startsWith("unknown")
                        || model.contains("google_sdk")
                        || model.contains("Emulator")
                        || model.contains("Android SDK built for x86")
                        || manuf.contains("Genymotion")
                        || (brand.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                        || "google_sdk".equals(product));
    }

    /**
     * Formats with the default locale's integer format, which rounds half-even and adds grouping:
     * 1234.7 becomes 1,235 in an English locale, and 2.5 becomes 2.
     */
    public static String formatInteger(float input) {
        NumberFormat integerInstance = NumberFormat.getIntegerInstance();
        return integerInstance.format(input);
    }

    /**
     * Calling registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED
     * intent without registering anything. The result is true when the status is charging or the
     * plug is USB or AC. Missing extras read as -1, which matches none of these.
     */
    static public boolean isCharging(Context context) {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        return isCharging || usbCharge || acCharge;
    }

    /**
     * Does nothing if either argument is empty or if localPath already exists, so an existing file
     * is never replaced. Parent directories are created, and the URL is streamed in 1024-byte
     * chunks. On IOException the partial file is deleted and the error is swallowed, so a normal
     * return does not prove success.
     */
    public static void downloadFile(Context msgContext, String serverUrl, String localPath) throws IOException {
        if (serverUrl.equals("") || localPath.equals("")) return;
        if (FileHelper.fileExists(localPath)) return;

        pendingDownloads.add(serverUrl);
        log("Image: Downloading is "+ pendingDownloads.size() + "," + pendingDownloads);
        log("Voice: Trying to create file on " + localPath);
        File fileRoot = new File(localPath);
        // mkdirs creates every missing parent directory; its result is ignored.
        fileRoot.getParentFile().mkdirs();
        log("Voice: Succeeded on API " + Build.VERSION.SDK_INT);

        InputStream input = null;
        OutputStream output = null;
        try {
            input = new BufferedInputStream(new URL(serverUrl).openStream());
            output = null;
            File localFileHandle = new File(localPath);
            log("Voice: Opended file again");
            output = new FileOutputStream(localFileHandle);
            log("Voice: Opended output stream");

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data, 0, 1024)) != -1) {
                output.write(data, 0, count);
            }
        } catch (IOException e) {
            log("Voice: Exception: " + e.toString());
            if (input != null)
                input.close();
            if (output != null)
                output.close();
            // Removing the partial file keeps the existence check at the top from treating it as a
            // finished download next time.
            FileHelper.deleteFiles(msgContext, localPath, "");
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            pendingDownloads.remove(serverUrl);
        }
    }

    final static ArrayList<String> cachingFiles = new ArrayList<String>();
    /**
     * Copies downloadUrl to the app file appCacheName and to a cache copy named remoteUrl in the
     * cache directory. When downloadIfOlderThanMinutes is positive and that copy is younger than
     * the limit, the copy is used instead of the network. With a limit of 5 and a copy 200 seconds
     * old, 200 < 300, so the copy is used. IOExceptions are rethrown unchecked through
     * sneakyThrow.
     */
    public static void downloadWithCache(Context msgContext, String appCacheName, String downloadUrl, String remoteUrl, int downloadIfOlderThanMinutes) {
        try {
            InputStream input = null;
            OutputStream appOutput = null;
            OutputStream cacheOutput = null;

            // The marker is checked and claimed in one step, and only its owner removes it: one
            // thread at a time reads or writes a cache name.
            boolean claimed;
            synchronized (cachingFiles) {
                claimed = !cachingFiles.contains(remoteUrl) && cachingFiles.add(remoteUrl);
            }
            // Another caller holds this name, so the claim is retried every 100 ms for up to 10
            // seconds. The wait is timed on the elapsed-realtime clock, so clock changes do not
            // shorten or stretch it. An interrupt ends the call quietly without downloading, while
            // a timeout throws.
            if (!claimed) {
                log("URL: waiting for file " + remoteUrl);
                long startTime = elapsedRealtime();
                while (elapsedRealtime() - startTime < 10000) {
                    synchronized (cachingFiles) {
                        claimed = !cachingFiles.contains(remoteUrl) && cachingFiles.add(remoteUrl);
                    }
                    if (!claimed) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    } else {
                        break;
                    }
                }
                if (!claimed) {
                    throw new IOException("URL: " + remoteUrl + " is still being downloaded");
                }
            }

            try {
                // The cache check needs a non-empty name and a positive limit; otherwise the
                // download always runs.
                if (!((remoteUrl).equals("")) && (downloadIfOlderThanMinutes > 0)) {
                    if (FileHelper.fileExists(getCacheDirPath(msgContext) + "/" + remoteUrl)) {
                        File fileHandle = new File(getCacheDirPath(msgContext) + "/" + remoteUrl);
                        Date deviceDate = new Date(fileHandle.lastModified());
                        Date currentDate = new Date();
                        // Age in whole seconds since the cache file's last-modified time. A clock
                        // set backwards makes the age negative, which counts as fresh.
                        long difference = ((currentDate.getTime() - deviceDate.getTime()) / 1000);
                        log("Cache: now is " + currentDate.getTime() + " modified is " + deviceDate.getTime());
                        if (difference < (downloadIfOlderThanMinutes * 60)) {
                            synchronized (cachingFiles) {
                                // With no app file to fill, the fresh cache copy is all that is
                                // needed, so the marker is released and the call returns.
                                if (appCacheName.equals("")) {
                                    cachingFiles.remove(remoteUrl);
                                    log("URL: Returning - cache file exists!");
                                    return;
                                }
                            }
                            log("URL Soft: Loading from cache " + remoteUrl + " - diff was " + difference);
                            File fromFileHandle = new File(getCacheDirPath(msgContext) + "/" + remoteUrl);
                            File toFileHandle= msgContext.getFileStreamPath(appCacheName);
                            // The cache copy is duplicated into the files directory under
                            // appCacheName, overwriting any existing file. The marker is released
                            // only after both streams are closed.
                            InputStream in = new FileInputStream(fromFileHandle);
                            OutputStream out = new FileOutputStream(toFileHandle);

                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = in.read(buffer)) > 0){
                                out.write(buffer, 0, length);
                            }

                            in.close();
                            out.close();
                            synchronized (cachingFiles) {
                                cachingFiles.remove(remoteUrl);
                            }
                            log("URL: Not loading " + appCacheName + " from cache: Difference was " + difference + " cachename was " + remoteUrl + " minutes was " + downloadIfOlderThanMinutes);
                            return;
                        }
                    } else {
                        log("URL: Cache: File " + remoteUrl + " didn't exist.");
                    }
                }
            } catch (IOException ex) {
                log("URL: IO Exception:" + ex.toString());
                synchronized (cachingFiles) {
                    cachingFiles.remove(remoteUrl);
                }
                throw ex;
            }

            // The marker is normally still held at this point; the check keeps the list from
            // getting a second entry for the name.
            synchronized (cachingFiles) {
                if (!cachingFiles.contains(remoteUrl)) {
                    cachingFiles.add(remoteUrl);
                }
            }
            try {
                log("URL: downloading file " + remoteUrl);
                input = new BufferedInputStream(new URL(downloadUrl).openStream());
                // Either target can be skipped: an empty appCacheName writes only the cache copy,
                // and an empty remoteUrl writes only the app file.
                if (!appCacheName.equals("")) {
                    File appOutputHandle = msgContext.getFileStreamPath(appCacheName);
                    appOutput = new FileOutputStream(appOutputHandle);
                }
                if (!remoteUrl.equals("")) {
                    File cachedHandle = new File(getCacheDirPath(msgContext) + "/" + remoteUrl);
                    cacheOutput = new FileOutputStream(cachedHandle);
                }
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data, 0, 1024)) != -1) {
                    if (!appCacheName.equals("") && appOutput != null) {
                        appOutput.write(data, 0, count);
                    }
                    if (cacheOutput != null) {
                        cacheOutput.write(data, 0, count);
                    }
                }
            } catch (IOException ex) {
                // On a failed download the partial cache copy is closed and deleted, so a later
                // call cannot take it for a fresh copy. The app file keeps whatever was written
                // before the failure.
                if (cacheOutput != null) {
                    cacheOutput.close();
                }
                FileHelper.deleteFiles(msgContext, getCacheDirPath(msgContext) + "/" + remoteUrl, "");
                log("URL: IO Exception 2:" + ex.toString());
                throw ex;
            } finally {
                if (input != null) {
                    input.close();
                }
                if (appOutput != null) {
                    appOutput.close();
                }
                if (cacheOutput != null) {
                    cacheOutput.close();
                }
                synchronized (cachingFiles) {
                    cachingFiles.remove(remoteUrl);
                }
                log("URL: finished downloading file " + remoteUrl);
            }
        } catch (IOException e) {
            // Rethrows e itself, not wrapped, so callers see the IOException even though the
            // method declares no checked exception.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns milliseconds since boot, counting deep sleep. This clock never jumps when the wall
     * clock is changed, which is why the wait loop in downloadWithCache uses it.
     */
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Uses the shared default-locale format, so for example 1234.5 becomes 1,234.5 in an English
     * locale.
     */
    public static String formatNumber(double input) {
        return numberFormat.format(input);
    }

    /**
     * The percent format multiplies by 100, so the input is divided by 100 first: 75 becomes 0.75
     * and prints as 75%.
     */
    public static String formatPercent(double input) {
        return percentFormat.format(input / 100);
    }

    /**
     * Both formats are built once, in the default locale, when the class loads; a later locale
     * change does not affect them.
     */
    static private NumberFormat numberFormat = NumberFormat.getInstance();
    static private NumberFormat percentFormat = NumberFormat.getPercentInstance();

    /**
     * Creates a button with the icon to the left of the text. setCompoundDrawables draws a
     * drawable only within its bounds, so the bounds are set first to iconWidth by iconHeight
     * pixels. textSize is in raw pixels, not scaled units.
     */
    public static Button createStyledButton(Context msgContext, String msgText, int iconResource, int iconWidth, int iconHeight, int textSize) {
        Button msgButton = new Button(msgContext);
        msgButton.setText(msgText);
        Drawable phoneIcon = msgContext.getResources().getDrawable(iconResource);
        if (phoneIcon != null) {
            phoneIcon.setBounds( 0, 0, iconWidth, iconHeight);
        }
        msgButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        msgButton.setCompoundDrawables(phoneIcon, null, null, null);
        return(msgButton);
    }

    /**
     * Prints the full trace, including causes, into a string. The flush pushes PrintWriter's
     * buffered output into the StringWriter before it is read.
     */
    public static String getStackTraceString(Exception errObject) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        errObject.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    static public void logStackTrace(Exception errObject) {
        String errorThrown = getStackTraceString(errObject);
        log(errorThrown);
    }

    /**
     * The key has to be 16, 24 or 32 bytes long, or init throws InvalidKeyException. The
     * transformation names only the algorithm, so mode and padding are the provider's defaults.
     * The text is encoded in the platform default charset, so aesDecrypt needs the same key and
     * the same charset.
     */
    public static  byte[] aesEncrypt(String msgText, byte[] keyBytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encoded = cipher.doFinal(msgText.getBytes());
        return(encoded);
    }

    /**
     * Reverses aesEncrypt with the same default transformation; a wrong key or altered data
     * usually shows up as BadPaddingException. The plain bytes are decoded in the platform default
     * charset.
     */
    public static  String aesDecrypt(byte[] encodedString, byte[] keyBytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(encodedString);
        String decodedString = new String(decrypted);
        return decodedString;
    }

    // Logging is a no-op in this build.
    public static void log(String logText) {
    }

    /**
     * For a positive modulo the result lies in 0..modulo-1. Java's % keeps the sign of what, so -3
     * % 5 is -3, and adding 5 gives 2. A zero modulo returns 0 instead of throwing
     * ArithmeticException.
     */
    public static int positiveModulo(int what, int modulo) {
        if (modulo == 0) return 0;
        int modValue = what % modulo;
        if (modValue < 0) modValue += modulo;
        return modValue;
    }

    /**
     * Matches, case-insensitively, exactly the manufacturers for which openAutoStartSettings sets
     * a component.
     */
    static public boolean isCustomRomDevice() {
        String manufacturer = Build.MANUFACTURER;
        return ("xiaomi".equalsIgnoreCase(manufacturer) ||
                "oppo".equalsIgnoreCase(manufacturer) ||
                "vivo".equalsIgnoreCase(manufacturer) ||
                "Letv".equalsIgnoreCase(manufacturer) ||
                "Honor".equalsIgnoreCase(manufacturer));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception propagates unchanged. T
        // is inferred as RuntimeException at the call site, which lets downloadWithCache throw an
        // IOException without declaring it. The RuntimeException return type lets callers write
        // throw sneakyThrow(e), so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
