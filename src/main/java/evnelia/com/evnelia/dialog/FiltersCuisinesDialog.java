/*
 * Collects the distinct cuisine types across a set of branches into a checkbox list where the user
 * picks some cuisines or "all". It then asks the branch service for branches serving the picked
 * names and hands a non-empty result to the shared FiltersCuisinesListener instance before
 * closing. onCreateView runs init to bind views and then getCuisines to build the list. The
 * previous selection is read from and written back to listPosition and selectedCuisineNames on the
 * MainActivity host, whose city and area also narrow the query. Branches come through the
 * constructor and survive recreation as JSON in the saved state.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.evnelia.util.Constants;
import com.norlarex.R;

import java.util.Collection;
import java.util.LinkedList;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.CuisinesAdapter;
import evnelia.com.evnelia.listener.FiltersCuisinesListener;
import evnelia.com.evnelia.util.Util;

@SuppressLint("ValidFragment")
public class FiltersCuisinesDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private ImageView imgBack;
    private Button btnApply;
    private LinearLayout lnContainer;
    private FrameLayout frTitle;
    private ListView listView;
    private CuisinesAdapter cuisinesAdapter;
    /**
     * Holds one entry per distinct cuisine id, in first-seen order; getCuisines adds to it.
     */
    private Collection<CuisineType> cuisineTypes = new LinkedList<>();
    private Collection<Branch> branches;
    private ProgressDialog mProgressBar;
    private CheckBox ckAll;

    public FiltersCuisinesDialog() {
    }

    /**
     * Branches are passed only through the constructor and are kept in the saved state, so a
     * system-recreated instance has them too.
     */
    public FiltersCuisinesDialog(Collection<Branch> branches) {
        this.branches = branches;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        if (branches == null && savedInstanceState != null) {
            // The TypeToken keeps the generic element type that erasure would lose, so Gson
            // rebuilds a LinkedList of Branch.
            branches = new Gson().fromJson(savedInstanceState.getString("branches"), new TypeToken<LinkedList<Branch>>() {}.getType());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("branches", new Gson().toJson(branches));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.from(activity).inflate(R.layout.dialog_filters_cuisines, container, false);
        // init must run first, because getCuisines needs listView and ckAll to build the adapter.
        init(view);
        getCuisines();
        return view;
    }

    private void getCuisines() {
        CuisineType cuisineType = new CuisineType();
        cuisineType.setName("All Cuisines");
        cuisineType.setNumber(1);
        // The first entry for each id gets number 1, and each later branch listing the same id
        // adds 1 to the listed entry. For example, branch A with Pizza and Sushi and branch B with
        // Pizza give Pizza 2 and Sushi 1. branches must be non-null, and the ids must be non-null
        // for equals.
        for (Branch branch : branches) {
            for (CuisineType cuisineType2 : branch.getCuisineTypes()) {
                boolean alreadyListed = false;
                // Resets the number on the branch's own cuisine object, which may be the one
                // already listed when branches share objects.
                cuisineType2.setNumber(1);
                if (cuisineTypes.isEmpty()) {
                    cuisineTypes.add(cuisineType2);
                } else {
                    for (CuisineType cuisineType1 : this.cuisineTypes) {
                        // Compared by id with equals rather than by reference, since each branch
                        // may carry its own object for the same cuisine.
                        if (cuisineType1.getId().equals(cuisineType2.getId())) {
                            cuisineType1.setNumber(cuisineType1.getNumber() + 1);
                            alreadyListed = true;
                        }
                    }
                    if (!alreadyListed) {
                        cuisineType2.setNumber(1);
                        cuisineTypes.add(cuisineType2);
                    }
                }
            }
        }

        // The activity's listPosition and selectedCuisineNames carry the earlier selection into the
        // adapter, so checkboxes are restored when the dialog is reopened.
        cuisinesAdapter = new CuisinesAdapter(activity, cuisineTypes, ckAll, activity.listPosition, activity.selectedCuisineNames);
        listView.setAdapter(cuisinesAdapter);
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        listView = (ListView) view.findViewById(R.id.list_view);
        btnApply = (Button) view.findViewById(R.id.btn_apply);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        lnContainer = (LinearLayout) view.findViewById(R.id.ln_container);
        ckAll = (CheckBox) view.findViewById(R.id.checkboxAll);

        imgBack.setOnClickListener(this);
        btnApply.setOnClickListener(this);
        lnContainer.setOnClickListener(this);

        // Checking "all" unticks every row checkbox that is currently attached as a child of the
        // list; rows not on screen are not touched here.
        ckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ckAll.isChecked()) {
                    ckAll.setChecked(true);
                    CheckBox checkBox = (CheckBox) listView.findViewById(R.id.checkbox);
                    for (int j = 0; j < listView.getChildCount(); j++) {
                        CheckBox checkBox2 = (CheckBox) listView.getChildAt(j).findViewById(R.id.checkbox);
                        if (checkBox2.isChecked()) {
                            checkBox2.setChecked(false);
                        }
                    }
                } else ckAll.setChecked(false);
            }
        });

        if ("XIONGMAO".equals("FERAS SWEETS")) {
            Util.overrideFonts(activity, view);
        }

        if ("XIONGMAO".equals("MERGELLINA")) {
            Util.overrideFontsBodoni(activity, view);
        }

        if ("XIONGMAO".equals("MELANZANA")) {
            Util.overrideFontsBaskerville(activity, view);
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the container row goes through performClick, so it runs the same "all" listener
        // as tapping the checkbox.
        if (view == imgBack) {
            dismiss();
        } else if (view == lnContainer) {
            ckAll.performClick();
        } else if (view == btnApply) {

            // The progress dialog stays up until getBranches gets a reply.
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
            mProgressBar.show();

            // With "all" checked, the selection is built from every cuisine index. The stored
            // selection is then reset to empty lists.
            if (ckAll.isChecked()) {
                Collection<Integer> listValue = new LinkedList<>();
                CheckBox checkBox = (CheckBox) listView.findViewById(R.id.checkbox);
                int j = listView.getFirstVisiblePosition();
                for (int i = 0; i < cuisineTypes.size(); i++) {
                    listValue.add(i);
                }
                StringBuffer stringBuffer;
                CuisineType cuisineType;
                stringBuffer = new StringBuffer();
                stringBuffer.append("");
                // Joins names with commas, with no comma before the first; for example, Pizza and
                // Sushi give "Pizza,Sushi".
                for (Integer i : listValue) {
                    cuisineType = (CuisineType) cuisineTypes.toArray()[i];
                    if (i != listValue.toArray()[0]) {
                        stringBuffer.append("," + cuisineType.getName());
                    } else stringBuffer.append(cuisineType.getName());
                }

                // The name string is already built, so clearing the stored selection afterward
                // does not change the request.
                getBranches(stringBuffer.toString());
                activity.listPosition = new LinkedList<>();
                activity.selectedCuisineNames = new LinkedList<>();
            } else {
                // Child index i plus the first visible position j gives the position in
                // cuisineTypes.
                Collection<Integer> listValue = new LinkedList<>();
                CheckBox checkBox = (CheckBox) listView.findViewById(R.id.checkbox);
                int j = listView.getFirstVisiblePosition();
                // For example, with first visible position 3 and child 2 checked, cuisine index 5
                // is added.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    checkBox = (CheckBox) listView.getChildAt(i).findViewById(R.id.checkbox);
                    if (checkBox.isChecked()) {
                        System.out.println("AAAA: " + i);
                        listValue.add(j + i);
                    }
                }
                StringBuffer stringBuffer;
                CuisineType cuisineType;
                stringBuffer = new StringBuffer();
                stringBuffer.append("");
                for (Integer i : listValue) {
                    cuisineType = (CuisineType) cuisineTypes.toArray()[i];
                    if (i != listValue.toArray()[0]) {
                        stringBuffer.append("," + cuisineType.getName());
                    } else stringBuffer.append(cuisineType.getName());
                    // selectedCuisineNames is appended to rather than replaced, so names from earlier
                    // Apply presses can pile up in it.
                    activity.selectedCuisineNames.add(cuisineType.getName());
                }

                getBranches(stringBuffer.toString());
                // The stored positions are replaced with only this press's indexes.
                activity.listPosition = listValue;
            }
        }
    }

    /**
     * Queries by the company id constant, the comma-joined names, and the activity's city and
     * area, sending "" for either when it is unset.
     */
    private void getBranches(final String cuisines) {
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.getBranchesWithCuisines(Constants.COMPANY_ID, cuisines, activity.city != null ? activity.city.getCity() : "", activity.area != null ? activity.area.getArea() : "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // Null means the request threw. An empty result keeps the dialog open with a
                // message so the user can change the choice, and a non-empty result is passed on
                // before dismissing.
                if (branches != null) {
                    if (branches.size() > 0) {
                        FiltersCuisinesListener.getIntance().updateBranches(branches);
                        mProgressBar.cancel();
                        dismiss();
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.no_restaurant_for_cuisines), Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
