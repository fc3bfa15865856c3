/*
 * Checks how MainApplication applies the language kept under Language in the CommonPrefs
 * preferences. Each test calls loadLocale or onConfigurationChanged directly, then reads
 * Locale.getDefault and the resources' configuration.
 */
package evnelia.com.evnelia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(AppTestRunner.class)
public class MainApplicationTest {

    @Test
    public void savedLanguageIsAppliedOverTheDefault() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // commit writes at once, unlike apply, so the call right after it reads the saved value.
        app.getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE).edit()
                .putString("Language", "fr").commit();

        app.loadLocale();

        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void aConfigurationChangeKeepsTheSavedLanguage() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE).edit()
                .putString("Language", "fr").commit();
        // A copy of the current configuration, set to English, is passed as the system's new
        // configuration, and the saved French must win over it.
        Configuration system = new Configuration(app.getResources().getConfiguration());
        system.locale = Locale.ENGLISH;

        app.onConfigurationChanged(system);

        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void withoutASavedLanguageTheResourceLanguageApplies() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so no language is saved here; after
        // changeLang("de"), loadLocale is expected to end on English.
        app.changeLang("de");

        app.loadLocale();

        assertEquals("en", Locale.getDefault().getLanguage());
    }
}
