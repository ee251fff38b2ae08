package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A BaseFragment that shows a list, in the manner of a ListFragment: its default view is a frame
 * holding a ListView with id android.R.id.list (a subclass's own view must hold one too).
 */
public class BaseListFragment extends BaseFragment {
    private ListAdapter adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        ListView list = new ListView(inflater.getContext());
        // onViewCreated looks up this id, so a subclass's own view must carry a ListView with it
        // too.
        list.setId(android.R.id.list);
        frame.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A view that is itself a ListView is used directly; otherwise, without an
        // android.R.id.list child, the next line throws NullPointerException.
        listView = view instanceof ListView ? (ListView) view : (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener((parent, row, position, id) -> onListItemClick(listView, row, position, id));
        // An adapter set before the view existed is attached now.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        // super is called last, so bindViews runs with listView and its adapter already in place.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // With listView cleared, setListAdapter only stores the adapter until a new view is
        // created.
        listView = null;
        super.onDestroyView();
    }

    /** Called when a row of the list is clicked. */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public ListView getListView() {
        return listView;
    }

    public ListAdapter getListAdapter() {
        return adapter;
    }

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }
}
