/*
 * Reads a launch intent into a LaunchData holder. The data link becomes uri, with its host as type
 * and its last path segment as code, and the shared text is kept together with its subject. Every
 * string defaults to empty and every flag to false, so only uri can be null, and a null intent
 * returns all the defaults.
 */
package common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class LaunchIntentParser {

    // What the launch intent carries: a link (a market-code link is ...://amk/CODE) and shared text
    public static class LaunchData {
        public boolean hasData = false;
        public String type = "";
        public Uri uri;
        public String code = "";

        public boolean hasIntentText = false;
        public String intentText = "";
        public String intentSubject = "";
    }

    public static LaunchData parse(Context context, Intent intent) {
        LaunchData launchData = new LaunchData();

        if (intent == null) return launchData;

        Uri uri = intent.getData();

        if (uri != null) {
            launchData.hasData = true;
            launchData.uri = uri;

            if (uri.getHost() != null) launchData.type = uri.getHost();
            if (uri.getLastPathSegment() != null) launchData.code = uri.getLastPathSegment();
        }

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (text != null) {
            launchData.hasIntentText = true;
            launchData.intentText = text;

            // The subject is read only when text is present, so an intent carrying only a subject
            // leaves intentSubject empty.
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (subject != null) launchData.intentSubject = subject;
        }

        return launchData;
    }
}
