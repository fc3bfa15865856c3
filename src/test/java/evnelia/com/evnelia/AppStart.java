package evnelia.com.evnelia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.Backend;
import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.activity.SplashActivity;

/** Starts the program as a user does: the stub backend, SplashActivity, then MainActivity. */
public final class AppStart {

    private static ActivityController<MainActivity> main;

    private AppStart() {
    }

    /** Runs the backend on a copy of its seed that the change has edited, saved as target/seed-name.json. */
    public static void seed(String name, Consumer<ObjectNode> change) throws Exception {
        ObjectMapper json = new ObjectMapper();
        ObjectNode seed = (ObjectNode) json.readTree(new File(System.getProperty("backend.dir", "stubs"), "backend/seed.json"));
        change.accept(seed);
        File file = new File("target/seed-" + name + ".json");
        json.writeValue(file, seed);
        System.setProperty("backend.seed", file.getPath());
        Backend.start();
        Backend.reset();
    }

    /** Runs the splash, starts the activity it hands over to, and waits for the company. */
    public static MainActivity startMain() throws Exception {
        Backend.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitUntil(() -> main.get().company != null);
        return main.get();
    }

    /** Turns the device: the system rebuilds the last started MainActivity and the dialogs it shows. */
    public static MainActivity recreateMain() {
        main.recreate();
        return main.get();
    }

    /** Closes the dialog at once, as a user or the system does, leaving the answers of its requests pending. */
    public static void closeNow(DialogFragment dialog) {
        FragmentManager manager = dialog.getFragmentManager();
        dialog.dismiss();
        manager.executePendingTransactions();
    }

    /** Lets background tasks and the main looper run until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
