/*
 * Backs a list of HotReviews rows, each showing an image, product name, brand, star rating,
 * reviewer name and review text. addData appends items to the held list and refreshes the view.
 * clearData empties the list without calling notifyDataSetChanged, so the refresh comes with the
 * next addData. getView reuses row views through a ViewHolder kept in each view's tag.
 */
package jy.DangMaLa.userinfo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.tab.HotReviews;
import jy.DangMaLa.utils.NetworkRequest;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class ReviewsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<HotReviews> mList = new ArrayList<HotReviews>();
    private ImageLoader mImageLoader;

    public ReviewsAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getInstance().getImageLoader();
    }

    public void addData(List<HotReviews> feedList) {
        // Appends and never replaces, so callers call clearData first to start over.
        mList.addAll(feedList);
        notifyDataSetChanged();
    }

    public void clearData() {
        mList.clear();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public HotReviews getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Child views are looked up only when a row is first inflated; a recycled row gets them
        // back from its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.hotreviews_item_layout, parent, false);
            holder = new ViewHolder();
            holder.image_view = (NetworkImageView) convertView.findViewById(R.id.image_view);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
            holder.product_name = (TextView) convertView.findViewById(R.id.product_name);
            holder.product_brand = (TextView) convertView.findViewById(R.id.product_brand);
            holder.sayText = (TextView) convertView.findViewById(R.id.tv_say);
            holder.sayName = (TextView) convertView.findViewById(R.id.tv_sayname);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final HotReviews item = getItem(position);
        String imageUrl = item.pic;
        if (!TextUtils.isEmpty(imageUrl)) {
            holder.image_view.setImageUrl(imageUrl, NetworkRequest.getInstance().getImageLoader());
        } else {
            // A null URL is still set, so a recycled row drops the image request of the item it
            // showed before.
            holder.image_view.setImageUrl(null, NetworkRequest.getInstance().getImageLoader());
        }

        String productName = item.productName;
        if (!TextUtils.isEmpty(productName)) {
            holder.product_name.setText(productName);
        } else {
            // Empty values set "" so that recycled rows do not keep the last item's text.
            holder.product_name.setText("");
        }
        String brandEN = item.brandEN;
        String brandName = item.brandName;
        // With an English brand name the label reads "name/EN", e.g. X and Y give "X/Y"; otherwise
        // it shows brandName alone.
        if (!TextUtils.isEmpty(brandEN)) {
            brandName = String.format("%s/%s", brandName, brandEN);
        }
        holder.product_brand.setText(brandName);

        if (item.isgood > 0) {
            // A positive isgood is lowered by 0.05 before it becomes the rating, e.g. 4 becomes
            // 3.95; zero or less shows no stars.
            holder.ratingBar.setRating((float) ((item.isgood)-0.05));
        } else {
            holder.ratingBar.setRating((float) 0);
        }
        String username = item.username;
        if (!TextUtils.isEmpty(username)) {
            // The reviewer's name gets 点评 appended.
            holder.sayName.setText(username + "点评");
        } else {
            holder.sayName.setText("");
        }
        String say = item.say;
        if (!TextUtils.isEmpty(say)) {
            holder.sayText.setText(say);
        } else {
            holder.sayText.setText("");
        }
        return convertView;
    }

    /**
     * Keeps one row's child views so recycled rows skip findViewById.
     */
    private static final class ViewHolder {

        public NetworkImageView image_view;
        public RatingBar ratingBar;
        public TextView product_name;
        public TextView product_brand;
        public TextView sayText;
        public TextView sayName;
    }

}
