/*
 * Tells whether a uri seems to point at something, checking the disk only for file uris.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import android.net.Uri;

import java.io.File;

class FileUtils {
    /**
     * False for null and for a file uri whose file is gone. Any other uri cannot be opened
     * without a context, so it counts as there.
     */
    static boolean exists(Uri uri) {
        if (uri == null) {
            return false;
        }
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).exists();
        }
        return true;
    }
}
