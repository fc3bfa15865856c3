/*
 * Lets the user pick a point on a Google map. The start point from the intent is shown as text at
 * once and drawn as a marker once the map is ready; each map tap replaces the point and redraws
 * it. The confirm button's label depends on TYPE. The button returns the point only when one
 * exists, and the back image closes without a result.
 */
package evnelia.com.evnelia.placepicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norlarex.R;

/**
 * Map place picker, started for a result with the start point LATLNG (null when there is none) and
 * TYPE (the company type, or ADD_ADDRESS). A tap on the map chooses a place; the button returns the
 * chosen place as the LatLng extra DATA.
 */
public class SearchPlaceOnMapActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {
    private GoogleMap mMap;
    /**
     * The chosen point: the LATLNG extra at start, then the last tapped point; null until one
     * exists.
     */
    private LatLng latLng;
    private ImageView imgBack;
    private TextView tvPlace;
    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_place_on_map);
        latLng = getIntent().getParcelableExtra("LATLNG");

        imgBack = (ImageView) findViewById(R.id.img_back);
        tvPlace = (TextView) findViewById(R.id.tv_place);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        // "ADD_ADDRESS" and "RESTAURANT" get their own labels; any other value, including a
        // missing one, shows the find-stores label.
        String type = getIntent().getStringExtra("TYPE");
        if ("ADD_ADDRESS".equals(type)) {
            btnConfirm.setText(getResources().getString(R.string.map_confirm_address));
        } else if ("RESTAURANT".equals(type)) {
            btnConfirm.setText(getResources().getString(R.string.btn_order_now));
        } else {
            btnConfirm.setText(getResources().getString(R.string.find_stores));
        }
        imgBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        // The map isn't ready yet, so this call only sets the text; onMapReady calls showPlace
        // again to draw the start marker.
        showPlace();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                latLng = point;
                showPlace();
            }
        });
        showPlace();
    }

    private void showPlace() {
        if (latLng == null) {
            tvPlace.setText(getResources().getString(R.string.map_choose_place));
            return;
        }
        tvPlace.setText(latLng.latitude + ", " + latLng.longitude);
        if (mMap != null) {
            // Clearing first keeps a single marker on the map; the camera then jumps to it at zoom
            // level 15.
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(latLng));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            // Leaving without setResult gives the caller RESULT_CANCELED.
            finish();
        } else if (v == btnConfirm) {
            // Without a point the activity stays open and only a toast is shown.
            if (latLng == null) {
                Toast.makeText(this, getResources().getString(R.string.map_choose_place), Toast.LENGTH_SHORT).show();
            } else {
                Intent data = new Intent();
                data.putExtra("DATA", latLng);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
