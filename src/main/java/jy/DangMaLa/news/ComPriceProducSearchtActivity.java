/*
 * Fetches price comparisons for a keyword from the intent and lists them in model tabs. Each
 * seller gets a header row and its first offer, plus a load-more row when it has more than one.
 * onCreate posts a getPrice command. onResponse stores one DataResult per model in dataList, sets
 * the tab titles and shows the first tab. Tab changes and load-more clicks rebuild the rows from
 * dataList, using mode as the current tab. Clicking an offer row opens its gourl in MyWebActivity.
 */
package jy.DangMaLa.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.find.TabGroupView;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.Data;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.DataResult;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ComPriceProducSearchtActivity extends BaseActivity implements OnTabClickedListener,
		AdapterView.OnItemClickListener, Response.Listener<ComPriceProductDoc>, Response.ErrorListener {
	
	/**
	 * Intent extra holding the keyword; onCreate reads it from the extras, which must be present.
	 */
	public static final String SEARCH_KEY="search_key";
	private List<DataResult> dataList;
	private TabGroupView mTabGroupView;
	/**
	 * Index of the tab on screen; LoadMore rebuilds rows from this tab.
	 */
	private int mode;
	private String searchString;
	private ComPriceProductListAdapter mListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comprice_producsearch);
		
		setTitle("单品比价");
		
		searchString= getIntent().getExtras().getString(SEARCH_KEY);
		mTabGroupView = (TabGroupView) findViewById(R.id.tab_group_view);
		mTabGroupView.setOnTabSelectedListener(this);
		
		mListAdapter = new ComPriceProductListAdapter(this);
		ListView listView = (ListView) findViewById(R.id.product_list_view);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);
		
		// The loading view stays until onResponse or onErrorResponse hides it.
		showLoadingView();
		request();
	}
	
	
	/**
	 * The keyword is wrapped in a getPrice Command, and Utils.getParams turns it into post fields;
	 * the reply is parsed as ComPriceProductDoc and comes back to this activity's listeners.
	 */
	private void request(){
		Map<String, String> param = new HashMap<String, String>();
		param.put("searchkey", searchString);

		Command cmd = new Command("getPrice", param);
		Map<String, String>  params = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("http://api.example/NewApi", params, ComPriceProductDoc.class, this, this);
	}

	@Override
	public void onResponse(ComPriceProductDoc response) {
		// Only the first result entry is used.
		if (response != null && response.result != null && response.result.size() > 0) {
			ComPriceProductDoc.ComPriceProduct.ComPriceProductData proData = response.result.get(0).data;
			if(proData != null){
				ProInfo proInfo = proData.proInfo;  // 商品信息
				if(proInfo != null){
					// proInfo's fields are not read; its presence only triggers showing the
					// keyword as the title.
					initTop();
				}
				
				List<PriceData> priceData = proData.priceData; // 获得价格数据
				if(priceData != null){
					List<String> modelList = new ArrayList<String>();
					dataList = new ArrayList<DataResult>();
					// Both lists are filled in step, so tab i selects dataList.get(i).
					for(PriceData ckdata:priceData){
						modelList.add(ckdata.model);
						dataList.add(ckdata.data);
					}
					// A single model titled "全部" hides the tab bar instead of showing one tab.
					if (modelList.size() == 1 && modelList.get(0).equalsIgnoreCase("全部")) {
						mTabGroupView.setVisibility(View.GONE);
					}else{
						String[] titles = new String[modelList.size()];
						modelList.toArray(titles);
						mTabGroupView.setTitles(titles);
					}
					setCurrentItem(0);
				}
				}
			}
		hideLoadingView();
		}
		
	private void initTop(){

		TextView title  = (TextView) findViewById(R.id.name_text);
		title.setText(searchString);
		
	}
	/**
	 * Builds collapsed rows. With seller A holding 3 offers and seller B 1: A header (id -1), A's
	 * first offer, a row with id -2, salecount 3 and index 1, B header, B's first offer. position
	 * is the 1-based seller index stored in that row.
	 */
	private void setCurrentItem(int i) {
		mode = i;
		List<ProsData> prosDatas = new ArrayList<ProsData>();
		int position = 0;
		for(Data datas:dataList.get(i)){
			position++;
			ProsData data = new ProsData();
			data.id = "-1";
			data.from = datas.company;
			prosDatas.add(data);
			int size = 0;
			for(ProsData prosData:datas.pros){
				if(size == 0){
					prosDatas.add(prosData);
				}
				size++;
			}
			if(size>1){
				ProsData pros = new ProsData();
				pros.id="-2";
				pros.salecount = size;
				pros.index = position;
				prosDatas.add(pros);
			}
		}
		// no_text is shown when the tab has no sellers.
		if(prosDatas.size() == 0){
			findViewById(R.id.no_text).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.no_text).setVisibility(View.GONE);
		}
		mListAdapter.addData(prosDatas);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
	}

	@Override
	public void onTabSelected(int index) {
		setCurrentItem(index);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Title rows ignore clicks.
		if (mListAdapter.getItemViewType(position) == 0) { // 标题
			
		} else if (mListAdapter.getItemViewType(position) == 2) { // 加载更多
			LoadMore(position);
		} else {

			ProsData product = mListAdapter.getItem(position);
			Intent intent = new Intent();
			intent.setClass(ComPriceProducSearchtActivity.this, MyWebActivity.class);
			intent.putExtra("url", product.gourl);
			intent.putExtra("title", "商品详情");

			startActivity(intent);
		}
	}

	/**
	 * Rebuilds the current tab with the seller whose 1-based index matches the clicked row showing
	 * all offers and no load-more row, while the others stay collapsed. In the example above,
	 * index 1 yields A header, three A offers, B header, B's offer. Since rows are rebuilt from
	 * scratch, a seller expanded earlier collapses again.
	 */
	private void LoadMore(int position) {
		ProsData product = mListAdapter.getItem(position);
		
		// setCurrentItem starts indices at 1, so 0 marks a row without a seller index, and nothing
		// happens.
		if(product.index != 0){
			List<ProsData> prosDatas = new ArrayList<ProsData>();
			int position1 = 0;
			for(Data datas:dataList.get(mode)){
				position1++;
				ProsData data = new ProsData();
				data.id = "-1";
				data.from = datas.company;
				prosDatas.add(data);
				int size = 0;
				for(ProsData prosData:datas.pros){
					if(position1 == product.index){
						prosDatas.add(prosData);
					}else if(size == 0){
						prosDatas.add(prosData);
					}
					size++;
				}
				if(position1 != product.index){
					if(size>1){
						ProsData pros = new ProsData();
						pros.id="-2";
						pros.salecount = size;
						pros.index = position1;
						prosDatas.add(pros);
					}
				}
			}
			mListAdapter.addData(prosDatas);
		
		}
	}
}
