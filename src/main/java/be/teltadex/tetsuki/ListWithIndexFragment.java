/*
 * Fragment that inflates a list layout and copies its three public fields onto the ListView when
 * the view is built: adapter, item-click listener and whether to show the rank index. Callers must
 * set these fields before onCreateView runs, since they are read only there. Setting them later
 * does not change a view that already exists.
 */
package be.teltadex.tetsuki;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public class ListWithIndexFragment extends Fragment {
    public ListAdapter adapter = null ;
    public AdapterView.OnItemClickListener onItemClickListener = null ;
    public boolean indexVisible = false ;
    public ListWithIndexFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.listwithindex, container, false);
        ListView lv = (ListView)v.findViewById(R.id.list);
        if ( adapter != null ) lv.setAdapter(adapter);
        if ( onItemClickListener != null ) lv.setOnItemClickListener(onItemClickListener);
        // When the flag is false, the index view keeps whatever visibility the layout gives it.
        // When true, it is shown and bound to this list.
        if ( indexVisible ) {
            RankIndexView iv = (RankIndexView) v.findViewById(R.id.index);
            iv.setVisibility(View.VISIBLE);
            iv.initForList(lv);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
 }
