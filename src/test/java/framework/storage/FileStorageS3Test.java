/*
 * Uses one small payload and one of 6 MB + 123 bytes, each stored once plain and once gzipped.
 * FileStorageS3 gets a 1 MB in-memory limit that the large payload exceeds. With 1 MB parts, a
 * save must be refused and must leave no object behind.
 */
package framework.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import framework.config.S3Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Both S3 storages against s3proxy: single puts and multipart uploads, with and without gzip. */
class FileStorageS3Test {

    private static final int MB = 1024 * 1024;
    private final byte[] small = "small file".getBytes();
    // random bytes stay over 5 MB when gzipped too, so both paths upload in parts
    private final byte[] large = TestServers.randomBytes(6 * MB + 123);

    @Test
    void s3v1RoundTrips() throws Exception {
        FileStorage storage = new FileStorageS3v1(TestServers.s3("s3v1"));
        for (boolean compression : new boolean[] {false, true}) {
            TestServers.roundTrip(storage, "v1/small.txt", small, compression);
            TestServers.roundTrip(storage, "v1/large.bin", large, compression);
        }
        // A zero-length file must also survive the round trip on the v1 storage.
        TestServers.roundTrip(storage, "v1/empty.txt", new byte[0], false);
    }

    @Test
    void s3RoundTrips() throws Exception {
        S3Config config = TestServers.s3("s3");
        // 1 MB is well below the 6 MB payload, so the large saves exceed the in-memory limit.
        config.setSaveMemoryMax(MB);
        FileStorageS3 storage = new FileStorageS3(config);
        // one client serves every call
        assertSame(storage.s3(), storage.s3());
        for (boolean compression : new boolean[] {false, true}) {
            TestServers.roundTrip(storage, "s3/small.txt", small, compression);
            TestServers.roundTrip(storage, "s3/large.bin", large, compression);
        }
    }

    @Test
    void s3RefusesPartsUnderFiveMegabytes() throws Exception {
        S3Config config = TestServers.s3("s3");
        config.setSaveMemoryMax(MB);
        // 1 MB parts fall under the 5 MB minimum S3 multipart uploads require for every part
        // except the last.
        config.setPartSize(MB);
        FileStorage storage = new FileStorageS3(config);
        for (boolean compression : new boolean[] {false, true}) {
            IOException e = assertThrows(IOException.class,
                    () -> storage.save(new ByteArrayInputStream(large), "s3/refused.bin", compression));
            assertEquals("config sys.s3.partSize must than 5MB", e.getMessage());
            // length -1 shows the refused save stored nothing, for both compression settings.
            assertEquals(-1, storage.length("s3/refused.bin", compression));
        }
    }
}
