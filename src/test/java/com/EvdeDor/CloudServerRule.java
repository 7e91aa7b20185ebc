package com.EvdeDor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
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

    /** The file's SHA-256 in hex, as bad_hashes.txt lists it. */
    public static String sha256(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
