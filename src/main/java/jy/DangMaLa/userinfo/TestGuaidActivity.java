/*
 * Shows the guide layout and sends both of its buttons through one click handler, which either
 * starts the test or just closes.
 */
package jy.DangMaLa.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jy.DangMaLa.R;

/**
 * Guide card inviting the user to the stock test: the button opens StockTestActivity, the close
 * mark just closes the card.
 */
public class TestGuaidActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testguaid);
        findViewById(R.id.iv_btn).setOnClickListener(this);
        findViewById(R.id.iv_del).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_btn:
                startActivity(new Intent(this, StockTestActivity.class));
                // Finishing after starting the test takes the card off the back stack, so leaving
                // the test does not show it again.
                finish();
                break;
            case R.id.iv_del:
                finish();
                break;
            default:
                break;
        }
    }
}
