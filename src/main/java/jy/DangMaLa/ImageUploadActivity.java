/*
 * Base activity for screens that let the user take or pick a photo and upload it to Qiniu storage,
 * leaving preview and result handling to subclasses. pickImage first fetches an upload token over
 * HTTP if none is held, then shows PushUpDialog with a file Uri. onActivityResult takes a camera
 * file path directly, or resolves a gallery pick's content Uri to a file path through a
 * CursorLoader. Both routes end in uploadPicture, which resizes the image, chooses a key, starts
 * the upload and reports progress, success or failure through the abstract callbacks.
 */
package jy.DangMaLa;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jy.DangMaLa.utils.DirUtils;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.PushUpDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public abstract class ImageUploadActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, UpCompletionHandler {
	// 最大尺寸720
	private static final int MAX_UPLOAD_IMAGE_WIDTH = 720;
	/**
	 * Target file for a camera shot; onActivityResult replaces it with the content Uri of a
	 * gallery pick.
	 */
	protected Uri					mImageUri;
	private static final int		LOADER_ID			= 10012;
	private String					mAvatarName;
	private String					mFilePath;
	/**
	 * Upload token fetched by requestToken and reused by later uploads, since nothing here clears
	 * it.
	 */
	private String					mToken;
	private int mUploadImageWidth = MAX_UPLOAD_IMAGE_WIDTH;
	/**
	 * Keyed by upload key. Putting true for a key makes that upload's cancellation signal report
	 * cancelled.
	 */
	public final Map<String, Boolean> isCancelled = new HashMap<String, Boolean>();

	public void pickImage() {
		if (TextUtils.isEmpty(mToken)) {
			requestToken();
		} else {
			showPhotoChooser();
		}
	}
	protected void setAvatarName(String name) {
		mAvatarName = name;
	}

	protected void showPhotoChooser() {
		// Every capture uses the same Pic.jpg in the temp cache dir, created if absent, so each
		// new photo replaces the last.
		File image = new File(DirUtils.getTempCacheDir(), "Pic.jpg");
		try {
			if (!image.exists()) {
				image.createNewFile();
			}
		} catch (IOException e) {
		}
		mImageUri = Uri.fromFile(image);
		PushUpDialog dialog = new PushUpDialog(this, mImageUri);
		dialog.show();
	}

	private void requestToken() {
		// Math.random() in [0,1), scaled by Integer.MAX_VALUE - 1 and shifted by 1, gives a
		// positive int that is sent as the rand query parameter.
		int rand = (int) (Math.random() * (Integer.MAX_VALUE - 1) + 1);
		String url = String
				.format("http://shop.example/qiniu/app_upload_token.php?rand=%d",
						rand);
		NetworkRequest.getInstance().get(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// An empty body counts as failure. A non-empty body is kept as the token, and the
				// chooser opens at once.
				if (!TextUtils.isEmpty(response)) {
					mToken = response;
					showPhotoChooser();
				} else {
					Utils.showToast(ImageUploadActivity.this, R.string.image_upload_not_invalid);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgress();
				Utils.showToast(ImageUploadActivity.this, R.string.image_upload_not_invalid);
			}
		});
	}

	protected void setMaxImageWidth(int w) {
		mUploadImageWidth = w;
	}

	// ===================================QiniuUploadImageStuff==================================

	@Override
	public void complete(String key, ResponseInfo info, JSONObject response) {
		Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
		// Success is decided by a "key" field in the server response, whose value replaces the
		// requested key. Otherwise the requested key goes to onUploadFail.
		if (null != response && response.has("key")) {
			key = response.optString("key");
			onUploadSuccess(key);
		} else {
			onUploadFail(key);
		}
	}

	public void uploadPicture(String path) {
		if (!TextUtils.isEmpty(path)) {
			mFilePath = path;
			File file = new File(path);
			if (file.exists()) {
				// The resized copy at newPath is what gets uploaded, while the preview gets the
				// original mFilePath.
				String newPath = Utils.adjustPictureSize(path, mUploadImageWidth);
				// r is in 100000..199999, so keys look like "And_<milliseconds>_1xxxxx". A name
				// set with setAvatarName replaces this key for every upload.
				int r = new Random().nextInt(100000) + 100000;
				String key = "And_" + System.currentTimeMillis() + "_" + r;
				if (!TextUtils.isEmpty(mAvatarName)) {
					key = mAvatarName;
				}
				setPreview(mFilePath, key);
				final String upKey = key;
				UploadManager uploadManager = new UploadManager();
				uploadManager.put(newPath, key, mToken, this, new UploadOptions(null, null, false, new UpProgressHandler() {
					@Override
					public void progress(String key, double percent) {
						Log.i("qiniu", key + ": " + percent);
						onUploadProgress(key, percent);
					}
				}, new UpCancellationSignal() {
					@Override
					public boolean isCancelled() {
						// Boolean.TRUE.equals treats a missing entry as not cancelled.
						return Boolean.TRUE.equals(isCancelled.get(upKey));
					}
				}));
			}
		}
	}

	protected abstract void onUploadProgress(String key, double percent);

	protected abstract void onUploadSuccess(String name);

	protected abstract void onUploadFail(String name);

	protected abstract void setPreview(String filePath, String name);

	// =====================================CursorLoader=======================================

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] proj = new String[] { Images.Media.DATA };
		return new CursorLoader(this, mImageUri, proj, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (null != data) {
			final int column_index = data.getColumnIndex(Images.Media.DATA);
			if (column_index >= 0 && data.moveToFirst()) {
				String path = data.getString(column_index);
				uploadPicture(path);
			}
		}
		// Destroying the loader lets the next initLoader with the same LOADER_ID build a new query
		// instead of reusing this finished one.
		getSupportLoaderManager().destroyLoader(LOADER_ID);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 2 means camera, whose output is the file behind mImageUri. Code 1 means gallery,
		// whose returned content Uri must first be resolved to a path by the loader.
		if (RESULT_OK == resultCode) {
			// 2：拍照，1：从相册选取
			if (requestCode == 2) {
				String path = mImageUri.getPath();
				uploadPicture(path);
			} else if (requestCode == 1) {
				mImageUri = data.getData();
				getSupportLoaderManager().initLoader(LOADER_ID, null, this);
			}
		}
	}
}
