/*
 * Shows the branch search results in a plain ListView on top of StoreListDialog. It supplies the
 * layout, binds the ListView as listView and builds a new SelectStoreAdapter each time results are
 * shown.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ListView;

import com.selnenix.core.model.Branch;
import com.norlarex.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import evnelia.com.evnelia.adapter.SelectStoreAdapter;

/**
 * Lists the branches that serve the searched post code, or city and area, in a list view.
 */
@SuppressLint("ValidFragment")
public class SelectStoreDialog extends StoreListDialog {
    /**
     * Holds the open instances of this class only, apart from the other store lists' lists; track
     * fills and empties it.
     */
    private static List<SelectStoreDialog> instances = new ArrayList<>();

    public SelectStoreDialog() {
    }

    public SelectStoreDialog(String postCodeSearch, String strCity, String strArea) {
        super(postCodeSearch, strCity, strArea);
    }

    public static List<SelectStoreDialog> getInstances() {
        return instances;
    }

    @Override
    protected void track(boolean open) {
        if (open) instances.add(this); else instances.remove(this);
    }

    @Override
    protected int layoutId() {
        return R.layout.dialog_select_store;
    }

    @Override
    protected void bindList(View view) {
        // Stored as a plain View. setAdapter casts it, so list_view in dialog_select_store must be
        // a ListView.
        listView = view.findViewById(R.id.list_view);
    }

    @Override
    protected void setAdapter(Collection<Branch> branches) {
        ((ListView) listView).setAdapter(new SelectStoreAdapter(activity, branches, activity.company, postCodeSearch, strCity, strArea, activity, (ListView) listView, false));
    }
}
