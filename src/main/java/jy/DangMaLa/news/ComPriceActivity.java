/*
 * Shows the user's favourite and browsed products as a grid of up to 18 tiles in three columns, or
 * a placeholder when there are none. The grid is rebuilt from RecordDao on each resume, so changes
 * made on other screens appear on return. The search box opens ComPriceSearchActivity. Any other
 * click is taken as a tile and opens ComPriceProductActivity with the id and name of the Product
 * stored in that tile's tag.
 */
package jy.DangMaLa.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.find.TagGridLayout;
import jy.DangMaLa.news.db.RecordDao;
import jy.DangMaLa.product.Product;
import jy.DangMaLa.utils.NetworkRequest;
import com.android.volley.toolbox.ImageLoader;

public class ComPriceActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout mLl;
	private LinearLayout mLlcon;
	private TagGridLayout mTagGridLayout; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_com_price);
		setTitle("正品比价");	
		
		findViewById(R.id.searcher).setOnClickListener(this);
		
		mLl = (LinearLayout) findViewById(R.id.ll);
		mLlcon=(LinearLayout) findViewById(R.id.ll_con);
		
		// One grid is reused across refreshes; refrshHeader clears its children and reattaches it
		// under mLlcon.
		mTagGridLayout = new TagGridLayout(ComPriceActivity.this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing here, not in onCreate, picks up records added while another screen was open.
		refrshHeader();
	}

	/**
	 * Favourites come first, and history is appended only when there are fewer than 18 favourites.
	 * With 5 favourites and 20 history items, 25 are collected and 18 shown: 5 favourites, then 13
	 * history items.
	 */
	private void refrshHeader() {
		RecordDao mRecordDao = new RecordDao(ComPriceActivity.this);
		List<Product> mListLike = mRecordDao.findAllFavorite();
		List<Product> mListHistory = mRecordDao.findAllScan();  //获取浏览历史数据
		List<Product> mListAll = new ArrayList<Product>();
		if(mListLike != null && mListLike.size()>0){
			mListAll.addAll(mListLike);
			if(mListAll.size() < 18){
				if(mListHistory != null && mListHistory.size() > 0){
					mListAll.addAll(mListHistory);
				}
			}
		}else{
			// Used when there are no favourites, so only history is listed.
			mListAll.addAll(mListHistory);
		}
		if(mListAll != null && mListAll.size()> 0){
			// Number of tiles, min(count, 18).
			int size = 18;
			if (mListAll.size() >= 18) {
				size = 18;
			} else {
				size = mListAll.size();
			}

			// Without clearing, each resume would add another set of tiles.
			mTagGridLayout.removeAllViews();
			mTagGridLayout.setColumns(3);

			TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		
			for (int i = 0; i < size; i++) {
				View view = LayoutInflater.from(this).inflate(R.layout.fragment_news_top_grid, null);
				// Tiles share the activity's listener; onClick's default branch depends on the tag
				// set next.
				view.setOnClickListener(this);
				view.setTag(mListAll.get(i));
				
				ImageView ivtag=(ImageView) view.findViewById(R.id.image);
				// isfavorite equal to 1 gets the favourite badge; any other value gets the history
				// badge.
				if(mListAll.get(i).isfavorite == 1){
					ivtag.setBackgroundResource(R.drawable.like);
				}else{
					ivtag.setBackgroundResource(R.drawable.history);
				}
				
				ImageView iv = (ImageView) view.findViewById(R.id.iv_pic);
				// With a null icon no request is made, and the tile keeps its layout's default
				// picture.
				if (mListAll.get(i).icon != null) {
					NetworkRequest.getInstance().getImageLoader().get(mListAll.get(i).icon,
							ImageLoader.getImageListener(iv, R.drawable.normal, R.drawable.normal));
				}
				TextView tv = (TextView) view.findViewById(R.id.tv_name);
				tv.setText(mListAll.get(i).name);
				
				// With fewer than 3 tiles the horizontal divider is hidden on each tile.
				if (size < 3) {
					view.findViewById(R.id.line_horizontal).setVisibility(View.GONE);
				}
				mTagGridLayout.addView(view, lp);
				
				mLl.setVisibility(View.GONE);
				findViewById(R.id.product_com).setVisibility(View.VISIBLE);
				
				// A view can have only one parent, so the grid is detached before addView; this
				// runs on every pass but leaves it attached once.
				ViewGroup p = (ViewGroup) mTagGridLayout.getParent();
				if (p != null) {
					p.removeView(mTagGridLayout);
				}
				mLlcon.addView(mTagGridLayout);
			}
			
		
		}else{
			// The empty placeholder replaces the product section.
			mLl.setVisibility(View.VISIBLE);
			findViewById(R.id.product_com).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.searcher:  // 跳转到搜索页面
				Intent intent = new Intent();
		        intent.setClass(ComPriceActivity.this, ComPriceSearchActivity.class);
		        startActivity(intent);
				break;
			default:
				Product product =(Product) v.getTag();
				Intent intentCom=new Intent(ComPriceActivity.this,ComPriceProductActivity.class);
				Bundle bundle=new Bundle();
			    // product.id is parsed with Integer.valueOf, so a non-numeric id throws
			    // NumberFormatException.
			    bundle.putInt("product_id",Integer.valueOf(product.id));
			    // No brand name is known here, so an empty one is passed.
			    bundle.putString("product_brandname", "");
			    bundle.putString("product_name", product.name);
				intentCom.putExtras(bundle);
				startActivity(intentCom);
				break;
		}
	}
}
