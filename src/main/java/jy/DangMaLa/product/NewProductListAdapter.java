/*
 * Feeds a list view with product rows, each showing an icon, name, brand, rating stars and a
 * buy-count line. Callers append pages with addData or empty the list with clear, and both redraw
 * the list at once. getView reuses row views through a tag-held holder, so the lookups by id run
 * only once for each inflated row.
 */
package jy.DangMaLa.product;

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
import jy.DangMaLa.utils.NetworkRequest;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class NewProductListAdapter extends BaseAdapter {
    private Context mContext;
    private ImageLoader mImageLoader;
    /**
     * The only backing store, appended in arrival order; getCount, getItem and getView all read it
     * by position.
     */
    private ArrayList<Product> mProductList = new ArrayList<Product>();
    private LayoutInflater mInflater;
    
    public NewProductListAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mImageLoader = NetworkRequest.getInstance().getImageLoader();
    }

    public void addData(List<Product> products) {
        mProductList.addAll(products);
        notifyDataSetChanged();
    }

    public void clear() {
        mProductList.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Unlike clear, this does not notify observers, so the list view keeps its old rows on screen
     * until something later calls notifyDataSetChanged, for example addData.
     */
    public void clearList(){
       mProductList.clear();
    }

    @Override
    public int getCount() {
        return mProductList.size();
    }

    @Override
    public Product getItem(int position) {
        return mProductList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, not the product's own id, so ids shift when the list is
        // cleared and refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder is stored as the view's tag; recycled rows get their holder back from that tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.new_product_item_layout,
                    parent, false);
            holder = new ViewHolder();
            holder.image_view = (NetworkImageView) convertView
                    .findViewById(R.id.image_view);
            holder.ratingBar = (RatingBar) convertView
                    .findViewById(R.id.ratingBar);
            holder.product_name = (TextView) convertView
                    .findViewById(R.id.product_name);
            holder.product_brand = (TextView) convertView
                    .findViewById(R.id.product_brand);
            holder.sales_count = (TextView) convertView
                    .findViewById(R.id.sales_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Product product = getItem(position);
        String imageUrl = product.icon;
        if (!TextUtils.isEmpty(imageUrl)) {
            holder.image_view.setImageUrl(imageUrl,
                    NetworkRequest.getInstance().getImageLoader());
        }
        String name = product.name;
        if (!TextUtils.isEmpty(name)) {
            holder.product_name.setText(name);
        }
        String brandEN = product.brandEN;
        String brand = product.brand;
        // With an English brand name, "Brand" and "Eng" are shown as "Brand/Eng"; otherwise the
        // plain brand is shown.
        if (!TextUtils.isEmpty(brandEN)) {
            brand = String.format("%s/%s", brand, brandEN);
        }
        holder.product_brand.setText(brand);
        // The 0–100 score is divided by 20 to give five stars and then lowered by 0.05, so a score
        // of 90 gives 4.5 and then 4.45 stars; a score of zero or below shows no stars.
        if (product.score > 0) {
            float score = (float) (product.score / 20.0f);
            holder.ratingBar.setRating((float) (score - 0.05));
        } else {
            holder.ratingBar.setRating(0.0f);
        }
        // Because score is a float, a score of 85 appears as "85.0%" in the buy_count string, next
        // to buyCount.
        String score = product.score +"%";
        String buyCount = mContext.getString(R.string.buy_count, product.buyCount, score);
        holder.sales_count.setText(buyCount);
        return convertView;
    }
    
    private static class ViewHolder {
        public NetworkImageView image_view;
        public RatingBar ratingBar;
        public TextView product_name;
        public TextView product_brand;
        public TextView sales_count;
    }
}
