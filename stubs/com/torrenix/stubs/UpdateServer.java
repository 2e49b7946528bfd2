/*
 * Stand-in for the game's update server, which can't be had here. It serves one folder over HTTP
 * on 127.0.0.1 and, at "/", the manifest that NativeLibraryBootstrap reads, built from that
 * folder's files when the server starts: the game library (the first file ending in .so, or .so.gz
 * for a gzip download; none is listed where there is none) and each asset package (a NAME.hdr and NAME.bin pair, either part may end in .gz).
 * Every size and MD5 is computed from the files; for a .gz file also the decompressed ones.
 */
package com.torrenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class UpdateServer implements AutoCloseable
{
    private final File mFolder;
    private final String mManifest;
    private final HttpServer mServer;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());

    /** Serves folder on the given 127.0.0.1 port; port 0 takes a free one. */
    public UpdateServer(File folder, int port) throws IOException
    {
        mFolder = folder;
        mManifest = buildManifest(folder);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** The paths requested so far, in order. */
    public List<String> requests()
    {
        return new ArrayList<>(mRequests);
    }

    @Override
    public void close()
    {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        mRequests.add(path);
        byte[] body = null;
        if (path.equals("/"))
        {
            body = mManifest.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        else
        {
            File file = new File(mFolder, path.substring(1));
            if (!path.substring(1).contains("/") && file.isFile())
            {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null)
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(body);
        }
    }

    private static String buildManifest(File folder) throws IOException
    {
        String[] names = folder.list();
        if (names == null)
        {
            throw new IOException("No folder " + folder);
        }
        Arrays.sort(names);
        StringBuilder library = null;
        List<String> packages = new ArrayList<>();
        for (String name : names)
        {
            String plain = name.endsWith(".gz") ? name.substring(0, name.length() - 3) : name;
            if (plain.endsWith(".so") && library == null)
            {
                library = new StringBuilder();
                describe(library, "", new File(folder, name));
            }
            else if (plain.endsWith(".hdr"))
            {
                String base = plain.substring(0, plain.length() - 4);
                StringBuilder item = new StringBuilder("\"name\":" + quote(base));
                describe(item, "hdr", new File(folder, name));
                describe(item, "bin", findPart(folder, base + ".bin"));
                packages.add("{" + item + "}");
            }
        }
        // Without a library the manifest lists none, and the app's update fails as it should.
        return "{" + (library != null ? "\"library\":{" + library.substring(1) + "}," : "")
            + "\"packages\":[" + String.join(",", packages) + "]}";
    }

    private static File findPart(File folder, String name) throws IOException
    {
        for (File file : new File[] {new File(folder, name), new File(folder, name + ".gz")})
        {
            if (file.isFile())
            {
                return file;
            }
        }
        throw new IOException("No " + name + " in " + folder);
    }

    /** Appends ,"<prefix>Url":..,"<prefix>Size":..,"<prefix>Md5":.. and for gzip the raw ones. */
    private static void describe(StringBuilder json, String prefix, File file) throws IOException
    {
        byte[] data = Files.readAllBytes(file.toPath());
        json.append(',').append(quote(key(prefix, "url"))).append(':').append(quote(file.getName()))
            .append(',').append(quote(key(prefix, "size"))).append(':').append(data.length)
            .append(',').append(quote(key(prefix, "md5"))).append(':').append(quote(md5(data)));
        if (file.getName().endsWith(".gz"))
        {
            byte[] raw = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
            json.append(',').append(quote(key(prefix, "gzip"))).append(":true")
                .append(',').append(quote(key(prefix, "rawSize"))).append(':').append(raw.length)
                .append(',').append(quote(key(prefix, "rawMd5"))).append(':').append(quote(md5(raw)));
        }
    }

    private static String key(String prefix, String name)
    {
        return prefix.isEmpty() ? name
            : prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static String quote(String value)
    {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(byte[] data)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte item : MessageDigest.getInstance("MD5").digest(data))
            {
                hex.append(String.format("%02x", item & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
