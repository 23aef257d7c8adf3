/*
 * Static helpers shared across screens. getParams builds the form that NetworkRequest posts, and
 * the avatar methods build picture URLs and load them through NetworkRequest's image loader.
 * parseDay feeds the three date helpers. decodeScaled serves both the preview and the upload
 * resizing, which, like storePic, writes into the DirUtils temp folder. getDeviceid falls back on
 * PreferenceUtil.
 */
package jy.DangMaLa.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;

public class Utils {

    /**
     * The one form field of every POST to a NewApi URL. Its value is the JSON array of the
     * commands, as Gson writes the Command objects: [{"commond":"login","data":{...}}, ...]. The
     * reply holds one entry per command, in the same order.
     */
    public static final String PARAM_COMMANDS = "commands";

    /**
     * Where uploaded pictures are served, by their upload key.
     */
    private static final String IMAGE_HOST = "http://shop.example/img/";

    /**
     * The avatar value of a user who uploaded a picture; any other value names a built-in one.
     */
    private static final int AVATAR_UPLOADED = 99;

    /**
     * Returned by getDayLeft when there is no date.
     */
    private static final int NO_DATE = 999999;

    /**
     * 86,400,000 ms, the divisor that turns a millisecond gap into days in getDayLeft.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Preference key under which a generated device id is kept.
     */
    private static final String DEVICE_ID = "device_id";

