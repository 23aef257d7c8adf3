/*
 * Backs the product list with an in-memory list that grows page by page and draws each row through
 * a recycled ViewHolder. Row text combines brand, English brand, name and model, an HTML price,
 * and a buy count with a score percentage. Icons load through the shared ImageLoader, and any
 * pending load for a reused row is cancelled first.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;

public class ProductListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Product> mProductList = new ArrayList<Product>();
	private Context mContext;
    private ImageLoader mImageLoader;

	public ProductListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getInstance().getImageLoader();
	}
	
	/**
	 * Appends rather than replaces, so pages pile up in arrival order.
	 */
	public void addData(List<Product> orderdata) {
		mProductList.addAll(orderdata);
		notifyDataSetChanged();
	}

	public void clear() {
		mProductList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Unlike clear(), this does not notify the list view.
	 */
	public void clearList() {
		mProductList.clear();
	}

	@Override
	public int getCount() {
		return mProductList.size();
	}

	@Override
	public Product getItem(int location) {
		return mProductList.get(location);
	}

	@Override
	public long getItemId(int id) {
		// The position doubles as the id, so ids change when rows shift.
		return id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.product_item_layout, parent,
					false);
			holder = new ViewHolder();
			holder.imageView = (CircleImageView) view
					.findViewById(R.id.product_icon);
			holder.nameText = (TextView) view.findViewById(R.id.product_name);
			holder.priceText = (TextView) view
					.findViewById(R.id.product_price);
			holder.countText = (TextView) view
					.findViewById(R.id.sales_count);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		Product product = getItem(position);
		
		String brand;
		String brandEn = product.brandEN;
		String model = product.model;
		// Example: brand A, brandEN B, name C and an empty model give "A(B) C " with a trailing
		// space.
		if (!TextUtils.isEmpty(brandEn)) {
			// format: brand(brandEn) name model
			brand = String.format("%s(%s) %s %s", product.brand, brandEn, product.name, TextUtils.isEmpty(model) ? "" : model);
		} else {
			// format: brand name model
			brand = String.format("%s %s %s", product.brand, product.name, TextUtils.isEmpty(model) ? "" : model);
		}

		// Only the currency part is coloured; the HTML is rendered by Html.fromHtml below.
		String price = String.format("%s<font color='#F45B6B'>￥%s</font>", mContext.getString(R.string.price_tag), product.price);

		String score = product.score + "%";
		String count = mContext.getString(R.string.buy_count,
				product.buyCount, score);

		// A recycled row may still have a pending load for its old product, and cancelling it
		// stops that image from landing on this row.
		if (holder.imageContainer != null) {
			holder.imageContainer.cancelRequest();
			holder.imageContainer = null;
		}
		if (!TextUtils.isEmpty(product.icon)) {
            holder.imageContainer = mImageLoader.get(product.icon,
                    ImageLoader.getImageListener(holder.imageView,
                            android.R.color.transparent,
                            android.R.color.transparent));
        } else {
			// Without an icon, the row is set to transparent so a recycled image does not stay
			// visible.
			holder.imageView.setImageResource(android.R.color.transparent);
		}
		
		holder.nameText.setText(brand);
		holder.priceText.setText(Html.fromHtml(price));
		holder.countText.setText(count);

		return view;
	}

	private static class ViewHolder {
		public CircleImageView imageView;
		public TextView nameText;
		public TextView priceText;
		public TextView countText;
		/**
		 * Pending image load for this row, kept so it can be cancelled when the row is reused.
		 */
		public ImageLoader.ImageContainer imageContainer;
	}
}
