/*
 * Backs a list of boards, showing one board name per row from an in-memory list that callers
 * append to or clear. Each change tells the list view to redraw, and rows reuse recycled views
 * through a holder kept in the view's tag.
 */
package jy.DangMaLa.expense;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.expense.bean.NewBbs;

public class NewTopicAdapter extends BaseAdapter {

    private ArrayList<NewBbs> mBbsList = new ArrayList<NewBbs>();

    private Context mContext;
    private LayoutInflater mInflater;

    public NewTopicAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Appends rather than replaces, so repeated calls pile up duplicates unless clearData runs
     * first; a null list throws.
     */
    public void addData(List<NewBbs> bbsList) {
        mBbsList.addAll(bbsList);
        notifyDataSetChanged();
    }

    public void clearData() {
        mBbsList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBbsList.size();
    }

    @Override
    public NewBbs getItem(int position) {
        return mBbsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so it is not stable when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflate and look up the text view only for fresh rows; recycled rows already carry their
        // holder in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.newtopic_item_layout, parent, false);
            holder = new ViewHolder();
            holder.bbsNameText = (TextView) convertView.findViewById(R.id.bbsname_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NewBbs bbs = getItem(position);
        holder.bbsNameText.setText(bbs.bbsName);

        return convertView;
    }

    private static final class ViewHolder {
        public TextView bbsNameText;
    }

}
