/*
 * Shows a boxed list of popular product reviews that is fetched from the server once, when the
 * view is built in code. The one-argument constructor posts a getHotReviews command. onResponse
 * takes the first data block of the reply and hands its review list to setupView, which wraps all
 * rows in one bordered container and calls appendComment once per review. Each row fills in its
 * image, name, brand, rating, author and text, and opens that review's detail screen when tapped.
 * An empty reply or a network error hides the whole view.
 */
package jy.DangMaLa.tab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

/**
 * HotReviews=热门点评
 */
public class HotReviewsView extends LinearLayout implements Response.Listener<HotReviewsDoc>, Response.ErrorListener, View.OnClickListener {

	/**
	 * Only this constructor sets vertical orientation and starts the request; the attribute
	 * constructor below does neither.
	 */
	public HotReviewsView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		request();
	}

	public HotReviewsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private LinearLayout mContainer;

	/**
	 * The command carries an empty parameter map; the reply is parsed into HotReviewsDoc and
	 * delivered to onResponse or onErrorResponse on this view.
	 */
	private void request() {

		Map<String, String> params = new HashMap<String, String>();
		Command cmd = new Command("getHotReviews", params);
		NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), HotReviewsDoc.class, this, this);
	}

	@Override
	public void onResponse(HotReviewsDoc response) {
		// Only the first result entry is read; any further entries are ignored.
		if (response != null && response.result != null && response.result.size() > 0) {
			HotReviewsDoc.HotReviewsData data = response.result.get(0);
			if (data != null) {
				List<HotReviews> reviewsList = data.list;
				if (reviewsList != null && reviewsList.size() > 0) {
					setupView(reviewsList);
				}else{
					// 8 is the value of View.GONE, so this hides the view just like the other
					// empty-reply branches.
					setVisibility(8);
				}
			}else{
				setVisibility(View.GONE);
			}
		}else{
			setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a fresh container on every call and adds it to this view, so all review rows and
	 * dividers sit inside the rect_bkg background.
	 */
	private void setupView(List<HotReviews> reviewsList) {
		Context context = getContext();
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		mContainer.setBackgroundResource(R.drawable.rect_bkg);
		addView(mContainer,lp);
		
		final int size = reviewsList.size();
		for (int i = 0; i < size; i++) {
			final HotReviews hotReviews = reviewsList.get(i);
			appendComment(context, hotReviews);
		}
	}

	private void appendComment(final Context context, final HotReviews hotReviews) {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		View view = LayoutInflater.from(context).inflate(R.layout.hotreviews_item_layout, null);
		// The listener captures this review, so each row opens the detail screen for its own id
		// and picture, with a fixed title and the type review.
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Bundle extras = new Bundle();
				extras.putInt("feed_id", hotReviews.id);
				extras.putString("feed_title", "点评详情");
				extras.putString("feed_type", "review");
				extras.putString("pro_pic", hotReviews.pic);
				
				Intent intent = new Intent(context, FeedDetailsActivity.class);
				intent.putExtras(extras);
				context.startActivity(intent);
			}
		});
		NetworkImageView image_view = (NetworkImageView) view.findViewById(R.id.image_view);
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		TextView product_name = (TextView) view.findViewById(R.id.product_name);
		TextView product_brand = (TextView) view.findViewById(R.id.product_brand);
		
		TextView sayText = (TextView) view.findViewById(R.id.tv_say);//点评内容
		TextView sayName = (TextView) view.findViewById(R.id.tv_sayname);//点评用户名
		
		String imageUrl = hotReviews.pic;
		// An empty or null field leaves that widget with whatever the inflated layout gave it.
		if (!TextUtils.isEmpty(imageUrl)) {
			image_view.setImageUrl(imageUrl, NetworkRequest.getInstance().getImageLoader());
		}
		String name = hotReviews.productName;
		if (!TextUtils.isEmpty(name)) {
			product_name.setText(name);
		}
		// 品牌
		String brandEN = hotReviews.brandEN;
		String brand = hotReviews.brandName;
		// With an English brand the text joins both names, e.g. brandName X and brandEN Y give
		// "X/Y"; a null brandName would be formatted as the text null before the slash.
		if (!TextUtils.isEmpty(brandEN)) {
			brand = String.format("%s/%s", brand, brandEN);
		}
		product_brand.setText(brand);
		// 评分
		if (hotReviews.isgood > 0) {
			// A positive score is shown slightly below its value, e.g. isgood 4 gives 3.95; zero
			// or a negative score clears the bar.
			ratingBar.setRating((float) (hotReviews.isgood-0.05));
		}else{
			ratingBar.setRating(0f);
		}
		
		String username = hotReviews.username;
		if(!TextUtils.isEmpty(username)){
			sayName.setText(username+"点评");
		}
		
		String say = hotReviews.say;
		if(!TextUtils.isEmpty(say)){
			sayText.setText(say);
		}
		
		mContainer.addView(view, lp);
		
		// A one-pixel grey line follows every row, including the last one.
		View diver = new View(context);
		diver.setBackgroundColor(0xffdfdfdf);
		LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		mContainer.addView(diver, lp2);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		
	}
}
