/*
 * Shows the branch search results as cards in a RecyclerView on top of StoreListDialog. It
 * supplies the layout, binds the RecyclerView as listView and builds a NewSelectStoreAdapter each
 * time results are shown, while loading, paging state and the empty message stay in the base
 * class.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selnenix.core.model.Branch;
import com.norlarex.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import evnelia.com.evnelia.adapter.NewSelectStoreAdapter;

/**
 * Lists the branches that serve the searched post code, or city and area, as store cards.
 */
@SuppressLint("ValidFragment")
public class NewSelectStoreDialog extends StoreListDialog {
    /**
     * Shared by every instance of this class. onCreate adds each one through track, and both
     * onDestroy and onDetach remove it; the second removal finds nothing.
     */
    private static List<NewSelectStoreDialog> instances = new ArrayList<>();

    public NewSelectStoreDialog() {
    }

    public NewSelectStoreDialog(String postCodeSearch, String strCity, String strArea) {
        super(postCodeSearch, strCity, strArea);
    }

    public static List<NewSelectStoreDialog> getInstances() {
        return instances;
    }

    @Override
    protected void track(boolean open) {
        if (open) instances.add(this); else instances.remove(this);
    }

    @Override
    protected int layoutId() {
        return R.layout.dialog_new_select_store;
    }

    @Override
    protected void bindList(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list_view);
        // A RecyclerView lays out no items without a layout manager; this one stacks the cards
        // vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        listView = recyclerView;
    }

    @Override
    protected void setAdapter(Collection<Branch> branches) {
        ((RecyclerView) listView).setAdapter(new NewSelectStoreAdapter(activity, branches, activity.company, postCodeSearch, strCity, strArea, activity, false));
    }
}
