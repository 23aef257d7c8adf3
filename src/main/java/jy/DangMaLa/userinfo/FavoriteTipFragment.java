/*
 * Lists the user's favorited tips or reviews, chosen by the FAVORITE_TYPE argument, and opens the
 * detail screen for a tapped feed. onCreate reads the type. onActivityCreated shows the loading
 * view and calls request(), which posts a getFavorites command. The parsed FeedDoc or the Volley
 * error comes back to this fragment. The list is loaded only once, and this fragment has no
 * refresh path.
 */
package jy.DangMaLa.userinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import jy.DangMaLa.account.Feed;
import jy.DangMaLa.account.FeedDoc;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.home.FeedAdapter;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class FavoriteTipFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        Response.Listener<FeedDoc>, Response.ErrorListener {
    public static final String FAVORITE_TYPE = "favorite_type";
    public static final int FAVORITE_TYPE_TIP = 111;
    public static final int FAVORITE_TYPE_REVIEW = 222;

    /**
     * Per instance, so each fragment keeps its own kind. A request() uses the value from this
     * instance.
     */
    private int mFavoriteType;
    private FeedAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        mListAdapter = new FeedAdapter(getActivity());
        // getArguments() must be non-null here; the pager in FavoriteListActivity passes a bundle
        // when it creates this fragment.
        mFavoriteType = getArguments().getInt(FAVORITE_TYPE);
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) mContentView.findViewById(R.id.feed_list_view);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_favorite;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingView();
        request();
    }

    private void request() {
        Map<String, String> param = new HashMap<String, String>();
        // Only FAVORITE_TYPE_TIP selects tip. Every other value sends review, including
        // FAVORITE_TYPE_REVIEW and the 0 that getInt returns when the key is absent.
        param.put("type", (mFavoriteType == FAVORITE_TYPE_TIP ? "tip" : "review"));
        param.put("usertoken", Config.getUserToken(getActivity()));
        Command command = new Command("getFavorites", param);
        NetworkRequest.getInstance().post("https://app.example/NewApi", Utils.getParams(command), FeedDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
    }

    @Override
    public void onResponse(FeedDoc response) {
        // Only result[0] is read, and its rows are added only when data is non-empty. The loading
        // view is hidden on every successful response, while the error path calls setError
        // instead.
        if (response != null && response.result != null && response.result.size() > 0) {
            FeedDoc.FeedData feedData = response.result.get(0);
            List<Feed> feedList = feedData.data;
            if (feedList != null && feedList.size() > 0) {
                mListAdapter.addData(feedList);
            }
        }
        hideLoadingView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Context context = getActivity();
        Feed feed = mListAdapter.getItem(position);
        Bundle bundle = new Bundle();
        // Unlike the review list, the title and type come from each feed rather than from fixed
        // strings.
        bundle.putInt("feed_id", feed.id);
        bundle.putString("feed_title", feed.title);
        bundle.putString("feed_type", feed.type);
        Intent intent = new Intent(context, FeedDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
