/*
 * Lets the user edit a single piece of text and hands it back to the caller. The starting text
 * comes from the "text" extra. Tapping the right title-bar view returns the edited text under the
 * same key with result code RESULT_CODE_EDIT_TEXT and closes the screen. Empty input only shows a
 * hint, and the screen stays open.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

public class InfoEditActivity extends BaseActivity {
    /**
     * Result code that callers check in onActivityResult before reading the "text" extra.
     */
    public static final int RESULT_CODE_EDIT_TEXT = 212;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.activity_info_edit);

        setTitle(R.string.insert_text);
        setRightViewText(R.string.edit_finish);

        // Without extras the field starts empty, as it does for a fresh entry.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String text = bundle.getString("text");
            ((EditText) findViewById(R.id.edit_text)).setText(text);
        }
    }

    @Override
    public void onRightViewClicked(View v) {
        String text = ((EditText) findViewById(R.id.edit_text)).getText().toString();
        // An empty string never reaches the caller: the hint toast is shown and the activity stays
        // open.
        if (TextUtils.isEmpty(text)) {
            Utils.showToast(this, R.string.text_input_tip);
        } else {
            Intent intent = new Intent();
            intent.putExtra("text", text);
            setResult(RESULT_CODE_EDIT_TEXT, intent);
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with App.addActivity in onCreate, so the activity leaves App's list when it is
        // destroyed.
        App.popActivityRemove(this);
    }
    
}
