/*
 * Builds one section of a feed detail screen, chosen by which setter the host calls: a plain
 * product list, product cards, a row of liker avatars, or a comment list loaded over the network.
 * Each setter adds its header views and a new mContainer, then fills it with inflated rows. Row
 * clicks are routed through the shared onClick by the class of the view's tag, or by per-row
 * listeners that open product, user, image or reply screens. The comment section is asynchronous:
 * setReplylist stores the post id and type, requestComment posts getComments and sets mLoading,
 * and onResponse or onErrorResponse clears it and then either appends rows or hides the whole
 * view.
 */
package jy.DangMaLa.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.ScanImageActivity;
import jy.DangMaLa.product.NewProductDetailsActivity;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class ProlistCommentView extends LinearLayout implements View.OnClickListener, Response.Listener<CommentDoc>, Response.ErrorListener {
    /**
     * Holds the rows of whichever list was built last; every setter and setupView replace it with
     * a new layout, so rows appended afterwards go into the newest container.
     */
    private LinearLayout mContainer;
    /**
     * Taken from the NetworkRequest singleton once, when the view is constructed, and used by
     * appendPro for product icons.
     */
    private ImageLoader mImageLoader = NetworkRequest.getInstance().getImageLoader();
    /**
     * Reassigned for every comment row in appendComment, so after a page is built it points at the
     * reply area of the last row; appendReply uses its own parameter instead.
     */
    private LinearLayout repliesText;
    /**
     * Set only by setReplylist and read later by the reply and content click handlers; calling
     * requestComment directly does not update them.
     */
    private int mPostId;
    private String mPostType;
    /**
     * Set only by the two-argument constructor; the card click handler in setNewProlist sends
     * through it, so cards need a view built with a Tracker.
     */
    private Tracker tracker;
    /**
     * Raised by requestComment and lowered by either network callback, which is what isLoading
     * reports.
     */
    private boolean mLoading;

    public ProlistCommentView(Context context) {
        super(context);
    }

    public ProlistCommentView(Context context, Tracker tracker) {
        super(context);
        this.tracker = tracker;
    }


    //用品列表
    public void setProlist(ArrayList<FeedDetailProlistData> proList) {
        // Adds a 10dp spacer, a small label, then one row per product; an empty list leaves only
        // the spacer and label.
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));
        Context context = getContext();
        {
            View view = new View(context);
            view.setBackgroundColor((0xfff5f5f5));
            // Separator band the full width and 10dp tall, in a fixed light gray.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(context, 10)));
        }
        int padding = Utils.dp2px(context, 10);
        // The same LayoutParams object is passed to both the label and the container addView
        // calls.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        {
            TextView textView = Utils.generateTextView(context, R.string.prolist_label, getResources().getColor(R.color.weak_description_color), 12);
            textView.setPadding(padding, padding, 0, 0);
            addView(textView, lp);
        }

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(VERTICAL);
        addView(mContainer, lp);

        int size = proList.size();
        for (int i = 0, len = size; i < len; i++) {
            FeedDetailProlistData feedDetailProlistData = proList.get(i);
            appendPro(context, feedDetailProlistData);
        }
    }

    /**
     * Each row is tagged with its data object so the shared onClick can read the product id and
     * names when the row is tapped.
     */
    private void appendPro(Context context, FeedDetailProlistData feedDetailProlistData) {
        int padding = Utils.dp2px(context, 10);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(context).inflate(R.layout.feeddetail_product_item_layout, null);
        view.setPadding(padding, padding, padding, padding);
        view.setTag(feedDetailProlistData);
        view.setOnClickListener(this);
        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.product_icon);
        TextView nameText = (TextView) view.findViewById(R.id.product_name);
        TextView countText = (TextView) view.findViewById(R.id.sales_count);
        // The icon is requested only for a non-empty URL; the transparent color serves as both the
        // loading and the error image.
        if (!TextUtils.isEmpty(feedDetailProlistData.iconpic)) {
            mImageLoader.get(feedDetailProlistData.iconpic, ImageLoader.getImageListener(imageView, android.R.color.transparent, android.R.color.transparent));
        }

        // Title is brand then product name with one space, e.g. brandname "A" and proname "B" give
        // "A B"; a null field is printed by String.format as "null".
        String title = String.format("%s %s", feedDetailProlistData.brandname, feedDetailProlistData.proname);
        // Score gets a percent sign, e.g. 87 becomes "87%", and is passed with infocount into the
        // buy_count format string.
        String score = feedDetailProlistData.score + "%";
        String buyCount = context.getString(R.string.buy_count, feedDetailProlistData.infocount, score);
        nameText.setText(title);
        countText.setText(buyCount);
        mContainer.addView(view, lp);
    }

    //产品卡片列表
    public void setNewProlist(final String type, final int mFeedId, final ArrayList<FeedDetailProlistData> list) {
        // Unlike setProlist, no spacer or label is added; each card gets its own click listener
        // rather than a tag.
        setOrientation(VERTICAL);
        final Context context = getContext();

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(VERTICAL);
        addView(mContainer, lp);

        int size = list.size();
        for (int i = 0, len = size; i < len; i++) {
            // Copied into a final local so the anonymous listener can capture it; the listener
            // reads list.get(index) at click time, so it sees the list as it is then.
            final int index = i;
            int padding = Utils.dp2px(context, 10);
            LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // 10dp on left, right and bottom with no top margin, so consecutive cards are
            // separated by the bottom margin alone.
            lps.setMargins(padding, 0, padding, padding);  //给线性布局添加间隔

            View view = LayoutInflater.from(context).inflate(R.layout.feeddetail_newproduct_item_layout, null);

            //设置监听事件
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same bundle keys as the tagged-row branch of onClick, so both paths open
                    // NewProductDetailsActivity the same way.
                    Bundle args = new Bundle();
                    args.putInt("product_id", list.get(index).id);
                    args.putString("product_name", list.get(index).proname);
                    args.putString("product_brandname", list.get(index).brandname);
                    Intent i = new Intent(context, NewProductDetailsActivity.class);
                    i.putExtras(args);
                    // After the activity starts, an event is sent whose custom dimension 2 is
                    // type, feed id and product id joined by underscores, e.g. type "a", feed 12,
                    // product 345 give "a_12_345".
                    context.startActivity(i);

                    //统计
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("当妈啦")
                            .setAction("详情页内点击产品卡片")
                            .setCustomDimension(2, type + "_" + mFeedId + "_" + list.get(index).id)
                            .build()
                    );
                }
            });

            NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.image_view);

            // With an empty URL no image is requested and the NetworkImageView keeps whatever the
            // layout shows.
            if (!TextUtils.isEmpty(list.get(index).iconpic)) {
                imageView.setImageUrl(list.get(index).iconpic, NetworkRequest.getInstance().getImageLoader());
            }
            TextView nameText = (TextView) view.findViewById(R.id.product_name);

            String title = String.format("%s %s", list.get(index).brandname, list.get(index).proname);
            nameText.setText(title);
            // When lite is 1 the R.id.ll block of the card is hidden.
            if (list.get(index).lite == 1) {
                view.findViewById(R.id.ll).setVisibility(View.GONE);
            }
            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

            // Score is divided by 20 to get the star rating, then 0.05 is subtracted, e.g. 90
            // becomes 4.5 and then 4.45; a score of 0 or less goes straight to 0, so the rating
            // never turns negative.
            if (list.get(index).score > 0) {
                float score = list.get(index).score / 20.0f;
                ratingBar.setRating((float) (score - 0.05));
            } else {
                ratingBar.setRating(0);
            }
            TextView countText = (TextView) view.findViewById(R.id.review_count); //点评人数
            // Review count followed by a fixed suffix, shown as plain text.
            String reviewcount = list.get(index).reviewcount + "人点评";
            countText.setText(reviewcount);

            TextView sales_count = (TextView) view.findViewById(R.id.sales_count);
            // With no shops the sales line is hidden; otherwise shopCount and bestPrice fill the
            // b_count format string.
            if (list.get(index).shopCount == 0) {
                sales_count.setVisibility(GONE);
            } else {
                String bCount = context.getString(R.string.b_count, list.get(index).shopCount, list.get(index).bestPrice);
                sales_count.setText(bCount);
            }
            mContainer.addView(view, lps);
        }
    }

    @Override
    public void onClick(View view) {
        Context context = getContext();
        if (view.getTag() != null && view.getTag() instanceof FeedDetailProlistData) {
            FeedDetailProlistData data = (FeedDetailProlistData) view.getTag();
            Bundle args = new Bundle();
            args.putInt("product_id", data.id);
            args.putString("product_name", data.proname);
            args.putString("product_brandname", data.brandname);
            Intent i = new Intent(context, NewProductDetailsActivity.class);
            i.putExtras(args);
            context.startActivity(i);
        }

        if (view.getTag() != null && view.getTag() instanceof FeedDetailAgreelistData) {
            FeedDetailAgreelistData data = (FeedDetailAgreelistData) view.getTag();
            Intent intent = new Intent(getContext(), ScanOtherStockActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("user_id", data.id);
            intent.putExtras(extras);
            context.startActivity(intent);
        }

        if (view.getTag() != null && view.getTag() instanceof Comment) {
            Comment comment = (Comment) view.getTag();
            Intent intent = new Intent(getContext(), ScanOtherStockActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("user_id", comment.userId);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }

    public void setAgreelist(ArrayList<FeedDetailAgreelistData> agreeList, int likes) {
        // Adds a likes header, then a horizontal container with one avatar per entry; unlike the
        // other sections there is no gray spacer.
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));
        Context context = getContext();

        {
            int padding = Utils.dp2px(context, 10);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            TextView textView = Utils.generateTextView(context, R.string.like_count, getResources().getColor(R.color.weak_description_color), 12);
            // generateTextView receives the raw like_count resource, and this call replaces it
            // with the string filled in with likes, e.g. likes 3.
            textView.setText(String.format(getResources().getString(R.string.like_count), likes));
            textView.setPadding(padding, padding, 0, 0);
            addView(textView, lp);
        }
        {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            mContainer = new LinearLayout(context);
            // A horizontal LinearLayout does not wrap, so avatars beyond the available width
            // extend past the edge instead of starting a second row.
            mContainer.setOrientation(HORIZONTAL);
            addView(mContainer, lp);

            int size = agreeList.size();
            for (int i = 0, len = size; i < len; i++) {
                FeedDetailAgreelistData item = agreeList.get(i);
                appendAgree(context, item);
            }
        }
    }

    /**
     * The tag and listener go on the avatar image rather than the whole inflated view, so only a
     * tap on the avatar opens the user page.
     */
    private void appendAgree(Context context, FeedDetailAgreelistData feedDetailAgreelistData) {

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(context).inflate(R.layout.agree_layout, null);
        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.product_icon);
        Utils.setAvatarView(context, imageView, feedDetailAgreelistData.avatar, feedDetailAgreelistData.id);

        imageView.setTag(feedDetailAgreelistData);
        imageView.setOnClickListener(this);

        mContainer.addView(view, lp);
    }


    /**
     * Stores the post id and type for later reply clicks, adds a spacer and a comment-count
     * header, then starts the fetch; the comment rows appear only once onResponse runs.
     */
    public void setReplylist(final int mFeedId, String mFeedType, int comments, int mPage) {
        mPostId = mFeedId;
        mPostType = mFeedType;
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));
        Context context = getContext();

        {
            View view = new View(context);
            view.setBackgroundColor((0xfff5f5f5));
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(context, 10)));
        }
        {
            int padding = Utils.dp2px(context, 10);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            TextView textView = Utils.generateTextView(context, R.string.comment_count, getResources().getColor(R.color.weak_description_color), 12);
            textView.setText(String.format(getResources().getString(R.string.comment_count), comments));
            textView.setPadding(padding, padding, 0, 0);
            addView(textView, lp);
        }

        requestComment(mFeedId, mFeedType, mPage);
    }

    public void requestComment(final int mFeedId, String mFeedType, int mPage) {
        // The request carries the post id, type and page number; this view is both the success and
        // the error listener, and the response is parsed as CommentDoc.
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(mFeedId));
        params.put("type", mFeedType);
        params.put("page", String.valueOf(mPage));

        Command cmd = new Command("getComments", params);
        // This method does not check mLoading, so a call while a request is still pending sends a
        // second request.
        mLoading = true;
        NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd), CommentDoc.class, this, this);
    }

    /**
     * True from a page request until its response or error arrives.
     */
    public boolean isLoading() {
        return mLoading;
    }


    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Hides the whole view, header and any previously loaded pages included, and clears the
        // loading flag so isLoading turns false.
        mLoading = false;
        setVisibility(GONE);
    }

    @Override
    public void onResponse(CommentDoc commentDoc) {
        // Only the first CommentData in result is used; a null document, an empty result, a null
        // first element or an empty list each hide the whole view.
        mLoading = false;
        if (commentDoc == null || commentDoc.result == null || commentDoc.result.size() <= 0) {
            setVisibility(GONE);
            return;
        }
        CommentDoc.CommentData data = commentDoc.result.get(0);
        if (data == null) {
            setVisibility(GONE);
            return;
        }
        List<Comment> commentList = data.list;
        if (commentList == null || commentList.size() <= 0) {
            setVisibility(GONE);
            return;
        }
        setupView(commentList);
    }


    /**
     * Each successful page adds a new vertical container after the existing children, so a second
     * page appears below the first.
     */
    private void setupView(List<Comment> commentList) {
        Context context = getContext();
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(VERTICAL);
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mContainer, lps);
        int size = commentList.size();
        for (int i = 0, len = size; i < len; i++) {
            Comment comment = commentList.get(i);
            appendComment(context, comment);
        }
    }

    /**
     * Inflates one comment row and wires its avatar, reply, like, image and text clicks, then adds
     * any replies before appending the row to mContainer.
     */
    private void appendComment(final Context context, final Comment comment) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(context).inflate(R.layout.feeddetail_comment_item_layout, null);
        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.avatar_view);//用户头像
        TextView nameText = (TextView) view.findViewById(R.id.name_text);//昵称
        TextView leaveNameText = (TextView) view.findViewById(R.id.leavename_text);//用户等级
        TextView timeText = (TextView) view.findViewById(R.id.time_text);//发布时间

        Utils.setAvatarView(context, imageView, 99, comment.userId);

        // The avatar carries the comment as its tag, so the shared onClick opens the commenter's
        // page by comment.userId.
        imageView.setTag(comment);
        imageView.setOnClickListener(this);

        TextView contentText = (TextView) view.findViewById(R.id.content_text);  //评论文字
        contentText.setBackgroundResource(R.drawable.hightlight_bkg);


        ImageView replyImage = (ImageView) view.findViewById(R.id.iv_reply);
        // Replying requires login; otherwise CommentActivity is started for a result with the post
        // id, type and comment id, which needs the context to be an Activity.
        replyImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Config.isLogin(getContext())) {
                    login();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("feed_id", mPostId);
                    bundle.putString("feed_type", mPostType);
                    bundle.putInt("commentid", comment.id);
                    Intent intent = new Intent(getContext(), CommentActivity.class);
                    intent.putExtras(bundle);
                    ((Activity) getContext()).startActivityForResult(intent, FeedDetailsActivity.REQUEST_REPLY);
                }
            }
        });

        final TextView likeCountText = (TextView) view.findViewById(R.id.like_count_text);

        likeCountText.setText("" + comment.agrees);
        final ImageView likeImage = (ImageView) view.findViewById(R.id.iv_like);

        // The comment counts as already liked when any comma-separated entry of agreeids equals
        // the current user id, e.g. agreeids "5,12,40" and user 12 give true; agreeids must be
        // non-null for split to run.
        Boolean isAgree = false;
        String[] agreeIds = comment.agreeids.split("\\,");

        for (String string : agreeIds) {

            if (string.equals("" + Config.getUserId(getContext()))) {
                isAgree = true;
            }
        }

        // Only rows not yet liked get a listener; a tap while logged in switches the icon and
        // shows agrees plus one before the request is sent. The request outcome is not reported
        // back, and comment.agrees is never changed, so later taps show the same count.
        if (!isAgree) {
            likeImage.setBackgroundResource(R.drawable.comment_agree);
            likeImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Config.isLogin(getContext())) {
                        login();
                    } else {
                        likeImage.setBackgroundResource(R.drawable.comment_isagreed);
                        likeCountText.setText("" + (comment.agrees + 1));
                        onAgreeClicked(comment);
                    }
                }
            });
        } else {
            likeImage.setBackgroundResource(R.drawable.comment_isagreed);
        }

        // The reply area of this row, passed to appendReply below.
        repliesText = (LinearLayout) view.findViewById(R.id.ll_comment);

        String name = comment.username;
        if (!TextUtils.isEmpty(name)) {
            nameText.setText(name);
        }
        // Rows without a level name hide that label entirely instead of leaving an empty space.
        if (!TextUtils.isEmpty(comment.levelName)) {
            leaveNameText.setText(comment.levelName);
        } else {
            leaveNameText.setVisibility(View.GONE);
        }

        String time = comment.time;
        if (!TextUtils.isEmpty(time)) {
            // Time is inserted into the time_at format string; an empty time leaves the label as
            // inflated.
            timeText.setText(context.getResources().getString(R.string.time_at, time));
        }

        NetworkImageView iv_tupian = (NetworkImageView) view.findViewById(R.id.iv_tupian);
        ImageLoader imageLoader = NetworkRequest.getInstance().getImageLoader();


        final String url = comment.pic;

        // The listener is attached even with no URL, but the view is then GONE below and cannot be
        // tapped.
        iv_tupian.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                Intent intent = new Intent(getContext(), ScanImageActivity.class);
                intent.putExtras(bundle);
                getContext().startActivity(intent);
            }
        });


        if (!TextUtils.isEmpty(url)) {
            iv_tupian.setImageUrl(url, imageLoader);
            iv_tupian.setVisibility(View.VISIBLE);
        } else {
            iv_tupian.setVisibility(View.GONE);
        }

        // Falls back to say when content is empty; if both are empty the text view gets neither
        // text nor a click listener.
        String content = comment.content;
        if (TextUtils.isEmpty(content)) {
            content = comment.say;
        }
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
            contentText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Config.isLogin(getContext())) {
                        login();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("feed_id", mPostId);
                        bundle.putString("feed_type", mPostType);
                        bundle.putInt("commentid", comment.id);
                        Intent intent = new Intent(getContext(), CommentActivity.class);
                        intent.putExtras(bundle);
                        ((Activity) getContext()).startActivityForResult(intent, FeedDetailsActivity.REQUEST_REPLY);
                    }
                }
            });
        }

        final List<Reply> replies = comment.replies;
        // The reply area is made visible only in appendReply, so a comment without replies keeps
        // the visibility set in the layout.
        if (replies != null && replies.size() > 0) {
            appendReply(context, comment, lp, repliesText, replies);
        }

        mContainer.addView(view, lp);
    }


    /**
     * Adds one clickable block per reply; tapping it opens CommentActivity with the comment id and
     * the reply's id as well, after the login check.
     */
    private void appendReply(final Context context, final Comment comment, LayoutParams lp, LinearLayout repliesText, final List<Reply> replies) {
        repliesText.setVisibility(View.VISIBLE);
        for (int i = 0; i < replies.size(); i++) {
            final int index = i;
            LinearLayout llreply = new LinearLayout(context);

            llreply.setBackgroundResource(R.drawable.hightlight_bkg);

            llreply.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Config.isLogin(getContext())) {
                        login();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("feed_id", mPostId);
                        bundle.putString("feed_type", mPostType);
                        bundle.putInt("commentid", comment.id);
                        bundle.putInt("replyid", replies.get(index).id);
                        Intent intent = new Intent(getContext(), CommentActivity.class);
                        intent.putExtras(bundle);
                        ((Activity) getContext()).startActivityForResult(intent, FeedDetailsActivity.REQUEST_REPLY);
                    }
                }
            });

            TextViewFixTouchConsume tv = new TextViewFixTouchConsume(getContext());
            tv.setPadding(0, Utils.dp2px(getContext(), 5), 0, Utils.dp2px(getContext(), 5));

            // Adds 3.4 pixels of extra spacing between lines while keeping the spacing multiplier
            // at 1.0.
            tv.setLineSpacing(3.4f, 1.0f);
            llreply.addView(tv);
            tv.setTextColor(getResources().getColor(R.color.text_dark));

            // With a named target the text reads sender, the separator " 回复 ", target, then " : "
            // and the message, and each name gets its own user link. The second span starts 4
            // characters after the sender because the separator is 4 characters long, e.g. sender
            // "Ann" and target "Bo" give spans [0,3) and [7,9). userName must be non-null for
            // these lengths.
            if (replies.get(i).touserName != null && replies.get(i).touserId != 0) {
                String text = replies.get(i).userName + " 回复 " + replies.get(i).touserName + " : " + replies.get(i).txt;
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                TextViewURLSpan myURLSpan = new TextViewURLSpan(replies.get(i).userId, getContext());
                style.setSpan(myURLSpan, 0, replies.get(i).userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextViewURLSpan myURLSpan2 = new TextViewURLSpan(replies.get(i).touserId, getContext());
                style.setSpan(myURLSpan2, replies.get(i).userName.length() + 4, replies.get(i).userName.length() + 4 + replies.get(i).touserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(style);
            } else {
                // Without a target, only the sender's name is linked, followed by " : " and the
                // message.
                String text = replies.get(i).userName + " : " + replies.get(i).txt;
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                TextViewURLSpan myURLSpan = new TextViewURLSpan(replies.get(i).userId, getContext());
                style.setSpan(myURLSpan, 0, replies.get(i).userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(style);
            }
            // ClickableSpan clicks only fire when the TextView has a movement method that handles
            // links; this one comes from TextViewFixTouchConsume.
            tv.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
            repliesText.addView(llreply, lp);
        }
    }


    /**
     * Link span for a user name: drawn in the accent color without underline, and a tap opens
     * ScanOtherStockActivity for its user id.
     */
    private class TextViewURLSpan extends ClickableSpan {

        int userId;
        Context context;

        public TextViewURLSpan(int id, Context context) {
            this.userId = id;
            this.context = context;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.accent_color));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(context, ScanOtherStockActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("user_id", userId);
            intent.putExtras(extras);
            context.startActivity(intent);
        }


    }

    private void login() {
        // Shows a toast and starts LoginActivity with a plain startActivity, so nothing here
        // resumes the action once login finishes.
        Utils.showToast(getContext(), R.string.login_first);
        Intent intent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }

    public void onAgreeClicked(Comment comment) {
        // Sends addAgree for the comment with the stored user token; both callbacks are empty, so
        // the icon and count already changed by the caller stay as they are whatever the server
        // returns.
        Map<String, String> params = new HashMap<>();
        params.put("postid", String.valueOf(comment.id));
        params.put("type", "comment");
        params.put("usertoken", Config.getUserToken(getContext()));

        Command cmd = new Command("addAgree", params);
        NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }
}
