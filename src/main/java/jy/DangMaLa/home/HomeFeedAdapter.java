/*
 * Renders the home feed list from a flat list of Feed rows, where a row with id -1 is a date
 * separator and every other row is a full post card. The fragment builds that list with the
 * separators already in place and passes it in through addData, or empties it through clearData.
 * getView picks a layout by row type, caches its child views in a ViewHolder, and fills them from
 * the Feed. Clicking an avatar reads the user id stored on the avatar view and opens
 * ScanOtherStockActivity for that user.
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jy.DangMaLa.R;
import jy.DangMaLa.account.Feed;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class HomeFeedAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * ListView keeps one recycle pool per view type, so this count must match the two values
     * getItemViewType returns; that is what stops a separator row's view from being handed to a
     * post row.
     */
    private static final int MAX_TYPE_COUNT = 2;
    private static final int ITEM_TYPE_TIME = 0;
    private static final int ITEM_TYPE_NORMAL = 1;

    private LayoutInflater mInflater;
    private Context mContext;

    private ImageLoader mImageLoader;

    /**
     * Rows in display order, separators included; getItem, getCount and getView index it directly,
     * so these are adapter positions without the ListView's header offset.
     */
    private ArrayList<Feed> mFeedList = new ArrayList<>();

    /**
     * Kept as the row view's tag. A separator row fills only time and a post row fills everything
     * else, so the fields of the other type stay null and per-type recycling keeps them from being
     * read.
     */
    private static final class ViewHolder {
        public TextView time;
        public CircleImageView avatarView;
        public TextView nameText;
        public TextView tagText;
        public TextView titleText;
        public TextView levelNameText;
        public TextView replyReviewCountText;
        public TextView timeText;
        public NetworkImageView imageView;
    }

    private boolean isHome = false;


    public HomeFeedAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getInstance().getImageLoader();
    }

    public void addData(List<Feed> feedList) {
        // Appends without removing duplicates, so a feed passed in twice is shown twice.
        mFeedList.addAll(feedList);
        notifyDataSetChanged();
    }

    public void clearData() {
        mFeedList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The fragment marks date separators with id -1 and puts the date label in title.
        return mFeedList.get(position).id == -1 ? ITEM_TYPE_TIME : ITEM_TYPE_NORMAL;
    }

    @Override
    public int getCount() {
        return mFeedList.size();
    }

    @Override
    public Feed getItem(int position) {
        return mFeedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across clearData or inserts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder;

        // A view is inflated only when nothing can be recycled; otherwise the holder saved by
        // setTag is reused and every field is set again below.
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == ITEM_TYPE_TIME) {
                convertView = mInflater.inflate(R.layout.home_feed_item_time_layout, parent, false);
                holder.time = (TextView) convertView.findViewById(R.id.time_text);
            } else {
                convertView = mInflater.inflate(R.layout.home_feed_item_layout, parent, false);
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.avatar_view);
                holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
                holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
                holder.tagText = (TextView) convertView.findViewById(R.id.tag_text);
                holder.levelNameText = (TextView) convertView.findViewById(R.id.levelname_text);
                holder.replyReviewCountText = (TextView) convertView.findViewById(R.id.reply_review_like_count_text);
                holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.image_view);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Feed feed = getItem(position);

        if (type == ITEM_TYPE_TIME) {
            holder.time.setText(feed.title);
        } else {

            Utils.setAvatarView(mContext, holder.avatarView, feed.avatar, feed.userId);
            holder.avatarView.setOnClickListener(this);
            // One listener serves every avatar; the tag carries which user was clicked and is read
            // back in onClick.
            holder.avatarView.setTag(feed.userId);
            // isshow 0 prefixes "[审核中]" (under review) and 2 prefixes "[草稿]" (draft); any other
            // value shows the bare title.
            if (feed.isshow == 0) {
                holder.titleText.setText("[审核中]" + feed.title);
            } else if (feed.isshow == 2) {
                holder.titleText.setText("[草稿]" + feed.title);
            } else {
                holder.titleText.setText(feed.title);
            }
            // Set again on every bind because the view may be recycled.
            holder.titleText.setMaxLines(2);
            if (!TextUtils.isEmpty(feed.levelName)) {
                holder.levelNameText.setVisibility(View.VISIBLE);
                holder.levelNameText.setText(feed.levelName);
            } else {
                holder.levelNameText.setVisibility(View.GONE);
            }
            holder.nameText.setText(String.format("by %s", feed.username));
            // Fills the resource format string with reviews, likes and comments, in that order,
            // each turned into a string.
            holder.replyReviewCountText.setText(String.format(mContext.getString(R.string.home_reply_like_review_count), String.valueOf(feed.reviews), String.valueOf(feed.likes), String.valueOf(feed.comments)));

            String imageUrl = feed.pic;
            // An empty or null pic hides the image so a recycled row does not show the previous
            // post's picture.
            if (TextUtils.isEmpty(imageUrl)) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setImageUrl(imageUrl, mImageLoader);
                holder.imageView.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(feed.tag)) {
                holder.tagText.setVisibility(View.VISIBLE);
                holder.tagText.setText(feed.tag);
                holder.tagText.setBackgroundResource(R.drawable.toast_background);
                GradientDrawable drawable = (GradientDrawable) holder.tagText.getBackground();
                // tagcolor must be hex RGB; subtracting 1 << 24 sets the alpha byte in the int,
                // e.g. "FF0000" parses to 16711680, and minus 16777216 gives -65536, which is
                // 0xFFFF0000, opaque red.
                drawable.setColor(Integer.parseInt(feed.tagcolor, 16) - (1 << 24));
            } else {
                holder.tagText.setVisibility(View.GONE);
            }

            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // Compares the Utils.longDate value of exptime with that of today's yyyy-MM-dd
                // string to decide between minutes or hours ago and days ago.
                if (Utils.longDate(feed.exptime).equals(Utils.longDate(df.format(new Date())))) {
                    Date itime = format.parse(feed.exptime);
                    long iTime = itime.getTime();
                    long nowTime = System.currentTimeMillis();
                    float timeDiff = nowTime - iTime;

                    // Example: 90 minutes ago is 5,400,000 ms, which is not under 3,600,000 but is
                    // under 86,400,000, so 1.5 hours rounds to "2小时前推荐".
                    if (timeDiff < 1000 * 60 * 60) {
                        holder.timeText.setText(Math.round(timeDiff / 1000 / 60) + "分钟前推荐");
                    } else if (timeDiff < 1000 * 60 * 60 * 24) {
                        holder.timeText.setText(Math.round(timeDiff / 1000 / 60 / 60) + "小时前推荐");
                    }
                } else {
                    long iTime = Utils.longDate(feed.exptime);
                    long nowTime = Utils.longDate(df.format(new Date()));
                    float timeDiff = nowTime - iTime;
                    // Converts the millisecond gap between the two date values to days and rounds
                    // it, e.g. 172,800,000 ms gives "2天前推荐".
                    holder.timeText.setText(Math.round(timeDiff / 1000 / 60 / 60 / 24) + "天前推荐");
                }
            } catch (ParseException e) {

            }
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Only avatar views carry a tag here; the cast unboxes the user id stored in getView.
        if (v.getTag() != null) {
            Intent i = new Intent(mContext, ScanOtherStockActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("user_id", (int) v.getTag());
            i.putExtras(bundle);
            mContext.startActivity(i);
        }
    }
}
