/*
 * Shows the subject guide: a keyword search box, a flow of hot search keywords, and a list of
 * subject classes, each with a two-column grid of subjects. The search box, each keyword chip,
 * each class's more link and each subject cell start another screen with their own extras. Search
 * and keyword chips both open ProductListExperienceActivity with a searchkey. All content comes
 * from lists that Config returns at creation; the only network loads here are the subject images.
 */
package jy.DangMaLa.tab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.find.Subject;
import jy.DangMaLa.find.SubjectTag;
import jy.DangMaLa.find.TagGridLayout;
import jy.DangMaLa.product.ConfigInfo;
import jy.DangMaLa.product.ProductListExperienceActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.FlowLayout;
import jy.DangMaLa.view.RoundAngleImageView;
import com.android.volley.toolbox.ImageLoader;

public class SubjectActivity extends BaseActivity {

	private LinearLayout ll_container;
	private FlowLayout lay_searched;
	private EditText metkeyword;
	/**
	 * Holds the last trimmed text submitted from the search box.
	 */
	private String searchString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subject);
		ll_container = (LinearLayout) findViewById(R.id.ll_container);
		metkeyword = (EditText) findViewById(R.id.et_keyword);//搜索框
		metkeyword.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter is handled; its key-up and every other key return
				// false and reach the EditText as usual.
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {// 修改回车键功能
					searchString = metkeyword.getText().toString().trim();
					
					// Blank or whitespace-only input launches nothing, yet the Enter press is
					// still consumed by the return true below.
					if(!TextUtils.isEmpty(searchString)){
						
						// Hides the soft keyboard attached to the search box's window before the
						// result screen starts.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);    
						imm.hideSoftInputFromWindow(metkeyword.getWindowToken(), 0); 
						
						Bundle bundle = new Bundle();
						bundle.putString("searchkey", searchString);
						bundle.putString("type", "type");
						Intent intent = new Intent(SubjectActivity.this, ProductListExperienceActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
	
						// Focus is cleared from the search box after every launch, here and in
						// each click handler below.
						metkeyword.clearFocus();
					}
					return true;
				} else {
					return false;
				}
			}
		});
		
		lay_searched = (FlowLayout) findViewById(R.id.lay_searched);
		// 标题
		setTitle("囤货指南");
		// 热门搜索词
		final ConfigInfo info = Config.getBuySource(this);
		// Keyword chips are built only when the config holds at least one search key.
		if (info != null && info.searchKey != null && info.searchKey.size() > 0) {
			
			for (int i = 0; i < info.searchKey.size(); i++) {
				TextView textView = new TextView(this);
				textView.setText(info.searchKey.get(i));
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Each chip gets 5dp margins on every side, so two neighbouring chips end up 10dp
				// apart.
				lp.setMargins(Utils.dp2px(this, 5), Utils.dp2px(this, 5), Utils.dp2px(this, 5), Utils.dp2px(this, 5));
				
				textView.setBackgroundResource(R.drawable.backgrand_item_subject);
				textView.setSingleLine();
				textView.setGravity(Gravity.CENTER_VERTICAL);
				// The loop index is copied into a final local, so each click listener reads its
				// own keyword.
				final int index = i;
				textView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Bundle bundle = new Bundle();
						bundle.putString("searchkey", info.searchKey.get(index));
						bundle.putString("type", "type");
						Intent intent = new Intent(SubjectActivity.this, ProductListExperienceActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
	
						metkeyword.clearFocus();
					}
				});
				// A long keyword is cut to one line with a trailing ellipsis.
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setPadding(Utils.dp2px(this, 8), Utils.dp2px(this, 8), Utils.dp2px(this, 8), Utils.dp2px(this, 8));
				textView.setLayoutParams(lp);
				textView.setTextColor(getResources().getColor(R.color.text_light));
				lay_searched.addView(textView);
			}
		}
		setupView();
	}

	private void setupView() {
		// Each SubjectTag becomes one inflated section, added to ll_container in list order.
		final ArrayList<SubjectTag> list = Config.getSubjectList(this);
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				View view = LayoutInflater.from(this).inflate(R.layout.activity_subject_item, null);
				TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
				final TagGridLayout tags_view = (TagGridLayout) view.findViewById(R.id.tags_view);
				View moreText = view.findViewById(R.id.tv_more);
				final int index = i;
				// The more link opens SubjectMoreSceneActivity with this class's id and name,
				// passed as the classid and name extras that screen reads.
				moreText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Bundle bundle = new Bundle();
						bundle.putInt("classid",list.get(index).id);
						bundle.putString("name",list.get(index).className);
						Intent intent = new Intent(SubjectActivity.this,
								SubjectMoreSceneActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						metkeyword.clearFocus();
					}
				});
				tv_name.setText(list.get(i).className);
				tags_view.setColumns(2);
				// A class with no subjects still shows its name and its more link.
				if (list.get(i).subjects != null && list.get(i).subjects.size() > 0) {
					for (int j = 0; j < list.get(i).subjects.size(); j++) {
						final Subject subject = list.get(i).subjects.get(j);
						View tagsView = LayoutInflater.from(this).inflate(
								R.layout.activity_subject_item_bac, null);
						tagsView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								
								Bundle bundle = new Bundle();
								bundle.putInt("subjectid",subject.id);
								bundle.putString("name",subject.name);
								Intent intent = new Intent(SubjectActivity.this,
										SubjectSceneActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
								metkeyword.clearFocus();
							}
						});
						TextView text = (TextView) tagsView.findViewById(R.id.text);
						RoundAngleImageView imagew = (RoundAngleImageView) tagsView
								.findViewById(R.id.image_view);
						// Volley's listener is given 0 for both the default and the error image,
						// so it sets no placeholder while loading or after a failure.
						NetworkRequest.getInstance().getImageLoader()
								.get(subject.pic, ImageLoader.getImageListener(imagew, 0, 0));
						text.setText(subject.name);
						
						text.setGravity(Gravity.CENTER);
						text.setSingleLine(true);
						text.setEllipsize(TextUtils.TruncateAt.END);
						int dp = Utils.dp2px(this, 10);
						TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						// Right and bottom margins of 10dp space the cells apart without adding
						// space on the left or top edge.
						lp.setMargins(0, 0, dp, dp);
						tags_view.addView(tagsView, lp);
					}
				}

				ll_container.addView(view);
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("囤货攻略-全部专题");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

}
