/*
 * Binds Comment objects to list rows: avatar, name, level, time, text, rating, counts and up to
 * three thumbnails. Rows accumulate through addData, which notifies the list, and are dropped by
 * clear, which does not, so callers notify after clearing. The index string picks the mode:
 * PRODUCT_COMMENT keeps rating and counts and limits the text to two lines, while any other value
 * hides them. getView reuses rows through a ViewHolder stored as the view's tag.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.details.Comment;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.stocklist.view.RatingView;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class CommentListAdapter extends BaseAdapter {

    private static final int MAX_IMAGE_COUNT = 3;
    private Context mContext;
    private ArrayList<Comment> mCommentList = new ArrayList<Comment>();
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private int mImageWidth;
    private int mPadding;
    /**
     * Compared with CommentListActivity.PRODUCT_COMMENT in getView to choose the row mode.
     */
    private String mIndex;

    public CommentListAdapter(Context context, String index) {
        super();
        mContext = context;
        mIndex = index;
        mInflater = LayoutInflater.from(mContext);
        float density = context.getResources().getDisplayMetrics().density;

        mImageLoader = NetworkRequest.getInstance().getImageLoader();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mPadding = (int)(10 * density);
        // For example, a 1080px screen at density 3 gives mPadding 30 and an image width of (1080
        // - 30*5) / 3 = 310px.
        mImageWidth = (int)((screenWidth - mPadding * (MAX_IMAGE_COUNT + 2)) * 1.0F / MAX_IMAGE_COUNT);
    }

    public void clear() {
        mCommentList.clear();
    }

    public void addData(List<Comment> list) {
        mCommentList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCommentList.size();
    }

    @Override
    public Comment getItem(int position) {
        return mCommentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when rows are cleared or reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comment_item_layout, parent, false);
            holder = new ViewHolder();
            holder.imageView = (CircleImageView) convertView.findViewById(R.id.avatar_view);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
            holder.ratingView = (RatingView) convertView.findViewById(R.id.rating_view);
            holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
            holder.pictureLayout = (LinearLayout) convertView.findViewById(R.id.picture_layout);
            holder.commentsCount = (TextView) convertView.findViewById(R.id.comment_count);
            holder.viewsCount = (TextView) convertView.findViewById(R.id.view_count);
            holder.leavenameText = (TextView) convertView.findViewById(R.id.leavename_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Comment comment = getItem(position);
        Utils.setAvatarView(mContext, holder.imageView, 99, comment.userId);
        // The avatar carries its row's comment so the click handler reads the comment currently
        // bound, even after the row is recycled.
        holder.imageView.setTag(comment);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Comment comment = (Comment) view.getTag();

                Intent intent = new Intent(mContext,ScanOtherStockActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("user_id", comment.userId);
                intent.putExtras(bundle);
                mContext.startActivity(intent);

            }
        });

        String name = comment.username;
        if (!TextUtils.isEmpty(name)) {
            holder.nameText.setText(name);
        }

        String leavename = comment.levelName;
        if (!TextUtils.isEmpty(leavename)) {
            holder.leavenameText.setText(leavename);
        }

        String time = comment.time;
        if (!TextUtils.isEmpty(time)) {
            holder.timeText.setText(mContext.getResources().getString(R.string.time_at, time));
        }

        String content = comment.content;

        //content 为空时改用 say
        if(TextUtils.isEmpty(content)){
            content = comment.say;
        }

        if (!TextUtils.isEmpty(content)) {
            holder.contentText.setText(content);
        }

        holder.ratingView.setRating(comment.isgood);
        // Any index other than PRODUCT_COMMENT hides the rating, both counts and the picture
        // strip.
        if(!CommentListActivity.PRODUCT_COMMENT.equals(mIndex)) {
            holder.ratingView.setVisibility(View.GONE);
            holder.commentsCount.setVisibility(View.GONE);
            holder.viewsCount.setVisibility(View.GONE);
            holder.pictureLayout.setVisibility(View.GONE);
        } else {
            holder.contentText.setLines(2);
        }

        List<String> images = comment.pics;
        if (images != null && images.size() > 0) {
            // Recycled rows may still hold earlier thumbnails, so they are removed before new ones
            // are added.
            holder.pictureLayout.removeAllViews();
            int len = images.size();
            // For example, five pictures are cut to the first three.
            if (len > MAX_IMAGE_COUNT) len = MAX_IMAGE_COUNT;
            for (int i = 0; i < len; i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mImageWidth, mImageWidth);
                // Only gaps between images get a right margin; the last image has none.
                if (i < len - 1) lp.rightMargin = mPadding;
                NetworkImageView iv = new NetworkImageView(mContext);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each thumbnail loads through the shared Volley ImageLoader taken from
                // NetworkRequest.
                iv.setImageUrl(images.get(i), mImageLoader);
                holder.pictureLayout.addView(iv, lp);
            }
            holder.pictureLayout.setVisibility(View.VISIBLE);
        } else {
            holder.pictureLayout.setVisibility(View.GONE);
        }
        holder.commentsCount.setText(String.valueOf(comment.comments));
        holder.viewsCount.setText(String.valueOf(comment.reviews));
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        public CircleImageView imageView;
        public TextView nameText;
        public TextView timeText;
        public RatingView ratingView;
        public TextView contentText;
        public LinearLayout pictureLayout;
        public TextView commentsCount;  //评论数量
        public TextView viewsCount;
        public TextView leavenameText;
    }
}
