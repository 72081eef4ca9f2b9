/*
 * Exports a file from app storage into the shared Downloads collection, and copies the content
 * behind a URI into a local file. Both methods sit on a Companion singleton reached through the
 * static Companion field. Each method returns null instead of a result when a step fails.
 */
package app.popup;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

public final class MediaFiles {

    public static final Companion Companion = new Companion();

    /**
     * Holds the methods as instance members of one shared object; the private constructor means
     * the Companion field holds the only instance.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns null below API 30, when the insert yields no URI, or when no output stream
         * opens; otherwise it returns the new entry's URI after the whole file is copied.
         */
        public final Uri exportToDownloads(Context context, String internalfilename, String displayname, String mimetype) throws IOException {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                return null; // MediaStore.Downloads needs API 30

            ContentValues contentValues = new ContentValues();
            // File Name
            contentValues.put(MediaStore.Downloads.DISPLAY_NAME, displayname);
            // File Type
            contentValues.put(MediaStore.Downloads.MIME_TYPE, mimetype);
            // File Size
            contentValues.put(MediaStore.Audio.Media.SIZE, AppUtils.FileHelper.getFileSize(context, internalfilename));
            // The size comes from the internal file at the given path, and that same path is the
            // copy source below.
            Uri contentURI = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

            if (contentURI == null) {
                return null;
            } else {
                OutputStream fos = context.getContentResolver().openOutputStream(contentURI);
                if (fos != null) {
                    // Both streams close when the block exits, including when the copy throws; an
                    // IOException then propagates to the caller.
                    try (InputStream fis = new FileInputStream(new File(internalfilename)); OutputStream out = fos) {
                        ByteStreamsKt.copyTo(fis, out, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    }
                    return contentURI;
                }
            }
            return null;
        }


        // copies the content behind a URI to a local file
        public final File copyUriToFile(Context context, Uri uri, String fullexternalfolder) throws FileNotFoundException {
            // Any existing file at the target path is removed before the copy starts.
            new File(fullexternalfolder).delete(); // remove file
            // A FileNotFoundException here happens before the try block, so it reaches the caller
            // rather than the catch below.
            InputStream fIn = context.getContentResolver().openInputStream(uri);

            File di = new File(fullexternalfolder); // our proper filename
            // An exception thrown while opening the output file is also caught below, so that case
            // returns null.
            try (fIn; FileOutputStream fOut = new FileOutputStream(di)) {
                if (fIn != null) {
                    ByteStreamsKt.copyTo(fIn, fOut, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    return di;
                }
            } catch (Exception e) {
                // A failed copy leaves no part of the content behind.
                di.delete();
            }
            return null;
        }
    }

}
