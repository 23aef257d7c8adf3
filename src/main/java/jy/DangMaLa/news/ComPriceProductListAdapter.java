/*
 * Backs the price list with a flat list of ProsData rows of three kinds: company titles, expand
 * rows and offers. The activity builds the list and passes it to addData, which replaces the
 * previous contents. getView inflates one layout per kind and reuses rows through a ViewHolder;
 * offer rows load their image asynchronously.
 */
package jy.DangMaLa.news;

import android.content.Context;
import android.text.Html;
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
import jy.DangMaLa.utils.NetworkRequest;
import com.android.volley.toolbox.ImageLoader;

public class ComPriceProductListAdapter extends BaseAdapter {
    /**
     * ListView uses these values as indexes, so they must stay in 0 to MAX_TYPE_COUNT - 1.
     */
    private static final int ITEM_TYPE_DATA = 1;
    public static final int ITEM_TYPE_TITLE = 0;
    public static final int ITEM_TYPE_MORE = 2;
    private static final int MAX_TYPE_COUNT = 3;
    private Context mContext;
    private LayoutInflater mInflater;
    private List<ProsData> mProsList = new ArrayList<ProsData>();
    private ImageLoader mImageLoader;

    public ComPriceProductListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getInstance().getImageLoader();

    }

    public void addData(List<ProsData> dataList) {
        mProsList.clear();
        mProsList.addAll(dataList);
        notifyDataSetChanged();
    }

    public void clear() {
        mProsList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mProsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Title and more rows are recognised by the "-1" and "-2" ids the activity assigns; any
        // other id is treated as an offer row.
        return mProsList.get(position).id == "-1" ? ITEM_TYPE_TITLE : mProsList.get(position).id == "-2" ? ITEM_TYPE_MORE : ITEM_TYPE_DATA;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }

    @Override
    public ProsData getItem(int position) {
        return mProsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder = null;

        // Because getViewTypeCount reports separate types, a recycled convertView always comes
        // from a row of the same type, so the cached holder fields match.
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == ITEM_TYPE_TITLE) {
                convertView = mInflater.inflate(R.layout.item_layout_class_title, parent, false);
                holder.titleText = (TextView) convertView.findViewById(R.id.class_title);
            } else if (type == ITEM_TYPE_MORE) {
                convertView = mInflater.inflate(R.layout.item_layout_more, parent, false);
                holder.titleText = (TextView) convertView.findViewById(R.id.class_title);
            } else {
                convertView = mInflater.inflate(R.layout.comprice_product_item_layout, parent, false);

                holder.imageView = (ImageView) convertView.findViewById(R.id.product_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.product_name);
                holder.priceText = (TextView) convertView.findViewById(R.id.product_price);
                holder.salecountText = (TextView) convertView.findViewById(R.id.product_count);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ProsData data = getItem(position);

        if (type == ITEM_TYPE_TITLE) {

            holder.titleText.setText(data.from);

        } else if (type == ITEM_TYPE_MORE) {

            // Shows salecount - 1, the number of hidden offers; for example, 3 offers gives 2.
            holder.titleText.setText(String.format(mContext.getString(R.string.item_more), (data.salecount - 1)));

        } else {
            // Cancels the recycled row's pending image load so that a late image cannot land on
            // this row.
            if (holder.imageRequest != null) {
                holder.imageRequest.cancelRequest();
                holder.imageRequest = null;
            }
            holder.imageView.setImageResource(android.R.color.transparent);
            if (!TextUtils.isEmpty(data.pic)) {
                holder.imageRequest = mImageLoader.get(data.pic, ImageLoader.getImageListener(holder.imageView,
                        android.R.color.transparent, android.R.color.transparent));
            }
            holder.nameText.setText(data.title);
            String price = "";
            if (data.unit != 0) {
                // With a non-zero unit the unit price is appended, e.g. price 99, unit name
                // "piece" and unit price 0.5 give "￥99 / piece￥0.5", in pink.
                price = String.format("<font color='#FD578E'>￥%s</font>", data.price + " / " + data.unitName + "￥" + data.unitPrice);
            } else {
                price = String.format("<font color='#FD578E'>￥%s</font>", data.price);
            }
            holder.priceText.setText(Html.fromHtml(price));
            // On offer rows salecount is the monthly sales count, and 0 hides the label; on more
            // rows the same field holds the offer count.
            if (data.salecount == 0) {
                holder.salecountText.setVisibility(View.GONE);
            } else {
                holder.salecountText.setVisibility(View.VISIBLE);
                holder.salecountText.setText("月销量" + data.salecount);
            }
        }
        return convertView;
    }

    /**
     * titleText serves both title and more rows, and the other views serve offer rows;
     * imageRequest is kept so a reused row can cancel it.
     */
    private static class ViewHolder {
        public TextView titleText;
        public ImageView imageView;
        public ImageLoader.ImageContainer imageRequest;
        public TextView nameText;
        public TextView priceText;
        public TextView salecountText;
    }

}
