/*
 * Shows one picture full screen without a title bar: the "url" extra is loaded through the shared
 * ImageLoader into a single ImageView, and a tap on it finishes the activity.
 */
package jy.DangMaLa.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.NetworkRequest;

/**
 * Shows the picture at the extra "url" full screen; a tap closes it.
 */
public class ScanImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scanimage);

        ImageView imageView = (ImageView) findViewById(R.id.ivImageShow);
        String url = getIntent().getStringExtra("url");
        // With a missing or empty url nothing is requested, and the view keeps whatever image the
        // layout gives it.
        if (url != null && url.length() > 0) {
            // The placeholder shows while the picture loads and stays if the load fails.
            NetworkRequest.getInstance().getImageLoader().get(url,
                    ImageLoader.getImageListener(imageView, R.drawable.ic_placeholder, R.drawable.ic_placeholder));
        }
        // Only a tap on the image closes the screen; the back key still works as usual.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
