/*
 * Backs a list with a growing list of Msg. addData and clearData change that list and call
 * notifyDataSetChanged, and getView fills each recycled row through a ViewHolder kept in the row's
 * tag. Positions index straight into the list.
 */
package jy.DangMaLa.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;

/**
 * Rows of the conversation list, one per Msg. Each page from addData goes after the rows already
 * there. A conversation with newMsg 1 has its name in red.
 */
public class MsgListAdapter extends BaseAdapter {
    /**
     * Appended to by addData and emptied only by clearData.
     */
    private ArrayList<Msg> mMsgList = new ArrayList<Msg>();

    private Context mContext;
    private LayoutInflater mInflater;

    public MsgListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public void addData(List<Msg> msgList) {
        // Pages are appended in call order, and nothing is de-duplicated, so adding the same page
        // twice shows its rows twice.
        mMsgList.addAll(msgList);
        notifyDataSetChanged();
    }

    /**
     * Clear before adding a fresh first page; otherwise the new rows follow the old ones.
     */
    public void clearData() {
        mMsgList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMsgList.size();
    }

    @Override
    public Msg getItem(int position) {
        return mMsgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is cleared or
        // reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflated rows keep their holder in the tag, so a recycled row skips the findViewById
        // lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.msglist_item, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.pic = (CircleImageView) convertView.findViewById(R.id.avatar_view);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
            holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Msg msg = getItem(position);
        holder.nameText.setText(msg.userName);
        // Both colours are set every time, because a recycled row keeps the colour of the
        // conversation it last showed.
        holder.nameText.setTextColor(mContext.getResources().getColor(
                msg.newMsg == 1 ? R.color.text_red : R.color.text_dark));
        Utils.setAvatarView(mContext, holder.pic, msg.avatar, msg.userId);
        holder.timeText.setText(msg.itime);
        holder.contentText.setText(msg.content);
        return convertView;
    }

    private static final class ViewHolder {
        public TextView nameText;
        public ImageView pic;
        public TextView timeText;
        public TextView contentText;
    }
}
