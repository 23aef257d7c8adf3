/*
 * Resolves the temp folder for pictures, preferring the external cache and creating the subfolder
 * on demand.
 */
package jy.DangMaLa.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import jy.DangMaLa.App;

public class DirUtils {

    /**
     * A writable folder for temporary pictures (the camera's output, scaled and downloaded
     * copies). It is on external storage when that is mounted, so the camera app can write to a
     * file:// Uri in it, else in the app's own cache.
     */
    public static File getTempCacheDir() {
        Context context = App.getInstance();
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        // getExternalCacheDir can still return null while storage is mounted, so the internal
        // cache is the fallback in both cases.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        File temp = new File(dir, "temp");
        if (!temp.exists()) {
            temp.mkdirs();
        }
        return temp;
    }
}
