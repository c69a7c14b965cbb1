/*
 * Starts each server lazily, on the first request for its config, on a loopback port the OS picks.
 * It hands out storage configs that point at those servers. The factories are synchronized, so
 * concurrent callers cannot start a server twice. The static fields keep both servers for the rest
 * of the run. roundTrip is the shared check the storage tests use, and randomBytes gives
 * repeatable payloads.
 */
package framework.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import framework.config.FileStorageHttpConfig;
import framework.config.S3Config;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * The servers the storage tests run against, started once in this JVM on 127.0.0.1: s3proxy over
 * an in-memory blob store for S3, and Tomcat's DefaultServlet (PUT, GET, HEAD, DELETE) for HTTP.
 */
final class TestServers {

    private static S3Proxy s3;
    private static Tomcat tomcat;
    private static Path httpRoot;

    private TestServers() {
    }

    static synchronized S3Config s3(String name) throws Exception {
        if (s3 == null) {
            // The transient jclouds provider keeps blobs in memory; the bucket is made once here
            // so every S3Config can name it.
            BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
                    .build(BlobStoreContext.class);
            context.getBlobStore().createContainerInLocation(null, "bucket");
            // Accepts V2 and V4 signatures for the fixed access/secret pair the configs below
            // carry; port 0 lets the OS choose a free port.
            s3 = S3Proxy.builder().blobStore(context.getBlobStore())
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret")
                    .endpoint(URI.create("http://127.0.0.1:0")).build();
            s3.start();
            // Waits, polling every 10 ms, for the STARTED state before any config reads getPort.
            while (!"STARTED".equals(s3.getState())) {
                Thread.sleep(10);
            }
        }
        S3Config config = new S3Config();
        config.setName(name);
        // getPort gives the port actually bound, not the 0 that was asked for.
        config.setEndPoint("http://127.0.0.1:" + s3.getPort());
        config.setRegion("us-east-1");
        config.setAccessKey("access");
        config.setSecretKey("secret");
        config.setBucket("bucket");
        // Path-style addressing puts the bucket in the URL path instead of the host name, which
        // here is a bare IP.
        config.setPathStyle(true);
        return config;
    }

    static synchronized FileStorageHttpConfig http(String name) throws Exception {
        if (tomcat == null) {
            // Served files live in this temp folder; Tomcat's own work files go to a separate base
            // dir.
            httpRoot = Files.createTempDirectory("http-files");
            tomcat = new Tomcat();
            tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
            Connector connector = new Connector();
            // Port 0 with a loopback address gives a free local-only port; getLocalPort below
            // reads the real one after start.
            connector.setPort(0);
            connector.setProperty("address", "127.0.0.1");
            tomcat.setConnector(connector);
            Context context = tomcat.addContext("/files", httpRoot.toString());
            Wrapper servlet = Tomcat.addServlet(context, "files", new DefaultServlet());
            // DefaultServlet is read-only by default; turning readonly off lets it accept PUT and
            // DELETE.
            servlet.addInitParameter("readonly", "false");
            context.addServletMappingDecoded("/", "files");
            tomcat.start();
        }
        FileStorageHttpConfig config = new FileStorageHttpConfig();
        config.setName(name);
        // Every URL sits under the /files context, so storage paths map onto files under httpRoot.
        config.setBaseUrl("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/files");
        return config;
    }

    /** The HTTP server's folder, where a test makes the folders it saves into. */
    static Path httpRoot() {
        return httpRoot;
    }

    static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size means equal sizes give equal bytes on every run.
        new Random(size).nextBytes(data);
        return data;
    }

    /** Saves, reads back, measures and deletes one file with the given compression flag. */
    static void roundTrip(FileStorage storage, String path, byte[] data, boolean compression) throws Exception {
        storage.save(new ByteArrayInputStream(data), path, compression);
        try (InputStream in = storage.getStream(path, compression)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // The plain size is only compared without compression, because a gzipped object's stored
        // size differs from data.length.
        if (!compression) {
            assertEquals(data.length, storage.length(path, false));
        }
        // The opposite compression flag must not find the file, so plain and gzip copies stay
        // apart.
        assertEquals(-1, storage.length(path, !compression));
        storage.delete(path, compression);
        assertEquals(-1, storage.length(path, compression));
        // Once deleted, opening the stream must throw FileNotFoundException; close() runs only if
        // opening succeeded.
        assertThrows(FileNotFoundException.class, () -> storage.getStream(path, compression).close());
    }
}
