/*
 * Shows one product's details, fetched by the product id passed in the launching intent. onCreate
 * reads the extras, wires the views, sets the like/bought bottom bar from the saved user info and
 * posts getProDetail. onResponse hands the first result's product to initView, which fills the
 * page, builds the coupon rows and the price-compare link, and adds the comment and related
 * panels. The like button and bought-removal post commands to the server. After each success,
 * fetchUserInfo reloads and saves the user record and posts a LoginStatusEvent, which this
 * activity receives through EventBus to redraw the bar. The EventBus register in onCreate is
 * paired with unregister in onDestroy.
 */
package jy.DangMaLa.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.LoginStatusEvent;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.account.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.home.view.CircleProgressView;
import jy.DangMaLa.news.ComPriceProductActivity;
import jy.DangMaLa.news.CouponDetailActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own Volley listener for the detail request and as the click listener for the
 * bottom buttons and the comment/relate tabs.
 */
public class ProductDetailsActivity extends BaseActivity implements
		Response.Listener<ProductDetailsDoc>, Response.ErrorListener,
		OnClickListener {

	/**
	 * Intent extra keys: onCreate reads the id as an int and both names as strings, and the
	 * price-compare tap reuses the same literal keys when starting ComPriceProductActivity.
	 */
	public static final String PRODUCT_ID = "product_id";
	public static final String PRODUCT_NAME = "product_name";
	public static final String PRODUCT_BRANDNAME = "product_brandname";

	private LinearLayout mContainer;
	private LinearLayout mLlcontainer;
	private LinearLayout mLlcoupon;
	private TextView mCompareprice;
	private RelativeLayout mRlbijia;
	/**
	 * Product id from the intent; it keys the detail request, the like/bought lookups and every
	 * add/remove command.
	 */
	private int mProductId;
	private CircleProgressView mCircleProgressView;
	private TextView mAddlike;
	private TextView mMarkbought;
	private LinearLayout ll_commentrelate;
	private TextView tv_comment;
	private TextView tv_relate;
	/**
	 * Only initLoginBottom sets these two flags, from the saved user's lists; onClick reads them
	 * to choose between adding and removing.
	 */
	private boolean isLike = false;
	private boolean isMarkbought = false;
	private String mProductName;
	private String mProductBrandName;
	/**
	 * Stays null until a detail response reaches initView; addProduct returns early while it is
	 * null.
	 */
	private Product mProduct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_details);
		App.addActivity(this);
		EventBus.getDefault().register(this);
		// The extras bundle is read without a null check, so the launching intent must carry these
		// keys; an absent PRODUCT_ID makes getInt return 0.
		Bundle args = getIntent().getExtras();
		mProductId = args.getInt(PRODUCT_ID);
		mProductName = args.getString(PRODUCT_NAME);
		mProductBrandName = args.getString(PRODUCT_BRANDNAME);
		setTitle(R.string.product_details);
		mContainer = (LinearLayout) findViewById(R.id.container_view);
		mLlcontainer = (LinearLayout) findViewById(R.id.ll_container);
		mLlcoupon = (LinearLayout) findViewById(R.id.ll_coupon);
		mAddlike = (TextView) findViewById(R.id.add_list);
		mAddlike.setOnClickListener(this);
		mMarkbought = (TextView) findViewById(R.id.mark_bought);
		mMarkbought.setOnClickListener(this);
		ll_commentrelate = (LinearLayout) findViewById(R.id.ll_commentrelate);
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		tv_comment.setOnClickListener(this);
		// The comment tab starts red (selected) and the relate tab white; onClick swaps these
		// colours when a tab is tapped.
		tv_comment.setBackgroundColor(getResources().getColor(
				R.color.text_red));
		tv_relate = (TextView) findViewById(R.id.tv_relate);
		tv_relate.setOnClickListener(this);
		tv_relate.setBackgroundColor(getResources()
				.getColor(R.color.white));
		// The bottom labels are set before the request so they show while the details load;
		// onResponse hides the loading view, and setError runs if the request fails.
		initBottom();
		showLoadingView();
		request();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The screen-view hit carries custom dimension 2 built as Pro_<id>_<brand><name>, e.g. id
		// 12, brand A and name B give Pro_12_AB.
		mTracker.setScreenName("产品详情");
		mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2,"Pro_"+mProductId+"_"+mProductBrandName+mProductName).build());
	}

	/**
	 * Logged-out users always see the plain like and bought labels; logged-in users get labels
	 * chosen from their saved lists.
	 */
	private void initBottom() {
		if (!Config.isLogin(this)) {
			mAddlike.setText(getResources().getString(R.string.like));
			mMarkbought
					.setText(getResources().getString(R.string.markbought));
		} else {
			initLoginBottom();
		}
	}

	/**
	 * Compares the product id as text against each comma-separated entry of the saved liked and
	 * bought lists, e.g. id 12 with liked "5,12,30" matches the second entry and sets isLike. When
	 * the product is in both lists, only the like button shows its cancel label and the bought
	 * button keeps its add label.
	 */
	private void initLoginBottom() {
		UserInfo userInfo = Config.getUserInfo(this);
		isLike = false;
		// An empty list string splits into one empty entry, which never equals a numeric id, so
		// both flags stay false.
		String likedId[] = userInfo.liked.split("\\,");
		for (String id : likedId) {
			if (id.equals(mProductId + "")) {
				isLike = true;
				break;
			}
		}

		isMarkbought = false;
		String boughtId[] = userInfo.bought.split("\\,");
		for (String id : boughtId) {
			if (id.equals(mProductId + "")) {
				isMarkbought = true;
				break;
			}
		}
		if (isLike) {
			mAddlike.setText(getResources().getString(
					R.string.canclelike));
			mMarkbought.setText(getResources().getString(
					R.string.markbought));
		} else {
			if (isMarkbought) {
				mAddlike.setText(getResources().getString(R.string.like));
				mMarkbought.setText(getResources().getString(
						R.string.canclemarkbought));
			} else {
				mAddlike.setText(getResources().getString(R.string.like));
				mMarkbought.setText(getResources().getString(
						R.string.markbought));
			}
		}
	}

	/**
	 * A null user leaves the bar as it is; otherwise initBottom re-reads the state from Config, so
	 * whoever posts the event must save the user first, as fetchUserInfo does.
	 */
	public void onEvent(LoginStatusEvent event) {
		UserInfo userInfo = event.getUserInfo();
		if (userInfo != null) {
			initBottom();
		}
	}

	/**
	 * Gives the same redraw when user info changes elsewhere, with the same null guard.
	 */
	public void onEvent(UserInfoChangeEvent event) {
		UserInfo userInfo = event.getUserInfo();
		if (userInfo != null) {
			initBottom();
		}
	}

	/**
	 * Posts the getProDetail command with the product id; Volley then calls onResponse with a
	 * ProductDetailsDoc, or onErrorResponse on failure.
	 */
	private void request() {
		Map<String, String> params = new HashMap<>();
		params.put("id", String.valueOf(mProductId));
		Command cmd = new Command("getProDetail", params);
		NetworkRequest.getInstance().post("http://shop.example/NewApi",
				Utils.getParams(cmd), ProductDetailsDoc.class, this, this);
	}

	/**
	 * Only the first result element is used. A null response, empty result or null data leaves the
	 * page unfilled but still hides the loading view.
	 */
	@Override
	public void onResponse(ProductDetailsDoc response) {
		if (null != response) {
			if (response.result != null && response.result.size() > 0) {
				ProductDetailsDoc.ProductDetailsData data = response.result
						.get(0);
				if (null != data) {
					initView(data.product);
				}
			}
		}
		hideLoadingView();
	}

	/**
	 * The parameter shadows the field and is stored first, so the compare-price click handler and
	 * addProduct can later read the loaded product.
	 */
	private void initView(Product mProduct) {
		this.mProduct = mProduct;
		String imageUrl = mProduct.icon;
		if (!TextUtils.isEmpty(imageUrl)) {
			NetworkImageView imageView = (NetworkImageView) findViewById(R.id.image_view);
			imageView.setImageUrl(imageUrl, NetworkRequest.getInstance()
					.getImageLoader());
		}

		String name = mProduct.name;
		if (!TextUtils.isEmpty(name)) {
			((TextView) findViewById(R.id.product_name)).setText(name);
		}

		String brandEN = mProduct.brandEN;
		String brand = mProduct.brand;
		// The brand shows as brand/brandEN when an English name exists, e.g. brand X and brandEN Y
		// give X/Y; otherwise brand is shown alone.
		if (!TextUtils.isEmpty(brandEN)) {
			brand = String.format("%s/%s", brand, brandEN);
		}

		((TextView) findViewById(R.id.product_brand)).setText(brand);

		String model = mProduct.model;
		// Without a model, both the title and the value views are hidden, so no empty row is left.
		if (!TextUtils.isEmpty(model)) {
			((TextView) findViewById(R.id.product_mode)).setText(model);
		} else {
			findViewById(R.id.product_mode_title).setVisibility(View.GONE);
			findViewById(R.id.product_mode).setVisibility(View.GONE);
		}

		// A pricedata.shop of 0 shows the no-coupon text with a look link; otherwise the coupon
		// string is formatted from shop and price. The compare-price tap below branches on the
		// same test.
		if (mProduct.pricedata.shop == 0) {
			((TextView) findViewById(R.id.tv_copponnum))
					.setText(getString(R.string.productdetail_nocoupon));
			((TextView) findViewById(R.id.tv_kankan)).setText("去看看 >");
		} else {
			((TextView) findViewById(R.id.tv_copponnum)).setText(getString(
					R.string.productdetail_coupon, mProduct.pricedata.shop,
					mProduct.pricedata.price));
		}
		// Appends one inflated row per discount to mLlcoupon. A tap on a row opens
		// CouponDetailActivity with that discount's fields as extras, with the id converted to
		// text.
		if (mProduct.discounts != null && mProduct.discounts.size() > 0) {
			for (int i = 0; i < mProduct.discounts.size(); i++) {
				View item = LayoutInflater.from(this).inflate(
						R.layout.product_detail_coupon, null, false);
				((TextView) item.findViewById(R.id.tv_title))
						.setText(mProduct.discounts.get(i).title);
				// Captured as a final local so each row's listener keeps its own discount.
				final Discount discount = mProduct.discounts.get(i);
				item.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(ProductDetailsActivity.this,
								CouponDetailActivity.class);
						intent.putExtra("id", discount.id+"");
						intent.putExtra("pricex", discount.price);
						intent.putExtra("title", discount.title);
						intent.putExtra("pic", discount.picUrl);
						intent.putExtra("content", discount.content);
						intent.putExtra("site", discount.site);
						intent.putExtra("gourl", discount.goUrl);
						startActivity(intent);
					}
				});
				mLlcoupon.addView(item);
			}
		}

		mRlbijia = (RelativeLayout) findViewById(R.id.rl_bijia);
		// Applies the same shop test as the coupon text. With no shops, a tap opens a web page for
		// this product's id; otherwise it opens ComPriceProductActivity with the id and names this
		// activity was started with.
		mRlbijia.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mProduct.pricedata.shop == 0) {
					Intent intent = new Intent();
					intent.setClass(ProductDetailsActivity.this,
							MyWebActivity.class);
					intent.putExtra("url",
							"http://shop.example/taobao_jump/" + mProduct.id);
					intent.putExtra("title", "正品比价");
					startActivity(intent);
				} else {
					Intent intent = new Intent(ProductDetailsActivity.this,
							ComPriceProductActivity.class);
					Bundle args = new Bundle();
					args.putInt("product_id",
							mProductId);
					args.putString("product_name",
							mProductName);
					args.putString(
							"product_brandname",
							mProductBrandName);
					intent.putExtras(args);
					startActivity(intent);
				}
			}
		});

		mCircleProgressView = (CircleProgressView) findViewById(R.id.circle_progress_view);
		// The ring gets score cast to int, while the rating text shows the value unconverted
		// followed by a percent sign.
		mCircleProgressView.setPercent((int) mProduct.score, "product");

		((TextView) findViewById(R.id.tv_mamamum)).setText(mProduct.buyCount
				+ "位");
		((TextView) findViewById(R.id.tv_rating)).setText(mProduct.score + "%");

		// Both panels are added here. A tab tap in onClick clears the container and adds back only
		// the chosen one.
		appendCommentView(mProduct.id);
		appendRelateView();
	}

	/**
	 * The like button removes when the product is already liked and adds otherwise. The bought
	 * button removes only when the product is bought and not liked; in every other case it opens
	 * the add screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_comment:
			tv_comment.setBackgroundColor(getResources().getColor(
					R.color.text_red));
			tv_relate.setBackgroundColor(getResources().getColor(
					R.color.white));
			ll_commentrelate.removeAllViews();
			// Uses the intent's id; appendCommentView adds nothing when that id is 0.
			appendCommentView(mProductId);
			break;
		case R.id.tv_relate:
			tv_relate.setBackgroundColor(getResources().getColor(
					R.color.text_red));
			tv_comment.setBackgroundColor(getResources().getColor(
					R.color.white));
			ll_commentrelate.removeAllViews();
			appendRelateView();
			break;
		case R.id.add_list:
			// The analytics event is sent on every tap, before the login check inside the
			// add/remove methods.
			mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("喜欢按钮").build());
			if (isLike) {
				removeLike();
			} else {
				if (isMarkbought) {
					addLike();
				} else {
					addLike();
				}
			}
			break;
		case R.id.mark_bought:
			mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("已买按钮").build());
			if (isLike) {
				addProduct();
			} else {
				if (isMarkbought) {
					removeProduct();
				} else {
					addProduct();
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Needs login; otherwise goLogin runs and nothing is posted. Posts removeBuy with the product
	 * id and saved token. Code 0 in the first result toasts success and calls fetchUserInfo to
	 * refresh the saved lists and labels. A non-zero code shows the server's msg. An empty body,
	 * empty result, bad JSON or network error shows the fail toast.
	 */
	private void removeProduct() {
		if (!Config.isLogin(this)) {
			goLogin();
			return;
		}
		showProgress();
		Map<String, String> params = new HashMap<String, String>();
		params.put("proid", String.valueOf(mProductId));
		params.put("usertoken", Config.getUserToken(this));
		Command cmd = new Command("removeBuy", params);
		Map<String, String> requestParams = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("http://shop.example/NewApi",
				requestParams, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The progress is hidden before any parsing, so every path out of the
						// callback clears it.
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							JSONObject json;
							try {
								json = new JSONObject(response);
								JSONArray jArray = json.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);
									// A missing code reads as -1 and is handled like any other
									// failure, showing msg, or an empty string if msg is absent.
									int code = data.optInt("code", -1);
									if (code == 0) {
										Utils.showToast(
												ProductDetailsActivity.this,
												R.string.buy_remove_success);
										fetchUserInfo();
									} else {
										Utils.showToast(
												ProductDetailsActivity.this,
												data.optString("msg", ""));
									}
								} else {
									Utils.showToast(ProductDetailsActivity.this,
											R.string.buy_remove_fail);
								}
							} catch (JSONException e) {
								Utils.showToast(ProductDetailsActivity.this,
										R.string.buy_remove_fail);
							}
						} else {
							Utils.showToast(ProductDetailsActivity.this,
									R.string.buy_remove_fail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						Utils.showToast(ProductDetailsActivity.this,
								R.string.buy_remove_fail);
					}
				});
	}

	/**
	 * Uses the same login check, request shape and reply handling as removeProduct, but with the
	 * removeLike command and like messages.
	 */
	private void removeLike() {
		if (!Config.isLogin(this)) {
			goLogin();
			return;
		}
		showProgress();
		Map<String, String> params = new HashMap<String, String>();
		params.put("proid", String.valueOf(mProductId));
		params.put("usertoken", Config.getUserToken(this));
		Command cmd = new Command("removeLike", params);
		NetworkRequest.getInstance().post("http://shop.example/NewApi",
				Utils.getParams(cmd), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							JSONObject json;
							try {
								json = new JSONObject(response);
								JSONArray jArray = json.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);
									int code = data.optInt("code", -1);
									if (code == 0) {
										Utils.showToast(
												ProductDetailsActivity.this,
												R.string.like_remove_success);
										fetchUserInfo();
									} else {
										Utils.showToast(
												ProductDetailsActivity.this,
												data.optString("msg", ""));
									}
								} else {
									Utils.showToast(ProductDetailsActivity.this,
											R.string.like_remove_fail);
								}
							} catch (JSONException e) {
								Utils.showToast(ProductDetailsActivity.this,
										R.string.like_remove_fail);
							}
						} else {
							Utils.showToast(ProductDetailsActivity.this,
									R.string.like_remove_fail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						Utils.showToast(ProductDetailsActivity.this,
								R.string.like_remove_fail);
					}
				});
	}

	/**
	 * Uses the same flow as removeLike with the addLike command; success also ends in
	 * fetchUserInfo so the label flips to cancel.
	 */
	private void addLike() {
		if (!Config.isLogin(this)) {
			goLogin();
			return;
		}

		showProgress();
		Map<String, String> params = new HashMap<String, String>();
		params.put("proid", String.valueOf(mProductId));
		params.put("usertoken", Config.getUserToken(this));
		Command cmd = new Command("addLike", params);
		NetworkRequest.getInstance().post("http://shop.example/NewApi",
				Utils.getParams(cmd), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							JSONObject json;
							try {
								json = new JSONObject(response);
								JSONArray jArray = json.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);
									int code = data.optInt("code", -1);
									if (code == 0) {
										Utils.showToast(
												ProductDetailsActivity.this,
												R.string.like_add_success);
										fetchUserInfo();
									} else {
										Utils.showToast(
												ProductDetailsActivity.this,
												data.optString("msg", ""));
									}
								} else {
									Utils.showToast(ProductDetailsActivity.this,
											R.string.like_add_fail);
								}
							} catch (JSONException e) {
								Utils.showToast(ProductDetailsActivity.this,
										R.string.like_add_fail);
							}
						} else {
							Utils.showToast(ProductDetailsActivity.this,
									R.string.like_add_fail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						Utils.showToast(ProductDetailsActivity.this,
								R.string.like_add_fail);
					}
				});
	}

	/**
	 * Only toasts and starts LoginActivity; the tapped action is not retried afterwards.
	 */
	private void goLogin() {
		Utils.showToast(this, R.string.login_first);
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * Posts nothing itself; it opens ProductAddActivity with the id, icon, name and brand, where
	 * brand falls back to brandEN when empty. Before the details load, the tap does nothing.
	 */
	private void addProduct() {
		if (!Config.isLogin(this)) {
			goLogin();
			return;
		}
		if (mProduct == null) {
			return;
		}
		Bundle extras = new Bundle();
		extras.putInt("product_id", mProductId);
		extras.putString("product_image", mProduct.icon);
		String brand = mProduct.brand;
		if (TextUtils.isEmpty(brand)) {
			brand = mProduct.brandEN;
		}

		extras.putString("product_brand", brand);
		extras.putString("product_name", mProduct.name);

		Intent intent = new Intent(this, ProductAddActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * An id of 0 adds no comment panel.
	 */
	private void appendCommentView(int id) {
		if (id != 0) {
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			NewProductCommentView commentView = new NewProductCommentView(this);
			commentView.setProductId(id);
			ll_commentrelate.addView(commentView, lp);
		}
	}

	/**
	 * Always keys the related panel by the intent's id, with no zero check.
	 */
	private void appendRelateView() {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		ProductRelateView relateView = new ProductRelateView(this);
		relateView.setProductId(mProductId);
		ll_commentrelate.addView(relateView, lp);
	}

	/**
	 * Handles failure of the detail request only; each like/bought request has its own error
	 * listener.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		setError();
	}

	/**
	 * The unregister pairs with the register in onCreate, so the bus stops delivering events to
	 * the destroyed activity; popActivityRemove is the counterpart of App.addActivity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		App.popActivityRemove(this);
	}

	/**
	 * Runs only when logged in. On code 0 it parses data into UserInfo, then saves the token, user
	 * id and raw JSON. It then posts LoginStatusEvent so onEvent redraws the bar. A non-zero code,
	 * empty data, bad JSON or network error is ignored and the old labels stay.
	 */
	private void fetchUserInfo() {
		if (Config.isLogin(this)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("usertoken", Config.getUserToken(this));
			Command cmd = new Command("getUserInfo", params);
			Map<String, String> requestParams = Utils.getParams(cmd);
			NetworkRequest.getInstance().post("http://shop.example/NewApi",
					requestParams, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONArray jArray = new JSONObject(response)
											.getJSONArray("result");
									if (jArray != null && jArray.length() > 0) {
										JSONObject data = jArray
												.getJSONObject(0);
										int code = data.optInt("code", -1);
										if (code == 0) {
											String json = data.optString(
													"data", "");
											if (!TextUtils.isEmpty(json)) {
												Gson gson = new GsonBuilder()
														.create();
												UserInfo userInfo = gson
														.fromJson(
																json,
																UserInfo.class);
												String token = Config
														.getUserToken(ProductDetailsActivity.this);
												// A locally saved token wins over the one in the
												// reply; the reply's token is kept only when none is
												// saved.
												if (!TextUtils.isEmpty(token)) {
													userInfo.usertoken = token;
												}
												Config.saveToken(
														ProductDetailsActivity.this,
														userInfo.usertoken);
												Config.saveUserId(
														ProductDetailsActivity.this,
														userInfo.id);
												// Saving must come before the post, because
												// initLoginBottom reads the lists back through
												// Config.getUserInfo.
												Config.saveUserInfo(
														ProductDetailsActivity.this,
														json);
												LoginStatusEvent event = new LoginStatusEvent(
														userInfo);
												EventBus.getDefault().post(event);
											}
										}
									}
								} catch (JSONException e) {
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
		}
	}
}
