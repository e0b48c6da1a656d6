package com.ralrivio.food;

import android.os.Looper;

import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.SettingsManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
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

    protected static void forget(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds: OkHttp answers on its own threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
