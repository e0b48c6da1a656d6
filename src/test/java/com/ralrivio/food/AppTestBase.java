package com.ralrivio.food;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.SettingsManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.FoodServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Points the app at the replacement server in stubs/ and forgets the app's process-wide singletons,
 * which a real process would lose on restart, so each test starts as a fresh launch.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected String serverUrl;

    @Before
    public void pointAppAtServer() throws Exception {
        serverUrl = FoodServer.start();
        ApiCenter.server_pro = serverUrl;
        forget(ApiCenter.class, "instance");
        forget(AppFlowController.class, "instance");
        forget(LocalDataCenter.class, "instance");
        forget(SettingsManager.class, "sharedManager");
        LocalDataCenter.needStaticUpdate = true;
    }

    /**
     * Logs in as a visitor through the login screen's Skip button, starts MainActivity as the login
     * screen asks, waits for its tabs (built once read_profile answers) and closes the first-launch
     * walkthrough with its start button.
     */
    protected MainActivity startMainAsVisitor() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_skip_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> AppFlowController.getInstance().getCurrentFragment() != null);
        ((ViewPager) main.findViewById(R.id.main_activity_walkthrough_view_pager)).setCurrentItem(2);
        main.findViewById(R.id.main_activity_walkthrough_start_button).performClick();
        return main;
    }

    protected static void forget(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs the main looper, moving its clock on so delayed work runs too, until the condition
     * holds: OkHttp answers on its own threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
