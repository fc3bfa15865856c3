/*
 * Checks how the app starts under Robolectric: the post code search that MainActivity opens with,
 * a login restored from the default shared preferences, and the splash screen's hand-over to
 * MainActivity. The splash tests move the main looper on by hand, one second at a time, to check
 * each side of the two-second point.
 */
package evnelia.com.evnelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;

import com.norlarex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import evnelia.com.evnelia.AppStart;
import evnelia.com.evnelia.AppTestRunner;

@RunWith(AppTestRunner.class)
public class StartJobTest {

    @Test
    public void splashHandsOverToTheCompanysPostCodeSearch() throws Exception {
        MainActivity main = AppStart.startMain();

        // Start-up loads company 21, whose settings make the app open with post code search.
        assertEquals(Integer.valueOf(21), main.company.getId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.scr_zipcode).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.scr_city_area).getVisibility());
        assertTrue(main.findViewById(R.id.btn_find).isShown());
    }

    @Test
    public void savedLoginIsRestoredAndTheCustomersStoreStaysSaved() throws Exception {
        Customer customer = new Customer();
        customer.setFirstName("Ada");
        customer.setLastName("Lovelace");
        Branch soho = new Branch();
        soho.setId(101);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the saved customer is in place before the activity reads
        // it.
        prefs.edit().putString("customer", new Gson().toJson(customer))
                .putString("branchCustomer", new Gson().toJson(soho)).putBoolean("isLogin", true).commit();

        MainActivity main = AppStart.startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // A restored login shows the log-out entry and the customer's full name in the drawer
        // header.
        assertTrue(nav.getMenu().findItem(R.id.nav_log_out).isVisible());
        assertEquals("Ada Lovelace", ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_name)).getText().toString());

        main.branch = new Branch();
        main.branch.setId(102);
        // Saving state with branch 102 selected must leave the customer's stored branch at 101.
        main.onSaveInstanceState(new Bundle());
        assertEquals(Integer.valueOf(101), new Gson().fromJson(prefs.getString("branchCustomer", ""), Branch.class).getId());
    }

    @Test
    public void splashWaitsTwoSecondsThenFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After one second nothing has started yet.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // By the second second MainActivity has started and the splash is finishing.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingTheSplashEarlyOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Destroying the splash before two seconds have passed must stop the pending start from
        // ever firing.
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
    }
}
