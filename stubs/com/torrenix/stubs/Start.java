/*
 * Does the host's part for the start: Android's, through Robolectric. It serves a folder with the
 * update server stand-in on a free 127.0.0.1 port, points the app's update address at it, starts
 * the app from its launcher entry and prints what a user would see, then closes the app as a user
 * would (OK on the update-failed dialog, Back from the game). Argument: the folder to serve.
 */
package com.torrenix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Serves the folder, points the warfare.updateUrl system property at the server, runs App under
 * JUnit, prints any failure traces after the server is closed, and exits with 0 only if App
 * passed.
 */
public final class Start
{
    public static void main(String[] args) throws Exception
    {
        File folder = new File(args.length > 0 ? args[0] : "target/update");
        Result result;
        try (UpdateServer server = new UpdateServer(folder, 0))
        {
            System.out.println("Update server stand-in: " + server.url() + " serving " + folder);
            System.setProperty("warfare.updateUrl", server.url());
            result = JUnitCore.runClasses(App.class);
        }
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs in Robolectric's sandbox, where the app's classes live. */
    @RunWith(RobolectricTestRunner.class)
    public static final class App
    {
        private final File mGameLog = new File(System.getenv("WARFARE_GAME_LOG"));
        private int mGameLinesShown;

        @Test
        public void run() throws Exception
        {
            mGameLog.delete();
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity bootstrap = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
            showLaunchScreen(bootstrap);
            int shown = progress(bootstrap);
            System.out.println("Progress: " + shown);
            while (!bootstrap.isFinishing() && ShadowDialog.getLatestDialog() == null)
            {
                idle();
                int progress = progress(bootstrap);
                if (progress != shown)
                {
                    System.out.println("Progress: " + progress);
                    shown = progress;
                }
                Thread.sleep(10);
            }

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null)
            {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle());
                System.out.println("        " + shadowOf(dialog).getMessage());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                System.out.println("OK pressed: the app " + (bootstrap.isFinishing() ? "closed" : "stayed open"));
                return;
            }

            Intent main = shadowOf(app).getNextStartedActivity();
            System.out.println("Started " + main.getComponent().getShortClassName() + " with:");
            for (String key : main.getExtras().keySet())
            {
                System.out.println("  " + key + " = " + main.getStringExtra(key));
            }
            ActivityController<? extends Activity> game;
            try
            {
                game = Robolectric.buildActivity(
                    Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main)
                    .setup();
            }
            catch (UnsatisfiedLinkError e)
            {
                showGameLines();
                System.out.println("Error: " + e.getMessage());
                return;
            }
            showGameLines();
            game.get().onBackPressed();
            idle();
            if (game.get().isFinishing())
            {
                // On a device, finishing an activity makes the system take it through pause, stop
                // and destroy; Robolectric leaves those steps to the controller, so they are run
                // here.
                game.pause().stop().destroy();
                System.out.println("Back pressed: the game closed");
            }
            showGameLines();
        }

        private static void idle()
        {
            // On a device the main looper runs posted work by itself; under Robolectric's paused
            // looper it runs only when idled, so the app's posted work runs only at these calls.
            shadowOf(Looper.getMainLooper()).idle();
        }

        private static void showLaunchScreen(Activity bootstrap)
        {
            ViewGroup root = (ViewGroup) ((ViewGroup) bootstrap.findViewById(android.R.id.content)).getChildAt(0);
            ImageView image = (ImageView) root.getChildAt(0);
            View bar = root.getChildAt(1);
            int imageId = shadowOf(image.getDrawable()).getCreatedFromResId();
            System.out.println("Launch screen: image " + bootstrap.getResources().getResourceEntryName(imageId)
                               + " at " + image.getWidth() + "x" + image.getHeight() + " on a "
                               + root.getWidth() + "x" + root.getHeight() + " screen, progress bar "
                               + bar.getWidth() + "x" + bar.getHeight() + " at y " + bar.getTop());
        }

        private static int progress(Activity bootstrap) throws ReflectiveOperationException
        {
            Field barField = bootstrap.getClass().getDeclaredField("mProgressBar");
            barField.setAccessible(true);
            Object bar = barField.get(bootstrap);
            Field progressField = bar.getClass().getDeclaredField("mProgress");
            progressField.setAccessible(true);
            return progressField.getInt(bar);
        }

        private void showGameLines() throws Exception
        {
            List<String> lines = mGameLog.exists() ? Files.readAllLines(mGameLog.toPath()) : List.of();
            for (; mGameLinesShown < lines.size(); mGameLinesShown++)
            {
                System.out.println("  game: " + lines.get(mGameLinesShown));
            }
        }
    }
}
