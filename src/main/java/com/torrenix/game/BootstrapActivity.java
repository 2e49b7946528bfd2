/*
 * Shows a launch image with a thin progress bar at the bottom while a background thread runs
 * NativeLibraryBootstrap.downloadAndVerify, then either opens MainActivity or ends the task. The
 * worker posts its progress callbacks to the UI thread, where they are clamped to 0..100 before
 * reaching BootstrapProgressView, which paints a black track with a white fill for the percentage.
 * On success, the result's library file and optional asset package directory go to MainActivity as
 * intent extras. On failure, a dialog that cannot be cancelled is shown, and dismissing it removes
 * the task. Immersive fullscreen is applied at creation and again whenever the window regains
 * focus.
 */
package com.torrenix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BootstrapActivity extends Activity
{
    private static final String LOG_TAG = "WarFareBootstrap";
    /**
     * Created in showProgressUI and null until then, which setBootstrapProgress guards against.
     */
    private BootstrapProgressView mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The content view is set before the download starts, so the first progress callback
        // already has a bar to update.
        showProgressUI();
        applyImmersiveFullscreen();

        startBootstrap();
    }

    private void startBootstrap()
    {
        // Download and verification run off the UI thread, and every UI change from the worker
        // goes through runOnUiThread, both the per-step progress and the final result.
        Thread worker = new Thread(() ->
        {
            NativeLibraryBootstrap.Result result =
                NativeLibraryBootstrap.downloadAndVerify(this,
                    (progress, status) -> runOnUiThread(() -> setBootstrapProgress(progress, status)));

            runOnUiThread(() -> finishBootstrap(result));
        }, "WarFareNativeBootstrap");
        worker.start();
    }

    private void finishBootstrap(NativeLibraryBootstrap.Result result)
    {
        // The result arrives asynchronously, so an activity that has already closed must not start
        // MainActivity or show a dialog on a dead window.
        if (isFinishing() || isDestroyed())
        {
            return;
        }

        if (!result.success)
        {
            showFatalError(result.message);
            return;
        }

        // Forces the bar to full before the hand-off, whatever value the worker last reported.
        setBootstrapProgress(100);
        Intent mainIntent = new Intent(this, MainActivity.class);
        // Without these extras, MainActivity falls back to NativeLibraryBootstrap's default
        // locations.
        mainIntent.putExtra(NativeLibraryBootstrap.EXTRA_GAME_LIBRARY_PATH, result.libraryFile.getAbsolutePath());
        // Only a non-null asset directory is forwarded, while the library path is sent on every
        // success.
        if (result.assetPackageDirectory != null)
        {
            mainIntent.putExtra(NativeLibraryBootstrap.EXTRA_ASSET_PACKAGE_DIRECTORY,
                                result.assetPackageDirectory.getAbsolutePath());
        }
        startActivity(mainIntent);
        // Finishing drops the bootstrap screen from the back stack, so Back from the game does not
        // return here.
        finish();
    }

    private void showProgressUI()
    {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        ImageView background = new ImageView(this);
        background.setImageResource(R.drawable.warfare_launch);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(background,
                     new FrameLayout.LayoutParams(
                         ViewGroup.LayoutParams.MATCH_PARENT,
                         ViewGroup.LayoutParams.MATCH_PARENT));

        mProgressBar = new BootstrapProgressView(this);
        mProgressBar.setProgress(0);
        // The bar is 8 dp converted to pixels and never thinner than 8 px. For example, density
        // 2.75 gives round(22.0) = 22 px, while density 0.75 gives 6, which is raised to 8.
        int height = Math.max(8, Math.round(8.0f * getResources().getDisplayMetrics().density));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height,
            Gravity.BOTTOM);
        root.addView(mProgressBar, lp);
        setContentView(root);
    }

    /**
     * Only the progress value reaches the bar; the status string is not displayed.
     */
    private void setBootstrapProgress(int progress, String status)
    {
        setBootstrapProgress(progress);
    }

    private void setBootstrapProgress(int progress)
    {
        if (mProgressBar != null)
        {
            // Values are clamped here and again in BootstrapProgressView.setProgress, so -5 draws
            // as 0 and 140 draws as 100.
            mProgressBar.setProgress(Math.max(0, Math.min(100, progress)));
        }
    }

    private void showFatalError(String message)
    {
        Log.e(LOG_TAG, "Update failed");
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.update_failed_title)
            .setMessage(R.string.update_failed_message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .create();
        // The dialog cannot be cancelled, so it is dismissed through its OK button, and that
        // dismissal ends the whole task.
        dialog.setOnDismissListener((DialogInterface d) -> closeApplication());
        dialog.show();
    }

    private void closeApplication()
    {
        finishAndRemoveTask();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // System bars can come back while focus is lost, so immersive mode is reapplied each time
        // focus returns.
        if (hasFocus)
        {
            applyImmersiveFullscreen();
        }
    }

    private void applyImmersiveFullscreen()
    {
        // On Android 9 and later, content may draw into the display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attr);
        }

        // Android 11 and later hide the bars through WindowInsetsController; older versions use
        // the system UI flags with sticky immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null)
            {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
        else
        {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    /**
     * Draws the bar itself: a black rectangle over the whole view, then a white rectangle from the
     * left edge whose width is mProgress percent of the view width.
     */
    private static final class BootstrapProgressView extends View
    {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mProgress = 0;

        BootstrapProgressView(Context context)
        {
            super(context);
        }

        void setProgress(int progress)
        {
            mProgress = Math.max(0, Math.min(100, progress));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

            // At zero, only the black track is drawn.
            if (mProgress <= 0)
            {
                return;
            }

            mPaint.setColor(Color.WHITE);
            // For example, a width of 1080 px at progress 40 gives a fill 432 px wide.
            canvas.drawRect(0, 0, getWidth() * (mProgress / 100.0f), getHeight(), mPaint);
        }
    }
}
