/*
 * Applies a stored UI language to the app's resources at startup and again after every
 * configuration change, and enables multidex before anything else loads. The language code is read
 * from the private "CommonPrefs" preferences under "Language", with a string resource or a
 * caller-supplied code as fallback. changeLang then makes it the default Locale and pushes it into
 * the base context's resources.
 */
package evnelia.com.evnelia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.util.Log;

import com.norlarex.R;

import java.util.Locale;

public class MainApplication extends Application
{


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
    /**
     * A saved "Language" value wins; R.string.language is used only when nothing is saved yet.
     */
    public void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("CommonPrefs",
                Activity.MODE_PRIVATE);
        String language = prefs.getString("Language",getString(R.string.language));
        changeLang(language);
    }




    @Override
    public void onCreate() {
        super.onCreate();


        loadLocale();




        if ("XIONGMAO".equals("JUJE EXPRESS")|| "XIONGMAO".equals("PERPEROOK")) {

            loadLocaleLanguage("fa");

        }



        Log.i("demo","application oncreate");


        

    }

    /**
     * The new system configuration first replaces the resources' configuration, which resets the
     * locale. loadLocale runs afterwards so the stored language is applied on top again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = this.getBaseContext().getResources().getDisplayMetrics();

        this.getBaseContext().getResources().updateConfiguration(newConfig, dm);
        loadLocale();
    }



    /**
     * Like loadLocale, but the fallback is the given code, so loadLocaleLanguage("fa") yields "fa"
     * only when no language is saved.
     */
    public void loadLocaleLanguage(String lang) {
        SharedPreferences prefs = getSharedPreferences("CommonPrefs",
                Activity.MODE_PRIVATE);
        String language = prefs.getString("Language", lang);
        changeLang(language);
    }
    public void changeLang(String lang) {
        // An empty code returns early and leaves the current locale as it is.
        if (lang.equalsIgnoreCase(""))
            return;
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        // The fresh Configuration carries only the locale; updateConfiguration merges it with the
        // base context's display metrics.
        Configuration config = new Configuration();
        config.locale = myLocale;
        this.getBaseContext().getResources().updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
    }

}
