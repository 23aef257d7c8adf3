/*
 * Popup that lets the user pick a board for a new topic. It lists the boards read from
 * Config.getBBSList, each as a 50dp row followed by a 1dp divider, plus a trailing "其它话题" row.
 * Tapping a row reports the choice through OnTagSelectedListener.onTagSelected and then dismisses
 * the popup. The list is read only once, when the constructor builds the content view.
 */
package jy.DangMaLa.expense;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.expense.bean.NewBbs;
import jy.DangMaLa.find.OnTagSelectedListener;
import jy.DangMaLa.utils.Utils;

/**
 * 话题标签选择
 *
 */
public class TopicLablePopup extends PopupWindow {
    private Context mContext;

    /**
     * Receives every selection; it must be non-null, since onClick calls it without a check.
     */
    private OnTagSelectedListener mListener;

    public TopicLablePopup(Context context, OnTagSelectedListener listener) {
        super(context);
        this.mContext = context;
        mListener = listener;
        setOutsideTouchable(false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));

        setContentView(getLayout());
    }

    private View getLayout() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        ScrollView scrollView = new ScrollView(mContext);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setFadingEdgeLength(0);
        layout.addView(scrollView);
        // container which hold tags' items
        final LinearLayout mContainer = new LinearLayout(mContext);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mContainer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final List<NewBbs> bbslist = Config.getBBSList(mContext);
        // A null or empty list produces no rows at all, not even the "其它话题" entry.
        if (bbslist != null && bbslist.size() > 0) {
            // The loop runs one past the list so that the last index is the extra entry: with 3
            // boards, i runs from 0 to 3 and row 3 is "其它话题".
            for (int i = 0; i < bbslist.size() + 1; i++) {
                View viewcom = LayoutInflater.from(mContext).inflate(R.layout.newtopic_item_layout, null);
                TextView bbsNama = (TextView) viewcom.findViewById(R.id.bbsname_text);

                if (i == bbslist.size()) {
                    bbsNama.setText("其它话题");
                } else {
                    bbsNama.setText(bbslist.get(i).bbsName);
                }

                // A final copy of i, captured by this row's click listener.
                final int index = i;
                viewcom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (index == bbslist.size()) {
                            // The extra row reports board id 0 with its own label; the first
                            // argument is 0 for every row.
                            mListener.onTagSelected(0, 0, "其它话题");
                        } else {
                            mListener.onTagSelected(0, bbslist.get(index).id, bbslist.get(index).bbsName);
                        }
                        dismiss();
                    }
                });

                View line = new View(mContext);
                line.setBackgroundColor(0xfff5f5f5);

                mContainer.addView(viewcom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(mContext, 50)));
                mContainer.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(mContext, 1)));
            }
        }

        return layout;
    }
}
