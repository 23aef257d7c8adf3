/*
 * Shows a bottom-anchored dialog that edits or deletes an image entry in the post editor. The
 * context must be a MyPostEditActivity: both actions read its indexTag and change its six parallel
 * lists (list, tagList, filePathList, isSuccess, uping, listContent), which must stay aligned, so
 * each removal is applied to all six at the same index. Edit removes the entry and reopens the
 * image picker; delete marks the entry's upload as cancelled, removes it, and asks the activity to
 * rebuild its views with traversalView. Every button closes the dialog.
 */
package jy.DangMaLa.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import jy.DangMaLa.R;
import jy.DangMaLa.account.MyPostEditActivity;

public class ImagePushUpDialog extends Dialog implements android.view.View.OnClickListener {
    private Context mContext;

    /**
     * The context is kept so the edit and delete paths can cast it to MyPostEditActivity; any
     * other context fails at those casts.
     */
    public ImagePushUpDialog(Context context) {
        super(context, R.style.PopupDialogStyle);
        mContext = context;
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.imagepopup_dialog_layout);
        findViewById(R.id.tv_edit_image).setOnClickListener(this);
        findViewById(R.id.tv_delete_image).setOnClickListener(this);
        findViewById(R.id.tv_btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Drops the selected entry from all six lists, then calls pickImage so the activity can
        // choose a replacement.
        case R.id.tv_edit_image:
            ((MyPostEditActivity) mContext).list.remove(((MyPostEditActivity) mContext).indexTag);
            ((MyPostEditActivity) mContext).tagList.remove(((MyPostEditActivity) mContext).indexTag);
            ((MyPostEditActivity) mContext).filePathList.remove(((MyPostEditActivity) mContext).indexTag);
            ((MyPostEditActivity) mContext).isSuccess.remove(((MyPostEditActivity) mContext).indexTag);
            ((MyPostEditActivity) mContext).uping.remove(((MyPostEditActivity) mContext).indexTag);
            ((MyPostEditActivity) mContext).listContent.remove(((MyPostEditActivity) mContext).indexTag);
            ((MyPostEditActivity) mContext).pickImage();
            break;
        case R.id.tv_delete_image:
            ((MyPostEditActivity) mContext).isCancelled.put(((MyPostEditActivity) mContext).tagList.get(((MyPostEditActivity) mContext).indexTag), true);
            // An entry at index 0 has no predecessor and takes the plain removal below.
            if (((MyPostEditActivity) mContext).indexTag - 1 >= 0) {
                // When both neighbours are FrameLayouts, removing indexTag-1 twice deletes the
                // preceding entry and then the selected one, which shifted down into that slot;
                // e.g. with indexTag 3, entries 2 and 3 go and the old entry 4 becomes entry 2.
                // The && reads the successor only when the predecessor is a FrameLayout.
                if (((MyPostEditActivity) mContext).list.get(((MyPostEditActivity) mContext).indexTag - 1) instanceof FrameLayout && ((MyPostEditActivity) mContext).list.get(((MyPostEditActivity) mContext).indexTag + 1) instanceof FrameLayout) {
                    ((MyPostEditActivity) mContext).list.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).tagList.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).filePathList.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).isSuccess.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).uping.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).listContent.remove(((MyPostEditActivity) mContext).indexTag - 1);

                    ((MyPostEditActivity) mContext).list.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).tagList.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).filePathList.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).uping.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).isSuccess.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).listContent.remove(((MyPostEditActivity) mContext).indexTag - 1);
                } else {
                    ((MyPostEditActivity) mContext).list.remove(((MyPostEditActivity) mContext).indexTag);
                    ((MyPostEditActivity) mContext).tagList.remove(((MyPostEditActivity) mContext).indexTag);
                    ((MyPostEditActivity) mContext).filePathList.remove(((MyPostEditActivity) mContext).indexTag);
                    ((MyPostEditActivity) mContext).isSuccess.remove(((MyPostEditActivity) mContext).indexTag);
                    ((MyPostEditActivity) mContext).uping.remove(((MyPostEditActivity) mContext).indexTag);
                    ((MyPostEditActivity) mContext).listContent.remove(((MyPostEditActivity) mContext).indexTag);
                }
            } else {
                ((MyPostEditActivity) mContext).list.remove(((MyPostEditActivity) mContext).indexTag);
                ((MyPostEditActivity) mContext).tagList.remove(((MyPostEditActivity) mContext).indexTag);
                ((MyPostEditActivity) mContext).filePathList.remove(((MyPostEditActivity) mContext).indexTag);
                ((MyPostEditActivity) mContext).isSuccess.remove(((MyPostEditActivity) mContext).indexTag);
                ((MyPostEditActivity) mContext).uping.remove(((MyPostEditActivity) mContext).indexTag);
                ((MyPostEditActivity) mContext).listContent.remove(((MyPostEditActivity) mContext).indexTag);
            }

            ((MyPostEditActivity) mContext).traversalView();
            // traversalView rebuilds the screen from the trimmed lists before the break reaches
            // the shared dismiss.
            break;
        case R.id.tv_btn_cancel:
            // Cancel only closes; the trailing dismiss runs after it as well.
            dismiss();
            break;
        default:
            break;
        }
        // Reached after every case, so edit and delete also close the dialog.
        dismiss();
    }

    @Override
    public void show() {
        // Full width and bottom gravity are applied to the window before super.show, so the first
        // display already uses them.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
        super.show();
    }
}
