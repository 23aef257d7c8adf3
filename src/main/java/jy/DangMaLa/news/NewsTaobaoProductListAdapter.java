/*
 * Backs the deal ListView: addData appends a page and refreshes, clear empties the list and
 * refreshes, and getView fills recycled rows through a cached ViewHolder. Pictures load through
 * the shared Volley ImageLoader. Each row keeps the ImageContainer of its pending image request,
 * so a reused row cancels the old load before it starts a new one.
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

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.NetworkRequest;
import com.android.volley.toolbox.ImageLoader;

public class NewsTaobaoProductListAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * Grows only by appends, and positions index straight into it; the fragment's footer row sits
     * just past it, at position size().
     */
    private ArrayList<NewsTaobaoProduct> mProductList = new ArrayList<NewsTaobaoProduct>();

    private ImageLoader mImageLoader;

    public NewsTaobaoProductListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getInstance().getImageLoader();
    }
    
    /**
     * Appends to the end and tells the ListView to redraw; an empty list adds nothing but still
     * triggers a redraw.
     */
    public void addData(List<NewsTaobaoProduct> productList) {
        mProductList.addAll(productList);
        notifyDataSetChanged();
    }
    
    public void clear() {
        mProductList.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Empties the list without notifying observers, so the ListView keeps its old rows until
     * something calls notifyDataSetChanged, for example addData.
     */
    public void clearList() {
        mProductList.clear();
    }

    @Override
    public int getCount() {
        return mProductList.size();
    }

    @Override
    public NewsTaobaoProduct getItem(int position) {
        return mProductList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift whenever the list is cleared and refilled.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null view means no row is available for reuse: inflate one and cache its child lookups
        // in the tag, so reused rows skip findViewById.
        if (view == null) {
            view = mInflater.inflate(R.layout.news_taobao_product_item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.product_icon);
            viewHolder.nameText = (TextView) view.findViewById(R.id.product_name);
            viewHolder.priceText = (TextView) view.findViewById(R.id.product_price);
            viewHolder.siteText = (TextView) view.findViewById(R.id.sitesrc);
            viewHolder.reasonText = (TextView) view.findViewById(R.id.reason);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        NewsTaobaoProduct product = getItem(position);

        // A recycled row may still be loading the picture of its previous product; cancelling that
        // load keeps the old image from landing in this row.
        if (viewHolder.imageContainer != null) {
            viewHolder.imageContainer.cancelRequest();
            viewHolder.imageContainer = null;
        }
        if (!TextUtils.isEmpty(product.picurl)) {
            viewHolder.imageContainer = mImageLoader.get(product.picurl,
                    ImageLoader.getImageListener(viewHolder.imageView, android.R.color.transparent, android.R.color.transparent));
        } else {
            // With no URL, blank the image so a recycled row does not keep the last product's
            // picture.
            viewHolder.imageView.setImageResource(android.R.color.transparent);
        }

        viewHolder.nameText.setText(product.title);
        // This is float-to-string concatenation, so 9.9f shows as "9.9元".
        viewHolder.priceText.setText(product.price + "元");
        viewHolder.siteText.setText(product.siteSrc);
        viewHolder.reasonText.setText("推荐理由：" + product.reason);

        return view;
    }

    private static class ViewHolder {
        public ImageView imageView;
        public TextView nameText;
        public TextView priceText;
        public TextView siteText;
        public TextView reasonText;
        public ImageLoader.ImageContainer imageContainer;

    }

}
