/*
 * Shows a five-page swipeable landing sequence. onCreate binds a ViewPager to an inner
 * FragmentPagerAdapter, which builds one landing-page fragment per position and passes each a
 * reference to this activity. nextViewPager moves the pager forward by one page from wherever it
 * currently is.
 */
package evnelia.com.evnelia.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.norlarex.R;

import evnelia.com.evnelia.fragment.FragmentLandingPage1;
import evnelia.com.evnelia.fragment.FragmentLandingPage2;
import evnelia.com.evnelia.fragment.FragmentLandingPage3;
import evnelia.com.evnelia.fragment.FragmentLandingPage4;
import evnelia.com.evnelia.fragment.FragmentLandingPage5;

public class LandingPageActivity extends AppCompatActivity implements View.OnClickListener{

    private LandingPageAdapter landingPageAdapter;
    private ViewPager viewPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);

        viewPage = (ViewPager) findViewById(R.id.view_pager);
        landingPageAdapter = new LandingPageAdapter(getSupportFragmentManager());
        viewPage.setAdapter(landingPageAdapter);
        viewPage.setCurrentItem(0);



    }

 /**
  * Requests the page after the current one. On the last page (index 4), ViewPager clamps 5 down to
  * 4, so the pager stays put.
  */
 public void nextViewPager()
 {
     int current = viewPage.getCurrentItem();
     viewPage.setCurrentItem(current+1);

 }
    @Override
    public void onClick(View view) {

    }


    /**
     * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager, so getItem runs
     * only when a page's fragment does not exist yet.
     */
    private class LandingPageAdapter extends FragmentPagerAdapter {


        public LandingPageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Maps positions 0 to 4 onto the five landing fragments in order.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:

                    return new FragmentLandingPage1(LandingPageActivity.this);

                case 1:

                    return new FragmentLandingPage2(LandingPageActivity.this);

                case 2:
                    return new FragmentLandingPage3(LandingPageActivity.this);

                case 3:
                    return new FragmentLandingPage4(LandingPageActivity.this);
                case 4:
                    return new FragmentLandingPage5(LandingPageActivity.this);
            }
            // Positions outside 0 to 4 give null; getCount returning 5 keeps the pager from asking
            // for them.
            return null;
        }

        @Override
        public int getCount() {
            // This count must match the number of cases in getItem, or the pager would request a
            // page that returns null.
            return 5;
        }
    }

}
