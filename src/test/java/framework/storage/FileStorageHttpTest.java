/*
 * Round-trips a text file and a 300,000-byte gzip-compressed binary through FileStorageHttp on the
 * shared Tomcat server. It then checks a missing file: length gives -1, a read throws
 * FileNotFoundException, and a delete does not throw.
 */
package framework.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;

import org.junit.jupiter.api.Test;

class FileStorageHttpTest {

    @Test
    void roundTrips() throws Exception {
        FileStorageHttp storage = new FileStorageHttp(TestServers.http("web"));
        TestServers.roundTrip(storage, "/a b.txt", "plain text".getBytes(), false);
        TestServers.roundTrip(storage, "data.bin", TestServers.randomBytes(300_000), true);

        assertEquals(-1, storage.length("missing.txt"));
        assertThrows(FileNotFoundException.class, () -> storage.getString("missing.txt"));
        storage.delete("missing.txt");
    }
}
