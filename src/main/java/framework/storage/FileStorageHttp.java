/*
 * Maps each storage operation onto one HTTP request, sent by a single HttpClient to a URL built
 * from the configured base and the file path. request builds and encodes the URL, send runs it and
 * turns interruption into an IOException, and check rejects any status outside 2xx. A 404 is
 * handled before check wherever a missing file is expected.
 */
package framework.storage;

import framework.config.FileStorageHttpConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Stores files on a plain HTTP file server under the configured base URL: save is a PUT, read a
 * GET, delete a DELETE and length a HEAD. A compressed file is stored gzip under the path plus
 * ".gz", as the S3 storages do.
 */
public class FileStorageHttp implements FileStorage {

    private final FileStorageHttpConfig config;
    private final HttpClient client = HttpClient.newHttpClient();

    public FileStorageHttp(FileStorageHttpConfig config) {
        this.config = config;
    }

    @Override
    public String[] compressionPathStarts() {
        return getConfig().getCompressPathStarts();
    }

    @Override
    public long save(InputStream inputStream, String filePath, boolean compression) throws IOException {
        // The whole stored body, compressed or not, is held in memory before the PUT.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        long copied;
        if (compression) {
            // Closing the gzip stream here writes its trailer into content before toByteArray
            // reads it.
            try (OutputStream gzipOut = new GZIPOutputStream(content)) {
                copied = IOUtils.copyLarge(inputStream, gzipOut);
            }
        } else {
            copied = IOUtils.copyLarge(inputStream, content);
        }
        HttpRequest.Builder request = request(filePath, compression)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(content.toByteArray()));
        HttpResponse<Void> response = send(request, HttpResponse.BodyHandlers.discarding());
        check(response, filePath);
        // Counts the input bytes, not the stored size.
        return copied;
    }

    @Override
    public InputStream getStream(String filePath, boolean compression) throws IOException {
        // The body is a live stream; on success the caller owns it and must close it.
        HttpResponse<InputStream> response = send(request(filePath, compression).GET(), HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() == 404) {
            response.body().close();
            throw new FileNotFoundException("File not found (" + filePath + ")");
        }
        // The body is closed before the error is thrown because no caller will receive it.
        if (response.statusCode() / 100 != 2) {
            response.body().close();
            check(response, filePath);
        }
        if (!compression) {
            return response.body();
        }
        try {
            // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
            // gzip fails here, and the stream is closed before the exception is rethrown.
            return new GZIPInputStream(response.body());
        } catch (IOException e) {
            response.body().close();
            throw e;
        }
    }

    @Override
    public void delete(String filePath, boolean compression) throws IOException {
        HttpResponse<Void> response = send(request(filePath, compression).DELETE(), HttpResponse.BodyHandlers.discarding());
        // A missing file is no error, as with the other storages.
        if (response.statusCode() != 404) {
            check(response, filePath);
        }
    }

    @Override
    public long length(String filePath, boolean compression) throws IOException {
        HttpRequest.Builder request = request(filePath, compression).method("HEAD", HttpRequest.BodyPublishers.noBody());
        HttpResponse<Void> response = send(request, HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() == 404) {
            return -1;
        }
        check(response, filePath);
        // For a compressed file this is the size of the .gz object, not of the original bytes.
        // Without the header the result is -1, the same as for a missing file.
        return response.headers().firstValueAsLong("Content-Length").orElse(-1);
    }

    private HttpRequest.Builder request(String filePath, boolean compression) throws IOException {
        if (compression) {
            filePath += ".gz";
        }
        URI base = URI.create(getConfig().getBaseUrl());
        String path = base.getPath().replaceAll("/+$", "") + "/" + filePath.replaceAll("^[/\\\\]+", "");
        try {
            // The path is encoded here, so names may hold spaces and other characters.
            return HttpRequest.newBuilder(new URI(base.getScheme(), base.getAuthority(), path, null, null));
        } catch (URISyntaxException e) {
            throw new IOException("Bad file path: " + filePath, e);
        }
    }

    private <T> HttpResponse<T> send(HttpRequest.Builder request, HttpResponse.BodyHandler<T> handler) throws IOException {
        try {
            return client.send(request.build(), handler);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers still see the interruption after it is
            // wrapped.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    private void check(HttpResponse<?> response, String filePath) throws IOException {
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + " for " + filePath);
        }
    }

    public FileStorageHttpConfig getConfig() {
        return config;
    }
}
