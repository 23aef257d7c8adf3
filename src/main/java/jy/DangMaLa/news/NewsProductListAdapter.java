/*
 * Backs a list of news products held in memory; addData appends and notifies, clear empties and
 * notifies. getView binds each row through a recycled ViewHolder: title, price text and site, a
 * picture from the shared Volley ImageLoader, and itime as minutes ago, hours ago or a month-day
 * date.
 */
package jy.DangMaLa.news;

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
import jy.DangMaLa.utils.NetworkRequest;
import com.android.volley.toolbox.ImageLoader;

public class NewsProductListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Items in display order; positions given to getItem and getView index straight into this
     * list.
     */
    private ArrayList<NewsProduct> mProductList = new ArrayList<NewsProduct>();
    private ImageLoader mImageLoader;

    public NewsProductListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getImageLoader();
    }

    public void addData(List<NewsProduct> productList) {
        mProductList.addAll(productList);
        notifyDataSetChanged();
    }

    public void clear() {
        mProductList.clear();
        notifyDataSetChanged();
    }

    /**
     * Unlike clear, this does not notify the list view, so the caller must notify, for example
     * through addData, before the next layout.
     */
    public void clearList() {
        mProductList.clear();
    }
    @Override
    public int getCount() {
        return mProductList.size();
    }

    @Override
    public NewsProduct getItem(int position) {
        return mProductList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids belong to row positions, not to products, once
        // the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row inflates the layout and caches its child views; a recycled row reuses the
        // holder stored in its tag.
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

        NewsProduct product = getItem(position);
        // A recycled row may still have a picture request pending for its old product; cancelling
        // it keeps that image off the new row.
        if (holder.imageContainer != null) {
            holder.imageContainer.cancelRequest();
            holder.imageContainer = null;
        }
        if (!TextUtils.isEmpty(product.picurl)) {
            holder.imageContainer = mImageLoader.get(product.picurl, ImageLoader.getImageListener(holder.imageView,
                    android.R.color.transparent , android.R.color.transparent));
        } else {
            // Without a picture URL the image is cleared so the row does not keep the previous
            // product's picture.
            holder.imageView.setImageResource(android.R.color.transparent);
        }

        holder.nameText.setText(product.title);
        holder.priceText.setText(product.price);
        holder.siteText.setText(product.site);

        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        try {
            Date itime = format.parse(product.itime);
            long iTime = itime.getTime();
            long nowTime = System.currentTimeMillis();
            // Example: an item 90 minutes old is 5,400,000 ms, past the one-hour limit, so the
            // hours branch shows round(1.5) = 2小时前; at one day or more only month and day are
            // shown.
            float timeDiff = nowTime - iTime;
            if (timeDiff < 1 * 60 * 60 * 1000f) { // 1小时
                holder.timeText.setText(Math.round((timeDiff / 1000 / 60)) + "分钟前");
            } else if (timeDiff < 24 * 60 * 60 * 1000f) { // 1天
                holder.timeText.setText(Math.round((timeDiff / 1000 / 60 / 60)) + "小时前");
            } else {
                DateFormat ft = new SimpleDateFormat("MM-dd ", Locale.getDefault());
                Date time = new Date(iTime);
                holder.timeText.setText(ft.format(time));
            }
        } catch (ParseException e) {

        }
        return convertView;
    }

    private static class ViewHolder {
        public ImageView imageView;
        public TextView nameText;
        public TextView priceText;
        public TextView siteText;
        public TextView timeText;
        /**
         * Handle to the row's pending image request, kept so it can be cancelled when the row is
         * reused.
         */
        public ImageLoader.ImageContainer imageContainer;
    }
}
