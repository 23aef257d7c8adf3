/*
 * Fetches the board list with the "getBBSList" command. When the first result entry holds boards,
 * it renders one section per board into ll_com: a header with the board's tag name, a three-column
 * grid of its child tags, and a thin divider. The request starts from onActivityCreated.
 * onResponse hides the loading view whether or not anything was rendered, while a failed request
 * only calls setError.
 */
package jy.DangMaLa.expense;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.expense.bean.Bbs;
import jy.DangMaLa.expense.bean.BbsDoc;
import jy.DangMaLa.find.TagGridLayout;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TopicFragment extends BaseFragment implements Response.Listener<BbsDoc>, Response.ErrorListener {

    /**
     * Vertical container that receives every board section built by loadView.
     */
    private LinearLayout ll_com;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
    }



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_topic;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ll_com=(LinearLayout) mContentView.findViewById(R.id.ll_com);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        request();
    }

    private void request() {
        // The command takes no parameters, so the map is sent empty.
        Map<String, String> params = new HashMap<>();

        Command cmd = new Command("getBBSList", params);
        NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), BbsDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        setError();
    }

    @Override
    public void onResponse(BbsDoc response) {
        // Only the first result entry is used; with no boards, loadView is not called and the
        // screen stays empty.
        if (response != null && response.result != null && response.result.size() > 0) {
            BbsDoc.BbsData data = response.result.get(0);
            List<Bbs> bbslist = data.data;
            if (bbslist != null&& bbslist.size()>0) {
                loadView(bbslist);
            }
        }
        hideLoadingView();
    }

    /**
     * Appends to ll_com without clearing it, so each call adds its sections after any already
     * there; the list must be non-null.
     */
    public void loadView(List<Bbs> bbslist) {

        for (int i=0;i<bbslist.size();i++){
            View viewcom = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_topic_com, null);
            LinearLayout ll_comtag=(LinearLayout) viewcom.findViewById(R.id.ll_comtag);
            TextView tv_tag=(TextView) viewcom.findViewById(R.id.tv_tag);
            tv_tag.setText(bbslist.get(i).tagName);

            // A board without child tags gets only its header, with no grid.
            if (bbslist.get(i).childtags!=null&&bbslist.get(i).childtags.size()>0) {
                TagGridLayout mTagGridLayout = new TagGridLayout(getActivity());
                mTagGridLayout.setColumns(3);
                // The same LayoutParams object is passed for every child tag in this grid.
                TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                for (int j=0;j<bbslist.get(i).childtags.size();j++){
                    View viewitem = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_topic_item, null);
                    LinearLayout ll_background=(LinearLayout) viewitem.findViewById(R.id.ll_background);
                    ll_background.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    TextView tagChildName=(TextView) viewitem.findViewById(R.id.tv_tagchild);
                    tagChildName.setText(bbslist.get(i).childtags.get(j).tagName);
                    View line=viewitem.findViewById(R.id.line);
                    // Separators are hidden when a board has three or fewer child tags, which fit
                    // in one row of the three-column grid: with 2 tags none show, and with 5 every
                    // item keeps its line.
                    if (bbslist.get(i).childtags.size()<=3){
                        line.setVisibility(View.GONE);
                    }
                    mTagGridLayout.addView(viewitem,lp);
                }
                ll_comtag.addView(mTagGridLayout);
            }
            // A 2dp divider in 0xfff5f5f5 follows each section, including the last one.
            View line =new View(getActivity());
            line.setBackgroundColor(0xfff5f5f5);
            ll_com.addView(viewcom);
            ll_com.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(getActivity(), 2)));
        }
    }
}
