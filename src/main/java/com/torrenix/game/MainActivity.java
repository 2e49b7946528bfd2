/*
 * Hosts the game through GameActivity, after a small proxy native library, loaded in the static
 * initializer, has been given the path of the downloaded game library and has preloaded it.
 * onCreate takes the library and asset package paths from BootstrapActivity's intent extras or
 * from NativeLibraryBootstrap defaults. It then pushes device details (Android ID, device name,
 * processor model, OS name, network interface and gateway) into native code, and only then calls
 * super.onCreate. Public methods let callers restart through BootstrapActivity, dim the window,
 * show a text dialog or pick an image; each runs its work on the UI thread, and dialog and picker
 * results go back through native callbacks. onDestroy unloads the game library and relaunches the
 * bootstrap in a fresh task if a restart was requested.
 */
package com.torrenix.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.androidgamesdk.GameActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Locale;

public class MainActivity extends GameActivity
{
    private static final String LOG_TAG = "WarFareBootstrap";
    /**
     * This is the only message put into thrown errors; the real cause is not included, and only a
     * generic log line is written.
     */
    private static final String USER_FACING_NATIVE_LOAD_ERROR =
        "Game could not be loaded. Please restart the application.";
    /**
     * Request code that identifies the image picker result in onActivityResult.
     */
    private static final int IMAGE_PICK_REQUEST = 0x100B;
    /**
     * Upper bound on the bytes read from a picked image: 32 MiB, which is 33,554,432 bytes.
     */
    private static final int MAX_IMAGE_BYTES = 32 * 1024 * 1024;

    /**
     * Set by the static initializer; onCreate refuses to continue while it is still false.
     */
    private static boolean sProxyNativeLoaded = false;
    /**
     * Set by restartGameFromBootstrap and read in onDestroy to decide whether to relaunch
     * BootstrapActivity.
     */
    private boolean mRestartFromBootstrapRequested = false;

    /**
     * Runs once when the class loads. A missing proxy library is only logged here, so the failure
     * is raised from onCreate instead.
     */
    static
    {
        try
        {
            System.loadLibrary("warfare_game_proxy");
            sProxyNativeLoaded = true;
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e(LOG_TAG, "Game load failed");
        }
    }

