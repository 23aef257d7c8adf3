/*
 * Backs the class coupon list with an in-memory list that grows as pages are appended and empties
 * on clear. getView reuses rows through a ViewHolder kept in each view's tag. It fills the image,
 * title, price with a currency suffix, source site and a prefixed recommendation reason.
 */
package jy.DangMaLa.coupon;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.coupon.bean.TaobaoProduct;
import jy.DangMaLa.utils.NetworkRequest;
import com.android.volley.toolbox.ImageLoader;

public class TaobaoProductListAdapter extends BaseAdapter {

    /**
     * Adapter positions index this list directly; the fragment reads items back by click position.
     */
    private ArrayList<TaobaoProduct> mProductList = new ArrayList<TaobaoProduct>();
    private LayoutInflater mInflater;
    private Context mContext;
    private ImageLoader mImageLoader;

    private static class ViewHolder {
        public ImageView imageView;
        public TextView nameText;
        public TextView priceText;
        public TextView siteText;
        public TextView reasonText;
        /**
         * Image request last started for this row, kept so reuse can cancel it.
         */
        public ImageLoader.ImageContainer imageContainer;
    }

    public TaobaoProductListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getInstance().getImageLoader();
    }

    public void addData(List<TaobaoProduct> productList) {
        mProductList.addAll(productList);
        notifyDataSetChanged();
    }

    public void clear() {
        mProductList.clear();
        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying, so an attached list is not redrawn until the next
     * notification.
     */
    public void clearList() {
        mProductList.clear();
    }

    @Override
    public int getCount() {
        return mProductList.size();
    }

    @Override
    public TaobaoProduct getItem(int position) {
        return mProductList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.news_taobao_product_item_layout, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.product_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.product_name);
            holder.priceText = (TextView) convertView.findViewById(R.id.product_price);
            holder.siteText = (TextView) convertView.findViewById(R.id.sitesrc);
            holder.reasonText = (TextView) convertView.findViewById(R.id.reason);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TaobaoProduct product = getItem(position);
        // Cancels the previous product's image load so a late response cannot fill this reused row
        // with the wrong picture.
        if (holder.imageContainer != null) {
            holder.imageContainer.cancelRequest();
            holder.imageContainer = null;
        }
        // A missing URL sets the transparent color directly, clearing any picture left from the
        // row's earlier use.
        if (!TextUtils.isEmpty(product.picurl)) {
            holder.imageContainer = mImageLoader.get(product.picurl, ImageLoader.getImageListener(holder.imageView, android.R.color.transparent, android.R.color.transparent));
        } else {
            holder.imageView.setImageResource(android.R.color.transparent);
        }
        holder.nameText.setText(product.title);
        // Price and reason get a fixed suffix and prefix through string concatenation, so a null
        // value shows up as the text null.
        holder.priceText.setText(product.price + "元");
        holder.siteText.setText(product.siteSrc);
        holder.reasonText.setText("推荐理由：" + product.reason);
        return convertView;
    }

}
