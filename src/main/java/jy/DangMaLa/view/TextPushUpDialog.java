/*
 * Shows a bottom-anchored dialog for a text entry in the post editor, with edit, delete and
 * cancel. Edit sends the current text to InfoEditActivity through startActivityForResult under
 * MyPostEditActivity.REQUEST_CODE_TEXT, so the edited text returns through the host activity's
 * result callback, not through this dialog. Delete works on the host's indexTag the same way as
 * the image dialog, then calls traversalView to rebuild the views; unlike image deletion it sets
 * no cancelled flag. Every button closes the dialog.
 */
package jy.DangMaLa.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import jy.DangMaLa.R;
import jy.DangMaLa.account.InfoEditActivity;
import jy.DangMaLa.account.MyPostEditActivity;

/**
 * Delete and edit need a MyPostEditActivity context; delete removes the entry from all six
 * parallel lists.
 */
public class TextPushUpDialog extends Dialog implements android.view.View.OnClickListener {
    private Context mContext;
    /**
     * The entry's current text, sent to the editor under the extra key "text".
     */
    private String mStr;

    public TextPushUpDialog(Context context, String str) {
        super(context, R.style.PopupDialogStyle);
        mContext = context;
        mStr = str;
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.textpopup_dialog_layout);
        findViewById(R.id.tv_edit_text).setOnClickListener(this);
        findViewById(R.id.tv_delete_text).setOnClickListener(this);
        findViewById(R.id.tv_btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_btn_cancel:
            dismiss();
            break;
        case R.id.tv_edit_text:
            Intent intent = new Intent(mContext, InfoEditActivity.class);
            // The edit path only needs an Activity for the launch; the result comes back to that
            // activity.
            intent.putExtra("text", mStr);
            ((Activity) mContext).startActivityForResult(intent, MyPostEditActivity.REQUEST_CODE_TEXT);
            break;
        case R.id.tv_delete_text:
            // An entry at index 0 has no predecessor and takes the plain removal below.
            if (((MyPostEditActivity) mContext).indexTag - 1 >= 0) {
                // With FrameLayouts on both sides, indexTag-1 is removed twice in each list,
                // deleting the preceding entry and then the selected one, which shifted into its
                // slot; e.g. indexTag 3 removes entries 2 and 3. The successor is read only when
                // the predecessor test passes.
                if (((MyPostEditActivity) mContext).list.get(((MyPostEditActivity) mContext).indexTag - 1) instanceof FrameLayout && ((MyPostEditActivity) mContext).list.get(((MyPostEditActivity) mContext).indexTag + 1) instanceof FrameLayout) {
                    ((MyPostEditActivity) mContext).list.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).listContent.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).tagList.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).filePathList.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).isSuccess.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).uping.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).list.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).listContent.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).tagList.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).filePathList.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).isSuccess.remove(((MyPostEditActivity) mContext).indexTag - 1);
                    ((MyPostEditActivity) mContext).uping.remove(((MyPostEditActivity) mContext).indexTag - 1);
                } else {
                    ((MyPostEditActivity) mContext).list.remove(((MyPostEditActivity) mContext).indexTag);
                    ((MyPostEditActivity) mContext).listContent.remove(((MyPostEditActivity) mContext).indexTag);
                    ((MyPostEditActivity) mContext).tagList.remove(((MyPostEditActivity) mContext).indexTag);
                    ((MyPostEditActivity) mContext).filePathList.remove(((MyPostEditActivity) mContext).indexTag);
                    ((MyPostEditActivity) mContext).isSuccess.remove(((MyPostEditActivity) mContext).indexTag);
                    ((MyPostEditActivity) mContext).uping.remove(((MyPostEditActivity) mContext).indexTag);
                }
            } else {
                ((MyPostEditActivity) mContext).list.remove(((MyPostEditActivity) mContext).indexTag);
                ((MyPostEditActivity) mContext).listContent.remove(((MyPostEditActivity) mContext).indexTag);
                ((MyPostEditActivity) mContext).tagList.remove(((MyPostEditActivity) mContext).indexTag);
                ((MyPostEditActivity) mContext).filePathList.remove(((MyPostEditActivity) mContext).indexTag);
                ((MyPostEditActivity) mContext).isSuccess.remove(((MyPostEditActivity) mContext).indexTag);
                ((MyPostEditActivity) mContext).uping.remove(((MyPostEditActivity) mContext).indexTag);
            }
            ((MyPostEditActivity) mContext).traversalView();

            // traversalView above has rebuilt the screen from the trimmed lists; the break leads
            // to the shared dismiss.
            break;
        }

        // Every case, including edit right after launching the editor, ends by closing the dialog.
        dismiss();
    }

    @Override
    public void show() {
        // Full width and bottom gravity are set on the window before super.show so the first
        // display uses them.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
        super.show();
    }

}
