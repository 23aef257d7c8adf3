/*
 * Shows a web page of charts for the signed-in user inside a WebView. onCreate hides the title,
 * and getLayoutId supplies the layout. initView builds the page address from the stored user token
 * and user id, turns on JavaScript and loads the page.
 */
package jy.DangMaLa.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;

@SuppressLint("SetJavaScriptEnabled")
public class ProductAnalyticsFragment extends BaseFragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
    }
    @Override
    protected int getLayoutId(){
        return R.layout.fragment_product_analytics;
    }
    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        WebView webView = (WebView)mContentView.findViewById(R.id.web_view);
        Context context = getActivity();
        String url = "http://app.example/Wap/charts?usertoken=%s&userid=%s";
        // The id is concatenated with an empty string so it is passed as text. Both values are
        // read through Config, using the hosting activity as context.
        url = String.format(url,Config.getUserToken(context),Config.getUserId(context)+"");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

    }
}
