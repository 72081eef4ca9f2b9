/*
 * Opens a Google Translate page in a browser, with automatic source detection and the target
 * language and input text placed in the URL; the returned string is always empty.
 */
package app.popup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Translator {

    public static String translate(final Context ct, final String in, String toLang) {
        StringBuilder urlBuilder = new StringBuilder("https://translate.google.com/#auto/");
        urlBuilder.append(toLang);
        urlBuilder.append("/");
        urlBuilder.append(in);

        String url = urlBuilder.toString();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ct.startActivity(browserIntent);


        return "";
    }
}
