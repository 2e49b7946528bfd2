/*
 * Fetches a JSON manifest over HTTP, downloads the native game library and any asset package files
 * it lists, checks each against a declared size and MD5, and installs them under app-private
 * folders. downloadAndVerify drives the whole path: it fetches the manifest, reuses or downloads
 * the library, then calls downloadAssetPackages, then deletes stale files, reporting percent and
 * status strings through a ProgressListener. Every download is written to a temporary file,
 * checked, optionally gunzipped and checked again, and only then renamed to its final name.
 * Manifest fields are read through helpers that accept several alternative key names. Any failure
 * ends in a Result whose message is "Update failed".
 */
package com.torrenix.game;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class NativeLibraryBootstrap {
    // The system property warfare.updateUrl points the update at another server, such as a local one.
    private static final String NATIVE_MANIFEST_URL =
            System.getProperty("warfare.updateUrl", "https://updates.game.example/mobile_2026/");
    static final String EXTRA_GAME_LIBRARY_PATH = "com.torrenix.game.GAME_LIBRARY_PATH";
    static final String EXTRA_ASSET_PACKAGE_DIRECTORY = "com.torrenix.game.ASSET_PACKAGE_DIRECTORY";
    /**
     * Status strings passed to ProgressListener: checking at 0, downloading between 0 and 99,
     * verifying at 99, then up_to_date or ready at 100.
     */
    static final String STATUS_CHECKING_UPDATE = "checking_update";
    static final String STATUS_DOWNLOADING = "downloading";
    static final String STATUS_VERIFYING = "verifying";
    static final String STATUS_UP_TO_DATE = "up_to_date";
    static final String STATUS_READY = "ready";
    /**
     * Both timeouts are in milliseconds and apply to every connection, including each redirect
     * hop.
     */
    private static final int NATIVE_DOWNLOAD_CONNECT_TIMEOUT_MS = 10000;
    private static final int NATIVE_DOWNLOAD_READ_TIMEOUT_MS = 30000;
    /**
     * openHttpConnection makes at most six requests, so at most five redirects are followed before
     * it gives up.
     */
    private static final int MAX_HTTP_REDIRECTS = 5;
    private static final String LEGACY_DOWNLOADED_GAME_LIBRARY_NAME = "libwarfare_game_lib.so";
    /**
     * Downloaded libraries are named this prefix plus a 32-digit hex digest, so every library
     * version gets its own file.
     */
    private static final String DOWNLOADED_GAME_LIBRARY_PREFIX = LEGACY_DOWNLOADED_GAME_LIBRARY_NAME + "_";
    private static final String LIBRARY_DIR_NAME = "libraries";
    private static final String ASSET_PACKAGE_DIR_NAME = "asset_packages";

    /**
     * Byte-level callback used by downloadFile; callers turn the byte counts into percentages for
     * ProgressListener.
     */
    private interface DownloadProgressListener {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    interface ProgressListener {
        void onProgress(int percent, String status);
    }

    /**
     * On success the message is empty; on failure both files are null and the message is always
     * "Update failed".
     */
    static final class Result {
        final boolean success;
        final String message;
        final File libraryFile;
        final File assetPackageDirectory;

        private Result(boolean success, String message,
                       File libraryFile, File assetPackageDirectory) {
            this.success = success;
            this.message = message;
            this.libraryFile = libraryFile;
            this.assetPackageDirectory = assetPackageDirectory;
        }

        static Result success(File libraryFile, File assetPackageDirectory) {
            return new Result(true, "", libraryFile, assetPackageDirectory);
        }

        static Result failure(String message) {
            return new Result(false, message, null, null);
        }
    }

    private NativeLibraryBootstrap() {
    }

    /**
     * Looks only in the default "libraries" folder, never in a folder named by a manifest. It
     * picks the most recently modified file whose suffix is a valid digest. If none exists, it
     * returns the path of the legacy name, which may not exist.
     */
    static File getDownloadedLibraryFile(Context context) {
        File directory = getLibraryDirectory(context, LIBRARY_DIR_NAME);
        File[] files = directory.listFiles((dir, name) ->
                name.startsWith(DOWNLOADED_GAME_LIBRARY_PREFIX)
                        && isValidMD5(name.substring(DOWNLOADED_GAME_LIBRARY_PREFIX.length()))
                        && new File(dir, name).isFile());
        if (files != null && files.length > 0) {
            File newest = files[0];
            for (int i = 1; i < files.length; i++) {
                if (files[i].lastModified() > newest.lastModified()) newest = files[i];
            }
            return newest;
        }
        return new File(directory, LEGACY_DOWNLOADED_GAME_LIBRARY_NAME);
    }

    /**
     * The code cache directory is preferred and the files directory is used when it is null; the
     * folder name is sanitized before use.
     */
    private static File getLibraryDirectory(Context context, String libraryFolder) {
        File cacheDirectory = context.getCodeCacheDir();
        if (cacheDirectory == null) {
            cacheDirectory = context.getFilesDir();
        }
        return new File(cacheDirectory, sanitizeRelativeFolder(libraryFolder, LIBRARY_DIR_NAME));
    }

    private static File getDownloadedLibraryFile(Context context, String libraryFolder,
                                                 String libraryMd5) {
        return new File(getLibraryDirectory(context, libraryFolder),
                DOWNLOADED_GAME_LIBRARY_PREFIX + libraryMd5);
    }

    static File getAssetPackageDirectory(Context context) {
        return getAssetPackageDirectory(context, ASSET_PACKAGE_DIR_NAME);
    }

    /**
     * Asset packages always go under the files directory, never the code cache.
     */
    static File getAssetPackageDirectory(Context context, String packageFolder) {
        return new File(context.getFilesDir(),
                sanitizeRelativeFolder(packageFolder, ASSET_PACKAGE_DIR_NAME));
    }

    static Result downloadAndVerify(Context context, ProgressListener progressListener) {
        try {
            notifyProgress(progressListener, 0, STATUS_CHECKING_UPDATE);
            JSONObject manifest = fetchJson(NATIVE_MANIFEST_URL);
            // The library fields may sit in a nested "library" object or directly in the top-level
            // manifest.
            JSONObject libraryManifest = manifest.optJSONObject("library");
            if (libraryManifest == null) libraryManifest = manifest;
            // Folder lookup order: library-block keys, then top-level keys, then "libraries".
            String libraryFolder = readOptionalString(libraryManifest,
                    readOptionalString(manifest, LIBRARY_DIR_NAME,
                            "libraryFolder", "libraryDir", "localLibraryFolder"),
                    "localFolder", "folder", "downloadFolder");
            String libraryUrl = readRequiredString(libraryManifest, "url",
                    "libraryUrl", "soUrl", "file", "downloadUrl");
            // A relative value such as "lib.gz" resolves beside the manifest address; an absolute
            // URL passes through unchanged.
            String libraryUrlString = new URL(new URL(NATIVE_MANIFEST_URL),
                    libraryUrl).toString();
            String libraryMd5 = readRequiredString(libraryManifest, "md5",
                    "checksum", "md5Checksum", "md5sum").toLowerCase(Locale.ROOT);
            long librarySize = readRequiredLong(libraryManifest, "size",
                    "bytes", "fileSize");
            // A gzip flag in the library block overrides the top-level flag, which defaults to
            // false.
            boolean libraryGzip = readOptionalBoolean(libraryManifest,
                    readOptionalBoolean(manifest, false, "gzip"), "gzip");
            // The decompressed checksum and size are optional; an empty string or -1 marks them as
            // unknown.
            String libraryOutputMd5 = readOptionalString(libraryManifest, "",
                    "rawMd5", "uncompressedMd5", "outputMd5").toLowerCase(Locale.ROOT);
            long libraryOutputSize = readOptionalLong(libraryManifest, -1L,
                    "rawSize", "uncompressedSize", "outputSize");
            // The size must be positive and the checksum must be exactly 32 hex characters before
            // anything is downloaded.
            if (librarySize <= 0L) return Result.failure("Update failed");
            if (!isValidMD5(libraryMd5)) {
                return Result.failure("Update failed");
            }

            // A gzip library is named after its decompressed digest only if that digest is valid;
            // otherwise it is named after the compressed digest. In that case the reuse check
            // below cannot succeed, so the file is downloaded again on every run.
            File destination = getDownloadedLibraryFile(context, libraryFolder,
                    libraryGzip && isValidMD5(libraryOutputMd5) ? libraryOutputMd5 : libraryMd5);
            File destinationDirectory = destination.getParentFile();
            if (destinationDirectory == null
                    || (!destinationDirectory.exists() && !destinationDirectory.mkdirs())) {
                return Result.failure("Update failed");
            }
            // An uncompressed library already on disk with a matching size and digest is reused.
            // Asset packages are still refreshed and stale libraries still removed.
            if (!libraryGzip && destination.exists()
                    && verifyFile(destination, librarySize, libraryMd5)) {
                File packageDirectory = downloadAssetPackages(context, manifest, progressListener);
                cleanupStaleLibraries(destinationDirectory, destination);
                notifyProgress(progressListener, 100, STATUS_UP_TO_DATE);
                return Result.success(destination, packageDirectory);
            }
            // A gzip library can be reused only when the manifest gives both a decompressed size
            // and a decompressed digest to check against.
            if (libraryGzip && destination.exists() && libraryOutputSize > 0L
                    && isValidMD5(libraryOutputMd5)
                    && verifyFile(destination, libraryOutputSize, libraryOutputMd5)) {
                File packageDirectory = downloadAssetPackages(context, manifest, progressListener);
                cleanupStaleLibraries(destinationDirectory, destination);
                notifyProgress(progressListener, 100, STATUS_UP_TO_DATE);
                return Result.success(destination, packageDirectory);
            }

            // The compressed download ends in ".gz.tmp" and its decompressed output in ".tmp", so
            // the two never collide.
            File temporarySource = new File(destinationDirectory,
                    destination.getName() + (libraryGzip ? ".gz.tmp" : ".tmp"));
            // Maps bytes to 0..99; for example, 5 MiB of 20 MiB gives 25. Asset parts later report
            // from 50, so the percentage can drop after 99.
            downloadFile(libraryUrlString, temporarySource, librarySize, (done, total) ->
                    notifyProgress(progressListener, total > 0L
                            ? (int) Math.min(99L, Math.max(0L, done * 100L / total)) : 0,
                            STATUS_DOWNLOADING));
            notifyProgress(progressListener, 99, STATUS_VERIFYING);
            // This check covers the bytes exactly as downloaded, which are compressed when gzip is
            // set.
            if (!verifyFile(temporarySource, librarySize, libraryMd5)) {
                temporarySource.delete();
                return Result.failure("Update failed");
            }

            File temporary = temporarySource;
            // Without a decompressed checksum and size, the gunzipped output is installed with no
            // further check.
            if (libraryGzip) {
                temporary = new File(destinationDirectory, destination.getName() + ".tmp");
                decompressGzip(temporarySource, temporary);
                temporarySource.delete();
                if (libraryOutputSize > 0L && isValidMD5(libraryOutputMd5)
                        && !verifyFile(temporary, libraryOutputSize, libraryOutputMd5)) {
                    temporary.delete();
                    return Result.failure("Update failed");
                }
            }
            // Removes the old file first so the rename has a free target. A failure here leaves
            // the temporary file deleted and the old library removed.
            if (destination.exists() && !destination.delete()) {
                temporary.delete();
                return Result.failure("Update failed");
            }
            if (!temporary.renameTo(destination)) {
                temporary.delete();
                return Result.failure("Update failed");
            }
            // Packages are fetched after the library is installed. If they fail, the exception
            // reaches the catch below and the result is a failure, even though the new library is
            // already in place.
            File packageDirectory = downloadAssetPackages(context, manifest, progressListener);
            // Deletes every other prefixed or legacy library in the folder, including leftover
            // temporary files, because they share the prefix.
            cleanupStaleLibraries(destinationDirectory, destination);
            notifyProgress(progressListener, 100, STATUS_READY);
            return Result.success(destination, packageDirectory);
        } catch (IOException | JSONException | NoSuchAlgorithmException exception) {
            return Result.failure("Update failed");
        }
    }

    /**
     * A null listener is allowed and simply receives nothing.
     */
    private static void notifyProgress(ProgressListener listener, int percent, String status) {
        if (listener != null) listener.onProgress(percent, status);
    }

    /**
     * Redirects are handled by openHttpConnection. Any non-2xx status becomes an IOException. The
     * whole body is read into memory as UTF-8 before parsing, and the connection is disconnected
     * on every path.
     */
    private static JSONObject fetchJson(String address) throws IOException, JSONException {
        HttpURLConnection connection = openHttpConnection(address);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException("Manifest HTTP " + status);
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(readAllUtf8(input));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Overwrites the destination from the start. The loop stops as soon as the running total
     * exceeds expectedSize, so an oversized body is never fully written. A body shorter than
     * expectedSize also fails after the loop.
     */
    private static void downloadFile(String address, File destination, long expectedSize,
                                     DownloadProgressListener progressListener) throws IOException {
        HttpURLConnection connection = openHttpConnection(address);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException("Library HTTP " + status);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination, false)) {
                byte[] buffer = new byte[128 << 10];
                long downloaded = 0L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    downloaded += read;
                    if (downloaded > expectedSize)
                        throw new IOException("Update failed");
                    output.write(buffer, 0, read);
                    if (progressListener != null)
                        progressListener.onProgress(downloaded, expectedSize);
                }
                // Flushes the file to storage before the caller hashes it and renames it.
                output.getFD().sync();
                if (downloaded != expectedSize)
                    throw new IOException("Update failed");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Folder lookup order: keys in the "assets" block, then top-level keys, then "asset_packages".
     * The package list is read from top-level "packages" first, then from "assets". With no list
     * at all, the folder is created and every pkg_ file in it is deleted.
     */
    private static File downloadAssetPackages(Context context, JSONObject manifest,
                                              ProgressListener progressListener)
            throws IOException, JSONException, NoSuchAlgorithmException {
        String topLevelPackageFolder = readOptionalString(manifest, ASSET_PACKAGE_DIR_NAME,
                "packageFolder", "packageDir", "assetPackageFolder", "assetPackageDir");
        JSONObject assetManifest = manifest.optJSONObject("assets");
        String packageFolder = assetManifest != null
                ? readOptionalString(assetManifest, topLevelPackageFolder,
                "localFolder", "folder", "downloadFolder")
                : topLevelPackageFolder;
        File packageDirectory = getAssetPackageDirectory(context, packageFolder);
        if (!packageDirectory.exists() && !packageDirectory.mkdirs())
            throw new IOException("Update failed");

        JSONArray packages = manifest.optJSONArray("packages");
        if (packages == null && assetManifest != null)
            packages = assetManifest.optJSONArray("packages");
        if (packages == null) {
            cleanupStalePackages(packageDirectory, new HashSet<>());
            return packageDirectory;
        }
        // Gzip defaults cascade: top-level, then the assets block, then each package, then each
        // part's hdrGzip or binGzip.
        boolean topLevelGzip = readOptionalBoolean(manifest, false, "gzip");
        if (assetManifest != null)
            topLevelGzip = readOptionalBoolean(assetManifest, topLevelGzip, "gzip");
        Set<String> activeFileNames = new HashSet<>();
        for (int index = 0; index < packages.length(); index++) {
            JSONObject packageManifest = packages.getJSONObject(index);
            // The default base for index 3 is "pkg_0003". A given name is sanitized and only its
            // last extension is dropped, so "Maps.v2.pak" becomes "maps.v2".
            String baseName = sanitizeFileNameWithoutExtension(
                    readOptionalString(packageManifest,
                            String.format(Locale.ROOT, "pkg_%04d", index),
                            "base", "name", "package"),
                    String.format(Locale.ROOT, "pkg_%04d", index));
            boolean packageGzip = readOptionalBoolean(packageManifest, topLevelGzip, "gzip");
            // The header and data names default to the base plus ".hdr" or ".bin" and are reduced
            // to a bare, lowercased file name.
            String hdrName = sanitizePackageFileName(readOptionalString(packageManifest,
                    baseName + ".hdr", "hdrName", "headerName"), baseName + ".hdr");
            String binName = sanitizePackageFileName(readOptionalString(packageManifest,
                    baseName + ".bin", "binName", "dataName"), baseName + ".bin");
            // Names are recorded before downloading so the cleanup after the loop keeps them.
            activeFileNames.add(hdrName);
            activeFileNames.add(binName);
            // With no URL key, the file name itself is used, resolved relative to the manifest
            // address.
            downloadPackagePart(packageManifest, packageDirectory, hdrName,
                    readOptionalString(packageManifest, hdrName,
                            "hdrUrl", "headerUrl", "hdr", "header"),
                    packageGzip, "hdr", progressListener);
            downloadPackagePart(packageManifest, packageDirectory, binName,
                    readOptionalString(packageManifest, binName,
                            "binUrl", "dataUrl", "bin", "data"),
                    packageGzip, "bin", progressListener);
        }
        cleanupStalePackages(packageDirectory, activeFileNames);
        return packageDirectory;
    }

    /**
     * Keys are built from partPrefix; for "hdr" they are hdrSize, hdrBytes, hdrFileSize, hdrMd5
     * and so on. The topLevelGzip argument carries the package-level flag, and a part's own flag
     * overrides it. Exceptions propagate to downloadAndVerify.
     */
    private static void downloadPackagePart(JSONObject packageManifest, File packageDirectory,
                                            String destinationName, String partUrl, boolean topLevelGzip,
                                            String partPrefix, ProgressListener progressListener)
            throws IOException, JSONException, NoSuchAlgorithmException {
        boolean partGzip = readOptionalBoolean(packageManifest, topLevelGzip,
                partPrefix + "Gzip");
        String partUrlString = new URL(new URL(NATIVE_MANIFEST_URL), partUrl).toString();
        long partSize = readRequiredLong(packageManifest, partPrefix + "Size",
                partPrefix + "Bytes", partPrefix + "FileSize");
        String partMd5 = readRequiredString(packageManifest, partPrefix + "Md5",
                partPrefix + "MD5", partPrefix + "Checksum").toLowerCase(Locale.ROOT);
        long partOutputSize = readOptionalLong(packageManifest, -1L,
                partPrefix + "RawSize", partPrefix + "UncompressedSize",
                partPrefix + "OutputSize");
        String partOutputMd5 = readOptionalString(packageManifest, "",
                partPrefix + "RawMd5", partPrefix + "UncompressedMd5",
                partPrefix + "OutputMd5").toLowerCase(Locale.ROOT);
        File destination = new File(packageDirectory, destinationName);
        // An existing file is kept when it matches. A gzip part needs a positive decompressed size
        // and a 32-character decompressed digest before it can be matched.
        if ((!partGzip && destination.exists() && verifyFile(destination, partSize, partMd5))
                || (partGzip && destination.exists() && partOutputSize > 0L
                && partOutputMd5.length() == 32
                && verifyFile(destination, partOutputSize, partOutputMd5))) return;
        File temporarySource = new File(packageDirectory,
                destinationName + (partGzip ? ".gz.tmp" : ".tmp"));
        // Reports within 50..99: 50 + done*49/total, so half of a part gives 74. Each part starts
        // again at 50.
        downloadFile(partUrlString, temporarySource, partSize, (done, total) ->
                notifyProgress(progressListener, total > 0L
                        ? 50 + (int) Math.min(49L, Math.max(0L, done * 49L / total)) : 50,
                        STATUS_DOWNLOADING));
        // The digest comparison ignores case, so a checksum that is not valid hex simply never
        // matches and the part fails.
        if (!verifyFile(temporarySource, partSize, partMd5)) {
            temporarySource.delete();
            throw new IOException("Update failed");
        }
        File temporary = temporarySource;
        // Same sequence as the library: gunzip into ".tmp", delete the compressed file, then check
        // the output only when both decompressed values are given.
        if (partGzip) {
            temporary = new File(packageDirectory, destinationName + ".tmp");
            decompressGzip(temporarySource, temporary);
            temporarySource.delete();
            if (partOutputSize > 0L && partOutputMd5.length() == 32
                    && !verifyFile(temporary, partOutputSize, partOutputMd5)) {
                temporary.delete();
                throw new IOException("Update failed");
            }
        }
        // Clearing the old file first gives the rename a free target; on failure the temporary
        // file is removed and the whole update fails.
        if (destination.exists() && !destination.delete()) {
            temporary.delete();
            throw new IOException("Update failed");
        }
        if (!temporary.renameTo(destination)) {
            temporary.delete();
            throw new IOException("Update failed");
        }
    }

    /**
     * Streams the decompressed bytes over any existing destination, then syncs to storage so the
     * following hash and rename see complete data.
     */
    private static void decompressGzip(File source, File destination) throws IOException {
        try (GZIPInputStream input = new GZIPInputStream(new FileInputStream(source));
             FileOutputStream output = new FileOutputStream(destination, false)) {
            byte[] buffer = new byte[128 << 10];
            int read;
            while ((read = input.read(buffer)) != -1)
                output.write(buffer, 0, read);
            output.getFD().sync();
        }
    }

    /**
     * Deletes only entries whose lowercased name starts with "pkg_" and ends in .hdr, .bin or .tmp
     * and is not in the active set. For example, "pkg_0001.bin.gz.tmp" goes, while custom-named
     * files are never touched.
     */
    private static void cleanupStalePackages(File packageDirectory, Set<String> activeFileNames) {
        File[] files = packageDirectory.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.startsWith("pkg_")
                    && (lower.endsWith(".hdr") || lower.endsWith(".bin") || lower.endsWith(".tmp"))
                    && !activeFileNames.contains(name))
                file.delete();
        }
    }

    /**
     * Requires exactly 32 characters, each a hex digit in either case; null fails.
     */
    private static boolean isValidMD5(String value) {
        if (value == null || value.length() != 32) return false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            boolean validDigit = character >= '0' && character <= '9';
            boolean validLowercase = character >= 'a' && character <= 'f';
            boolean validUppercase = character >= 'A' && character <= 'F';
            if (!validDigit && !validLowercase && !validUppercase) return false;
        }
        return true;
    }

    /**
     * Keeps only currentFile. For example, "libwarfare_game_lib.so_<digest>.gz.tmp" is removed
     * because it starts with the prefix.
     */
    private static void cleanupStaleLibraries(File directory, File currentFile) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.equals(currentFile) && (file.getName().equals(LEGACY_DOWNLOADED_GAME_LIBRARY_NAME)
                    || file.getName().startsWith(DOWNLOADED_GAME_LIBRARY_PREFIX))) file.delete();
        }
    }

    /**
     * Redirects are followed by hand, and each Location value is resolved against the current URL,
     * so relative targets work. The returned connection has already received its status, and
     * callers read it again from the same object.
     */
    private static HttpURLConnection openHttpConnection(String address) throws IOException {
        URL location = new URL(address);
        for (int redirects = 0; redirects <= MAX_HTTP_REDIRECTS; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            connection.setInstanceFollowRedirects(false);
            configureHttpConnection(connection);
            // Reading the status sends the request; any response that is not a redirect is handed
            // back to the caller, including errors.
            if (!isHttpRedirect(connection.getResponseCode())) return connection;
            String redirectedLocation = connection.getHeaderField("Location");
            connection.disconnect();
            // A redirect without a Location header cannot be followed and ends the update.
            if (redirectedLocation == null || redirectedLocation.isEmpty())
                throw new IOException("Update failed");
            location = new URL(location, redirectedLocation);
        }
        throw new IOException("Update failed");
    }

    /**
     * Every hop gets a 10-second connect timeout, a 30-second read timeout, and no response
     * caching.
     */
    private static void configureHttpConnection(HttpURLConnection connection) {
        connection.setConnectTimeout(NATIVE_DOWNLOAD_CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(NATIVE_DOWNLOAD_READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json,*/*");
        connection.setRequestProperty("User-Agent", "WarFareAndroid/1.0");
    }

    /**
     * The length is compared first, so the full digest pass runs only for files of the right size.
     */
    private static boolean verifyFile(File file, long expectedSize, String expectedMd5)
            throws IOException, NoSuchAlgorithmException {
        return file.exists()
                && file.length() == expectedSize
                && calculateMD5(file).equalsIgnoreCase(expectedMd5);
    }

    /**
     * Reads in 64 KiB blocks so large libraries are hashed without being held in memory.
     */
    private static String calculateMD5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 << 10];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return bytesToHex(digest.digest());
    }

    /**
     * Each byte becomes two lowercase hex digits; masking with 0xff turns byte -1 into "ff"
     * instead of a negative value.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte item : bytes)
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    /**
     * Buffers the entire stream before decoding, so the manifest must fit in memory.
     */
    private static String readAllUtf8(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 << 10];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        return output.toString("UTF-8");
    }

    /**
     * The first key that is present with a non-empty value wins; present but empty keys are
     * skipped. The error names only the first key.
     */
    private static String readRequiredString(JSONObject object, String... names) throws JSONException {
        for (String name : names) {
            if (!object.has(name)) continue;
            String value = object.optString(name, "");
            if (!value.isEmpty()) return value;
        }
        throw new JSONException("Missing manifest field: " + names[0]);
    }

    private static String readOptionalString(JSONObject object, String fallback,
                                             String... names) {
        if (object == null) return fallback;
        for (String name : names) {
            if (!object.has(name)) continue;
            String value = object.optString(name, "");
            if (!value.isEmpty()) return value;
        }
        return fallback;
    }

    /**
     * Unlike the string readers, the first present key wins even when its value is not numeric,
     * and getLong then throws JSONException.
     */
    private static long readRequiredLong(JSONObject object, String... names) throws JSONException {
        for (String name : names) {
            if (object.has(name)) return object.getLong(name);
        }
        throw new JSONException("Missing manifest field: " + names[0]);
    }

    /**
     * The first present key decides: a non-numeric value yields the fallback and later keys are
     * not tried.
     */
    private static long readOptionalLong(JSONObject object, long fallback,
                                         String... names) {
        if (object == null) return fallback;
        for (String name : names) {
            if (object.has(name)) return object.optLong(name, fallback);
        }
        return fallback;
    }

    /**
     * The first present key decides; a value that cannot be read as a boolean yields the fallback.
     */
    private static boolean readOptionalBoolean(JSONObject object, boolean fallback,
                                               String... names) {
        if (object == null) return fallback;
        for (String name : names) {
            if (object.has(name)) return object.optBoolean(name, fallback);
        }
        return fallback;
    }

    // Rejects absolute paths and parent references, then keeps only [A-Za-z0-9_-/].
    private static String sanitizeRelativeFolder(String value, String fallback) {
        // An empty, absolute or ".."-containing value returns the fallback unchanged. The kept
        // characters are lowercased, so "Data\Packs" becomes "data/packs", and input with nothing
        // left after filtering returns the fallback lowercased.
        if (value == null || value.isEmpty()) return fallback;
        value = value.replace('\\', '/');
        if (value.startsWith("/") || value.contains("..")) return fallback;
        StringBuilder output = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if ((character >= 'a' && character <= 'z')
                    || (character >= 'A' && character <= 'Z')
                    || (character >= '0' && character <= '9')
                    || character == '_'
                    || character == '-'
                    || character == '/') output.append(character);
        }
        if (output.length() <= 0) return fallback.toLowerCase(Locale.ROOT);
        return output.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * A dot at position zero is kept, so ".hidden" stays whole; otherwise only the text after the
     * last dot is dropped.
     */
    private static String sanitizeFileNameWithoutExtension(String value, String fallback) {
        String name = sanitizePackageFileName(value, fallback);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Keeps only the last path segment, drops anything outside letters, digits, '_', '-' and '.',
     * and lowercases the result. For example, "../x/Map 01.BIN" becomes "map01.bin".
     */
    private static String sanitizePackageFileName(String value, String fallback) {
        if (value == null || value.isEmpty()) return fallback;
        String name = new File(value.replace('\\', '/')).getName();
        StringBuilder output = new StringBuilder(name.length());
        for (int index = 0; index < name.length(); index++) {
            char character = name.charAt(index);
            if ((character >= 'a' && character <= 'z')
                    || (character >= 'A' && character <= 'Z')
                    || (character >= '0' && character <= '9')
                    || character == '_'
                    || character == '-'
                    || character == '.') output.append(character);
        }
        if (output.length() <= 0) return fallback.toLowerCase(Locale.ROOT);
        return output.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Covers 301, 302, 303, 307 and 308.
     */
    private static boolean isHttpRedirect(int status) {
        return status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == 307
                || status == 308;
    }

}