    /**
     * Next id to hand out; atomic so concurrent callers never get the same value.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static Map<String, String> getParams(Command... cmds) {
        Map<String, String> params = new HashMap<String, String>();
        // Gson writes the varargs array as one JSON array, so no commands give "[]"; each call
        // builds a new map.
        params.put(PARAM_COMMANDS, new Gson().toJson(cmds));
        return params;
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5 +
        // 0.5, which gives 5px.
        return (int) (dp * density + 0.5f);
    }

    public static TextView generateTextView(Context context, int textRes, int color, float size) {
        return generateTextView(context, context.getString(textRes), color, size);
    }

    /**
     * @param size the text size in sp
     */
    public static TextView generateTextView(Context context, String text, int color, float size) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(size);
        return textView;
    }

    /**
     * An uploaded avatar is the picture stored under "avatar_" + userId; other values show a
     * built-in picture.
     */
    public static void setAvatarView(Context context, ImageView imageView, int avatar, int userId) {
        if (avatar == AVATAR_UPLOADED) {
            loadAvatar(imageView, getImageUrl("avatar_" + userId, 1));
        } else {
            // Any value other than 2 and 99, zero included, shows avatar_1.
            imageView.setImageResource(avatar == 2 ? R.drawable.avatar_2 : R.drawable.avatar_1);
        }
    }

    /**
     * Like setAvatarView, but with a new URL each time, so a changed avatar replaces the cached
     * picture.
     */
    public static void setNoCacheAvatarView(Context context, ImageView imageView, int avatar, int userId) {
        if (avatar == AVATAR_UPLOADED) {
            // getImageUrl's result already has a query, so the timestamp joins with &. Because the
            // URL changes, the image loader gets a new cache key each call.
            loadAvatar(imageView, getImageUrl("avatar_" + userId, 1) + "&t=" + System.currentTimeMillis());
        } else {
            setAvatarView(context, imageView, avatar, userId);
        }
    }

    private static void loadAvatar(ImageView imageView, String url) {
        // avatar_1 is shown while loading and again if the load fails.
        NetworkRequest.getImageLoader().get(url,
                ImageLoader.getImageListener(imageView, R.drawable.avatar_1, R.drawable.avatar_1));
    }

    /**
     * @param type 1 for a thumbnail, 2 for a large picture
     */
    public static String getImageUrl(String key, int type) {
        // Any type other than 1 gives the large form.
        if (type == 1) {
            return IMAGE_HOST + key + "?imageView2/1/w/200/h/200";
        }
        return IMAGE_HOST + key + "?imageView2/2/w/720";
    }

    private static Date parseDay(String date) {
        // Only the first ten characters, the yyyy-MM-dd part, are parsed, so a trailing time is
        // ignored. Null, empty or shorter input gives null.
        if (TextUtils.isEmpty(date) || date.length() < 10) {
            return null;
        }
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe; the
        // result is midnight in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            return format.parse(date.substring(0, 10));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The start of the day of a "yyyy-MM-dd[ HH:mm:ss]" date, in milliseconds; 0 when it does not
     * parse.
     */
    public static Long longDate(String date) {
        Date day = parseDay(date);
        // Unparsable input gives 0, the epoch.
        return day == null ? 0L : day.getTime();
    }

    /**
     * The day of a "yyyy-MM-dd[ HH:mm:ss]" date as a section title, e.g. "3月8日".
     */
    public static String stringYMDDate(String date) {
        Date day = parseDay(date);
        if (day == null) {
            // The input comes back unchanged, null included, when it has no parsable day.
            return date;
        }
        return new SimpleDateFormat("M月d日", Locale.getDefault()).format(day);
    }

    /**
     * Days from today to a "yyyy-MM-dd" date: negative once the date is past, 999999 when there is
     * no date.
     */
    public static int getDayLeft(String date) {
        Date day = parseDay(date);
        if (day == null) {
            return NO_DATE;
        }
        Calendar today = Calendar.getInstance();
        // today is cut to local midnight to match parseDay's result, so only whole days differ.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Rounding absorbs a 23- or 25-hour day around a clock change. Example: the next day's
        // date gives 86,400,000 / 86,400,000 = 1, today's gives 0 and yesterday's gives −1.
        return Math.round((day.getTime() - today.getTimeInMillis()) / (float) ONE_DAY);
    }

    /**
     * True when the list shows its very top, so a drag may move the panel above it.
     */
    public static boolean isAdapterViewAttach(AbsListView view) {
        // A null or empty list counts as at the top.
        if (view == null || view.getChildCount() == 0) {
            return true;
        }
        // The first visible row must be position 0 and not scrolled partly off; a row cut at the
        // top has a negative top.
        return view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() >= 0;
    }

    /**
     * A view id that no layout uses, as View.generateViewId gives from API 17 on.
     */
    public static int generateViewId() {
        for (;;) {
            // If another thread changes the counter between get and compareAndSet, the loop
            // retries with the fresh value.
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            // After 0x00FFFFFF the counter restarts at 1, so ids stay positive and within 24 bits.
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Shows a local picture decoded at about the given width.
     */
    public static void setPreview(String path, ImageView imageView, int width) {
        Bitmap bitmap = decodeScaled(path, width);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private static Bitmap decodeScaled(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the size, filling outWidth without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (width > 0) {
            // Doubles the sample size while the halved width is still at least width. Example: a
            // 3000px picture with width 720 goes 1500 ≥ 720 to 2, then 750 ≥ 720 to 4, and 375
            // stops, so about 750px is decoded. A width of 0 or less keeps the full size.
            while (options.outWidth / (sampleSize * 2) >= width) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A JPEG copy of the picture at most maxWidth wide, in the temp folder; the picture's own path
     * when it is narrow enough or cannot be read.
     */
    public static String adjustPictureSize(String path, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that cannot be decoded reports width −1 here, so it also returns path unchanged.
        if (options.outWidth <= maxWidth) {
            return path;
        }
        Bitmap bitmap = decodeScaled(path, maxWidth);
        if (bitmap == null) {
            return path;
        }
        // Sampling only reaches powers of two and stays at or above maxWidth, so a final exact
        // scale follows. Example: 750×1000 with maxWidth 720 becomes 720×960, since 1000 × 720 /
        // 750 = 960.
        if (bitmap.getWidth() > maxWidth) {
            int height = bitmap.getHeight() * maxWidth / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        }
        File file = new File(DirUtils.getTempCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            // On a write error the original path is returned, so the caller still has a file to
            // use.
            return path;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Downloads a picture into the temp folder and returns its path, or null. Not on the main
     * thread.
     */
    public static String storePic(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Each download gets a new name from the current time.
        File file = new File(DirUtils.getTempCacheDir(), "pic_" + System.currentTimeMillis() + ".jpg");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            // Any network or file error, including an HTTP error status that surfaces from
            // getInputStream, gives null.
            return null;
        } finally {
            // Both streams and the connection are released whether the copy finished or failed.
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The system's id for this device, or else one made once and kept.
     */
    public static String getDeviceid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be null or empty, and then the id stored under DEVICE_ID is used. On the
        // first such call a random UUID is made and saved, so later calls return the same value
        // until the app's data is cleared.
        if (TextUtils.isEmpty(id)) {
            id = PreferenceUtil.getString(context, DEVICE_ID, "");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                PreferenceUtil.putString(context, DEVICE_ID, id);
            }
        }
        return id;
    }

    public static String readFromAssets(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing or unreadable asset gives an empty string.
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * A number below 100 in Chinese numerals: 1 is "一", 10 "十", 12 "十二", 25 "二十五".
     */
    public static String intNumTOString(int num) {
        String[] digits = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        // Negative numbers and numbers of 100 or more come back as ordinary digits, and 0 gives
        // "零".
        if (num < 0 || num >= 100) {
            return String.valueOf(num);
        }
        if (num < 10) {
            return digits[num];
        }
        int tens = num / 10;
        int ones = num % 10;
        // A leading one is dropped before 十, and a trailing zero after it: 25 gives 二 + 十 + 五, 10
        // gives 十, and 20 gives 二十.
        return (tens == 1 ? "" : digits[tens]) + "十" + (ones == 0 ? "" : digits[ones]);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Empty when the package manager does not know this package.
            return "";
        }
    }

    /**
     * Null is skipped and close errors are ignored, since callers run this in finally after their
     * result is already chosen.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
