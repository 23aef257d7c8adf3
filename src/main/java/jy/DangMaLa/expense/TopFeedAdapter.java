/*
 * Renders feed posts for a list view. Each row shows the poster's avatar, a title with a review or
 * draft marker, the author, counts, up to three thumbnails, badges and a coin reward. Posts live
 * in an in-memory list that callers append to or clear, and each change asks the list to redraw.
 * Rows reuse recycled views through a tag-held holder, so most parts are set or hidden per post.
 * Posts with isTop 2 switch the row to a compact tag-and-title layout. Tapping an avatar opens
 * ScanOtherStockActivity for the user id stored on it.
 */
package jy.DangMaLa.expense;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.expense.bean.TopFeed;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class TopFeedAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<TopFeed> mFeedList = new ArrayList<>();

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Shared image loader from the network singleton, used for thumbnail requests.
     */
    private ImageLoader mImageLoader;

    public TopFeedAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getInstance().getImageLoader();
    }

    /**
     * Appends, so paging just adds a later batch; call clearData first to replace the list. A null
     * list throws.
     */
    public void addData(List<TopFeed> feedList) {
        mFeedList.addAll(feedList);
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
    public TopFeed getItem(int position) {
        return mFeedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.topfeed_item_layout, parent, false);
            holder = new ViewHolder();
            holder.avatarView = (CircleImageView) convertView.findViewById(R.id.avatar_view);
            holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.tagText = (TextView) convertView.findViewById(R.id.tag_text);
            holder.levelNameText = (TextView) convertView.findViewById(R.id.levelname_text);
            holder.replyReviewCountText = (TextView) convertView
                    .findViewById(R.id.reply_review_count_text);
            holder.lastReplyText = (TextView) convertView.findViewById(R.id.last_reply_text);
            holder.best = (ImageView) convertView.findViewById(R.id.iv_best);
            holder.top = (ImageView) convertView.findViewById(R.id.iv_top);
            // Looked up by the same id as lastReplyText, so both fields hold one view; this is the
            // one that shows the coin text below.
            holder.lastReplyTime = (TextView) convertView.findViewById(R.id.last_reply_text);
            holder.llimage = (LinearLayout) convertView.findViewById(R.id.ll_image);
            holder.rl = (RelativeLayout) convertView.findViewById(R.id.rl);
            holder.ll = (LinearLayout) convertView.findViewById(R.id.ll);
            holder.lltag_text = (TextView) convertView.findViewById(R.id.lltag_text);
            holder.lltitle_text = (TextView) convertView.findViewById(R.id.lltitle_text);
            holder.line = (ImageView) convertView.findViewById(R.id.line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TopFeed bbs = getItem(position);
        Utils.setAvatarView(mContext, holder.avatarView, bbs.avatar, bbs.userId);
        // onClick reads the user id from the avatar's tag; it is set again on each bind because
        // the view is recycled.
        holder.avatarView.setOnClickListener(this);
        holder.avatarView.setTag(bbs.userId);
        // isShow 0 prefixes an under-review marker and 2 a draft marker; any other value shows the
        // plain title.
        if(bbs.isShow==0)
        {
            holder.titleText.setText("[审核中]"+bbs.title);
        }
        else
        if(bbs.isShow==2)
        {
            holder.titleText.setText("[草稿]"+bbs.title);
        }
        else
        {
            holder.titleText.setText(bbs.title);
        }
        if (!TextUtils.isEmpty(bbs.levelName)) {
            holder.levelNameText.setVisibility(View.VISIBLE);
            holder.levelNameText.setText(bbs.levelName);
        } else {
            holder.levelNameText.setVisibility(View.GONE);
        }

        holder.titleText.setMaxLines(2);
        holder.nameText.setText(String.format("by %s", bbs.username));
        // The string resource is a format taking review, like and comment counts in that order,
        // each passed as a string.
        holder.replyReviewCountText
                .setText(String.format(mContext.getString(R.string.home_reply_like_review_count),
                        String.valueOf(bbs.reviews),
                        String.valueOf(bbs.likes),
                        String.valueOf(bbs.comments)));
        List<String> piclist=bbs.piclist;
        if(piclist!=null&&piclist.size()>0)
        {
            // A recycled row still holds the previous post's thumbnails, so they are removed
            // before new ones are added.
            holder.llimage.removeAllViews();
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            float density = metrics.density;
            // A 10 dp gap converted by hand with the screen density; at density 3.0 this is 30 px.
            int itemMargin = (int) (10 * density);
            // At most three thumbnails: a post with five pictures shows only its first three.
            int imagesize = piclist.size();
            if (imagesize > 3) {
                imagesize = 3;
            }
            for (int i = 0; i < imagesize; i++) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        Utils.dp2px(mContext, 90), Utils.dp2px(mContext, 68));
                // Only the gaps between thumbnails get a right margin, so three images use two
                // gaps and the last one has none.
                if (i < imagesize - 1) {
                    layoutParams.rightMargin = itemMargin;
                }
                NetworkImageView networkView = new NetworkImageView(mContext);
                networkView.setImageUrl(piclist.get(i), mImageLoader);
                holder.llimage.addView(networkView, layoutParams);
            }
            holder.llimage.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.llimage.setVisibility(View.GONE);
        }

        // Any nonzero isBest or isTop shows its badge; isTop 2 also switches on the compact layout
        // below.
        if (bbs.isBest != 0)
        {
            holder.best.setVisibility(View.VISIBLE);
        }else
        {
            holder.best.setVisibility(View.GONE);
        }
        if (bbs.isTop != 0)
        {
            holder.top.setVisibility(View.VISIBLE);
        }else
        {
            holder.top.setVisibility(View.GONE);
        }
        // Compact pinned layout: hides the normal row body and shows only the tag and title.
        if (bbs.isTop==2) {
            holder.rl.setVisibility(View.GONE);
            holder.ll.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(bbs.tag)) {
                holder.lltag_text.setVisibility(View.VISIBLE);
                holder.lltag_text.setText(bbs.tag);
                holder.lltag_text.setBackgroundResource(R.drawable.toast_background);
                GradientDrawable drawable = (GradientDrawable) holder.lltag_text.getBackground();
                // The hex string is parsed as a number and 16777216 is subtracted, which for six
                // hex digits fills the alpha byte: "ff0000" gives 16711680 - 16777216 = -65536,
                // the bits of 0xFFFF0000, opaque red. A null or non-hex tagColor makes parseInt
                // throw NumberFormatException, and the cast needs toast_background to be a shape
                // drawable.
                drawable.setColor(Integer.parseInt(bbs.tagColor, 16) - 16777216);
            } else {
                holder.lltag_text.setVisibility(View.GONE);
            }
            holder.lltitle_text.setText(bbs.title);
            // A divider shows under the last compact row before a normal row; this check is
            // skipped for the final item in the list.
            if((position+1)<mFeedList.size())
            {
                TopFeed bbs1 = getItem(position);
                if(bbs1.isTop == 2&&getItem(position+1).isTop != 2)
                {
                    holder.line.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.line.setVisibility(View.GONE);
                }
            }
        }else
        {
            holder.rl.setVisibility(View.VISIBLE);
            holder.ll.setVisibility(View.GONE);
        }
        // A positive reward shows as "+N金币", so coin 5 gives "+5金币"; otherwise the text is cleared
        // so a recycled row does not keep it.
        if (bbs.coin>0)
        {
            holder.lastReplyTime.setText("+"+bbs.coin+"金币");
        }
        else
        {
            holder.lastReplyTime.setText("");
        }

        return convertView;
    }

    private static final class ViewHolder {
        public CircleImageView avatarView;
        public TextView titleText;
        public TextView nameText;
        public TextView tagText;
        public TextView levelNameText;
        public TextView replyReviewCountText;
        public TextView lastReplyText;
        public ImageView best;
        public ImageView top;
        public TextView lastReplyTime;
        public LinearLayout llimage;
        public RelativeLayout rl;
        public LinearLayout ll;
        public TextView lltag_text;
        public TextView lltitle_text;
        public ImageView line;
    }

    @Override
    public void onClick(View v) {
        // Only avatars carry a user id tag from getView; a view without a tag is ignored.
        if (v.getTag() != null) {
            Intent intent = new Intent(mContext, ScanOtherStockActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("user_id", (Integer) v.getTag());
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }
    }

}
