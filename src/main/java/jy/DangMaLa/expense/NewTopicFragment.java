/*
 * Lists boards loaded from Config and opens a board's topic feed when a row is tapped. The adapter
 * is made once in onCreate, so it outlives the view being torn down and rebuilt. Its rows are
 * filled only while it is still empty.
 */
package jy.DangMaLa.expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.expense.bean.NewBbs;

public class NewTopicFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private NewTopicAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        mListAdapter = new NewTopicAdapter(getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_newtopic;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ListView listview = (ListView) mContentView.findViewById(R.id.list_view);
        listview.setAdapter(mListAdapter);
        listview.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<NewBbs> bbslist = Config.getBBSList(getActivity());
        // Fills only an empty adapter, so a rebuilt view does not append the same boards twice; a
        // null or empty list leaves it empty.
        if (mListAdapter.getCount() == 0 && bbslist != null && bbslist.size() > 0) {
            mListAdapter.addData(bbslist);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Context context = getActivity();
        NewBbs bbs = mListAdapter.getItem(position);

        Bundle bundle = new Bundle();
        // The feed screen receives the board's id and name as extras.
        bundle.putInt("bbs_id", bbs.id);
        bundle.putString("bbs_name", bbs.bbsName);
        Intent intent = new Intent(context, TopicFeedActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
