/*
 * Holds the test helpers shared by the game tests. They start BootstrapActivity from a launcher
 * intent, read the update address that the test run sets, read the progress bar value through
 * reflection, and drive Robolectric's paused main looper by hand. awaitUpdate alternates between
 * idling the looper and short sleeps, so that results which reach the looper later still run. It
 * fails the test after 30 seconds.
 */
package com.torrenix.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.URI;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Starts BootstrapActivity as the launcher does and waits for its update to end. */
final class Launcher
{
    private Launcher()
    {
    }

    static BootstrapActivity start()
    {
        // ACTION_MAIN with CATEGORY_LAUNCHER matches a start from the home screen, and setup()
        // takes the activity through create, start and resume.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(BootstrapActivity.class, intent).setup().get();
    }

    /** The loopback port that the warfare.updateUrl setting of the test run names. */
    static int updatePort()
    {
        // URI.create throws if the property is unset, and getPort gives -1 if the URL names no
        // port.
        return URI.create(System.getProperty("warfare.updateUrl")).getPort();
    }

    /** The value the bottom progress bar shows. */
    static int progress(BootstrapActivity activity) throws ReflectiveOperationException
    {
        // Reads private fields by name. getDeclaredField looks only at the exact runtime class, so
        // the bar must be declared as a ProgressBar itself and not as a subclass.
        Field bar = BootstrapActivity.class.getDeclaredField("mProgressBar");
        bar.setAccessible(true);
        Object view = bar.get(activity);
        Field progress = view.getClass().getDeclaredField("mProgress");
        progress.setAccessible(true);
        return progress.getInt(view);
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the update started MainActivity or showed a dialog. */
    static void awaitUpdate(BootstrapActivity activity)
    {
        long deadline = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && ShadowDialog.getLatestDialog() == null)
        {
            if (System.currentTimeMillis() > deadline)
            {
                fail("The update did not end");
            }
            idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
