/*
 * Shows one web page in a WebView whose address arrives as the "url" intent extra, with a loading
 * overlay, a progress bar and a tap-to-retry error panel. onCreate inflates the layout, reads the
 * address and binds the error and loading views. It then loads the page and installs the clients.
 * The WebViewClient sends every link either into a new instance of this activity or back into the
 * same WebView. The WebChromeClient reveals the page once progress reaches 60, and the back key
 * walks history only on pages listed in the webview_noBack string resource.
 */
package jy.DangMaLa;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * 功能：网页浏览通用窗口
 */
public class BaseWebViewActivity extends Activity {

	private String	TAG			= "BaseWebViewActivity";
	WebView			webview;
	RelativeLayout	loading;
	ProgressBar		loading_process;
	String			pageurl;
	LinearLayout	error;
	String			errorUrl;
	ActionBar actionBar;

	/**
	 * 初始化中间变量参数
	 */
	public void initData() {
		// Throws if the activity was started without extras. pageurl is read both by the first
		// load and by the retry handler.
		pageurl = this.getIntent().getExtras().getString("url");
	}

	/**
	 * 初始化 webview
	 */
	public void initWebView() {
		webview = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);

		Log.v("WebViewLoad-init-loadUrl : ", pageurl);
		webview.loadUrl(pageurl);

