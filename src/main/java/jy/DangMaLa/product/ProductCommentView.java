/*
 * Shows a short preview of a product's reviews inside a vertical LinearLayout. setProductId
 * requests the first page with page size MAX_COMMENT_COUNT+1. setupView then shows at most
 * MAX_COMMENT_COUNT comments under a label, and adds a "view all" button when the extra one came
 * back, which is how it learns more exist. An error, a null result or an empty result hides the
 * whole view. Tapping a review opens its details, the avatar opens the author's page, and the
 * button opens CommentListActivity for the product.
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
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.stocklist.view.RatingView;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class ProductCommentView extends LinearLayout implements Response.Listener<CommentDoc>, Response.ErrorListener,
	View.OnClickListener {
	public ProductCommentView(Context context) {
		super(context);
	}

	public ProductCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int mProductId;
	private LinearLayout mContainer;
	/**
	 * With a value of 1, the request asks for 2 reviews, shows 1, and uses the second only as a
	 * sign that more exist.
	 */
	private static final int MAX_COMMENT_COUNT = 1;

	/**
	 * Nothing is shown until this is called. Each call sends a new request, and a successful
	 * response rebuilds the children.
	 */
	public void setProductId(int productId) {
		mProductId = productId;
		setOrientation(LinearLayout.VERTICAL);
		request();
	}

	private void request() {
		Map<String, String> params = new HashMap<String, String>();

		params.put("proid", String.valueOf(mProductId));
		// Asking for one more than is displayed lets setupView detect that more reviews exist
		// without a separate count.
		params.put("pagesize", String.valueOf(MAX_COMMENT_COUNT+1));
		params.put("page", String.valueOf(1));
		params.put("type", "0");

		Command cmd = new Command("getReviews", params);
		NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), CommentDoc.class, this, this);
	}

	@Override
	public void onResponse(CommentDoc response) {
		if (null == response || null == response.result || response.result.size() <= 0) {
			setVisibility(View.GONE);

			return;
		}

		// Only the first entry of result is read, the same as in the paged review list.
		CommentDoc.CommentData data = response.result.get(0);

		if (data != null) {
			List<Comment> list = data.list;

			if (list != null && list.size() > 0) {
				setupView(list);
			} else {
				// 数据已经加载完毕
				setVisibility(View.GONE);
			}
		} else {
			// 数据已经加载完毕
			setVisibility(View.GONE);
		}
	}

	/**
	 * Adds the label and then the container, replacing any earlier children.
	 */
	private void setupView(List<Comment> list) {
		removeAllViews();
		setVisibility(View.VISIBLE);
		Context context = getContext();
		int gap = Utils.dp2px(context, 4);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		TextView tv = Utils.generateTextView(context, R.string.comment_label, getResources().getColor(R.color.main_text_color), 12);
		tv.setBackgroundColor(getResources().getColor(R.color.textback));
		tv.setPadding(gap * 2, gap, gap * 2, gap);
		addView(tv, lp);

		// mContainer is rebuilt on every setupView call. appendComment and appendButton add into
		// it, so they must run after this line.
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		mContainer.setBackgroundResource(R.drawable.rect_bkg);
		addView(mContainer, lp);
		
		int count = list.size();
		
		// For example, a list of 2 shows one comment here and then also gets the button below.
		if(count>MAX_COMMENT_COUNT){
			count = MAX_COMMENT_COUNT;
		}

		for (int i = 0; i < count; i++) {
			appendComment(context, list.get(i));
		}
		
		// This compares against the full returned size, not the capped count.
		if(list.size()>MAX_COMMENT_COUNT){
			appendButton(context);
		}
	}

	private void appendComment(final Context context, final Comment item) {
		int gap = Utils.dp2px(context, 8);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// The row is inflated without a parent, and its layout params come from the addView call
		// at the end of this method.
		View contentView = LayoutInflater.from(context).inflate(R.layout.comment_item_layout, null);
		
		contentView.setPadding(gap, gap, gap, gap);
		
		CircleImageView imageView = (CircleImageView) contentView.findViewById(R.id.avatar_view);
		Utils.setAvatarView(context, imageView, item.avatar, item.userId);
		imageView.setTag(item);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Comment item = (Comment) v.getTag();
				Intent scanOtherStockIntent = new Intent(getContext(), ScanOtherStockActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("user_id", item.userId);
				scanOtherStockIntent.putExtras(bundle);
				context.startActivity(scanOtherStockIntent);
			}
		});
		
		String username = item.username;

		// Each row is freshly inflated, so an empty field just keeps the layout's default and no
		// visibility reset is needed.
		if (!TextUtils.isEmpty(username)) {
			((TextView)contentView.findViewById(R.id.name_text)).setText(username);
		}

		String levelname = item.levelName;

		if (!TextUtils.isEmpty(levelname)) {
			((TextView)contentView.findViewById(R.id.leavename_text)).setText(levelname);
		}
		
		String time = item.time;

		if (!TextUtils.isEmpty(time)) {
			((TextView)contentView.findViewById(R.id.time_text)).setText(getResources().getString(R.string.time_at, time));
		}

		// The content field is preferred, and say is used only when content is empty.
		String content = item.content;
		if (TextUtils.isEmpty(content)) {
			content = item.say;
		}
		// The preview shows exactly two lines of the review text.
		if (!TextUtils.isEmpty(content)) {
			((TextView)contentView.findViewById(R.id.content_text)).setLines(2);
			
			((TextView)contentView.findViewById(R.id.content_text)).setText(content);
		}

		RatingView ratingView = (RatingView)contentView.findViewById(R.id.rating_view);
		ratingView.setRating(item.isgood);
		
		LinearLayout picture_layout = (LinearLayout)contentView.findViewById(R.id.picture_layout);
		
		final List<String> pictureUrlList = item.pics;
		if (pictureUrlList != null && pictureUrlList.size() > 0) {
			picture_layout.removeAllViews();
			
			float pictureGap = context.getResources().getDisplayMetrics().density;
			ImageLoader imageLoader = NetworkRequest.getInstance().getImageLoader();
			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			int pictureMargin = (int) (pictureGap * 10);
			// This is the same sizing as the list adapter: five margins are reserved and the rest
			// is split into three squares. For example, on a 1080px screen at density 2 each image
			// is 326px.
			final int imageSize = (int)(screenWidth - 5*pictureMargin)*1/3;
			
			int pictureCount = pictureUrlList.size();
			// At most three pictures are shown.
			if(pictureCount>3){
				pictureCount = 3;
			}

			for (int i = 0; i < pictureCount; i++) {
				LinearLayout.LayoutParams pic_lp = new LinearLayout.LayoutParams(imageSize, imageSize);
				if(i<pictureCount-1){
					pic_lp.rightMargin = pictureMargin;
				}
				NetworkImageView pictureView = new NetworkImageView(context);
				
				pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				pictureView.setImageUrl(pictureUrlList.get(i), imageLoader);
				
				picture_layout.addView(pictureView, pic_lp);
			}
			
			picture_layout.setVisibility(View.VISIBLE);
		} else {
			picture_layout.setVisibility(View.GONE);
		}
		
		((TextView)contentView.findViewById(R.id.comment_count)).setText(""+item.comments);
		((TextView)contentView.findViewById(R.id.view_count)).setText(""+item.reviews);
		
		// The tap handler reads the comment from the tag to get the feed id for the detail screen.
		contentView.setTag(item);
		
		contentView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Comment item = (Comment) v.getTag();
				
				Bundle bundle = new Bundle();
				bundle.putInt("feed_id", item.id);
				bundle.putString("feed_title", "点评详情");
				bundle.putString("feed_type", "review");
				Intent itemIntent = new Intent(getContext(), FeedDetailsActivity.class);
				itemIntent.putExtras(bundle);
				getContext().startActivity(itemIntent);
			}
		});

		mContainer.addView(contentView, lp);

		// A 1px divider follows each comment, including the last one before the button.
		View divider = new View(context);
		divider.setBackgroundColor(0xffdfdfdf);
		mContainer.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
	}

	private void appendButton(Context context) {
		int gap = Utils.dp2px(context, 12);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// The button is placed inside mContainer below the comments, and its tap goes to this
		// view's onClick.
		TextView v = Utils.generateTextView(context, R.string.view_all_comments, getResources().getColor(R.color.main_text_color), 16);
		v.setBackgroundResource(R.drawable.hightlight_bkg);
		v.setGravity(Gravity.CENTER);
		v.setOnClickListener(this);
		v.setPadding(0, gap, 0, gap);
		
		mContainer.addView(v, lp);
	}

	@Override
	public void onClick(View v) {
		Context context = getContext();
		Bundle args = new Bundle();
		// Only the product id is passed to the full comment list, under the "product_id" key.
		args.putInt("product_id", mProductId);

		Intent intent = new Intent(context, CommentListActivity.class);
		intent.putExtras(args);
		context.startActivity(intent);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Any request failure hides the preview rather than showing an error.
		setVisibility(View.GONE);
	}
}
