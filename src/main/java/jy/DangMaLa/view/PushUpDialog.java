/*
 * Wraps a three-button layout: camera and gallery each launch an external activity through the
 * given Activity's startActivityForResult, so the result arrives in that activity's
 * onActivityResult, and every button, cancel included, dismisses the dialog afterwards. show()
 * widens the window and pins it to the bottom before displaying.
 */
package jy.DangMaLa.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Constants;

/**
 * Bottom dialog to take a photo into the given uri or pick one from the gallery; the activity
 * gets the result with REQUEST_CODE_CAMERA (2) or REQUEST_CODE_GALLERY (1).
 */
public class PushUpDialog extends Dialog implements View.OnClickListener {
    private Activity mActivity;
    private Uri mImageUri;

    public PushUpDialog(Activity activity, Uri imageUri) {
        super(activity, R.style.PopupDialogStyle);
        mActivity = activity;
        mImageUri = imageUri;
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.popup_dialog_layout);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_camera:
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the full picture to mImageUri, so the caller keeps that uri to
            // read the photo back.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            mActivity.startActivityForResult(camera, Constants.REQUEST_CODE_CAMERA);
            break;
        case R.id.btn_gallery:
            Intent gallery = new Intent(Intent.ACTION_PICK);
            // Picks from external media images; the chosen picture's uri comes back as the result
            // intent's data.
            gallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            mActivity.startActivityForResult(gallery, Constants.REQUEST_CODE_GALLERY);
            break;
        default:
            break;
        }
        dismiss();
    }

    @Override
    public void show() {
        // Window attributes are set before super.show() so the first frame already appears full
        // width at the bottom.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
        super.show();
    }
}
