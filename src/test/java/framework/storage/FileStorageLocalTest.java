/*
 * Runs FileStorageLocal rooted at a temp folder through text and byte saves, gzip storage for
 * paths under logs/, deletion, and refusal of paths that climb out of the root.
 */
package framework.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import framework.config.FileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStorageLocalTest {

    @TempDir
    Path dir;

    @Test
    void savesReadsAndDeletes() throws Exception {
        FileConfig config = new FileConfig();
        config.setStoragePath(dir.toString());
        config.setCompressPathStarts(new String[] {"logs/"});
        FileStorage storage = new FileStorageLocal(config);

        // The returned count is in UTF-8 bytes: é takes two, so héllo gives 6. The leading slash
        // reaches the same file as docs/a.txt.
        assertEquals(6, storage.save("héllo", "/docs/a.txt"));
        assertEquals("héllo", storage.getString("docs/a.txt"));
        assertEquals(6, storage.length("docs/a.txt"));
        byte[] data = TestServers.randomBytes(1000);
        storage.save(data, "docs/b.bin");
        assertArrayEquals(data, storage.getData("docs/b.bin"));

        // a path under a compressPathStarts prefix is stored gzip as ".gz"
        storage.save("line\n".repeat(1000), "logs/app.log");
        assertTrue(Files.exists(dir.resolve("logs/app.log.gz")));
        assertFalse(Files.exists(dir.resolve("logs/app.log")));
        assertEquals("line\n".repeat(1000), storage.getString("logs/app.log"));

        storage.delete("docs/a.txt");
        storage.delete("logs/app.log");
        // After delete, length reports -1 for both the plain and the compressed file.
        assertEquals(-1, storage.length("docs/a.txt"));
        assertEquals(-1, storage.length("logs/app.log"));

        // docs/../../outside.txt resolves to one level above the root, so both save and read fail
        // with IOException rather than reach outside dir.
        assertThrows(IOException.class, () -> storage.save("x", "docs/../../outside.txt"));
        assertThrows(IOException.class, () -> storage.getString("../outside.txt"));
    }
}
