/*
 * A vertical list of tip feeds for one product. Nothing is fetched until setProductId posts a
 * "getTips" command; this view receives both the success and the error callback. On a usable
 * response it inflates one row per feed from the first result block. On an error or an empty
 * response it hides itself instead. Each row carries its Feed as its tag, which onClick reads to
 * open FeedDetailsActivity. A separate avatar listener opens ScanOtherStockActivity for the feed's
 * author.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.Feed;
import jy.DangMaLa.account.FeedDoc;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

public class ProductRelateView extends LinearLayout implements Response.Listener<FeedDoc>, Response.ErrorListener, View.OnClickListener {
    public ProductRelateView(Context context) {
        super(context);
    }

    public ProductRelateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets vertical orientation, then posts "getTips" with only "proid", so no page is sent. Each
     * successful response adds a new container in setupView. Calling this again therefore appends
     * rows rather than replacing them.
     */
    public void setProductId(int productId) {
        setOrientation(LinearLayout.VERTICAL);
        Map<String, String> params = new HashMap<String, String>();
        params.put("proid", String.valueOf(productId));
        Command cmd = new Command("getTips", params);
        NetworkRequest.getInstance().post("http://shop.example/NewApi", Utils.getParams(cmd), FeedDoc.class, this, this);
    }

    /**
     * Builds one inner vertical container holding every feed row, then adds it to this view at
     * full width and wrapped height.
     */
    private void setupView(List<Feed> feedList) {
        Context context = getContext();
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        addView(container, lp);
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(context, 15));
        // Every row, including the last, is followed by a 15dp spacer. Its colour 0 is ARGB with
        // alpha 0, so the gap is fully transparent.
        for(final Feed feed : feedList) {
            View itemView = getItemView(feed);
            container.addView(itemView, lp);

            View view = new View(context);
            view.setBackgroundColor(0);
            container.addView(view, lp2);
        }
    }

    private View getItemView(final Feed feed) {
        final Context context = getContext();
        // Inflating with a null root discards the layout's own root params. The row's size then
        // comes from the params that setupView passes to addView.
        View view = LayoutInflater.from(context).inflate(R.layout.feed_item_layout, null);
        // onClick relies on this tag to find which Feed was tapped. The avatar keeps its own
        // listener, so taps on it do not reach the row handler.
        view.setTag(feed);
        view.setOnClickListener(this);
        {
            CircleImageView imageView = (CircleImageView) view.findViewById(R.id.avatar_view);
            Utils.setAvatarView(context, imageView, feed.avatar, feed.userId);

            // Opens the author's page with "user_id" set to the feed's userId, using the context
            // captured when the row was built.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ScanOtherStockActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("user_id", feed.userId);
                    intent.putExtras(extras);
                    context.startActivity(intent);
                }
            });
        }
        {
            TextView titleText = (TextView) view.findViewById(R.id.title_text);
            titleText.setText(feed.title);
        }
        {
            TextView nameText = (TextView) view.findViewById(R.id.name_text);
            // The username is wrapped in a coloured font tag and rendered with Html.fromHtml. This
            // gives "by <name>" with only the name tinted.
            String userName = String.format("by <font color='#E888A8'>%s</font>", feed.username);
            nameText.setText(Html.fromHtml(userName));
            String leaveName = feed.levelName;
            // TextUtils.isEmpty is true for both null and "". In that case the level text view
            // keeps whatever its layout defines.
            if (!TextUtils.isEmpty(leaveName)) {
                TextView levelNameText = (TextView) view.findViewById(R.id.levelname_text);
                levelNameText.setText(leaveName);
            }
        }
        {
            TextView reviewReplyCountText = (TextView) view.findViewById(R.id.reply_review_count_text);
            // The format resource receives reviews first and comments second, so the string's
            // placeholders must follow that order.
            reviewReplyCountText.setText(context.getString(R.string.home_reply_review_count, feed.reviews, feed.comments));
        }
        {
            TextView likeCountText = (TextView) view.findViewById(R.id.like_count_text);
            likeCountText.setText(String.valueOf(feed.likes));
        }
        {
            String imageUrl = feed.pic;
            NetworkImageView networkImageView = (NetworkImageView) view.findViewById(R.id.image_view);
            // An empty or null picture URL removes the image view from the layout, so the row
            // takes no space for it. Otherwise the shared image loader fetches the URL.
            if (TextUtils.isEmpty(imageUrl)) {
                networkImageView.setVisibility(View.GONE);
            } else {
                networkImageView.setImageUrl(imageUrl, NetworkRequest.getInstance().getImageLoader());
                networkImageView.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }


    @Override
    public void onErrorResponse(VolleyError volleyError) {
        setVisibility(View.GONE);
    }

    @Override
    public void onResponse(FeedDoc feedDoc) {
        // The view hides itself in three cases: the document or its result list is missing or
        // empty, the first result block is null, or that block's feed list is null or empty. Only
        // result.get(0) is ever read.
        if (feedDoc == null || feedDoc.result == null || feedDoc.result.size() <= 0) {
            setVisibility(View.GONE);
            return;
        }
        FeedDoc.FeedData feedData = feedDoc.result.get(0);
        if (feedData == null) {
            setVisibility(View.GONE);
            return;
        }
        List<Feed> feedList = feedData.data;
        if (feedList == null || feedList.size() <= 0) {
            setVisibility(View.GONE);
            return;
        }
        setupView(feedList);
    }

    @Override
    public void onClick(View v) {
        // Only row views register this listener, and each is tagged with its Feed. The detail
        // screen receives the feed's id, title and type.
        if (v.getTag() != null) {
            Context context = getContext();
            Feed feed = (Feed) v.getTag();
            Bundle extras = new Bundle();
            extras.putInt("feed_id", feed.id);
            extras.putString("feed_title", feed.title);
            extras.putString("feed_type", feed.type);

            Intent details = new Intent(context, FeedDetailsActivity.class);
            details.putExtras(extras);
            context.startActivity(details);
        }
    }
}
