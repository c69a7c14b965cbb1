/*
 * Stores files on the local disk under the configured storage path. Every operation first maps the
 * caller's path onto that directory through buildFilePath, which refuses paths that escape it. It
 * then appends ".gz" when compression is requested, so compressed and plain copies of one path are
 * separate files. Compressed files are written and read through gzip streams.
 */
package framework.storage;

import framework.config.FileConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class FileStorageLocal implements FileStorage {

    /**
     * Copy buffer of 1 MiB (2^20 bytes).
     */
    private final static int BUFFER_SIZE = 1 << 20;
    private FileConfig config;

    public FileStorageLocal(FileConfig config) {
        this.config = config;
    }

    @Override
    public String[] compressionPathStarts() {
        return getConfig().getCompressPathStarts();
    }

    @Override
    public long save(InputStream inputStream, String filePath, boolean compression) throws IOException {
        filePath = buildFilePath(filePath);
        if (compression) {
            filePath += ".gz";
        }
        File file = new File(filePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            if (compression) {
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
                    long copied = IOUtils.copy(inputStream, gzipOutputStream, BUFFER_SIZE);
                    gzipOutputStream.finish();
                    return copied;
                }
            } else {
                long copied = IOUtils.copy(inputStream, outputStream, BUFFER_SIZE);
                outputStream.flush();
                return copied;
            }
        }
    }

    @Override
    public InputStream getStream(String filePath, boolean compression) throws IOException {
        filePath = buildFilePath(filePath);
        if (compression) {
            filePath += ".gz";
            // The caller owns the returned stream and must close it. A file that is not gzip
            // fails here and is closed.
            FileInputStream fileInputStream = new FileInputStream(filePath);
            try {
                return new GZIPInputStream(fileInputStream);
            } catch (IOException e) {
                fileInputStream.close();
                throw e;
            }
        } else {
            return new FileInputStream(filePath);
        }
    }

    @Override
    public void delete(String filePath, boolean compression) throws IOException {
        filePath = buildFilePath(filePath);
        if (compression) {
            filePath += ".gz";
        }
        // The boolean result of File.delete is discarded, so deleting a missing file raises no
        // error.
        new File(filePath).delete();
    }

    @Override
    public long length(String filePath, boolean compression) throws IOException {
        filePath = buildFilePath(filePath);
        if (compression) {
            filePath += ".gz";
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return -1L;
        } else {
            return file.length();
        }
    }

    /**
     * Strips one leading slash or backslash and prefixes the storage path; an empty filePath
     * throws StringIndexOutOfBoundsException from charAt.
     */
    private String buildFilePath(String filePath) throws IOException {
        if (filePath.charAt(0) == '/' || filePath.charAt(0) == '\\') {
            filePath = filePath.substring(1);
        }
        String basePath = getConfig().getStoragePath() + File.separator;
        String fullPath = basePath + filePath;
        Path base = Paths.get(basePath).toAbsolutePath().normalize();
        Path target = Paths.get(fullPath).toAbsolutePath().normalize();
        // Both paths are made absolute and normalized, and Path.startsWith compares whole name
        // elements. With storage path "/data", "a/../../etc/x" normalizes to "/etc/x" and
        // "../data2/x" to "/data2/x", and both are rejected.
        if (!target.startsWith(base)) {
            throw new IOException("File path is outside the storage path: " + filePath);
        }
        return fullPath;
    }

    public FileConfig getConfig() {
        return config;
    }
}
