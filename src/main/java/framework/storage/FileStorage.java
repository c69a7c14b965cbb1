/*
 * Defines a storage back end through four primitives that take an explicit compression flag: save,
 * getStream, delete and length. Every other method is a convenience overload. Each one either
 * derives the flag from the path via isCompression or converts between strings, byte arrays and
 * streams, then calls a primitive.
 */
package framework.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public interface FileStorage {

    default boolean enable() {
        return true;
    }

    /**
     * True when filePath literally starts with any configured prefix; a null or empty prefix list
     * means never. With prefixes {"logs/"}, "logs/a.txt" is compressed but "/logs/a.txt" is not,
     * since no slash normalization happens here.
     */
    default boolean isCompression(String filePath) {
        String[] cps = compressionPathStarts();
        if (cps == null) {
            return false;
        }
        if (cps.length == 0) {
            return false;
        }
        for (String start : cps) {
            if (filePath.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null by default, which turns compression off for every path-based overload.
     */
    default String[] compressionPathStarts() {
        return null;
    }

    /**
     * Encodes the text as UTF-8 and returns what the stream save reports.
     */
    default long save(String content, String filePath) throws IOException {
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(contentBytes, 0, contentBytes.length)) {
            return save(byteArrayInputStream, filePath);
        }
    }

    default long save(InputStream inputStream, String filePath) throws IOException {
        boolean compression = isCompression(filePath);
        return save(inputStream, filePath, compression);
    }

    long save(InputStream inputStream, String filePath, boolean compression) throws IOException;

    default long save(byte[] data, String filePath) throws IOException {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data, 0, data.length)) {
            return save(byteArrayInputStream, filePath);
        }
    }

    /**
     * Reads the whole stream into memory and closes it; decoding uses UTF-8 to match save(String,
     * ...).
     */
    default String getString(String filePath) throws IOException {
        try (InputStream inputStream = getStream(filePath)) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    default byte[] getData(String filePath) throws IOException {
        try (InputStream stream = getStream(filePath)) {
            return IOUtils.toByteArray(stream);
        }
    }

    default InputStream getStream(String filePath) throws IOException {
        boolean compression = isCompression(filePath);
        return getStream(filePath, compression);
    }

    InputStream getStream(String filePath, boolean compression) throws IOException;

    default void delete(String filePath) throws IOException {
        boolean compression = isCompression(filePath);
        delete(filePath, compression);
    }

    void delete(String filePath, boolean compression) throws IOException;

    /**
     * Any exception, checked or unchecked, becomes false; true only means that delete returned
     * normally.
     */
    default boolean tryDelete(String filePath, boolean compression) {
        boolean deleted = true;
        try {
            delete(filePath, compression);
        } catch (Exception e) {
            deleted = false;
        }
        return deleted;
    }

    default boolean tryDelete(String filePath) {
        boolean compression = isCompression(filePath);
        return tryDelete(filePath, compression);
    }

    default long length(String filePath) throws IOException {
        boolean compression = isCompression(filePath);
        return length(filePath, compression);
    }

    long length(String filePath, boolean compression) throws IOException;
}
