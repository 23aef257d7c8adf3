// Stand-in for the cloud-storage upload SDK (com.qiniu.android): a local replacement that reaches
// no cloud. put() copies the file's bytes to a file named by the key in a local folder (the system
// property "qiniu.dir", else java.io.tmpdir/qiniu-uploads). The file is read and written on a
// background thread; progress (0.5 once read, 1.0 once stored) and the completion are delivered on
// the main looper. The cancellation signal is asked before each step, the last time on the main
// thread just before success is reported: if it returns true, the stored copy is removed and the
// upload completes with an error ResponseInfo and a null response. The token is not checked.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UploadManager {

    private static final int CANCELLED = -2;
    private static final int FILE_ERROR = -3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void put(final String filePath, final String key, String token,
            final UpCompletionHandler completionHandler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(filePath, key, completionHandler, options);
            }
        }, "qiniu-upload").start();
    }

    /** The folder uploads are stored in. */
    private static File storageDir() {
        String dir = System.getProperty("qiniu.dir");
        if (dir == null || dir.length() == 0) {
            return new File(System.getProperty("java.io.tmpdir"), "qiniu-uploads");
        }
        return new File(dir);
    }

    private void upload(String filePath, String key, final UpCompletionHandler handler, final UploadOptions options) {
        if (cancelled(options)) {
            fail(key, handler, CANCELLED, "cancelled by user");
            return;
        }
        byte[] data;
        try {
            data = readFile(new File(filePath));
        } catch (IOException e) {
            fail(key, handler, FILE_ERROR, "cannot read file: " + e.getMessage());
            return;
        }
        // The hash here is the lowercase hex SHA-1 of the bytes, and it becomes the key when none
        // is given. The Qiniu service reports its own etag form of the hash instead, so a hash or
        // a hash-derived key from this stub will not match one the service would give for the same
        // file.
        final String hash = sha1(data);
        final String storedKey = key != null ? key : hash;
        progress(storedKey, options, 0.5);
        if (cancelled(options)) {
            fail(storedKey, handler, CANCELLED, "cancelled by user");
            return;
        }
        final File stored = new File(storageDir(), storedKey);
        try {
            writeFile(stored, data);
        } catch (IOException e) {
            fail(storedKey, handler, FILE_ERROR, "cannot store file: " + e.getMessage());
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled(options)) {
                    stored.delete();
                    if (handler != null) {
                        handler.complete(storedKey, new ResponseInfo(CANCELLED, "cancelled by user"), null);
                    }
                    return;
                }
                if (options != null && options.progressHandler != null) {
                    options.progressHandler.progress(storedKey, 1.0);
                }
                if (handler != null) {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("key", storedKey);
                        response.put("hash", hash);
                    } catch (JSONException e) {
                        // the values are plain strings
                    }
                    handler.complete(storedKey, new ResponseInfo(200, null), response);
                }
            }
        });
    }

    private static boolean cancelled(UploadOptions options) {
        return options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled();
    }

    private void progress(final String key, final UploadOptions options, final double percent) {
        if (options == null || options.progressHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                options.progressHandler.progress(key, percent);
            }
        });
    }

    private void fail(final String key, final UpCompletionHandler handler, final int status, final String error) {
        if (handler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, new ResponseInfo(status, error), null);
            }
        });
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    throw new IOException("file shrank while reading");
                }
                off += n;
            }
            return data;
        } finally {
            in.close();
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static String sha1(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
