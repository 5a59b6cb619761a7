/*
 * Stand-in for androidx.core's FileProvider: getUriForFile alone, giving a content uri under the
 * authority with the file's absolute path. No provider serves that uri here.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;
import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
