/*
 * Builds an address form from the company's address field rules and hands its values, as
 * AddressFields, to a subclass to save. onCreateView makes one EditText for each displayed rule
 * other than city and area. It also shows the city and area labels when those rules exist, and
 * looks up the starting city's id among the activity's cities. setCity and setArea are called from
 * outside the form to refresh the labels; choosing a city clears the area. On save, checkValidate
 * runs first, and getAddressFields builds the fields only if every check passes.
 */
package evnelia.com.evnelia.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Area;
import com.selnenix.core.model.City;
import com.selnenix.core.rule.AddressFieldRule;
import com.google.gson.Gson;
import com.norlarex.R;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import evnelia.com.evnelia.activity.MainActivity;

/**
 * The address form of AddNewAddressDialog and EditAddressDialog: a text field for each displayed
 * address field rule of the company, the city and area (rules named "city" and "area") chosen from
 * their lists through ChooseCityAreaListener. Fields without a rule, such as the coordinates, keep
 * the value the form started from.
 */
public abstract class AddressFormDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set in onCreateView and read by subclasses, so it is null before the view is created.
     */
    protected MainActivity activity;
    private ImageView imgBack;
    private TextView tvTitle, tvCity, tvArea;
    private LinearLayout lnFields;
    private Button btnSave;
    /**
     * Keyed by each rule's field name as written. LinkedHashMap keeps the rules' order, which
     * checkValidate relies on to find the first field.
     */
    private Map<String, EditText> editTexts = new LinkedHashMap<>();
    /**
     * An empty string means nothing is chosen: showCityArea and checkValidate test for "", not
     * null.
     */
    private String city = "", area = "";
    /**
     * Set only when a city is picked or the starting city matches a loaded one; the area picker
     * cannot open without it.
     */
    private Integer cityId;

    /** The title of the form. */
    protected abstract int getTitle();

    /** The fields the form starts from. */
    protected abstract Collection<AddressField> getInitialFields();

    /** Saves the address with the fields of the form. */
    protected abstract void saveAddress(Collection<AddressField> addressFields);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() returns null when the fragment is shown embedded and not as a dialog.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires a MainActivity host, because company, cities and customer are read
        // from it.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_address, container, false);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvCity = (TextView) view.findViewById(R.id.tv_city);
        tvArea = (TextView) view.findViewById(R.id.tv_area);
        lnFields = (LinearLayout) view.findViewById(R.id.ln_fields);
        btnSave = (Button) view.findViewById(R.id.btn_save);

        tvTitle.setText(getTitle());
        for (AddressFieldRule rule : activity.company.getAddressFieldRules()) {
            String name = rule.getFieldName();
            // getInitialFields is called once per rule here and again in getAddressFields, so it
            // must give the same fields on every call.
            String value = getValue(getInitialFields(), name);
            if (value == null) {
                value = "";
            }
            // City and area are tested before isDisplay, so their labels show even for a rule
            // marked not to display, and they never get a text field.
            if (name.equalsIgnoreCase("city")) {
                city = value;
                tvCity.setVisibility(View.VISIBLE);
            } else if (name.equalsIgnoreCase("area")) {
                area = value;
                tvArea.setVisibility(View.VISIBLE);
            } else if (rule.isDisplay()) {
                EditText editText = new EditText(activity);
                // "addressLine1" is shown as "Address line 1".
                String hint = name.replaceAll("([a-z])([A-Z0-9])", "$1 $2").toLowerCase();
                editText.setHint(hint.substring(0, 1).toUpperCase() + hint.substring(1));
                editText.setText(value);
                lnFields.addView(editText);
                editTexts.put(name, editText);
            }
        }
        // An address being edited finds its city among the cities already loaded.
        for (City c : activity.cities) {
            if (c.getCity() != null && c.getCity().equalsIgnoreCase(city)) {
                cityId = c.getId();
            }
        }
        showCityArea();

        imgBack.setOnClickListener(this);
        tvCity.setOnClickListener(this);
        tvArea.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        return view;
    }

    /**
     * Clears the area, because areas are listed per city, and stores the id the area picker needs.
     */
    public void setCity(City city) {
        this.city = city.getCity();
        this.cityId = city.getId();
        this.area = "";
        showCityArea();
    }

    /**
     * Leaves the city and cityId unchanged.
     */
    public void setArea(Area area) {
        this.area = area.getArea();
        showCityArea();
    }

    private void showCityArea() {
        // city and area must not be null here. A City or Area whose name is null would make equals
        // throw.
        tvCity.setText(city.equals("") ? getString(R.string.address_form_select_city) : city);
        tvArea.setText(area.equals("") ? getString(R.string.select_area) : area);
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == tvCity) {
            new SelectCityDialog(true).show(activity.getSupportFragmentManager(), "");
        } else if (view == tvArea) {
            // Without a city id no area list can be asked for, so the user is told to pick a city
            // first.
            if (cityId == null) {
                Toast.makeText(activity, getString(R.string.city_required), Toast.LENGTH_LONG).show();
            } else {
                new SelectAreaDialog(cityId, true).show(activity.getSupportFragmentManager(), "");
            }
        } else if (view == btnSave) {
            // The first failed check shows one toast and stops, and nothing is saved.
            if (checkValidate()) {
                saveAddress(getAddressFields());
            }
        }
    }

    /**
     * The first text field and the post code are required, and so are the city and area when the
     * company's addresses have them.
     */
    private boolean checkValidate() {
        // first is true only for the first entry in rule order. For example, with rules
        // addressLine1, postCode and town, an empty addressLine1 or postCode fails, while an empty
        // town passes.
        boolean first = true;
        for (Map.Entry<String, EditText> entry : editTexts.entrySet()) {
            boolean isPostCode = entry.getKey().equalsIgnoreCase("postcode") || entry.getKey().equalsIgnoreCase("zipcode");
            // The text is trimmed, so text made only of spaces counts as empty.
            if ((first || isPostCode) && entry.getValue().getText().toString().trim().equals("")) {
                Toast.makeText(activity, getString(isPostCode ? R.string.postcode_required : R.string.address_form_required), Toast.LENGTH_LONG).show();
                return false;
            }
            first = false;
        }
        // The label is visible only when the company has a city rule, as set in onCreateView; the
        // same holds for area below.
        if (tvCity.getVisibility() == View.VISIBLE && city.equals("")) {
            Toast.makeText(activity, getString(R.string.city_required), Toast.LENGTH_LONG).show();
            return false;
        }
        if (tvArea.getVisibility() == View.VISIBLE && area.equals("")) {
            Toast.makeText(activity, getString(R.string.area_required), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * One field for each rule of the company, in the rules' order, then the starting fields that
     * no rule names.
     */
    private Collection<AddressField> getAddressFields() {
        Collection<AddressField> addressFields = new LinkedList<>();
        for (AddressFieldRule rule : activity.company.getAddressFieldRules()) {
            String name = rule.getFieldName();
            // The starting value stays for a rule that is neither city, area nor a text field,
            // that is, a hidden rule. It may be null, which newField turns into "".
            String value = getValue(getInitialFields(), name);
            if (name.equalsIgnoreCase("city")) {
                value = city;
            } else if (name.equalsIgnoreCase("area")) {
                value = area;
            } else if (editTexts.containsKey(name)) {
                // The keys come from the same rule names, so containsKey matches exactly, with
                // case counting.
                value = editTexts.get(name).getText().toString().trim();
            }
            addressFields.add(newField(name, value));
        }
        // Starting fields that no rule names, compared ignoring case, are added at the end; this
        // is how coordinates outlive the form.
        for (AddressField field : getInitialFields()) {
            if (getValue(addressFields, field.getFieldName()) == null) {
                addressFields.add(newField(field.getFieldName(), field.getFieldValue()));
            }
        }
        return addressFields;
    }

    /** The value of the field of that name (in any case), or null when there is none. */
    private static String getValue(Collection<AddressField> fields, String name) {
        for (AddressField field : fields) {
            if (field.getFieldName().equalsIgnoreCase(name)) {
                // A field that exists but has a null value gives "", so null is returned only when
                // no field has that name.
                return field.getFieldValue() == null ? "" : field.getFieldValue();
            }
        }
        return null;
    }

    /**
     * Never stores a null value: null becomes "".
     */
    protected static AddressField newField(String name, String value) {
        AddressField field = new AddressField();
        field.setFieldName(name);
        field.setFieldValue(value == null ? "" : value);
        return field;
    }

    /** Keeps the stored copy of the customer in line with its addresses. */
    protected void saveSharedPreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("customer", new Gson().toJson(activity.customer));
        // commit writes at once, on the calling thread, which here is the main thread.
        editor.commit();
    }
}
