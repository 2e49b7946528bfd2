/*
 * Runs MainActivity under Robolectric with the game library from target/update and checks its
 * behavior through the lines that the library writes to the file named by WARFARE_GAME_LOG. Each
 * test starts the activity with an intent that carries the library path and the asset package
 * directory. It then drives one feature (device and network details, load failure, restart,
 * dimming, text input or image picking) and compares the logged lines. The log is deleted before
 * each test, and again before any step whose lines must be counted on their own, because the lines
 * keep adding up. ImageProvider serves local files as content URIs for the picker test.
 */
package com.torrenix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.WindowManager;

import com.torrenix.stubs.UpdateServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final File GAME = new File("target/update/libwarfare_game_lib.so").getAbsoluteFile();
    /**
     * new File(null) throws, so the class fails to load when WARFARE_GAME_LOG is unset.
     */
    private static final File GAME_LOG = new File(System.getenv("WARFARE_GAME_LOG"));
    /**
     * Must equal the message of the UnsatisfiedLinkError that starting MainActivity throws.
     */
    private static final String LOAD_ERROR = "Game could not be loaded. Please restart the application.";

    @Rule
    public TemporaryFolder mTemporary = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void clearGameLog()
    {
        GAME_LOG.delete();
    }

    private static List<String> gameLines() throws IOException
    {
        // A missing log means the game wrote nothing, and it reads as an empty list rather than as
        // an error.
        return GAME_LOG.exists() ? Files.readAllLines(GAME_LOG.toPath()) : new ArrayList<>();
    }

    /**
     * Skips BootstrapActivity and builds MainActivity directly; the asset directory is always the
     * fixed string /packages.
     */
    private ActivityController<MainActivity> startGame(String libraryPath)
    {
        Intent intent = new Intent(mApp, MainActivity.class)
            .putExtra(NativeLibraryBootstrap.EXTRA_GAME_LIBRARY_PATH, libraryPath)
            .putExtra(NativeLibraryBootstrap.EXTRA_ASSET_PACKAGE_DIRECTORY, "/packages");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Replaces the link properties Robolectric reports for the active network with one interface
     * name and the given routes.
     */
    private void setRoutes(String interfaceName, RouteInfo... routes)
    {
        ConnectivityManager manager = mApp.getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(interfaceName);
        for (RouteInfo route : routes)
        {
            properties.addRoute(route);
        }
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
    }

    private static RouteInfo route(String destination, String gateway) throws IOException
    {
        // Each route gets a null interface name, because the interface is set once on the
        // LinkProperties instead.
        return new RouteInfo(new IpPrefix(destination), InetAddress.getByName(gateway), null);
    }

    @Test
    public void bootstrapIntentStartsGameWithDeviceDetailsAndResumeRefreshesNetwork() throws Exception
    {
        // These two values must come back unchanged as the second and third log lines.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Settings.Global.putString(mApp.getContentResolver(), "device_name", "Test Phone");
        setRoutes("wlan0", route("0.0.0.0/0", "10.0.0.1"));
        Intent main;
        // The intent is the one BootstrapActivity builds after a real update from target/update.
        // Closing the server before the game starts is fine, because only the update uses it.
        try (UpdateServer server = new UpdateServer(GAME.getParentFile(), Launcher.updatePort()))
        {
            BootstrapActivity bootstrap = Launcher.start();
            Launcher.awaitUpdate(bootstrap);
            main = shadowOf(mApp).getNextStartedActivity();
        }
        String packages = main.getStringExtra(NativeLibraryBootstrap.EXTRA_ASSET_PACKAGE_DIRECTORY);

        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, main).setup();
        List<String> lines = gameLines();
        assertEquals("asset package directory: " + packages, lines.get(0));
        assertEquals("Android ID: a1b2c3d4", lines.get(1));
        assertEquals("device name: Test Phone", lines.get(2));
        // The processor model depends on the host machine, so the test only requires a value that
        // is not empty.
        assertTrue(lines.get(3), lines.get(3).matches("processor model: .+"));
        assertEquals("OS name: Android 15", lines.get(4));
        assertEquals("network: interface 'wlan0', gateway '10.0.0.1'", lines.get(5));
        assertEquals("GameActivity_onCreate: game started, internal data "
                     + mApp.getFilesDir().getAbsolutePath(), lines.get(6));
        // setup() also runs onResume, which reports the network again after the game-start line,
        // so there are eight lines in all. The pause and resume below add a ninth.
        assertEquals(lines.get(5), lines.get(7));
        assertEquals(8, lines.size());

        game.pause().resume();
        assertEquals(lines.get(5), gameLines().get(8));
        game.pause().stop().destroy();
    }

    @Test
    public void gatewayIsTheFirstIpv4DefaultRouteAndEmptyWithoutNetwork() throws Exception
    {
        setRoutes("rmnet0", route("::/0", "fe80::1"), route("10.1.0.0/16", "10.1.0.254"),
                  route("0.0.0.0/0", "10.0.0.1"), route("0.0.0.0/0", "10.0.0.2"));
        startGame(GAME.getPath()).pause().stop().destroy();
        assertTrue(gameLines().contains("network: interface 'rmnet0', gateway '10.0.0.1'"));

        GAME_LOG.delete();
        ConnectivityManager manager = mApp.getSystemService(ConnectivityManager.class);
        // With no link properties at all, both the interface and the gateway come out as empty
        // strings.
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), null);
        startGame(GAME.getPath()).pause().stop().destroy();
        assertTrue(gameLines().contains("network: interface '', gateway ''"));
    }

    @Test
    public void missingOrUnloadableLibraryEndsInLoadErrorWithoutGameStart() throws Exception
    {
        // Has the library's file name but holds plain text, so the file is found but cannot be
        // loaded.
        File notALibrary = mTemporary.newFile("libwarfare_game_lib.so");
        Files.write(notALibrary.toPath(), "not a library".getBytes());
        // A path that does not exist and a file that cannot be loaded must both give the same
        // error.
        for (String path : new String[] {"/no/such/library.so", notALibrary.getPath()})
        {
            UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class, () -> startGame(path));
            assertEquals(LOAD_ERROR, error.getMessage());
        }
        // The game wrote no line, so neither failure got as far as starting the game.
        assertEquals(new ArrayList<String>(), gameLines());
    }

    @Test
    public void restartRequestedTwiceFinishesOnceUnloadsAndStartsBootstrapInFreshTask() throws Exception
    {
        ActivityController<MainActivity> game = startGame(GAME.getPath());
        // The second call must have no effect: the asserts below expect one finish and exactly one
        // started BootstrapActivity.
        game.get().restartGameFromBootstrap();
        game.get().restartGameFromBootstrap();
        Launcher.idle();
        assertTrue(game.get().isFinishing());
        // The activity is taken down fully before the unload line is expected in the log.
        game.pause().stop().destroy();

        assertTrue(gameLines().contains("game library unloaded"));
        Intent bootstrap = shadowOf(mApp).getNextStartedActivity();
        assertEquals(BootstrapActivity.class.getName(), bootstrap.getComponent().getClassName());
        // Only these two flag bits are compared, so other flags on the intent do not matter.
        // Together they start BootstrapActivity in a new task and clear the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                     bootstrap.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // There is no second start, so the repeated restart request was ignored.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void dimmingClampsBrightnessAndUndimmingRemovesTheOverride()
    {
        ActivityController<MainActivity> game = startGame(GAME.getPath());
        MainActivity activity = game.get();
        // Each row is {dimmed as 1 or 0, requested brightness, expected screenBrightness}. A
        // request of 1.5 clamps to 1.0 and -0.2 clamps to 0.0, while undimming ignores the 0.5 and
        // sets BRIGHTNESS_OVERRIDE_NONE, which is -1.
        float[][] cases = {{1, 1.5f, 1.0f}, {1, -0.2f, 0.0f},
                           {0, 0.5f, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE}};
        for (float[] item : cases)
        {
            activity.setGameWindowDimmed(item[0] == 1, item[1]);
            // Idled first, so that any change posted to the main looper has been applied before
            // the window attributes are read.
            Launcher.idle();
            assertEquals(item[2], activity.getWindow().getAttributes().screenBrightness, 0.0f);
        }
        game.pause().stop().destroy();
    }

    @Test
    public void textDialogSendsTrimmedTextOnOkAndEmptyOnCancelOrBack() throws Exception
    {
        ActivityController<MainActivity> game = startGame(GAME.getPath());
        // Drops the lines from the game start, so that only the dialog results remain.
        GAME_LOG.delete();
        // 0 stands for no button: in that case the dialog is cancelled, as Back would do.
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, 0};
        for (int button : buttons)
        {
            game.get().showNativeTextInputDialog("  abc ", false, false);
            Launcher.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (button == 0)
            {
                dialog.cancel();
            }
            else
            {
                dialog.getButton(button).performClick();
            }
            Launcher.idle();
        }
        // The spaces are trimmed only on OK. Both the Cancel button and cancelling the dialog send
        // an empty string with accepted 0.
        assertEquals(List.of("text dialog: 'abc', accepted 1", "text dialog: '', accepted 0",
                             "text dialog: '', accepted 0"), gameLines());
        game.pause().stop().destroy();
    }

    @Test
    public void imagePickerSendsPickedImageAndReportsCancelOrOversizeAsFailure() throws Exception
    {
        File image = mTemporary.newFile();
        // Five bytes long, which is why the first expected log line reports 5 bytes.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1});
        File big = mTemporary.newFile();
        try (RandomAccessFile file = new RandomAccessFile(big, "rw"))
        {
            // One byte over 32 MiB, to exceed the size the picker accepts.
            file.setLength(32 * 1024 * 1024 + 1);
        }
        ImageProvider.sFiles.put("photo.png", image);
        ImageProvider.sFiles.put("big.png", big);
        // Registers ImageProvider under AUTHORITY, so the content URIs below resolve to it.
        Robolectric.setupContentProvider(ImageProvider.class, ImageProvider.AUTHORITY);

        ActivityController<MainActivity> game = startGame(GAME.getPath());
        ShadowActivity shadow = shadowOf(game.get());
        GAME_LOG.delete();
        // null stands for backing out of the picker, and it is answered with RESULT_CANCELED and
        // no data.
        Uri[] picks = {Uri.parse("content://" + ImageProvider.AUTHORITY + "/photo.png"),
                       Uri.parse("content://" + ImageProvider.AUTHORITY + "/big.png"), null};
        for (Uri pick : picks)
        {
            game.get().showNativeImagePicker();
            Launcher.idle();
            // Takes the request the activity started for a result, checks it, and then answers it
            // through receiveResult.
            Intent request = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
            assertArrayEquals(new String[] {"image/png", "image/jpeg", "image/bmp"},
                              request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            shadow.receiveResult(request, pick != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                                 pick != null ? new Intent().setData(pick) : null);
        }
        // Only the file within the size limit succeeds. The oversize file still reports its
        // display name but 0 bytes, and the cancel reports an empty name.
        assertEquals(List.of("image picked: 5 bytes, name 'photo.png', success 1",
                             "image picked: 0 bytes, name 'big.png', success 0",
                             "image picked: 0 bytes, name '', success 0"), gameLines());
        game.pause().stop().destroy();
    }

    /** A document provider that serves the files in sFiles under their names. */
    public static final class ImageProvider extends ContentProvider
    {
        static final String AUTHORITY = "com.torrenix.game.test.images";
        /**
         * Static, so the test can fill it before Robolectric creates the provider.
         */
        static final Map<String, File> sFiles = new HashMap<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Always returns one row holding only the display name, taken from the last path
            // segment, whatever projection or selection was asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Always opens read-only, whatever mode is requested.
            return ParcelFileDescriptor.open(sFiles.get(uri.getLastPathSegment()),
                                             ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri)
        {
            // Reports image/png for every URI, whatever the file holds.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // The provider is read-only: insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }
}
