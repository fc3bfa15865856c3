package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selnenix.core.model.Branch;
import com.norlarex.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import evnelia.com.evnelia.adapter.SelectStoreAdapter;

/**
 * Lists the branches that serve the searched post code, or city and area, a page of LIMIT at a
 * time: scrolling to the end of the list loads the next page. The cuisine filters' result, shown
 * through updateBranches, is not paged.
 */
@SuppressLint("ValidFragment")
public class SelectStoreMoreBranchDialog extends StoreListDialog {
    private static List<SelectStoreMoreBranchDialog> instances = new ArrayList<>();

    private SelectStoreAdapter adapter;
    private boolean isLoadedAll = false;

    public SelectStoreMoreBranchDialog() {
    }

    public SelectStoreMoreBranchDialog(String postCodeSearch, String strCity, String strArea) {
        super(postCodeSearch, strCity, strArea);
    }

    public static List<SelectStoreMoreBranchDialog> getInstances() {
        return instances;
    }

    @Override
    protected void track(boolean open) {
        if (open) instances.add(this); else instances.remove(this);
    }

    @Override
    protected int layoutId() {
        return R.layout.dialog_select_store_more_branch;
    }

    @Override
    protected void bindList(View view) {
        listView = view.findViewById(R.id.list_view);
        ((ListView) listView).setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!isLoading && !isLoadedAll && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    getBranches();
                }
            }
        });
    }

    /**
     * A page shorter than LIMIT is the last one; each page is added to the list.
     */
    @Override
    protected void onBranches(Collection<Branch> branches, boolean isLoadMore) {
        offset += LIMIT;
        isLoadedAll = branches.size() < LIMIT;
        branchesFilters.addAll(branches);
        if (isLoadMore) {
            adapter.notifyDataSetChanged();
        } else {
            showBranches(branchesFilters);
        }
    }

    /**
     * Shows branches pushed from outside (the cuisine filters) in place of the loaded pages.
     */
    @Override
    public void updateBranches(Collection<Branch> branches) {
        isLoadedAll = true;
        showBranches(branches);
    }

    @Override
    protected void setAdapter(Collection<Branch> branches) {
        adapter = new SelectStoreAdapter(activity, branches, activity.company, postCodeSearch, strCity, strArea, activity, (ListView) listView, false);
        ((ListView) listView).setAdapter(adapter);
    }
}
