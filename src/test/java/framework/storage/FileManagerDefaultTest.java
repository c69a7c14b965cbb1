/*
 * Builds FileManagerDefault straight from hand-made configs, then checks how it routes paths to
 * storages and which configurations it rejects. A path's first segment, with any leading slash
 * ignored, is matched against each storage's managers list. Paths that match nothing fall back to
 * the storage named by defaultName. The S3 and HTTP storages point at the shared TestServers,
 * while local storages write into the per-test temp folder. The manager also hands its
 * compressPathStarts down to the storage configs it is given.
 */
package framework.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import framework.config.FileConfig;
import framework.config.FileManagerConfig;
import framework.config.FileStorageHttpConfig;
import framework.config.S3Config;
import framework.exceptions.ConfigurationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class FileManagerDefaultTest {

    @TempDir
    Path dir;

    /**
     * Every config built here compresses paths under logs/; callers pass null for storage kinds a
     * test does not use.
     */
    private FileManagerConfig config(String defaultName, FileConfig[] files, S3Config[] s3s, FileStorageHttpConfig[] https) {
        FileManagerConfig config = new FileManagerConfig();
        config.setDefaultName(defaultName);
        config.setCompressPathStarts(new String[] {"logs/"});
        config.setFiles(files);
        config.setS3s(s3s);
        config.setHttps(https);
        return config;
    }

    /**
     * All local storages share the temp folder; the managers varargs are the first path segments
     * routed to this storage.
     */
    private FileConfig local(String name, String... managers) {
        FileConfig config = new FileConfig();
        config.setName(name);
        config.setStoragePath(dir.toString());
        config.setManagers(managers);
        return config;
    }

    @Test
    void routesByFirstSegment() throws Exception {
        S3Config s3 = TestServers.s3("s3");
        s3.setManagers(new String[] {"img"});
        FileStorageHttpConfig web = TestServers.http("web");
        web.setManagers(new String[] {"web"});
        // The web folder is made under the HTTP root first, since tests create the folders they
        // save into on that server.
        Files.createDirectories(TestServers.httpRoot().resolve("web"));
        FileManager manager = new FileManagerDefault(config("local",
                new FileConfig[] {local("local", "docs")}, new S3Config[] {s3}, new FileStorageHttpConfig[] {web}));

        // With one storage of each kind, size() is 3 and forEach visits each storage object once.
        assertEquals(Set.of("local", "s3", "web"), manager.names());
        assertEquals(3, manager.size());
        Set<Object> iterated = new HashSet<>();
        manager.forEach(iterated::add);
        assertEquals(Set.of(manager.findByName("local"), manager.findByName("s3"), manager.findByName("web")), iterated);

        // /img/a.png resolves by its first segment img, so the leading slash is ignored; other has
        // no mapping and goes to the default local storage, and a blank path is rejected.
        assertSame(manager.findByName("s3"), manager.findByPath("/img/a.png"));
        assertSame(manager.findByName("web"), manager.findByPath("web/a.txt"));
        assertSame(manager.findByName("local"), manager.findByPath("docs/a.txt"));
        assertSame(manager.findByName("local"), manager.findByPath("other/a.txt"));
        assertThrows(IllegalArgumentException.class, () -> manager.findByPath(" "));

        byte[] png = TestServers.randomBytes(2000);
        manager.save(png, "img/a.png");
        assertArrayEquals(png, manager.findByName("s3").getData("img/a.png"));
        manager.save("to web", "web/a.txt");
        assertEquals("to web", manager.findByName("web").getString("web/a.txt"));
        // The fallback save lands in the local folder under its full relative path, which the
        // Files.exists check confirms.
        manager.save("fallback", "other/a.txt");
        assertEquals("fallback", manager.getString("other/a.txt"));
        assertTrue(Files.exists(dir.resolve("other/a.txt")));

        // the storages took the manager's compressPathStarts
        manager.save("compressed", "logs/a.log");
        // logs/ matches the manager-level prefix, so the local storage writes logs/a.log.gz rather
        // than logs/a.log.
        assertTrue(Files.exists(dir.resolve("logs/a.log.gz")));
        // The S3 and HTTP configs were built without prefixes, so finding logs/ here shows the
        // manager set it on the very objects passed in.
        assertArrayEquals(new String[] {"logs/"}, s3.getCompressPathStarts());
        assertArrayEquals(new String[] {"logs/"}, web.getCompressPathStarts());
    }

    @Test
    void refusesBadConfiguration() throws Exception {
        FileConfig[] one = {local("local")};
        // Each case breaks one rule and checks the exact message: a blank default name, a default
        // name no storage has, a blank local or S3 name, an HTTP name clashing with the local one,
        // and two storages claiming one prefix.
        assertConfigError("default name not config", () -> new FileManagerDefault(config(" ", one, null, null)));
        assertConfigError("Not config default instance", () -> new FileManagerDefault(config("other", one, null, null)));
        assertConfigError("file storage config name not config",
                () -> new FileManagerDefault(config("local", new FileConfig[] {local("")}, null, null)));
        S3Config s3 = TestServers.s3(" ");
        assertConfigError("s3 storage config name not config", () -> new FileManagerDefault(config("local", one, new S3Config[] {s3}, null)));
        FileStorageHttpConfig web = TestServers.http("local");
        assertConfigError("http storage config local already exist",
                () -> new FileManagerDefault(config("local", one, null, new FileStorageHttpConfig[] {web})));
        // The duplication is reported against b, the second storage to claim docs.
        assertConfigError("Initialize file manager b failed, managers docs duplication",
                () -> new FileManagerDefault(config("a", new FileConfig[] {local("a", "docs"), local("b", "docs")}, null, null)));
    }

    /**
     * assertThrows accepts ConfigurationException or a subclass, and the message must then match
     * exactly.
     */
    private static void assertConfigError(String message, Executable executable) {
        assertEquals(message, assertThrows(ConfigurationException.class, executable).getMessage());
    }
}
