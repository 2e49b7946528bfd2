/*
 * Stand-in for the Android Game Development Kit's GameActivity (host code that this project does
 * not ship). It holds only what MainActivity uses: onCreate gives the activity a game surface as its
 * content view, finds the native library that the android.app.lib_name meta-data names on
 * java.library.path and starts it through loadNativeCode, whose C half is in stubs/native/.
 */
package com.google.androidgamesdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.SurfaceView;

import java.io.File;

public class GameActivity extends Activity
{
    private static final String META_DATA_LIB_NAME = "android.app.lib_name";
    private static final String ENTRY_POINT = "GameActivity_onCreate";

    static
    {
        System.loadLibrary("game_activity_host");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(new SurfaceView(this));

        String libName = "main";
        try
        {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
                                                                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString(META_DATA_LIB_NAME) != null)
            {
                libName = info.metaData.getString(META_DATA_LIB_NAME);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Activity not found in the manifest", e);
        }

        String path = findLibrary(libName);
        if (path == null)
        {
            throw new IllegalArgumentException("Unable to find native library " + libName);
        }
        // Always passes null as the saved native state and always uses the fixed entry point. The
        // Game Development Kit's GameActivity instead passes the state it saved in the bundle and
        // lets android.app.func_name meta-data replace the entry point.
        long nativeHandle = loadNativeCode(path, ENTRY_POINT,
                                       pathOf(getFilesDir()), pathOf(getObbDir()),
                                       pathOf(getExternalFilesDir(null)),
                                       getAssets(), null);
        if (nativeHandle == 0)
        {
            throw new UnsatisfiedLinkError("Unable to load native library \"" + path + "\"");
        }
    }

    private static String pathOf(File file)
    {
        return file != null ? file.getAbsolutePath() : null;
    }

    private static String findLibrary(String libName)
    {
        for (String directory : System.getProperty("java.library.path", "").split(File.pathSeparator))
        {
            File file = new File(directory, System.mapLibraryName(libName));
            if (file.isFile())
            {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    protected native long loadNativeCode(String path, String funcName, String internalDataPath,
                                         String obbDir, String externalDataPath,
                                         AssetManager assetMgr, byte[] savedInstanceState);
}