    /**
     * All of these are implemented in the proxy library, and calling any of them before it has
     * loaded throws UnsatisfiedLinkError.
     */
    private static native void nativeSetGameLibraryPath(String path);
    private static native String nativePreloadGameLibrary();
    private static native void nativeUnloadGameLibrary();
    private static native void nativeSetAssetPackageDirectory(String path);
    private static native void nativeSetAndroidID(String androidId);
    private static native void nativeSetAndroidDeviceName(String deviceName);
    private static native void nativeSetAndroidProcessorModel(String processorModel);
    private static native void nativeSetAndroidOSProductName(String osProductName);
    private static native void nativeSetAndroidNetworkInfo(String networkInterfaceName, String gatewayIp);
    private static native void nativeOnTextDialogResult(String text, boolean accepted);
    private static native void nativeOnImageFilePicked(byte[] data, String displayName, boolean success);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Keep-screen-on stops the display from sleeping while the game runs. Both flags are
        // applied before any check that can throw and before super.onCreate.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                             | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN
                             | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!sProxyNativeLoaded)
        {
            throw new UnsatisfiedLinkError(USER_FACING_NATIVE_LOAD_ERROR);
        }

        String libraryPath = getIntent() != null
            ? getIntent().getStringExtra(NativeLibraryBootstrap.EXTRA_GAME_LIBRARY_PATH)
            : null;
        // A missing or empty extra falls back to the default download location for the library.
        if (libraryPath == null || libraryPath.isEmpty())
        {
            libraryPath = NativeLibraryBootstrap.getDownloadedLibraryFile(this).getAbsolutePath();
        }

        File nativeLibrary = new File(libraryPath);
        // Failing here stops GameActivity from trying to load native code from a path that does
        // not exist.
        if (!nativeLibrary.exists())
        {
            Log.e(LOG_TAG, "Game load failed");
            throw new UnsatisfiedLinkError(USER_FACING_NATIVE_LOAD_ERROR);
        }

        // The game library must be loaded before GameActivity looks up its native entry point.
        nativeSetGameLibraryPath(nativeLibrary.getAbsolutePath());
        // A null or empty return means the preload worked. Any other string counts as an error; it
        // is only tested, never shown or logged.
        String preloadError = nativePreloadGameLibrary();
        if (preloadError != null && !preloadError.isEmpty())
        {
            Log.e(LOG_TAG, "Game load failed");
            throw new UnsatisfiedLinkError(USER_FACING_NATIVE_LOAD_ERROR);
        }

        String packageDirectory = getIntent() != null
            ? getIntent().getStringExtra(NativeLibraryBootstrap.EXTRA_ASSET_PACKAGE_DIRECTORY)
            : null;
        if (packageDirectory == null || packageDirectory.isEmpty())
        {
            packageDirectory = NativeLibraryBootstrap.getAssetPackageDirectory(this).getAbsolutePath();
        }
        // Every native setter runs before super.onCreate, so the values are in place before
        // GameActivity starts the native code.
        nativeSetAssetPackageDirectory(packageDirectory);
        nativeSetAndroidID(readAndroidID());
        nativeSetAndroidDeviceName(readDeviceName());
        nativeSetAndroidProcessorModel(readProcessorModel());
        nativeSetAndroidOSProductName(readAndroidOSProductName());
        updateNativeNetworkInfo();

        super.onCreate(savedInstanceState);
        applyImmersiveFullscreen();
    }

    @Override
    protected void onDestroy()
    {
        // Captured first. The library is unloaded only after super.onDestroy, so GameActivity's
        // own teardown still runs with it loaded.
        boolean launchBootstrap = mRestartFromBootstrapRequested;
        super.onDestroy();
        nativeUnloadGameLibrary();

        if (launchBootstrap)
        {
            Intent bootstrapIntent = new Intent(getApplicationContext(), BootstrapActivity.class);
            // The application context is used because this activity is being destroyed. NEW_TASK
            // is required when starting from a non-activity context, and CLEAR_TASK drops whatever
            // remains of the old task.
            bootstrapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getApplicationContext().startActivity(bootstrapIntent);
        }
    }

    /**
     * Safe to call from any thread, because the check and the finish both run on the UI thread;
     * repeated calls finish the activity only once.
     */
    public void restartGameFromBootstrap()
    {
        runOnUiThread(() -> {
            if (!mRestartFromBootstrapRequested)
            {
                mRestartFromBootstrapRequested = true;
                finish();
            }
        });
    }

    public void setGameWindowDimmed(boolean dimmed, float brightness)
    {
        runOnUiThread(() -> {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // When dimmed, the brightness is clamped to 0..1, so 1.7 becomes 1.0 and -0.2 becomes
            // 0.0. Undimming hands brightness back to the system setting through
            // BRIGHTNESS_OVERRIDE_NONE.
            params.screenBrightness = dimmed
                ? Math.max(0.0f, Math.min(1.0f, brightness))
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(params);
        });
    }

    private String readAndroidID()
    {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Native code always gets a non-null string; a missing ID becomes empty.
        return androidId != null ? androidId : "";
    }

    /**
     * Tries the global device_name setting, then the secure bluetooth_name, then Build.MODEL,
     * skipping null or empty values along the way.
     */
    private String readDeviceName()
    {
        String value = Settings.Global.getString(getContentResolver(), "device_name");
        if (value == null || value.isEmpty())
        {
            value = Settings.Secure.getString(getContentResolver(), "bluetooth_name");
        }
        if (value == null || value.isEmpty())
        {
            value = Build.MODEL;
        }
        return value != null ? value : "";
    }

    private static String trimValue(String value)
    {
        return value != null ? value.trim() : "";
    }

    /**
     * Looks up a Build field by name through reflection. A field missing on the running API level,
     * a non-string value or any thrown error yields an empty string.
     */
    private static String readBuildField(String name)
    {
        try
        {
            Object value = Build.class.getField(name).get(null);
            if (value instanceof String)
            {
                return trimValue((String)value);
            }
        }
        catch (Throwable ignored)
        {
        }

        return "";
    }

    /**
     * SystemProperties is reached through reflection, and any failure there gives an empty string.
     * An unset property is also empty, because "" is passed as its default.
     */
    private static String readSystemProperty(String name)
    {
        try
        {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
            Object value = getMethod.invoke(null, name, "");
            if (value instanceof String)
            {
                return trimValue((String)value);
            }
        }
        catch (Throwable ignored)
        {
        }

        return "";
    }

    /**
     * Matches keys without regard to case and keeps the first non-empty value seen for each wanted
     * key. For example, "processor : 0" followed later by "Hardware : Foo" returns Foo, because
     * hardware ranks above processor.
     */
    private static String readCpuInfoValue()
    {
        // Keys in order of preference; the first one found wins.
        final String[] requestedKeys = new String[] {"hardware", "model name", "processor"};
        final String[] collectedValues = new String[requestedKeys.length];

        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo")))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                int separator = line.indexOf(':');
                // Skips lines with no colon, or with the colon in first position, since they have
                // no key.
                if (separator <= 0)
                {
                    continue;
                }

                String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(separator + 1).trim();
                if (value.isEmpty())
                {
                    continue;
                }

                for (int i = 0; i < requestedKeys.length; ++i)
                {
                    if (collectedValues[i] == null && requestedKeys[i].equals(key))
                    {
                        collectedValues[i] = value;
                    }
                }
            }
        }
        catch (Throwable ignored)
        {
            // An unreadable file returns empty, even if some values were already collected.
            return "";
        }

        for (String value : collectedValues)
        {
            if (value != null && !value.isEmpty())
            {
                return value;
            }
        }

        return "";
    }

    /**
     * Tries sources from most to least specific: the Build SOC fields, a list of vendor system
     * properties, /proc/cpuinfo, then Build.HARDWARE and Build.BOARD, and finally the primary ABI.
     */
    private static String readProcessorModel()
    {
        String socManufacturer = readBuildField("SOC_MANUFACTURER");
        String socModel = readBuildField("SOC_MODEL");
        if (!socModel.isEmpty())
        {
            // Adds the manufacturer in front unless the model already contains it, ignoring case.
            // Manufacturer "Foo" with model "X1" gives "Foo X1", but model "foo X1" is returned as
            // is.
            if (!socManufacturer.isEmpty()
                && !socModel.toLowerCase(Locale.ROOT).contains(socManufacturer.toLowerCase(Locale.ROOT)))
            {
                return socManufacturer + " " + socModel;
            }

            return socModel;
        }

        final String[] propertyKeys = new String[]
        {
            "ro.soc.model",
            "ro.product.vendor.soc.model",
            "ro.vendor.soc.model",
            "ro.hardware.chipname",
            "ro.chipname",
            "ro.mediatek.platform",
            "ro.board.platform",
            "ro.hardware",
            "ro.product.board",
            "ro.boot.hardware"
        };
        for (String propertyKey : propertyKeys)
        {
            String propertyValue = readSystemProperty(propertyKey);
            // The literal value "unknown" is treated like an empty property, and the next key is
            // tried.
            if (!propertyValue.isEmpty() && !"unknown".equalsIgnoreCase(propertyValue))
            {
                return propertyValue;
            }
        }

        String cpuInfoValue = readCpuInfoValue();
        if (!cpuInfoValue.isEmpty())
        {
            return cpuInfoValue;
        }

        String hardware = trimValue(Build.HARDWARE);
        String board = trimValue(Build.BOARD);
        // Two different values are combined, so hardware "abc" with board "xyz" gives "abc (xyz)".
        // Values equal apart from case give just the hardware.
        if (!hardware.isEmpty() && !board.isEmpty() && !hardware.equalsIgnoreCase(board))
        {
            return hardware + " (" + board + ")";
        }
        if (!hardware.isEmpty())
        {
            return hardware;
        }
        if (!board.isEmpty())
        {
            return board;
        }
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
        {
            return trimValue(Build.SUPPORTED_ABIS[0]);
        }

        return "";
    }

    private static String readAndroidOSProductName()
    {
        String release = trimValue(Build.VERSION.RELEASE);
        if (!release.isEmpty())
        {
            return "Android " + release;
        }

        // An empty release string falls back to the API level, for example "Android (API 34)".
        return "Android (API " + Build.VERSION.SDK_INT + ")";
    }

    @Override
    protected long loadNativeCode(String path, String funcName, String internalDataPath, String obbDir, String externalDataPath, AssetManager assetMgr, byte[] savedInstanceState)
    {
        return super.loadNativeCode(path, funcName, internalDataPath, obbDir, externalDataPath, assetMgr, savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Network details are refreshed on every resume, since the active network can change while
        // the activity is paused.
        updateNativeNetworkInfo();
        applyImmersiveFullscreen();
    }

    /**
     * Sends empty strings for both values when there is no ConnectivityManager, no active network
     * or no link properties.
     */
    private void updateNativeNetworkInfo()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
        {
            nativeSetAndroidNetworkInfo("", "");
            return;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();
        LinkProperties linkProperties = activeNetwork != null
            ? connectivityManager.getLinkProperties(activeNetwork)
            : null;
        if (linkProperties == null)
        {
            nativeSetAndroidNetworkInfo("", "");
            return;
        }

        // First IPv4 default-route gateway.
        String gatewayIp = "";
        // Only an IPv4 gateway on a default route counts. If there is none, the gateway stays
        // empty but the interface name is still sent.
        for (RouteInfo route : linkProperties.getRoutes())
        {
            InetAddress gateway = route.getGateway();
            if (route.isDefaultRoute() && gateway instanceof Inet4Address)
            {
                gatewayIp = gateway.getHostAddress();
                break;
            }
        }

        String networkInterfaceName = linkProperties.getInterfaceName();
        nativeSetAndroidNetworkInfo(
            networkInterfaceName != null ? networkInterfaceName : "",
            gatewayIp);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Bars shown while focus was away are hidden again once focus returns.
        if (hasFocus)
        {
            applyImmersiveFullscreen();
        }
    }

    private void applyImmersiveFullscreen()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attr);
        }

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
     * Results go to native code through nativeOnTextDialogResult. OK sends the trimmed text with
     * accepted true, while the Cancel button and cancelling with Back or an outside tap both send
     * an empty string with false.
     */
    public void showNativeTextInputDialog(String initialText, boolean secure, boolean numeric)
    {
        runOnUiThread(() -> {
            final EditText input = new EditText(this);
            input.setText(initialText != null ? initialText : "");
            // The two flags give four input types; numeric plus secure gives a number-password
            // field, and neither gives plain text.
            input.setInputType(numeric
                ? (secure ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                          : InputType.TYPE_CLASS_NUMBER)
                : (secure ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                          : InputType.TYPE_CLASS_TEXT));

            AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(input)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                    (d, which) -> nativeOnTextDialogResult(input.getText().toString().trim(), true))
                .setNegativeButton(android.R.string.cancel,
                    (d, which) -> nativeOnTextDialogResult("", false))
                .setOnCancelListener((d) -> nativeOnTextDialogResult("", false))
                .create();
            dialog.setOnShowListener((d) -> {
                input.requestFocus();
                input.setSelection(input.getText().length());
                // The cursor is moved to the end now and again from a runnable posted to the
                // field, so it is also set after any work already queued for the view.
                input.post(() -> input.setSelection(input.getText().length()));
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            dialog.show();
        });
    }

    /**
     * Opens the system document picker for images, narrowed to PNG, JPEG and BMP, and the result
     * is handled in onActivityResult.
     */
    public void showNativeImagePicker()
    {
        runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/png", "image/jpeg", "image/bmp"});
            startActivityForResult(intent, IMAGE_PICK_REQUEST);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != IMAGE_PICK_REQUEST)
        {
            return;
        }

        // A cancelled pick or an empty result reports failure with no data and an empty name.
        if (resultCode != RESULT_OK || data == null || data.getData() == null)
        {
            nativeOnImageFilePicked(null, "", false);
            return;
        }

        Uri uri = data.getData();
        // The name is looked up before reading, so the failure callback can pass it too.
        String displayName = queryDisplayName(uri);
        try (InputStream input = getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream())
        {
            if (input == null)
            {
                throw new IllegalStateException("Image stream is unavailable");
            }

            byte[] buffer = new byte[16384];
            int total = 0;
            int count;
            // Reads in 16 KiB chunks until end of stream. The running total is checked before each
            // write, so the output never holds more than MAX_IMAGE_BYTES, and a 33,554,433-byte
            // image fails on the chunk that crosses the limit.
            while ((count = input.read(buffer)) >= 0)
            {
                total += count;
                if (total > MAX_IMAGE_BYTES)
                {
                    throw new IllegalStateException("Image is too large");
                }

                output.write(buffer, 0, count);
            }

            nativeOnImageFilePicked(output.toByteArray(), displayName, true);
        }
        catch (Exception e)
        {
            // Any failure, whether a null stream, the size limit or an I/O error, reports failure
            // with the display name but no data.
            nativeOnImageFilePicked(null, displayName, false);
        }
    }

    private String queryDisplayName(Uri uri)
    {
        try (Cursor cursor = getContentResolver().query(
            uri,
            new String[] {OpenableColumns.DISPLAY_NAME},
            null,
            null,
            null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0)
                {
                    return cursor.getString(index);
                }
            }
        }
        catch (Exception ignored)
        {
        }

        // Returned when there is no cursor, no row or no display-name column, or when the query
        // throws.
        return "symbol";
    }
}
