/*
 * Shows a splash background for two seconds and then opens MainActivity. The delayed switch is
 * posted to a Handler owned by the activity, and onDestroy clears that Handler so nothing starts
 * after the splash has gone. An alternative branch skips the layout and opens LandingPageActivity
 * immediately.
 */
package evnelia.com.evnelia.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.norlarex.R;

public final class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds handed to Handler.postDelayed.
     */
    private static final int SPLASH_DELAY_MILLIS = 2000;

    private final Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message on this handler, including the
        // delayed switch to MainActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if ("XIONGMAO".equals("UNIEAT")) {

            startActivity(new Intent(SplashActivity.this, LandingPageActivity.class));
            finish();

        }
        else{
            setContentView(R.layout.activity_splash);
            LinearLayout ln = (LinearLayout)findViewById(R.id.ln_splash);


            Drawable drawable = getResources().getDrawable(R.drawable.splash);
            ln.setBackground(drawable);

            // After 2000 ms the splash screen is replaced by MainActivity, and finish removes it
            // from the back stack. The pending runnable is cancelled in onDestroy if the user leaves
            // earlier.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }
            }, SPLASH_DELAY_MILLIS);

        }



    }


}
