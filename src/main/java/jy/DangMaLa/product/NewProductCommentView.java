/*
 * Shows a preview of a product's reviews: setProductId stores the id and posts a getReviews
 * request, and the Volley callbacks either hide this whole view or build its contents. On success,
 * up to MAX_COMMENT_COUNT reviews are inflated into one bordered container. Each review shows its
 * avatar, name, level, time, text, rating, up to three pictures and counts, followed by a divider.
 * A "view all" button is added when the server returned more reviews than are shown. Taps open the
 * reviewer's page, the review's detail screen or the full review list, and the number of reviews
 * received is posted on the EventBus.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.details.Comment;
import jy.DangMaLa.details.CommentDoc;
import jy.DangMaLa.details.FeedDetailsActivity;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.stocklist.view.RatingView;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class NewProductCommentView extends LinearLayout implements Response.Listener<CommentDoc>,
        Response.ErrorListener,View.OnClickListener{
    /**
     * Number of reviews rendered inline; the request asks for one more than this so the response
     * reveals whether a "view all" button is needed.
     */
    private static final int MAX_COMMENT_COUNT = 1;
    /**
     * Created in setupView and used by appendComment and appendButton, so those two must only run
     * after setupView has assigned it.
     */
    private LinearLayout mContainer;
    /**
     * Kept after the request so the "view all" click can pass the same product id to the list
     * screen.
     */
    private int mProductId;

    public NewProductCommentView(Context context) {
        super(context);
    }

    public NewProductCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Entry point that starts loading; vertical orientation is set here rather than in the
     * constructors, so it holds for either constructor path.
     */
    public void setProductId(int productId) {
        mProductId = productId;
        setOrientation(LinearLayout.VERTICAL);
        request();
    }

    private void request() {
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("proid",String.valueOf(mProductId));
        // With MAX_COMMENT_COUNT at 1 this requests 2 reviews; getting 2 back means there are more
        // than can be shown.
        parms.put("pagesize", String.valueOf(MAX_COMMENT_COUNT+1));
        parms.put("page", "1");
        parms.put("type","0");
        Command cmd = new Command("getReviews", parms);
        NetworkRequest.getInstance().post("http://shop.example/NewApi", Utils.getParams(cmd),
                CommentDoc.class, this, this);
    }

    @Override
    public void onResponse(CommentDoc response) {
        // Any missing level of the response (document, result list, first data entry or its review
        // list) hides the view instead of leaving an empty box.
        if (response == null ||
                response.result == null || response.result.size() <= 0) {
            setVisibility(View.GONE);
            return;
        }
        CommentDoc.CommentData data = response.result.get(0);
        if (data == null) {
            setVisibility(View.GONE);
            return;
        }
        List<Comment> commentList = data.list;
        if (commentList == null || commentList.size() <= 0) {
            setVisibility(View.GONE);
            return;
        }
        setupView(commentList);
        // The event carries the count actually returned, up to MAX_COMMENT_COUNT + 1, not the
        // number rendered.
        ProductSizeEvent event = new ProductSizeEvent(commentList.size());
        EventBus.getDefault().post(event);
    }

    private void setupView(List<Comment> comments) {
        Context context = getContext();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setBackgroundResource(R.drawable.rect_bkg);
        addView(mContainer, params);
        int size = comments.size();
        // Clamps the list to the display limit, e.g. 2 returned reviews give realSize 1 and then
        // trigger appendButton below.
        int realSize = size > MAX_COMMENT_COUNT ? MAX_COMMENT_COUNT : size;
        for (int i = 0; i < realSize; ++i) {
            appendComment(context, comments.get(i));
        }
        if (size > MAX_COMMENT_COUNT) {
            appendButton(context);
        }
    }

    /**
     * Inflates one review row, binds its fields and appends it plus a 1px divider to mContainer.
     */
    private void appendComment(final Context context, final Comment comment){
        final int padding =  Utils.dp2px(context, 8);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        View commentView = LayoutInflater.from(context).inflate(R.layout.comment_item_layout, null);
        commentView.setPadding(padding, padding, padding, padding);
        final CircleImageView avatarView = (CircleImageView)commentView.findViewById(R.id.avatar_view);
        Utils.setAvatarView(context,avatarView,comment.avatar,comment.userId);
        // The review object rides on the view's tag so the click handler reads it back from the
        // clicked view.
        avatarView.setTag(comment);
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Comment comment = (Comment) v.getTag();
                Intent intent = new Intent(getContext(), ScanOtherStockActivity.class);
                Bundle data = new Bundle();
                data.putInt("user_id", comment.userId);
                intent.putExtras(data);
                context.startActivity(intent);
            }
        });
        String name = comment.username;
        // Text fields are only set when non-empty, so the layout's default text stays in place for
        // missing values.
        if (!TextUtils.isEmpty(name)) {
            TextView nameView = (TextView)commentView.findViewById(R.id.name_text);
            nameView.setText(name);
        }
        String leaveName = comment.levelName;
        if (!TextUtils.isEmpty(leaveName)) {
            TextView leaveNameView = (TextView)commentView.findViewById(R.id.leavename_text);
            leaveNameView.setText(leaveName);
        }
        String time = comment.time;
        if (!TextUtils.isEmpty(time)) {
            TextView timeView = (TextView)commentView.findViewById(R.id.time_text);
            timeView.setText(getResources().getString(R.string.time_at,time));
        }
        String content = comment.content;
        // Falls back to the say field when content is empty; the text is then limited to two
        // lines.
        if (TextUtils.isEmpty(content)){
            content = comment.say;
        }
        if (!TextUtils.isEmpty(content)) {
            TextView contentView = (TextView)commentView.findViewById(R.id.content_text);
            contentView.setLines(2);
            contentView.setText(content);
        }

        RatingView ratingView = (RatingView)commentView.findViewById(R.id.rating_view);
        ratingView.setRating(comment.isgood);

        LinearLayout pictureLayout = (LinearLayout)commentView.findViewById(R.id.picture_layout);
        List<String> pics = comment.pics;
        if (pics != null && pics.size() > 0){
            // Clears any placeholder children from the inflated layout before adding the
            // downloaded thumbnails.
            pictureLayout.removeAllViews();
            float density = context.getResources().getDisplayMetrics().density;
            ImageLoader imageLoader = NetworkRequest.getInstance().getImageLoader();
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int horizontalPadding = (int)(10 * density);
            // Three square images share the screen width minus five 10dp gaps, e.g. 1080px at
            // density 3 gives (1080 - 150) / 3 = 310px each.
            int imageWidth = (int)(1.0f * (screenWidth - 5 * horizontalPadding) / 3);
            int size = pics.size();
            // At most three pictures are shown even if the review has more.
            size = size > 3 ? 3 : size;
            for(int i = 0; i < size; ++i) {
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                // Only the gap between images gets a right margin, so the last image has none.
                if (i < size - 1) {
                    imageParams.rightMargin = horizontalPadding;
                }
                NetworkImageView imageView = new NetworkImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageUrl(pics.get(i), imageLoader);
                pictureLayout.addView(imageView, imageParams);
            }
            pictureLayout.setVisibility(View.VISIBLE);
        } else {
            pictureLayout.setVisibility(View.GONE);
        }

        final TextView commentCountTextView = (TextView)commentView.findViewById(R.id.comment_count);
        // String concatenation turns the numeric counts into text, which avoids setText treating
        // an int as a resource id.
        commentCountTextView.setText("" + comment.comments);
        final TextView viewCountTextView = (TextView)commentView.findViewById(R.id.view_count);
        viewCountTextView.setText("" + comment.reviews);

        commentView.setTag(comment);
        commentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Comment item = (Comment) v.getTag();
                Bundle data = new Bundle();
                // The detail screen is opened as a review feed, keyed by the review's id.
                data.putInt("feed_id", item.id);
                data.putString("feed_title", "点评详情");
                data.putString("feed_type","review");

                Intent intent = new Intent(getContext(), FeedDetailsActivity.class);
                intent.putExtras(data);
                getContext().startActivity(intent);
            }
        });

        mContainer.addView(commentView, params);
        View line = new View(context);
        // A 1px light grey divider follows every review row, including the last one before the
        // button.
        line.setBackgroundColor(0xffdfdfdf);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        mContainer.addView(line, lineParams);
    }

    /**
     * Adds the full-width "view all" entry, whose clicks go to this view's own onClick.
     */
    private void appendButton(Context context) {
        final int padding = Utils.dp2px(context, 12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView viewButton = Utils.generateTextView(context, R.string.view_all_comments,
                getResources().getColor(R.color.main_text_color), 16);
        viewButton.setBackgroundResource(R.drawable.hightlight_bkg);
        viewButton.setGravity(Gravity.CENTER);
        viewButton.setOnClickListener(this);
        viewButton.setPadding(0, padding, 0, padding);
        mContainer.addView(viewButton, params);
    }

    /**
     * Only the "view all" button registers this listener, so every call opens the full review list
     * for mProductId.
     */
    @Override
    public void onClick(View v) {
        Context context = getContext();
        Bundle data = new Bundle();
        data.putInt("product_id", mProductId);
        Intent intent = new Intent(context, CommentListActivity.class);
        intent.putExtras(data);
        context.startActivity(intent);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setVisibility(View.GONE);
    }
}
