/*
 * Runs both plugins in the order a game would, then prints every message logged under the Unity
 * tag and the country code; it asserts nothing, so it only shows the output.
 */
package com.evvolia.unityinappplugin;

import android.app.Activity;

import com.selvodex.dygame_plugin.DYG_Plugin_Class;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

// Does Unity's part: calls both plugins as a game does and prints what the game receives.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Sleeps about two seconds in 100 ms steps, idling the main looper after each so that
     * callbacks posted there in the meantime run.
     */
    static void waitForStore() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        InappPlugin.getInstance().init("InappManager", new String[]{"gem_100"}, new String[]{"remove_ads"});
        waitForStore();
        InappPlugin.getInstance().purchase("gem_100");
        waitForStore();
        InappPlugin.getInstance().disconnect();

        // Instantiate is called with the activity before the plugin's methods are used, as in
        // DYG_Plugin_ClassTest.
        DYG_Plugin_Class.Instantiate(activity);
        DYG_Plugin_Class plugin = new DYG_Plugin_Class();
        plugin.SetLocalNotification(1, 60000, "Title", "Message", "Ticker", 0);
        plugin.CancelNotification(1);
        plugin.vibrator_Start(200);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            System.out.println("Unity receives: " + item.msg);
        System.out.println("Get_Country returned: \"" + plugin.Get_Country() + "\"");
    }
}
