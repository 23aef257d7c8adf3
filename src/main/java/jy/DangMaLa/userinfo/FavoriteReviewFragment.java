/*
 * Shows the user's favorited reviews in a pull-to-refresh list and opens the detail screen for a
 * tapped row. request() posts a getFavorites command with type review and the user token, and this
 * fragment itself receives the parsed HotReviewsDoc or the Volley error. The first load starts in
 * onActivityCreated. A swipe refresh empties the adapter and repeats the same request, and both
 * response paths stop the refresh spinner.
 */
package jy.DangMaLa.userinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.tab.HotReviews;
import jy.DangMaLa.tab.HotReviewsDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class FavoriteReviewFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        Response.ErrorListener, Response.Listener<HotReviewsDoc>, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mRefreshLayout;
    private ReviewsAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        // The adapter is built once here rather than in initView, so the same instance and its
        // rows are handed to the list each time the view is set up.
        mListAdapter = new ReviewsAdapter(getActivity());
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) mContentView.findViewById(R.id.review_list_view);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        mRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_reviewfavorite;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        request();
    }

    private void request() {
        showLoadingView();
        Map<String, String> param = new HashMap<String, String>();
        param.put("type", "review");
        param.put("usertoken", Config.getUserToken(getActivity()));
        Command command = new Command("getFavorites", param);
        // The response is parsed into HotReviewsDoc and delivered to this fragment's onResponse or
        // onErrorResponse.
        NetworkRequest.getInstance().post("https://app.example/NewApi", Utils.getParams(command), HotReviewsDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(HotReviewsDoc response) {
        // Only the first element of result is read. A null response, an empty result or an empty
        // list adds nothing, and the loading view and spinner are still cleared below.
        if (response != null && response.result != null && response.result.size() > 0) {
            HotReviewsDoc.HotReviewsData reviewsData = response.result.get(0);
            if (reviewsData != null) {
                List<HotReviews> list = reviewsData.list;
                if (list != null && list.size() > 0) {
                    mListAdapter.addData(list);
                }
            }
        }
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Context context = getActivity();
        HotReviews hotReviews = mListAdapter.getItem(position);
        Bundle bundle = new Bundle();
        // Every row in this list is a review, so the detail screen gets a fixed title and the type
        // review, plus the row's picture.
        bundle.putInt("feed_id", hotReviews.id);
        bundle.putString("feed_title", "点评详情");
        bundle.putString("feed_type", "review");
        bundle.putString("pro_pic", hotReviews.pic);
        Intent intent = new Intent(context, FeedDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        // onResponse never removes rows, so the adapter is emptied here before the new request
        // fills it again.
        mListAdapter.clearData();
        request();
    }
}
