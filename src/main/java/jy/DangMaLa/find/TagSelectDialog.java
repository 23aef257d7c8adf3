/*
 * A popup dialog that fills a scene grid, and sometimes an age grid, with clickable labels taken
 * from Config lists, then reports the picked tag to a listener and closes. The constructor picks
 * the content. In age mode it hides the age section and lists every scene group. Otherwise it
 * finds the group whose id matches groupId and lists that group's scenes plus all age tags. Each
 * label carries a "type-id" view tag that onClick splits back into numbers. show() spans the
 * window across the screen and pins it near the top.
 */
package jy.DangMaLa.find;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

public class TagSelectDialog extends Dialog implements View.OnClickListener {

    /**
     * May stay null; onClick still dismisses the dialog in that case.
     */
    private OnTagSelectedListener mListener;

    // type 122 marks age tags, 123 marks scene tags
    public TagSelectDialog(Context context, int groupId, int type) {
        super(context, R.style.PopupDialogStyle);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.tag_select_layout);

        final List<SceneGroup> scenes = Config.getSceneList(context);
        // Returning here leaves the inflated layout with empty grids.
        if (scenes == null || scenes.size() == 0) {
            return;
        }
        final TagGridLayout sceneLayout = (TagGridLayout) findViewById(R.id.tag_scene_layout);
        final TagGridLayout ageLayout = (TagGridLayout) findViewById(R.id.tag_age_layout);
        final TagGridLayout.LayoutParams layoutParams = new TagGridLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // In age mode the group entries themselves are listed, each tagged as a scene tag with the
        // group's id.
        if (type == SceneListActivity.TYPE_AGE_TAG) {
            findViewById(R.id.age_tags_layout).setVisibility(View.GONE);
            for (SceneGroup scene : scenes) {
                View view = getItemView(context, scene.name, scene.id, SceneListActivity.TYPE_SCENE_TAG);
                sceneLayout.addView(view, layoutParams);
            }
            sceneLayout.requestLayout();
            return;
        }

        // Linear search for the first group whose id equals groupId; if none matches, the
        // constructor returns with both grids empty.
        SceneGroup scene = null;
        for (SceneGroup s : scenes) {
            if (groupId == s.id) {
                scene = s;
                break;
            }
        }

        if (scene == null) {
            return;
        }

        final List<Scene> list = scene.list;
        if (list != null && list.size() > 0) {
            for (Scene s : list) {
                View view = getItemView(context, s.name, s.id, SceneListActivity.TYPE_SCENE_TAG);
                sceneLayout.addView(view, layoutParams);
            }
        }

        final List<AgeTag> ages = Config.getAgeList(context);
        // Every age tag is listed whatever the chosen group is.
        for (AgeTag ageTag : ages) {
            View view = getItemView(context, ageTag.age, ageTag.id, SceneListActivity.TYPE_AGE_TAG);
            ageLayout.addView(view, layoutParams);
        }
        ageLayout.requestLayout();
        sceneLayout.requestLayout();
    }


    public void setTagSelectedListener(OnTagSelectedListener listener) {
        mListener = listener;
    }

    private TextView getItemView(Context context, String text, int id, int type) {
        int padding = Utils.dp2px(context, 8);
        TextView textView = Utils.generateTextView(context, text, 0xff333333, 15f);
        textView.setGravity(Gravity.CENTER);
        // Encodes type and id as "type-id", for example type 123 with id 7 gives "123-7", which
        // onClick splits on "-".
        textView.setTag(String.format("%d-%d", type, id));
        textView.setBackgroundResource(R.drawable.hightlight_bkg);
        textView.setPadding(0, padding, 0, padding);
        textView.setOnClickListener(this);
        return textView;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == null) {
            return;
        }
        String tag = (String) view.getTag();
        String[] arr = tag.split("-");
        if (mListener != null) {
            int type = Integer.valueOf(arr[0]);
            int id = Integer.valueOf(arr[1]);
            // The third argument is always an empty string here.
            mListener.onTagSelected(type, id, "");
        }
        // Runs whether or not a listener is set, so any tap on a tag closes the dialog.
        dismiss();
    }

    @Override
    public void show() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        attributes.gravity = Gravity.TOP;
        float density = getContext().getResources().getDisplayMetrics().density;
        // Places the window 48 dp below the top; at density 3 that is 144 + 0.5, truncated to 144
        // px.
        attributes.y = (int) (48 * density + 0.5f);
        // The attributes are applied before super.show(), so the window opens already sized and
        // placed.
        getWindow().setAttributes(attributes);
        super.show();
    }
}
