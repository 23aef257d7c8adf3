/*
 * Builds an editor for a forum post as a vertical stack of blocks: text blocks, image blocks and a
 * temporary insert chooser. Six parallel lists describe the stack by index: the block views,
 * upload keys, local file paths, upload result flags, in-progress flags and the HTML fragments
 * that make up the post. Every insert or removal has to touch all six lists at the same index, and
 * then traversalView rebuilds the screen and retags each clickable child with its position. Image
 * uploads report back by key through the ImageUploadActivity callbacks. Save and commit both
 * refuse to post while an upload is running or has failed, and otherwise join the fragments into
 * the post body.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jy.DangMaLa.App;
import jy.DangMaLa.Config;
import jy.DangMaLa.ImageUploadActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.Reward;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.expense.TopicLablePopup;
import jy.DangMaLa.expense.bean.NewBbs;
import jy.DangMaLa.find.OnTagSelectedListener;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.FitImageView;
import jy.DangMaLa.view.ImagePushUpDialog;
import jy.DangMaLa.view.MyToast;
import jy.DangMaLa.view.TextPushUpDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPostEditActivity extends ImageUploadActivity implements
		Response.Listener<String>, Response.ErrorListener,
		OnTagSelectedListener, OnClickListener {

	/**
	 * Keys for the Intent extras that onCreate reads to prefill the editor.
	 */
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String SRCTXT = "srctxt";
	public static final String INFO_TYPE = "infotype";
	public static final String BBSID = "bbsid";
	public static final String SRCID = "srcid";
	/**
	 * Existing post body as HTML-like text, with segments separated by "<split />"; onCreate
	 * parses it into blocks.
	 */
	private String mSrctxt;
	private TopicLablePopup selectDialog;
	public int type;
	public int srcid;
	public int id;
	/**
	 * HTML fragment for each block, kept at the same index as list. Text blocks hold text plus
	 * "<split />"; image blocks hold an img tag plus "<split />" only after a successful upload,
	 * and "" before that.
	 */
	public  List<String> listContent = new ArrayList<String>();
	private String title;
	private Timer timer;
	private LinearLayout mContainer;
	private int mBbsId = 0;
	private String mBbsName;
	private Reward reward;
	/**
	 * Request code for adding a new text block at indexTag; REQUEST_CODE_TEXT instead replaces the
	 * text of the block at indexTag.
	 */
	public static final int REQUEST_CODE_EDIT_TEXT = 233;// 进入富文本文本编辑页面
	public static final int REQUEST_CODE_TEXT = 244;// 进入富文本文本编辑页面
	/**
	 * Result passed back to the caller after a successful save or commit.
	 */
	public static final int RESULT_CODE_CAOGAO = 122;// 保存草稿
	/**
	 * Block views in display order, identified by their root type: LinearLayout for text,
	 * RelativeLayout for images and FrameLayout for the insert chooser.
	 */
	public List<View> list = new ArrayList<View>();
	/**
	 * Upload key for each block ("" for blocks with no upload). The upload callbacks use it to
	 * find the block's index.
	 */
	public List<String> tagList = new ArrayList<String>();
	public List<String> filePathList = new ArrayList<String>();
	/**
	 * "true" after a successful upload, "false" after a failed one, "" otherwise; any "false"
	 * blocks saving.
	 */
	public List<String> isSuccess = new ArrayList<String>();
	/**
	 * "true" while an image is uploading; any "true" blocks saving.
	 */
	public List<String> uping = new ArrayList<String>();
	/**
	 * Running position counter used only inside traversalView.
	 */
	private int index = 0;
	/**
	 * Index of the block the user last acted on. It is consumed later by setPreview and
	 * onActivityResult, which run after the user picks an image or text.
	 */
	public int indexTag = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypost_edit);
		App.addActivity(this);
		setTitle("原创/晒物投稿");

		mContainer = (LinearLayout) findViewById(R.id.container_view);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			type = bundle.getInt(INFO_TYPE);
			srcid = bundle.getInt(SRCID);
			mSrctxt = bundle.getString(SRCTXT);
			title = bundle.getString(TITLE);
			id = bundle.getInt(ID);
			mBbsId = bundle.getInt(BBSID);
			// Finds the board with the given id in the locally stored board list so its name can
			// be shown; if none matches, mBbsName stays null and the label keeps its layout text.
			List<NewBbs> bbsLlist = Config.getBBSList(this);
			if(bbsLlist!=null&&bbsLlist.size()>0){
				for (int i = 0; i < bbsLlist.size(); i++) {
					if(bbsLlist.get(i).id==mBbsId){
						mBbsName = bbsLlist.get(i).bbsName;
						((TextView)findViewById(R.id.label)).setText(mBbsName);
						break;
					}
				}
			}
			// The board selector row appears only for type 1 with no source id.
			if (type == 1 && srcid == 0) {
				findViewById(R.id.ll_top).setVisibility(View.VISIBLE);
				
			} else {
				findViewById(R.id.ll_top).setVisibility(View.GONE);
			}
		}
		String split = "<split />";
		if (mSrctxt != null) {
			// Undoes the "\n" to "<br />" conversion that the save methods perform, so the text
			// blocks show real line breaks.
			mSrctxt = mSrctxt.replace("<br>", "");
			mSrctxt = mSrctxt.replace("<br />", "\n");
			String[] str = mSrctxt.split(split);
			for (String string : str) {
				
				// Only whole segments of the form <img ... /> become image blocks; any other
				// segment, including an empty one, becomes a text block.
				if (string.startsWith("<img") && string.endsWith("/>")) {
					int s = string.indexOf("src=");
					int e = string.indexOf("class");
					String string1 = (String) string.subSequence(s + 5, e - 2);
					list.add(myImageview(string1));
					tagList.add("");
					filePathList.add("");
					isSuccess.add("");
					uping.add("");
					// Rewrites the fragment in a standard img form with the class postimg,
					// whatever attributes the source had.
					listContent.add(String.format("%s" + split,
							"<img src=\"" + string1 + "\" class=\"postimg\" />"));
				}else{
					list.add(myTextView(string));
					tagList.add("");
					filePathList.add("");
					isSuccess.add("");
					uping.add("");	
					listContent.add(string+split);
				}
			}

		} else {
			// With no existing body, starts with one empty text block that shows a hint.
			list.add(myTextView("", "请输入文字内容"));
			tagList.add("");
			filePathList.add("");
			isSuccess.add("");
			uping.add("");
			listContent.add("");
		}
		if (title != null) {
			((EditText) findViewById(R.id.edit_title)).setText(title);
		}
		// Trailing block with an empty hint; myTextView hides its text view, so only the add icon
		// at the end of the stack shows.
		list.add(myTextView("", ""));
		tagList.add("");
		filePathList.add("");
		isSuccess.add("");
		uping.add("");
		listContent.add("");
		traversalView();
	
	}
	/**
	 * Rebuilds the container from list and stores each block's index as the tag on its clickable
	 * children. onClick reads those tags, and the upload callbacks reach the block at index i as
	 * container child i, so this must run after every change to list.
	 */
	public void traversalView() {
		mContainer.removeAllViews();
		index = 0;
		// If only the trailing add block is left (for example, after every block was deleted), a
		// hinted empty text block goes in front so there is still somewhere to type.
		if (list.size() == 1) {
			list.add(0, myTextView("", "请输入文字内容"));
			tagList.add(0, "");
			filePathList.add(0, "");
			isSuccess.add(0, "");
			uping.add(0, "");
			listContent.add(0, "");
		}
		for (View view : list) {
			if (view instanceof LinearLayout) {
				view.findViewById(R.id.llimageid).setTag(index);
				view.findViewById(R.id.lltextid).setTag(index);
			}
			if (view instanceof FrameLayout) {
				view.findViewById(R.id.iv_delete).setTag(index);
				view.findViewById(R.id.ll_tvtext).setTag(index);
				view.findViewById(R.id.ll_tvteimage).setTag(index);
			}
			if (view instanceof RelativeLayout) {
			
					view.findViewById(R.id.reimageid).setTag(index);
					view.findViewById(R.id.reimageaddid).setTag(index);
					// Image blocks loaded from a URL have no retry/delete overlay, so those ids
					// are tagged only when present.
					if(view.findViewById(R.id.te_again)!=null&&view.findViewById(R.id.tv_delete)!=null){
						view.findViewById(R.id.te_again).setTag(index);
						view.findViewById(R.id.tv_delete).setTag(index);
					}
			}
			
			mContainer.addView(view);
			index++;
		}
		
	}

	/**
	 * Inflates the insert chooser, whose buttons add text, add an image or close the chooser. All
	 * three clicks go to onClick.
	 */
	private View myEditView() {
		View mLlinsert = getLayoutInflater().inflate(
				R.layout.activity_post_edit_insert, mContainer, false);
		mLlinsert.findViewById(R.id.iv_delete).setOnClickListener(this);
		mLlinsert.findViewById(R.id.ll_tvtext).setOnClickListener(this);
		mLlinsert.findViewById(R.id.ll_tvteimage).setOnClickListener(this);
		return mLlinsert;
	}

	/**
	 * Text block with a hint. An empty hint hides the text box and leaves only the add icon above
	 * it. That is how the trailing end block is made.
	 */
	private View myTextView(String str, String s) {
		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpll.topMargin = dp2px(6);
		LinearLayout mContainer = new LinearLayout(this);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		int padding = dp2px(10);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView textView = Utils.generateTextView(this, str, getResources()
				.getColor(R.color.main_text_color), 15);
		textView.setMinHeight(dp2px(100));
		textView.setBackgroundResource(R.drawable.rect_bkg);
		textView.setPadding(padding, padding, padding, padding);
		textView.setId(R.id.lltextid);
		textView.setOnClickListener(this);
		textView.setHint(s);
		textView.setHintTextColor(getResources().getColor(
				R.color.light_text_color));
		if (TextUtils.isEmpty(s)) {
			textView.setVisibility(View.GONE);
		}
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lps.gravity = Gravity.CENTER_HORIZONTAL;
		lps.bottomMargin = dp2px(6);
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.edit_add);
		imageView.setPadding(padding, padding, padding, padding);
		imageView.setId(R.id.llimageid);
		imageView.setOnClickListener(this);
		mContainer.addView(imageView, lps);
		mContainer.addView(textView, lp);
		ll.addView(mContainer, lpll);
		return ll;
	}

	/**
	 * Text block that always shows its text box, used for parsed and newly entered text.
	 */
	private View myTextView(String str) {
		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpll.topMargin = dp2px(6);
		LinearLayout mContainer = new LinearLayout(this);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		int padding = dp2px(10);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView textView = Utils.generateTextView(this, str, getResources()
				.getColor(R.color.main_text_color), 15);
		textView.setMinHeight(dp2px(100));
		textView.setBackgroundResource(R.drawable.rect_bkg);
		textView.setPadding(padding, padding, padding, padding);
		textView.setId(R.id.lltextid);
		textView.setOnClickListener(this);
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lps.gravity = Gravity.CENTER_HORIZONTAL;
		lps.bottomMargin = dp2px(6);
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.edit_add);
		imageView.setPadding(padding, padding, padding, padding);
		imageView.setId(R.id.llimageid);
		imageView.setOnClickListener(this);
		mContainer.addView(imageView, lps);
		mContainer.addView(textView, lp);
		ll.addView(mContainer, lpll);
		return ll;
	}
	/**
	 * Image block for a local file that is being uploaded. Upload callbacks reach parts of it by
	 * child position, so the addView order matters: the RelativeLayout's child 0 is the
	 * LinearLayout and child 1 is the status TextView; the LinearLayout's child 1 is the
	 * FrameLayout, and that frame's child 1 is the hidden retry/delete overlay.
	 */
	private View myImageview(int height,String filePath,int width) {
		RelativeLayout ll = new RelativeLayout(this);
		RelativeLayout.LayoutParams lpll = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpll.topMargin = dp2px(6);
		LinearLayout mContainer = new LinearLayout(this);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		mContainer.setId(R.id.ll);
		int padding = dp2px(10);
		RelativeLayout.LayoutParams flll = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, padding * 2 + height);
		FrameLayout fl = new FrameLayout(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, padding * 2 + height);
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.WHITE);
		imageView.setPadding(padding, padding, padding, padding);
		imageView.setId(R.id.reimageid);
		imageView.setOnClickListener(this);
		Utils.setPreview(filePath, imageView, width);
		FrameLayout.LayoutParams dllp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, height);
		View dialog = getLayoutInflater().inflate(
				R.layout.mypost_image, this.mContainer, false);
		dialog.setVisibility(View.GONE);
		dialog.findViewById(R.id.te_again).setOnClickListener(this);
		dialog.findViewById(R.id.tv_delete).setOnClickListener(this);

		dllp.gravity = Gravity.CENTER;
		dllp.rightMargin = padding;
		dllp.leftMargin = padding;
		fl.addView(imageView, lp);
		fl.addView(dialog, dllp);
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lps.bottomMargin = dp2px(6);
		lps.gravity = Gravity.CENTER_HORIZONTAL;
		ImageView imageViewAdd = new ImageView(this);
		imageViewAdd.setBackgroundResource(R.drawable.edit_add);
		imageViewAdd.setId(R.id.reimageaddid);
		imageViewAdd.setOnClickListener(this);
		RelativeLayout.LayoutParams lplls = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the status text over the bottom of the image column (id R.id.ll), 10dp above its
		// bottom edge.
		lplls.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ll);
		lplls.bottomMargin = dp2px(10);
		TextView tv = Utils.generateTextView(this,
				"", getResources().getColor(R.color.white),
				15);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, dp2px(10), 0, dp2px(10));
		mContainer.addView(imageViewAdd, lps);
		mContainer.addView(fl, flll);
		ll.addView(mContainer, lpll);
		ll.addView(tv, lplls);
		return ll;
	}
	/**
	 * Image block for an image already on the server. Volley's ImageLoader fills it in, with 0 for
	 * both the default and the error image. It has no status text or overlay.
	 */
	private View myImageview(String url) {
		RelativeLayout ll = new RelativeLayout(this);
		RelativeLayout.LayoutParams lpll = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpll.topMargin = dp2px(6);
		LinearLayout mContainer = new LinearLayout(this);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		int padding = dp2px(10);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		FitImageView imageView = new FitImageView(this);
		imageView.setBackgroundColor(Color.WHITE);
		imageView.setPadding(padding, padding, padding, padding);
		imageView.setId(R.id.reimageid);
		imageView.setOnClickListener(this);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setLayoutParams(lp);
	
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lps.bottomMargin = dp2px(6);
		lps.gravity = Gravity.CENTER_HORIZONTAL;
		ImageView imageViewAdd = new ImageView(this);
		imageViewAdd.setBackgroundResource(R.drawable.edit_add);
		imageViewAdd.setId(R.id.reimageaddid);
		imageViewAdd.setOnClickListener(this);
		
		NetworkRequest.getInstance().getImageLoader()
		.get(url, ImageLoader.getImageListener(
				imageView, 0, 0));
		mContainer.addView(imageViewAdd, lps);
		mContainer.addView(imageView);
		ll.addView(mContainer, lpll);
		return ll;
	}

	/**
	 * Toggles the board picker popup under the selector row, creating it on first use.
	 */
	public void TopClicked(View v) {
		if (selectDialog == null) {
			selectDialog = new TopicLablePopup(MyPostEditActivity.this, this);
			selectDialog.showAsDropDown(findViewById(R.id.ll_top));
		} else {
			if (!selectDialog.isShowing()) {
				 selectDialog
						.showAsDropDown(findViewById(R.id.ll_top));
			} else {
				selectDialog.dismiss();
			}
		}
	}

	@Override
	public void onTagSelected(int type, int id, String name) {
		 // Only the id is stored; the picked board is sent as bbsid when saving.
		 mBbsId = id;
		 ((TextView)findViewById(R.id.label)).setText(name);
	}

	/**
	 * Saves the post with action "save". Its result is handled by the anonymous listeners below,
	 * not by the activity's onResponse.
	 */
	public void onSaveButtonClicked(View v) {
		StringBuilder mBuilder = new StringBuilder();
		// No saving while any image is still uploading.
		for (int i = 0; i < uping.size(); i++) {
			if ("true".equals(uping.get(i))) {
				Utils.showToast(MyPostEditActivity.this, "您还有图片正在上传中，请稍后提交 ...");
				return;
			}
		}
		// Counts failed uploads so the message can say how many images need a retry.
		int fc=0;
		for (int i = 0; i < isSuccess.size(); i++) {
			if ("false".equals(isSuccess.get(i))) {
				fc++;
			}
		}
		if(fc>0){
			Utils.showToast(MyPostEditActivity.this, "您的帖子中有"+fc+"张照片上传失败，请重试上传");
			return;
		}
		
		String title = ((EditText) findViewById(R.id.edit_title)).getText()
				.toString();
		
		if (TextUtils.isEmpty(title)) {
			Utils.showToast(this, R.string.title_input_tip);
			return;
		}
		for (String string : listContent) {
			mBuilder.append(string);
		}
		// Joins all block fragments and turns newlines into <br /> tags, reversing what onCreate
		// did on load. Uploading images add "", so a post containing only images still uploading
		// would be empty; that case is stopped earlier.
		String content = mBuilder.toString().replace("\n", "<br />");
		if (TextUtils.isEmpty(content)) {
			Utils.showToast(this, R.string.content_empty_tip);
			return;
		}

		showProgress(getString(R.string.loading));

		Map<String, String> params = new HashMap<String, String>();
		params.put("title", title);
		// An id of 0 means no existing post and is sent as an empty string.
		params.put("id", id == 0 ? "" : String.valueOf(id));
		params.put("bbsid", String.valueOf(mBbsId));
		params.put("txt", content);
		params.put("action", "save");
		params.put("proids", "");
		params.put("usertoken", Config.getUserToken(this));
		params.put("type", String.valueOf(type));
		params.put("srcid", String.valueOf(srcid));

		Command cmd = new Command("manageTip", params);
		Map<String, String> requestParams = Utils.getParams(cmd);

		NetworkRequest.getInstance().post("https://api.example/NewApi", requestParams,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jObj = new JSONObject(response);
								// Expects {"result":[{"code":...,"msg":...}]}; only the first
								// element is read, and a missing code counts as -1, which is a
								// failure.
								JSONArray jArray = jObj.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);
									int code = data.optInt("code", -1);
									String msg = data
											.optString(
													"msg",
													getString(R.string.post_save_fail));
									if (code == 0) {
										Utils.showToast(
												MyPostEditActivity.this,
												R.string.post_save_success);
										PostSuccessEvent info = new PostSuccessEvent();
										
										EventBus.getDefault().post(info);
										// Tells the caller the post was saved, then closes the
										// editor.
										setResult(RESULT_CODE_CAOGAO);
										finish();
									} else {
										Utils.showToast(MyPostEditActivity.this,
												msg);
									}
								} else {
									Utils.showToast(MyPostEditActivity.this,
											R.string.post_save_fail);
								}
							} catch (JSONException e) {
								Utils.showToast(MyPostEditActivity.this,
										R.string.post_save_fail);
							}
						} else {
							Utils.showToast(MyPostEditActivity.this,
									R.string.post_save_fail);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						Utils.showToast(MyPostEditActivity.this,
								R.string.post_save_fail);
					}
				});
	}

	/**
	 * Publishes the post with action "add". It makes the same checks and sends the same parameters
	 * as onSaveButtonClicked, but this activity receives the reply through onResponse and
	 * onErrorResponse.
	 */
	public void onCommitButtonClicked(View v) {
		StringBuilder mBuilder = new StringBuilder();
		for (int i = 0; i < uping.size(); i++) {
			if ("true".equals(uping.get(i))) {
				Utils.showToast(this, "您还有图片正在上传中，请稍后提交 ...");
				return;
			}
		}
		int fc=0;
		for (int i = 0; i < isSuccess.size(); i++) {
			if ("false".equals(isSuccess.get(i))) {
				fc++;
			}
		}
		if(fc>0){
			Utils.showToast(this, "您的帖子中有"+fc+"张照片上传失败，请重试上传");
			return;
		}
		String title = ((EditText) findViewById(R.id.edit_title)).getText()
				.toString();
		if (TextUtils.isEmpty(title)) {
			Utils.showToast(this, R.string.title_input_tip);
			return;
		}
		for (String string : listContent) {
			mBuilder.append(string);
		}
		String content = mBuilder.toString().replace("\n", "<br />");
		if (TextUtils.isEmpty(content)) {
			Utils.showToast(this, R.string.content_empty_tip);
			return;
		}

		showProgress(getString(R.string.loading));

		Map<String, String> params = new HashMap<String, String>();
		params.put("title", title);
		params.put("id", id == 0 ? "" : String.valueOf(id));
		params.put("bbsid", String.valueOf(mBbsId));
		params.put("txt", content);
		params.put("action", "add");
		params.put("proids", "");
		params.put("usertoken", Config.getUserToken(this));
		params.put("type", String.valueOf(type));
		params.put("srcid", String.valueOf(srcid));

		Command cmd = new Command("manageTip", params);
		Map<String, String> requestParams = Utils.getParams(cmd);

		NetworkRequest.getInstance().post("https://api.example/NewApi", requestParams,
				this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideProgress();
		Utils.showToast(this, R.string.post_commit_fail);
	}

	@Override
	public void onResponse(String response) {
		hideProgress();
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jObj = new JSONObject(response);
				JSONArray jArray = jObj.getJSONArray("result");
				if (jArray != null && jArray.length() > 0) {
					JSONObject data = jArray.getJSONObject(0);
					int code = data.optInt("code", -1);
					String msg = data.optString("msg",
							getString(R.string.post_commit_fail));
					// A reward object is read even when code is not 0, but it is shown only on
					// success.
					String rewardJsonStr = data.optString("reward", "");
					if (!TextUtils.isEmpty(rewardJsonStr)) {
						Gson gson = new GsonBuilder().create();
						reward = gson.fromJson(rewardJsonStr, Reward.class);
					}

					if (code == 0) {
						Utils.showToast(this, R.string.post_commit_success);
						// The reward popup appears only when the reward has coins, points or an
						// info line, for example score 5 and coin 0 gives "积分+5，金币+0".
						if (reward != null && (reward.coin != 0 || reward.score != 0
								|| !TextUtils.isEmpty(reward.info))) {

							if (!TextUtils.isEmpty(reward.info)) {
								MyToast.createToastConfig()
										.ToastShow(
												MyPostEditActivity.this,
												(ViewGroup) findViewById(R.id.toast_layout_root),
												"积分+" + reward.score + "，金币+"
														+ reward.coin,
												reward.info);
							} else {
								MyToast.createToastConfig().ToastShow(
										MyPostEditActivity.this,
										(ViewGroup) findViewById(R.id.toast_layout_root),
										"积分+" + reward.score + "，金币+"
												+ reward.coin);
							}
						}
						PostSuccessEvent info = new PostSuccessEvent();
						EventBus.getDefault().post(info);
						setResult(RESULT_CODE_CAOGAO);
						finish();
					} else {
						Utils.showToast(this, msg);
					}
				} else {
					Utils.showToast(this, R.string.post_commit_fail);
				}
			} catch (JSONException e) {
				Utils.showToast(this, R.string.post_commit_fail);
			}
		} else {
			Utils.showToast(this, R.string.post_commit_fail);
		}
	}
	@Override
	protected void setPreview(String filePath, String key) {
		if (!TextUtils.isEmpty(filePath)) {
			// The new image's upload is recorded as not cancelled.
			this.isCancelled.put(key, false);
			// inJustDecodeBounds reads only the image size, without decoding pixels.
			Options option = new Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, option);
			// Sizes the preview to the screen width minus 10dp on each side and keeps the aspect
			// ratio. On a 1080px screen at density 3 the width is 1020; a 3000x4000 image then
			// gets height 4000*1020/3000 = 1360.
			int width = getResources().getDisplayMetrics().widthPixels
					- dp2px(10) * 2;
			int height = (int) (option.outHeight * width * 1.0F / option.outWidth);
			list.add(indexTag, myImageview(height, filePath, width));
			tagList.add(indexTag, key);
			filePathList.add(indexTag, filePath);
			isSuccess.add(indexTag, "");
			uping.add(indexTag, "true");
			listContent.add(indexTag, "");
			
			// The insert chooser that started this, now pushed to indexTag+1, is removed from all
			// six lists, and the block after it gets its add icon back. onClick hid that icon when
			// it opened the chooser.
			if (list.size() != indexTag + 2&&list.get(indexTag + 1) instanceof FrameLayout) {
				list.remove(indexTag + 1);
				tagList.remove(indexTag + 1);
				filePathList.remove(indexTag + 1);
				isSuccess.remove(indexTag + 1);
				uping.remove(indexTag + 1);
				listContent.remove(indexTag + 1);
				if (list.get(indexTag + 1) instanceof LinearLayout) {
					list.get(indexTag + 1).findViewById(R.id.llimageid)
							.setVisibility(View.VISIBLE);
				} else if (list.get(indexTag + 1) instanceof RelativeLayout) {
					
					list.get(indexTag + 1).findViewById(R.id.reimageaddid)
					.setVisibility(View.VISIBLE);
				}
			} 
			traversalView();
		}
	}


	/**
	 * 添加替换文字
	 *
	 */
	public void onTextButtonClicked(View v) {
		Intent intent = new Intent(this, InfoEditActivity.class);
		startActivityForResult(intent, REQUEST_CODE_EDIT_TEXT);
	}

	/**
	 * 添加替换图片
	 * 
	 */
	public void onImageButtonClicked(View v) {
		pickImage();
	}

	@Override
	protected void onUploadSuccess(String key) {
		if (!TextUtils.isEmpty(key)) {
			String imgurl = Utils.getImageUrl(key,
					2);
			for (int i = 0; i < tagList.size(); i++) {
				if (key.equals(tagList.get(i))) {
					listContent.remove(i);
					listContent.add(i,String.format("%s" + "<split />",
							"<img src=\"" + imgurl + "\" class=\"postimg\" />"));
					isSuccess.remove(i);
					isSuccess.add(i, "true");
					uping.remove(i);
					uping.add(i, "false");
				}
			}
		}

	}

	@Override
	protected void onUploadFail(String key) {
		// Marks every block with the failed key as failed with no fragment. It also hides the
		// progress text and shows the retry/delete overlay, which are found by child position as
		// built in myImageview.
		for (int i = 0; i < tagList.size(); i++) {
			if (key.equals(tagList.get(i))) {
				RelativeLayout view = (RelativeLayout) mContainer
						.getChildAt(i);
				if(view != null){
				final TextView tv = (TextView) view.getChildAt(1);
				LinearLayout llview = (LinearLayout) view.getChildAt(0);
				FrameLayout fl = (FrameLayout) llview.getChildAt(1);
				final View di = fl.getChildAt(1);
				// The view changes are posted to the UI thread, because these upload callbacks may
				// arrive on another thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tv.setVisibility(View.GONE);
						di.setVisibility(View.VISIBLE);
					}
				});
				}
				listContent.remove(i);
				listContent.add(i,"");
				isSuccess.remove(i);
				isSuccess.add(i, "false");
				uping.remove(i);
				uping.add(i, "false");
			}
		}

	}

	@Override
	protected void onUploadProgress(String key, final double percent) {
		for (int i = 0; i < tagList.size(); i++) {
			if (key.equals(tagList.get(i))) {
				RelativeLayout view = (RelativeLayout) mContainer
						.getChildAt(i);
				if(view != null){
				final TextView tv = (TextView) view.getChildAt(1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tv.setBackgroundColor(getResources().getColor(
								R.color.transparentblack));
						tv.setText("图片上传中" + (int) (percent * 100.0) + "%");
					}
				});
				// On completion the status text switches to a success message and becomes
				// invisible 3000 ms later, through a Timer task posted back to the UI thread.
				if (percent == 1) {
					tv.setText("图片上传成功");
					timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() { // UI thread
								@Override
								public void run() {
									tv.setVisibility(View.INVISIBLE);
								}
							});
						}
					};
					timer.schedule(task, 3000);
					}
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// New text from the editor goes in as a new block at indexTag, replacing the insert
		// chooser in the same way setPreview does. A missing or empty text changes nothing.
		if (requestCode == REQUEST_CODE_EDIT_TEXT
				&& resultCode == InfoEditActivity.RESULT_CODE_EDIT_TEXT) {
			if (intent == null) {
				return;
			}
			String text = intent
					.getStringExtra("text");
			if (text != null && !TextUtils.isEmpty(text)) {
				list.add(indexTag, myTextView(text));
				tagList.add(indexTag, "");
				filePathList.add(indexTag, "");
				isSuccess.add(indexTag, "");
				uping.add(indexTag, "");
				listContent.add(indexTag,text+ "<split />");
				if (list.size() != indexTag + 2&&list.get(indexTag + 1) instanceof FrameLayout) {
					list.remove(indexTag + 1);
					tagList.remove(indexTag + 1);
					filePathList.remove(indexTag + 1);
					isSuccess.remove(indexTag + 1);
					uping.remove(indexTag + 1);
					listContent.remove(indexTag + 1);
					if (list.get(indexTag + 1) instanceof LinearLayout) {
						list.get(indexTag + 1).findViewById(R.id.llimageid)
								.setVisibility(View.VISIBLE);
					} else if (list.get(indexTag + 1) instanceof RelativeLayout) {
						list.get(indexTag + 1).findViewById(R.id.reimageaddid)
						.setVisibility(View.VISIBLE);
					}
				}
				traversalView();
			}

		}
		// Edited text replaces the text of the existing block at indexTag, both on screen and in
		// its fragment.
		if (requestCode == REQUEST_CODE_TEXT
				&& resultCode == InfoEditActivity.RESULT_CODE_EDIT_TEXT) {
			if (intent == null) {
				return;
			}
			String text = intent
					.getStringExtra("text");
			if (text != null && !TextUtils.isEmpty(text)) {

				TextView tv = (TextView) list.get(indexTag).findViewById(
						R.id.lltextid);
				tv.setText(text);
				listContent.remove(indexTag);
				listContent.add(indexTag,text+ "<split />");
				traversalView();
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens an insert chooser in front of the block whose add icon was tapped. That block
		// moves to tag+1 and its add icon is hidden until the chooser is used or closed.
		case R.id.llimageid:
			list.add((Integer) v.getTag(), myEditView());
			tagList.add((Integer) v.getTag(), "");
			filePathList.add((Integer) v.getTag(), "");
			isSuccess.add((Integer) v.getTag(), "");
			uping.add((Integer) v.getTag(), "");
			listContent.add((Integer) v.getTag(), "");
			 list.get((Integer) v.getTag()+1).findViewById(R.id.llimageid).setVisibility(View.GONE);
			traversalView();
			
			break;
		case R.id.lltextid:
			// Tapping text that has content opens the text dialog. Tapping an empty text block
			// opens the editor in replace mode.
			indexTag = (Integer) v.getTag();
			String str = ((TextView) v).getText().toString();
			if (!TextUtils.isEmpty(str)) {
				TextPushUpDialog dialog = new TextPushUpDialog(this, str
						);
				dialog.show();
			} else {
				Intent intent = new Intent(this, InfoEditActivity.class);
				startActivityForResult(intent, REQUEST_CODE_TEXT);
			}
			break;
		case R.id.reimageaddid:
			list.add((Integer) v.getTag(), myEditView());
			tagList.add((Integer) v.getTag(), "");
			filePathList.add((Integer) v.getTag(), "");
			isSuccess.add((Integer) v.getTag(), "");
			uping.add((Integer) v.getTag(), "");
			listContent.add((Integer) v.getTag(), "");
			list.get((Integer) v.getTag()+1).findViewById(R.id.reimageaddid).setVisibility(View.GONE);
			traversalView();
			
			break;
		case R.id.reimageid:
			indexTag = (Integer) v.getTag();
			 ImagePushUpDialog imdialog = new ImagePushUpDialog(this);
			 imdialog.show();
			break;
		// Stores the chooser's index so onActivityResult can put the new text there.
		case R.id.ll_tvtext: {
			indexTag = (Integer) v.getTag();
			Intent intent = new Intent(this, InfoEditActivity.class);
			startActivityForResult(intent, REQUEST_CODE_EDIT_TEXT);
			break;
		}
		// Stores the chooser's index so setPreview can put the picked image there.
		case R.id.ll_tvteimage:
			indexTag = (Integer) v.getTag();
			pickImage();
			break;
		// Closes the chooser and gives its add icon back to the block that has now moved into its
		// index.
		case R.id.iv_delete:
			indexTag = (Integer) v.getTag();
			list.remove(indexTag);
			tagList.remove(indexTag);
			filePathList.remove(indexTag);
			isSuccess.remove(indexTag);
			uping.remove(indexTag);
			listContent.remove(indexTag);
			if(list.get(indexTag) instanceof LinearLayout){
				list.get(indexTag).findViewById(R.id.llimageid)
						.setVisibility(View.VISIBLE);
			}else if(list.get(indexTag) instanceof RelativeLayout){
				list.get(indexTag).findViewById(R.id.reimageaddid)
				.setVisibility(View.VISIBLE);
			}
			traversalView();
			break;
		// Removes the failed image block and sends its saved file path back through uploadPicture
		// to upload again.
		case R.id.te_again:
			indexTag = (Integer) v.getTag();
			String st =filePathList.get(indexTag);
			list.remove(indexTag);
			tagList.remove(indexTag);
			filePathList.remove(indexTag);
			isSuccess.remove(indexTag);
			uping.remove(indexTag);
			listContent.remove(indexTag);
			uploadPicture(st);
			break;
		// Removes an image block, whatever its upload state, from all six lists.
		case R.id.tv_delete:
			indexTag = (Integer) v.getTag();
			list.remove(indexTag);
			tagList.remove(indexTag);
			filePathList.remove(indexTag);
			isSuccess.remove(indexTag);
			uping.remove(indexTag);
			listContent.remove(indexTag);
			traversalView();
			break;

		default:
			break;
		}

	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
		// Removes this activity from the App list, which onCreate added it to.
		App.popActivityRemove(this);
    }
}