		setWebView();
		setWebViewLoadState();
	}

	public void setWebView() {
		// Pages can call DML.nativeBack() from script to close this activity.
		webview.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void nativeBack() {
				finish();
			}
		}, "DML");

		webview.setWebViewClient(new WebViewClient() {

			@Override
			// 拦截网页内的链接跳转，决定是打开新窗口还是在当前窗口加载
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// 当前页面不在本站域名下时不再弹出新窗口，避免广告等动态加载内容弹窗

				if (url != null) {
					String nowurl = webview.getUrl();
					String nowdomain = "";	// 当前域名
					if (nowurl != null) {
						nowdomain = nowurl.replaceAll("http://([^/]+)(/(.+)?|$)", "$1");
					}

					// 0 means open the link in a new activity, 1 means load it in this WebView.
					int noWindowFlag = 0;

					// When the current page is on the shop domain or has no address yet, links to
					// the shop domain open a new window unless the URL contains an entry of the
					// pipe-separated webview_noWindow resource. Links to the other listed domain
					// stay here, and all others open a new window. From any other page, every link
					// stays here.
					if (nowdomain == "" || nowdomain.indexOf("shop.example") > -1) {
						String domainUrl = url.toLowerCase();
						// 这里不做域名转换，如果遇到是自己子域名的不弹窗
						String domain = domainUrl.replaceAll("http://([^/]+)(/(.+)?|$)", "$1");

						// 判断是否在不弹新窗的域名名单中
						if (domain.indexOf("shop.example") > -1) {

							// 将参数扩展的黑名单数组进行一次循环判断
							String[] noWindow = getString(R.string.webview_noWindow).split("\\|");
							for (String item : noWindow) {
								if (domainUrl.indexOf(item) > -1) {
									noWindowFlag = 1;
									break;
								}
							}

						}
						else if (domain.indexOf("qq.com") > -1) {
							noWindowFlag = 1;
						}
						else {
							noWindowFlag = 0;
						}
					}
					else {
						noWindowFlag = 1;
					}

					// 启动新窗口
					if (noWindowFlag == 0) {
						// Each new window is a fresh BaseWebViewActivity, so the same routing
						// applies to links inside it.
						Log.v("Base-WebViewLoad - StartNew : ", url);
						Intent intent = new Intent();
						intent.setClass(BaseWebViewActivity.this, BaseWebViewActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
					}
					else {	// 不启动新窗口，直接加载
						Log.v("Base-WebViewLoad - LoadUrl : ", url);

						// 声明请求来源
						if (url.indexOf("?") > -1) {
							url += "&fromDevice=android_webview";
						}
						else {
							url += "?fromDevice=android_webview";
						}

						view.loadUrl(url);
					}
				}
				// Returning true tells the WebView not to follow the link itself, because one of
				// the branches above has already handled it. A null url is simply dropped.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Swaps the page for the error panel. A tap on the panel, wired in initError,
				// retries the load.
				if (loading != null) {
					loading.setVisibility(View.GONE);
				}
				webview.setVisibility(View.GONE);
				error.setVisibility(View.VISIBLE);
				Log.v("onReceivedError", "onReceivedError");
			}
		});
	}

	/**
	 * 设置返回功能
	 */
	public void setBack() {
		webview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Mirrors nowPageCanGoBack with a key listener on the WebView itself. On the down
				// event of the back key, history is used only when the current URL contains a
				// webview_noBack entry and there is history; otherwise the activity closes.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_BACK)) {

					String url = webview.getUrl();

					String[] noBack = getString(R.string.webview_noBack).split("\\|");
					int noBackFlag = 0;
					if (url != null) {
						for (String item : noBack) {
							if (url.indexOf(item) > -1) {
								noBackFlag = 1;
								break;
							}
						}
					}
					if (noBackFlag == 1 && webview.canGoBack()) {
						webview.goBack();
					}
					else {
						finish();
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * webview 配置状态监听
	 */
	public void setWebViewLoadState() {
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.v("webview loading : ", newProgress + "%");
				loading_process.setProgress(newProgress);
				// The page is shown and the overlay hidden as soon as progress reaches 60 percent,
				// not at 100, so a partly loaded page becomes visible early.
				if (newProgress >= 60) {
					webview.setVisibility(View.VISIBLE);
					if (loading != null) {
						loading.setVisibility(View.GONE);
					}
					Log.v("webview loading : ", "done!s");
				}
			}
		});
	}

	/**
	 * 初始化错误页面点击事件(未连接网络的界面上，点击屏幕执行的操作)
	 */
	public void initError() {
		error = (LinearLayout) findViewById(R.id.error);
		// Retries pageurl, the address this activity was opened with, not whatever page failed.
		// The WebView stays hidden until progress passes 60 again.
		error.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				error.setVisibility(View.GONE);
				if (loading != null) {
					loading.setVisibility(View.VISIBLE);
				}
				webview.setVisibility(View.GONE);
				webview.loadUrl(pageurl);
			}
		});
	}

	/**
	 * 初始化加载界面
	 */
	public void initLoading() {
		loading = (RelativeLayout) findViewById(R.id.loading);
		loading_process = (ProgressBar) findViewById(R.id.loading_process);
	}

	/**
	 * 返回上一层方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key acts, because later repeats have a nonzero
		// repeat count.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (nowPageCanGoBack() == true) {
				webview.goBack();
			}
			else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 判断当前是否能返回上一级
	 */
	public boolean nowPageCanGoBack() {
		// Returns true only when the current URL contains one of the pipe-separated webview_noBack
		// entries and the WebView has history. For a null URL or no match it returns false, and
		// onKeyDown then finishes the activity.
		String url = webview.getUrl();

		String[] noBack = getString(R.string.webview_noBack).split("\\|");
		int noBackFlag = 0;
		if (url != null) {
			for (String item : noBack) {
				if (url.indexOf(item) > -1) {
					noBackFlag = 1;
					break;
				}
			}
		}
		if (noBackFlag == 1 && webview.canGoBack()) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview);

		// initData must run before initWebView, which loads pageurl. initError and initLoading
		// must bind their views before the clients installed by initWebView touch error and
		// loading_process.
		initData();
		initError();
		initLoading();
		initWebView();

		Log.v(TAG, "onCreate");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The action bar's home button closes this screen outright, without stepping back
			// through page history.
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.v(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.v(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.v(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.v(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.v(TAG, "onDestroy");
	}
}
