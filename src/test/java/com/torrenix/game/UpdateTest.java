/*
 * Tests the update that BootstrapActivity runs before the game. UpdateServer serves files from a
 * temporary folder on the port named by the test run's warfare.updateUrl, and each test checks
 * what lands on the device and which intent starts MainActivity. served writes each named file
 * with short text content of its own, so every file is small and different from the others.
 * updateAndGetMainIntent holds the success rules shared by every passing case: no dialog, progress
 * at 100 and a started MainActivity.
 */
package com.torrenix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torrenix.stubs.UpdateServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
    /**
     * Two numbered pairs of .hdr and .bin files, which the server offers besides the library.
     */
    private static final String[] PACKAGE_FILES =
        {"pkg_0000.hdr", "pkg_0000.bin", "pkg_0001.hdr", "pkg_0001.bin"};

    @Rule
    public TemporaryFolder mTemporary = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();

    private File served(String... libraryAndPackages) throws IOException
    {
        File folder = mTemporary.newFolder();
        for (String name : libraryAndPackages)
        {
            Files.write(new File(folder, name).toPath(), ("contents of " + name).getBytes());
        }
        return folder;
    }

    private static byte[] read(File file) throws IOException
    {
        return Files.readAllBytes(file.toPath());
    }

    private Intent updateAndGetMainIntent() throws ReflectiveOperationException
    {
        BootstrapActivity activity = Launcher.start();
        Launcher.awaitUpdate(activity);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(100, Launcher.progress(activity));
        Intent main = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    public void freshInstallDownloadsEverythingAndSecondStartOnlyReadsTheManifest() throws Exception
    {
        File folder = served("libwarfare_game_lib.so", PACKAGE_FILES[0], PACKAGE_FILES[1],
                             PACKAGE_FILES[2], PACKAGE_FILES[3]);
        File library;
        File packages;
        try (UpdateServer server = new UpdateServer(folder, Launcher.updatePort()))
        {
            Intent main = updateAndGetMainIntent();
            library = new File(main.getStringExtra(NativeLibraryBootstrap.EXTRA_GAME_LIBRARY_PATH));
            packages = new File(main.getStringExtra(NativeLibraryBootstrap.EXTRA_ASSET_PACKAGE_DIRECTORY));
            assertArrayEquals(read(new File(folder, "libwarfare_game_lib.so")), read(library));
            for (String name : PACKAGE_FILES)
            {
                assertArrayEquals(read(new File(folder, name)), read(new File(packages, name)));
            }
            // One request for the listing at /, which the second start shows is enough on its own,
            // plus one request per file: 1 + 1 + 4 = 6.
            assertEquals(6, server.requests().size());
        }

        // A leftover library with a 32-hex-digit suffix and a package file the server does not
        // list; the second start must remove both.
        File oldLibrary = new File(library.getParentFile(),
                                   "libwarfare_game_lib.so_0123456789abcdef0123456789abcdef");
        File stalePackage = new File(packages, "pkg_0009.bin");
        Files.write(oldLibrary.toPath(), new byte[] {1});
        Files.write(stalePackage.toPath(), new byte[] {2});
        // Made 60 seconds older than the installed library, so it is the older of the two copies.
        assertTrue(oldLibrary.setLastModified(library.lastModified() - 60000));
        try (UpdateServer server = new UpdateServer(folder, Launcher.updatePort()))
        {
            Intent main = updateAndGetMainIntent();
            assertEquals(library.getAbsolutePath(),
                         main.getStringExtra(NativeLibraryBootstrap.EXTRA_GAME_LIBRARY_PATH));
            // Only / was requested, so files already on the device were not downloaded again.
            assertEquals(List.of("/"), server.requests());
        }
        assertFalse(oldLibrary.exists());
        assertFalse(stalePackage.exists());
        assertTrue(library.exists());
        // Only the four served package files are left in the package folder.
        assertEquals(PACKAGE_FILES.length, packages.list().length);
    }

    @Test
    public void gzipLibraryIsDecompressedAndCheckedAgainstItsRawSizeAndMd5() throws Exception
    {
        byte[] raw = "the uncompressed game library".getBytes();
        // An empty folder to which only the gzip-compressed library is added, so no package files
        // are served.
        File folder = served();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(compressed))
        {
            gzip.write(raw);
        }
        Files.write(new File(folder, "libwarfare_game_lib.so.gz").toPath(), compressed.toByteArray());
        try (UpdateServer server = new UpdateServer(folder, Launcher.updatePort()))
        {
            Intent main = updateAndGetMainIntent();
            // The installed file must hold the uncompressed bytes, not the .gz content.
            assertArrayEquals(raw, read(new File(
                main.getStringExtra(NativeLibraryBootstrap.EXTRA_GAME_LIBRARY_PATH))));
        }
    }

    @Test
    public void fileNotMatchingItsChecksumEndsInUpdateFailedDialog() throws Exception
    {
        File folder = served("libwarfare_game_lib.so", PACKAGE_FILES[0], PACKAGE_FILES[1]);
        try (UpdateServer server = new UpdateServer(folder, Launcher.updatePort()))
        {
            byte[] changed = read(new File(folder, PACKAGE_FILES[1]));
            // Flips the lowest bit of the first byte after the server was created, so the file no
            // longer matches the checksum it was listed with.
            changed[0] ^= 1;
            Files.write(new File(folder, PACKAGE_FILES[1]).toPath(), changed);

            BootstrapActivity activity = Launcher.start();
            Launcher.awaitUpdate(activity);
            assertNotNull(ShadowDialog.getLatestDialog());
            // No MainActivity was started.
            assertNull(shadowOf(mApp).getNextStartedActivity());
        }
    }
}
