/*
 * Checks BootstrapActivity as started from the launcher under Robolectric: the layout and window
 * flags of its launch screen, and the dialog that ends an update when no UpdateServer is
 * listening. Both tests go through Launcher, which builds the activity and then idles the main
 * looper until the update has finished, so neither test returns while the update is still running.
 */
package com.torrenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BootstrapActivityTest
{
    @Test
    public void launchScreenShowsImageFullScreenAndProgressBarAtBottom()
    {
        BootstrapActivity activity = Launcher.start();
        FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        // The content frame holds one root FrameLayout. Its child at index 0 is the launch image
        // and its child at index 1 is the progress bar, and both casts below depend on that order.
        root = (FrameLayout) root.getChildAt(0);

        ImageView image = (ImageView) root.getChildAt(0);
        assertEquals(R.drawable.warfare_launch,
                     shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, image.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, image.getLayoutParams().height);
        FrameLayout.LayoutParams bar = (FrameLayout.LayoutParams) root.getChildAt(1).getLayoutParams();
        assertEquals(Gravity.BOTTOM, bar.gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, bar.width);
        assertTrue((activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Lets the update that started with the activity come to an end before the test returns.
        Launcher.awaitUpdate(activity);
    }

    @Test
    public void unreachableServerEndsInUpdateFailedDialogWhoseOkClosesTheTask()
    {
        BootstrapActivity activity = Launcher.start();
        Launcher.awaitUpdate(activity);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_failed_title),
                     shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.update_failed_message),
                     shadowOf(dialog).getMessage().toString());
        // Not cancelable, so only the OK button closes it, and until then the task stays open, as
        // the next assert shows.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the looper so that any work the click posted runs before isFinishing is checked.
        Launcher.idle();
        assertTrue(activity.isFinishing());
    }
}
