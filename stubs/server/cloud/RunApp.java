package cloud;

import com.draberix.light.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=RunApp` runs the app in Robolectric (its host here) against the
 * cloud stand-in, from the manifest's launcher; prints each screen's texts and writes screenshots to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @BeforeClass
    public static void cloud() {
        AppDriver.useCloud();
    }

    @Test
    public void run() {
        AppDriver app = new AppDriver();
        app.launch();
        show(app, "run-1-splash");
        app.idle(2000);
        show(app, "run-2-main");
        app.idle(1200);
        show(app, "run-3-login");
    }

    private static void show(AppDriver app, String name) {
        System.out.println("== " + app.top().getClass().getSimpleName() + " " + app.texts());
        System.out.println("   screenshot: " + app.screenshot(name));
    }
}
