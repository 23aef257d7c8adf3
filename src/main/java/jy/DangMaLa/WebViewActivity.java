/*
 * A BaseWebViewActivity screen whose initData reads pageurl from the "url" extra.
 */
package jy.DangMaLa;

public class WebViewActivity extends BaseWebViewActivity {
    private String TAG = "WebViewActivity";

    @Override
    public void initData() {
        pageurl = getIntent().getExtras().getString("url");
    }


}
