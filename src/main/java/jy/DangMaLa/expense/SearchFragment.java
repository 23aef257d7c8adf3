/*
 * Lets the user search by typed keyword or by tapping a preset keyword, and either way opens the
 * product list screen. The Enter key in the text field starts a search with the trimmed text.
 * Preset keywords come from Config's buy source info and appear as tappable chips in a flow
 * layout. Both paths send the same two extras: the keyword under searchkey, and a fixed type
 * value.
 */
package jy.DangMaLa.expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.product.ConfigInfo;
import jy.DangMaLa.product.ProductListExperienceActivity;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.FlowLayout;

public class SearchFragment extends BaseFragment {

    private Context context;
    /**
     * Holds the last trimmed text read on Enter; it starts empty.
     */
    private String searchString="";
    private EditText metkeyword;
    private FlowLayout lay_searched;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        // Cached activity that the key listener and the chips read later, so onCreate must run
        // before initView.
        context = getActivity();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        metkeyword= (EditText) mContentView.findViewById(R.id.et_keyword);
        metkeyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                //修改回车键功能
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    searchString = metkeyword.getText().toString().trim();
                    // Blank or whitespace-only input does nothing beyond consuming the key.
                    if(!TextUtils.isEmpty(searchString))
                    {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Closes the soft keyboard before the new screen opens.
                        imm.hideSoftInputFromWindow(metkeyword.getWindowToken(),0);
                        Bundle bundle = new Bundle();
                        bundle.putString("searchkey", searchString);
                        bundle.putString("type", "type");

                        Intent intent = new Intent(context, ProductListExperienceActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                    // Consumes Enter key-down even for empty input, so the field's own Enter
                    // handling does not run.
                    flag = true;
                }
                return flag;
            }
        });

        lay_searched= (FlowLayout) mContentView.findViewById(R.id.lay_searched);
        // A null info, or a null or empty keyword list, leaves the flow layout with no chips.
        final ConfigInfo info = Config.getBuySource(context);
        if (info!=null)
        {
            if(info.searchKey!=null&&info.searchKey.size()>0)
            {
                for (int i=0;i<info.searchKey.size();i++)
                {
                    TextView textView = new TextView(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Margins and padding are given in dp and converted to pixels: 5 dp outside
                    // each chip and 8 dp inside.
                    layoutParams.setMargins(Utils.dp2px(context, 5), Utils.dp2px(context, 5),
                            Utils.dp2px(context, 5), Utils.dp2px(context, 5));

                    textView.setBackgroundResource(R.drawable.backgrand_item_subject);
                    textView.setSingleLine();
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    // A final copy of i for the click listener, which cannot capture the changing
                    // loop variable.
                    final int index=i;
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Bundle bundle = new Bundle();
                            // Reads the keyword from info at click time, using the captured index.
                            bundle.putString("searchkey", info.searchKey.get(index));
                            bundle.putString("type", "type");

                            Intent intent = new Intent(context, ProductListExperienceActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);

                        }
                    });

                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setPadding(Utils.dp2px(context, 8), Utils.dp2px(context, 8),
                            Utils.dp2px(context, 8), Utils.dp2px(context, 8));

                    textView.setLayoutParams(layoutParams);
                    textView.setTextColor(getResources().getColor(R.color.text_light));
                    textView.setText(info.searchKey.get(i));
                    lay_searched.addView(textView);
                }
            }
        }
    }

    /**
     * Only defers to the base class; all setup happens in initView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
