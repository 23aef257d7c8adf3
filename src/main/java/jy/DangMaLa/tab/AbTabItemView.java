/*
 * Builds one tab as a vertical stack: a single-line, centered label, plus an optional icon loaded
 * over the network and placed above the label. The constructor creates the label. init sets the
 * index and text and, when it gets an image URL, creates the icon once and asks the shared Volley
 * ImageLoader to fill it. The remaining setters style the label or the whole tab's background, and
 * getIndex returns the index from the last init.
 */
package jy.DangMaLa.tab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.toolbox.ImageLoader;

public class AbTabItemView extends LinearLayout {
	
    private Context mContext = null;
    private ImageView mImageView = null;
	private int mIndex;
    private TextView mTextView = null;
	
	public AbTabItemView(Context context) {
		this(context, null);
	}
	
	public AbTabItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        mContext = context;

        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mTextView.setFocusable(true);
        // 15dp of padding on each side and 10dp at the bottom, converted to pixels for the current
        // screen.
        mTextView.setPadding(Utils.dp2px(context, 15), 0, Utils.dp2px(context, 15), Utils.dp2px(context, 10));
        mTextView.setSingleLine();
        this.addView(mTextView);
	}
    public void init(int index,String tabText,String tabImageUrl){
        this.mIndex = index;
        mTextView.setText(tabText);
        if(tabImageUrl!=null){
            // The icon is created only on the first call with a URL and inserted at index 0 so it
            // sits above the label; later calls reuse it and just load a new image.
            if(mImageView==null){
                mImageView = new ImageView(mContext);
                this.addView(mImageView, 0);
            }
            // Zero resource ids mean no placeholder image is shown while loading and no error
            // image on failure.
            NetworkRequest.getInstance().getImageLoader().get(tabImageUrl, ImageLoader.getImageListener(mImageView, 0, 0));
        }
    }
    
    /**
     * Leaves in place any icon added by an earlier init call.
     */
    public void init(int index,String tabText){
        this.mIndex = index;
        mTextView.setText(tabText);
    }
	public int getIndex(){
		return this.mIndex;
	}
	public TextView getTextView(){
		return this.mTextView;
	}
	
	/**
	 * 设置Tab文本大小
	 * @param tabTextSize
	 */
	public void setTabTextSize(int tabTextSize){
		mTextView.setTextSize(tabTextSize);
	}
	
	/**
	 * 设置Tab文本颜色
	 * @param tabColor
	 */
	public void setTabTextColor(int tabColor){
		mTextView.setTextColor(tabColor);
	}
	
	/**
	 * 设置Tab背景图片
	 * @param resid
	 */
	@SuppressWarnings("deprecation")
	public void setTabBackgroundResource(int resid){
		this.setBackgroundResource(resid);
	}
	
	
	/**
	 * 设置Tab背景Drawable
	 * @param d
	 */
	@SuppressWarnings("deprecation")
	public void setTabBackgroundDrawable(Drawable d){
		this.setBackgroundDrawable(d);
	}
}
