/*
 * A ListView adapter that turns Feed records into rows showing an avatar, a title with a status
 * prefix, the author, a level badge, counts, an optional picture and, on the home screen, a
 * coloured tag label. Data builds up through addData and is emptied by clearData, and each call
 * notifies the list. Rows are reused through a ViewHolder kept in the row view's tag. A tap on an
 * avatar opens another user's screen, using the user id stored on that avatar.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.account.Feed;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class FeedAdapter extends BaseAdapter implements View.OnClickListener{

    private LayoutInflater mInflater;
    private Context mContext;

    private ImageLoader mImageLoader;

    /**
     * The backing list that getCount and getItem index into; addData appends to it, so loaded
     * pages build up in order.
     */
    private ArrayList<Feed> mFeedList = new ArrayList<Feed>();

    /**
     * Only controls whether the tag label is filled in and coloured.
     */
    private boolean isHome = false;

    public FeedAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getInstance().getImageLoader();
    }

    public FeedAdapter(Context context, boolean isHome) {
        this(context);
        this.isHome = isHome;
    }

    public void addData(List<Feed> list) {
        // Appends as given, with no check for duplicates.
        mFeedList.addAll(list);
        notifyDataSetChanged();
    }

    public void clearData() {
        mFeedList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFeedList.size();
    }

    @Override
    public Feed getItem(int i) {
        return mFeedList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply its position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        if (view == null) {
            // Passing false uses the parent's layout params without attaching the row; the
            // ListView adds the row itself.
            view = mInflater.inflate(R.layout.feed_item_layout, viewGroup, false);
            holder = new ViewHolder();
            holder.avatarView = (CircleImageView) view.findViewById(R.id.avatar_view);
            holder.titleText = (TextView) view.findViewById(R.id.title_text);
            holder.nameText = (TextView) view.findViewById(R.id.name_text);
            holder.tagText = (TextView) view.findViewById(R.id.tag_text);
            holder.levelNameText = (TextView) view.findViewById(R.id.levelname_text);
            holder.replyReviewCountText = (TextView) view.findViewById(R.id.reply_review_like_count_text);

            holder.imageView = (NetworkImageView) view.findViewById(R.id.image_view);
            view.setTag(holder);

        }else {
            holder = (ViewHolder) view.getTag();
        }

        Feed feed = getItem(i);

        Utils.setAvatarView(mContext, holder.avatarView, feed.avatar, feed.userId);
        holder.avatarView.setOnClickListener(this);
        // Stores the user id as a boxed Integer, which onClick reads back.
        holder.avatarView.setTag(feed.userId);

        // isshow 0 and 2 each get their own bracketed prefix; any other value shows the bare
        // title.
        if (feed.isshow == 0) {
            holder.titleText.setText("[审核中]" + feed.title);
        }else if (feed.isshow == 2){
            holder.titleText.setText("[草稿]" + feed.title);
        }else {
            holder.titleText.setText(feed.title);
        }

        if (!TextUtils.isEmpty(feed.levelName)) {
            holder.levelNameText.setVisibility(View.VISIBLE);
            holder.levelNameText.setText(feed.levelName);
        }else {
            // Both branches set visibility because a recycled row may still carry the previous
            // feed's state.
            holder.levelNameText.setVisibility(View.GONE);
        }

        holder.titleText.setMaxLines(2);
        holder.nameText.setText(String.format("by %s", feed.username));

        // The format's placeholders are filled in order with reviews, likes and comments, each as
        // a string.
        holder.replyReviewCountText.setText(String.format(mContext.getString(R.string.home_reply_like_review_count), String.valueOf(feed.reviews), String.valueOf(feed.likes), String.valueOf(feed.comments)));

        String imageUrl = feed.pic;

        if (TextUtils.isEmpty(imageUrl)) {
            // An empty or null picture URL hides the image view instead of loading anything.
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setImageUrl(imageUrl, mImageLoader);
            holder.imageView.setVisibility(View.VISIBLE);
        }

        // When not on the home screen, the tag label's visibility is left as the layout set it.
        if (isHome) {
            if (!TextUtils.isEmpty(feed.tag)) {
                holder.tagText.setVisibility(View.VISIBLE);
                holder.tagText.setText(feed.tag);
                holder.tagText.setBackgroundResource(R.drawable.toast_background);
                // The drawable was just set on the line above, so it can be recoloured: tagcolor
                // "ff8800" parses to 0xFF8800, and adding 0xFF000000 gives 0xFFFF8800.
                GradientDrawable rect = (GradientDrawable) holder.tagText.getBackground();
                // RGB hex string from the server, made fully opaque
                rect.setColor(Integer.parseInt(feed.tagcolor, 16) + 0xFF000000);
            } else {
                holder.tagText.setVisibility(View.GONE);
            }
        }


        return view;
    }

    @Override
    public void onClick(View view) {
        // Only avatar views carry a tag here, so a null tag means there is no user to open.
        if (view.getTag() != null) {
            // This cast matches the Integer stored by setTag in getView.
            int userId = (Integer)view.getTag();
            Intent intent = new Intent(mContext, ScanOtherStockActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("user_id", userId);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }
    }

    private static final class ViewHolder {
        public CircleImageView avatarView;
        public TextView titleText;
        public TextView nameText;
        public TextView tagText;
        public TextView levelNameText;
        public TextView replyReviewCountText;
        public NetworkImageView imageView;
    }
}
