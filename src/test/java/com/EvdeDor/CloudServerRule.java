package com.EvdeDor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

import server.CloudServer;

/** A temporary folder whose data folder the cloud server stand-in serves, with security.server pointed at it. */
public class CloudServerRule extends TemporaryFolder {

    public File data;
    public HttpServer server;

    @Override
    protected void before() throws Throwable {
        super.before();
        data = newFolder("data");
        server = CloudServer.start(0, data);
        System.setProperty(NetHelper.SERVER_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    protected void after() {
        server.stop(0);
        System.clearProperty(NetHelper.SERVER_SETTING);
        super.after();
    }

    public static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The file's SHA-256 in hex, hashed as the server hashes an upload. */
    public static String sha256(File f) throws Exception {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            return CloudServer.sha256(in);
        }
    }
}
