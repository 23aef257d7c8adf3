/*
 * Backs the discount list with an in-memory product list that grows as batches are appended and
 * empties on clear. getView reuses row views through a ViewHolder stored as each view's tag. It
 * starts one image load per row through the shared Volley ImageLoader, and shows each product's
 * itime either as an age in minutes or hours or as a month-day date.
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jy.DangMaLa.R;
import jy.DangMaLa.coupon.bean.EcProduct;
import jy.DangMaLa.utils.NetworkRequest;
import com.android.volley.toolbox.ImageLoader;

public class EcProductListAdapter extends BaseAdapter {

    /**
     * Adapter positions index this list directly; the fragment reads products back by click
     * position.
     */
    private ArrayList<EcProduct> mProductList = new ArrayList<EcProduct>();
    private LayoutInflater mInflater;
    private Context mContext;
    private ImageLoader mImageLoader;

    private static class ViewHolder {
        public ImageView imageView;
        public TextView nameText;
        public TextView priceText;
        public TextView siteText;
        public TextView timeText;
        /**
         * Image request last started for this row, kept so it can be cancelled when the row is
         * reused for another product.
         */
        public ImageLoader.ImageContainer imageContainer;
    }

    public EcProductListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getInstance().getImageLoader();
    }

    public void addData(List<EcProduct> productList) {
        mProductList.addAll(productList);
        notifyDataSetChanged();
    }

    public void clear() {
        mProductList.clear();
        notifyDataSetChanged();
    }

    /**
     * Unlike clear(), this does not notify, so an attached list is not redrawn until some later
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
    public EcProduct getItem(int position) {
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
            convertView = mInflater.inflate(R.layout.news_product_item_layout, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.product_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.product_name);
            holder.priceText = (TextView) convertView.findViewById(R.id.product_price);
            holder.siteText = (TextView) convertView.findViewById(R.id.from_site);
            holder.timeText = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        EcProduct product = getItem(position);
        // A reused row may still have a load running for its old product. Cancelling it stops that
        // image from landing in this row.
        if (holder.imageContainer != null) {
            holder.imageContainer.cancelRequest();
            holder.imageContainer = null;
        }
        // The transparent color serves as both placeholder and error image. It is also set
        // directly when there is no URL, so a reused row does not keep its old picture.
        if (!TextUtils.isEmpty(product.picurl)) {
            holder.imageContainer = mImageLoader.get(product.picurl, ImageLoader.getImageListener(holder.imageView, android.R.color.transparent, android.R.color.transparent));
        } else {
            holder.imageView.setImageResource(android.R.color.transparent);
        }
        holder.nameText.setText(product.title);
        holder.priceText.setText(product.price);
        holder.siteText.setText(product.site);

        // itime is parsed in the yyyy-MM-dd HH:mm:ss form with the default locale; if parsing
        // fails, timeText is not updated.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            Date itime = format.parse(product.itime);
            long iTime = itime.getTime();
            long nowTime = System.currentTimeMillis();

            float timeDiff = nowTime - iTime;

            // Under an hour shows rounded minutes, under a day rounded hours, otherwise month and
            // day. Example: an itime 90 minutes old gives 5,400,000 ms. That is past the one-hour
            // limit but under a day, so the row shows round(1.5) = 2 hours.
            if (timeDiff < 1 * 60 * 60 * 1000) {
                holder.timeText.setText(Math.round(timeDiff / 1000.0f / 60.0f) + "分钟前");
            } else if (timeDiff < 24 * 60 * 60 * 1000) {
                holder.timeText.setText(Math.round(timeDiff / 1000.0f / 60.0f / 60.0f) + "小时前");
            } else {
                DateFormat ft = new SimpleDateFormat("MM-dd ", Locale.getDefault());
                Date time = new Date(iTime);
                holder.timeText.setText(ft.format(time));
            }
        } catch (ParseException e) {
        }
        return convertView;
    }

}
