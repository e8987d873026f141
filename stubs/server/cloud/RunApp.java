package cloud;

import android.app.Activity;

import com.draberix.light.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -q test -Dtest=RunApp` runs the app in Robolectric (its host here) against the
 * cloud stand-in, from the manifest's launcher; prints each screen's texts and writes screenshots to target/.
 */
@RunWith(RunApp.Runner.class)
public class RunApp {

    /** Real pixels where Robolectric ships its native graphics for the machine (not Linux on Arm). */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(nativeGraphicsWherePossible(testClass));
        }

        private static Class<?> nativeGraphicsWherePossible(Class<?> testClass) {
            if (!System.getProperty("os.arch").contains("aarch64")) System.setProperty("robolectric.graphicsMode", "NATIVE");
            return testClass;
        }
    }

    @BeforeClass
    public static void cloud() {
        AppDriver.useCloud();
    }

    @Test
    public void run() {
        AppDriver app = new AppDriver();
        app.launch();
        show(app, app.top(), "run-1-splash");
        app.idle(2000);
        show(app, app.activities().get(1), "run-2-main");
        app.idle(1100);
        show(app, app.top(), "run-3-login");
    }

    private static void show(AppDriver app, Activity screen, String name) {
        System.out.println("== " + screen.getClass().getSimpleName() + " " + app.texts(screen));
        System.out.println("   screenshot: " + app.screenshot(screen, name));
    }
}
