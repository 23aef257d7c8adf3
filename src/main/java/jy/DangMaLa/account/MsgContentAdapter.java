/*
 * Supplies conversation messages to a ListView. Each row shows the sender's name, avatar, time and
 * text. Callers prepend pages of older messages through addData. Tapping an avatar opens
 * ScanOtherStockActivity for that sender. Row views are reused through a ViewHolder kept in each
 * view's tag.
 */
package jy.DangMaLa.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;

public class MsgContentAdapter extends BaseAdapter {
    /**
     * Backing list in display order; getCount, getItem and getView all read it.
     */
    private ArrayList<MsgContent> mMsgList = new ArrayList<MsgContent>();
    private ArrayList<MsgContent> mOldList = new ArrayList<MsgContent>();

    private Context mContext;
    private LayoutInflater mInflater;

    public MsgContentAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Inserts the new page at the front, so it appears above the rows already shown. For example,
     * existing [c, d] plus [a, b] gives [a, b, c, d].
     */
    public void addData(List<MsgContent> msgList) {
        mMsgList.addAll(0,msgList);
        notifyDataSetChanged();
    }

    /**
     * Empties the list without calling notifyDataSetChanged; the view refreshes on the next
     * notification, such as the one in addData.
     */
    public void clearData() {
        mMsgList.clear();
    }

    @Override
    public int getCount() {
        return mMsgList.size();
    }

    @Override
    public MsgContent getItem(int position) {
        return mMsgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when addData prepends rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle; a recycled row gets its
        // cached holder back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.msglist_item, parent, false);
            holder = new ViewHolder();
            holder.NameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.pic = (CircleImageView) convertView.findViewById(R.id.avatar_view);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
            holder.contentText = (TextView) convertView.findViewById(R.id.content_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the click listener below can capture this row's message.
        final MsgContent msg = getItem(position);

        holder.NameText.setText(msg.userName);
        
        Utils.setAvatarView(mContext, holder.pic, msg.avatar, msg.fromUser);
        // The listener is replaced on every bind, so a recycled row always opens the sender of the
        // message it currently shows.
        holder.pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ScanOtherStockActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("user_id", msg.fromUser);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });
        holder.timeText.setText(msg.itime);
        holder.contentText.setText(msg.content);

        return convertView;
    }


    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    private static final class ViewHolder {
        public TextView NameText;
        public ImageView pic;
        public TextView timeText;
        public TextView contentText;

    }


}
