/*
 * Hosts a WebView that opens the URL passed in the "url" extra, with a bottom back/forward/refresh
 * bar and a progress bar. The two inner client classes drive the UI. Page-start and progress
 * callbacks keep the isRefersh flag and the refresh/stop icon in step. Page-finish shows the bar
 * only when there is history in either direction, and injects a script that hides certain page
 * elements. Navigations to two item-detail URL patterns are intercepted: the item id is taken from
 * the query and opened through the Alibaba trade SDK, the activity finishes, and a paid order is
 * reported to the server through sendActionLog.
 */
package jy.DangMaLa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.ItemService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.model.TradeResult;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.account.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MyWebActivity extends BaseActivity implements View.OnClickListener {
	private String webUrl;
	private RelativeLayout webviewBottom;
	private ImageButton back, forward, refresh;
	private ProgressBar progressBar;
	private WebView webView;
	private WebSettings settings;
	/**
	 * Becomes true once any page title arrives. Until then the refresh button restarts with
	 * loadUrl(webUrl) instead of reload().
	 */
	private boolean isFirstComplete = false;

	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * True while a page is loading. It is set on the first load, on page start and on refresh, and
	 * cleared at 100% progress or when the user stops. onClick reads it to choose between stop and
	 * reload.
	 */
	private boolean isRefersh = false;
	private boolean isUseMyTitle = false;
	private TextView title_tv;
	private String title;
	private View toolbarline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		title = getIntent().getStringExtra("title");
		// A null title selects BaseActivity's two-argument setContentView. With a title the
		// one-argument form is used, and initView applies the title afterwards.
		if (title == null) {
			setContentView(R.layout.my_web_activity, true);
		} else {
			setContentView(R.layout.my_web_activity);
		}
		webView = (WebView) findViewById(R.id.myweb_view);
		webUrl = getIntent().getStringExtra("url");

		// findById must run first: it looks up the buttons and installs the web clients that
		// setListener and the first load in initView depend on.
		findById();
		setListener();
		initView();
	}

	private void initView() {

		// Marked as loading before loadUrl, so a refresh tap during the first load acts as stop.
		isRefersh = true;
		webView.loadUrl(webUrl);
		if (title != null) {
			setTitle(title);
		}
	}

	private void setListener() {

		back.setOnClickListener(this);
		forward.setOnClickListener(this);
		refresh.setOnClickListener(this);
	}

	private void findById() {
		back = (ImageButton) findViewById(R.id.back);
		forward = (ImageButton) findViewById(R.id.forward);
		refresh = (ImageButton) findViewById(R.id.refresh);
		toolbarline = (View) findViewById(R.id.toolbarline);
		webviewBottom = (RelativeLayout) findViewById(R.id.webviewBottom);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		webView = (WebView) findViewById(R.id.myweb_view);

		settings = webView.getSettings();
		// JavaScript must stay enabled, or the element-hiding script run from onPageFinished has
		// no effect.
		settings.setJavaScriptEnabled(true);

		settings.setDomStorageEnabled(true);

		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
	}

	/**
	 * Opens the item in the trade SDK with the given typei (1 or 2 from shouldOverrideUrlLoading)
	 * and a fixed pid. A non-numeric id makes Long.valueOf throw NumberFormatException before the
	 * SDK is reached. On failure, only the order-query exception code shows a toast.
	 */
	private void GoTaoke(final int typei, final String id) {

		TaokeParams taokeParams = new TaokeParams();
		taokeParams.pid = "mm_00000000_0_0";

		AlibabaSDK.getService(ItemService.class).showTaokeItemDetailByItemId(
				MyWebActivity.this, new TradeProcessCallback() {
					@Override
					public void onFailure(int code, String msg) {
						if (code == ResultCode.QUERY_ORDER_RESULT_EXCEPTION.code) {
							Toast.makeText(MyWebActivity.this, "确认交易订单失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onPaySuccess(TradeResult tradeResult) {
						Toast.makeText(MyWebActivity.this, "支付成功",
								Toast.LENGTH_SHORT).show();
						// Guards get(0). Only the first paid order is logged, even when several
						// are returned.
						if (tradeResult.paySuccessOrders.size() > 0) {
							sendActionLog(tradeResult.paySuccessOrders.get(0));
						}

					}
				}, null, Long.valueOf(id), typei, null, taokeParams);
		// Called as soon as showTaokeItemDetailByItemId returns, regardless of whether either
		// trade callback has run yet.
		finish();
	}

	/**
	 * Posts a "buy" action whose data is "taobao_" plus the order number; for example, order 987
	 * gives "taobao_987". When Config.getUserId returns -1, userid is sent as "0". Response and
	 * error are both ignored, so a failed log goes unnoticed.
	 */
	public void sendActionLog(Long num) {
		int id = 0;
		if (Config.getUserId(MyWebActivity.this) != -1) {
			id = Config.getUserId(MyWebActivity.this);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "buy");// 非空
		params.put("userid", String.valueOf(id));// 非空
		params.put("deviceid", Utils.getDeviceid(MyWebActivity.this));
		params.put("data", "taobao_" + num);
		params.put("platform", "android");
		Command cmd = new Command("sendActionLog", params);
		NetworkRequest.getInstance().post("http://app.example/NewApi", Utils.getParams(cmd),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			// Each direction is guarded by canGoBack/canGoForward, so a tap with no history does
			// nothing.
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.forward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		case R.id.refresh:
			// While loading, refresh acts as stop and restores the refresh icon immediately.
			// Otherwise it starts a load, using loadUrl(webUrl) when no page title has been
			// received yet and reload() after one has.
			if (isRefersh) {
				isRefersh = false;
				webView.stopLoading();
				refresh.setImageDrawable(getResources().getDrawable(
						R.drawable.refresh));
			} else {
				isRefersh = true;
				if (!isFirstComplete) {
					webView.loadUrl(webUrl);
				} else {
					webView.reload();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key closes the activity outright. Stepping back through web history happens
		// only through the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Switches the refresh button to the stop icon; onProgressChanged switches it back at
			// 100%.
			isRefersh = true;
			refresh.setImageDrawable(getResources().getDrawable(
					R.drawable.stop));
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The bottom bar and its divider show only when there is history to move through. A
			// single page with neither back nor forward history hides both.
			if (!webView.canGoBack() && !webView.canGoForward()) {
				toolbarline.setVisibility(View.GONE);
				webviewBottom.setVisibility(View.GONE);
			} else {
				toolbarline.setVisibility(View.VISIBLE);
				webviewBottom.setVisibility(View.VISIBLE);
			}
			// After every finished page, clickability and icon of each arrow follow canGoBack and
			// canGoForward.
			if (webView.canGoBack()) {
				back.setClickable(true);
				back.setImageDrawable(getResources().getDrawable(
						R.drawable.back_selected));
			} else {
				back.setClickable(false);
				back.setImageDrawable(getResources().getDrawable(
						R.drawable.back_normal));
			}

			if (webView.canGoForward()) {
				forward.setClickable(true);
				forward.setImageDrawable(getResources().getDrawable(
						R.drawable.forward_selected));
			} else {
				forward.setClickable(false);
				forward.setImageDrawable(getResources().getDrawable(
						R.drawable.forward_normal));
			}

			// Hide the shop pages' app-download banners
			view.loadUrl("javascript:var dmlObj = new Array();"
					+ "dmlObj.push(document.getElementsByClassName(\"tryme\")[0]);"
					+ "dmlObj.push(document.getElementsByClassName(\"m-pdt-banner\")[0]);"
					+ "dmlObj.push(document.getElementsByClassName(\"detail-top\")[0]);"
					+ "dmlObj.push(document.getElementsByClassName(\"appdtop\")[0]);"
					+ "dmlObj.push(document.getElementsByClassName(\"sn-client-t\")[0]);"
					+ "dmlObj.forEach(function(e){" + "if(e != undefined){"
					+ "e.style.display = 'none';" + "}})");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returns true for every URL, so the WebView never navigates by itself. The first
			// item-detail pattern goes to GoTaoke with typei 2 and the second with typei 1. Other
			// http(s) URLs are loaded into this view by loadUrl, and URLs with other schemes are
			// not loaded.
			if (url.startsWith("http") || url.startsWith("https")) {
				if (url.contains("https://detail.m.tmall.com/item.htm")) {
					// Takes the value of the "id" query parameter and ends it at the first "&".
					// For example "...item.htm?id=123&x=1" gives "123".
					String idl = Uri.parse(url).getQueryParameter("id");
					final String id;
					if (idl.contains("&")) {
						id = idl.substring(0, idl.indexOf("&"));
					} else {
						id = idl;
					}
					// Stops the current load before the SDK takes over, because GoTaoke finishes
					// this activity.
					webView.stopLoading();
					GoTaoke(2, id);
				} else if (url
						.contains("http://h5.m.taobao.com/awp/core/detail.htm")) {
					String idl = Uri.parse(url).getQueryParameter("id");
					final String id;
					if (idl.contains("&")) {
						id = idl.substring(0, idl.indexOf("&"));
					} else {
						id = idl;
					}
					webView.stopLoading();
					GoTaoke(1, id);
				} else {
					view.loadUrl(url);
				}

			}
			return true;
		}
	}

	class MyWebChromeClient extends WebChromeClient {

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"),
					FILECHOOSER_RESULTCODE);
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult(Intent.createChooser(i, "File Browser"),
					FILECHOOSER_RESULTCODE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"),
					FILECHOOSER_RESULTCODE);
		}

		@Override
		public void onReceivedTitle(WebView view, String taetle) {
			super.onReceivedTitle(view, taetle);
			// Any received title means a page has loaded, which switches the refresh button from
			// loadUrl(webUrl) to reload().
			isFirstComplete = true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			// At 100% the bar hides and the loading flag clears. A lower value re-shows a hidden
			// bar; for example, 30 arriving after a finished page makes it visible at 30.
			if (newProgress == 100) {
				progressBar.setProgress(newProgress);
				progressBar.setVisibility(View.GONE);
				isRefersh = false;
				refresh.setImageDrawable(getResources().getDrawable(
						R.drawable.refresh));
			} else {
				if (progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// App.popActivityRemove pairs with the App.addActivity call made in onCreate.
		webView.clearHistory();
		App.popActivityRemove(this);
	}
}
