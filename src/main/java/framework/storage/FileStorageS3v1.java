/*
 * Stores, reads, sizes and deletes files as objects in one S3 bucket, through a client built once
 * from an S3Config when the object is constructed. When the compression flag is set, every method
 * appends ".gz" to the key, so later calls must pass the same flag that save used to reach the
 * same object. save pipes the input through an optional GZIP stream and a buffer sized to the
 * configured part size into FileStorageS3OutputStream; getStream undoes the compression with
 * GZIPInputStream. A 404 from S3 becomes FileNotFoundException when reading and -1 when asking for
 * the length.
 */
package framework.storage;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import framework.config.S3Config;
import framework.io.FullBufferOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class FileStorageS3v1 implements FileStorage{

    private S3Config config;

    private AmazonS3 s3;

    public FileStorageS3v1(S3Config config) {
        // The config must be assigned before s3init runs, because s3init reads it through
        // getConfig().
        this.config = config;
        this.s3 = s3init();
    }

    @Override
    public String[] compressionPathStarts() {
        // The prefixes come straight from the config; nothing in this class consults them, since
        // callers pass the compression flag themselves.
        return getConfig().getCompressPathStarts();
    }

    /**
     * 初始化 S3
     */
    protected AmazonS3 s3init() {
        ClientConfiguration clientConfig = new ClientConfiguration();//默认配置
        //配置
        S3Config cfg = getConfig();

        AwsClientBuilder.EndpointConfiguration endpointConfig =
                new AwsClientBuilder.EndpointConfiguration(cfg.getEndPoint(), cfg.getRegion());
        AWSCredentials awsCredentials = new BasicAWSCredentials(cfg.getAccessKey(),  cfg.getSecretKey());
        AWSCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(awsCredentials);
        // Chunked encoding is disabled unless the configured flag is exactly Boolean true, so a
        // null setting also disables it.
        return AmazonS3Client.builder()
                .withEndpointConfiguration(endpointConfig)
                .withClientConfiguration(clientConfig)
                .withCredentials(awsCredentialsProvider)
                .withChunkedEncodingDisabled(!Objects.equals(true, cfg.getChunkedEncoding()))
                .withPathStyleAccessEnabled(cfg.getPathStyle())
                .build();
    }

    @Override
    public long save(InputStream inputStream, String filePath, boolean compression) throws IOException {
        if (compression) {
            filePath = filePath + ".gz";//文件名增加gz扩展名
        }
        Integer partSize = getConfig().getPartSize();
        String bucket = getConfig().getBucket();
        //上传
        ObjectMetadata objectMetadata = new ObjectMetadata();
        // Counts bytes read from inputStream, that is the uncompressed size, not the size of the
        // stored object.
        long copied = 0;

        // The streams close from the inside out: closing gzipOut writes the gzip trailer into the
        // buffer, closing bufferOut pushes the remaining bytes to s3Out, and s3Out closes last.
        try (FileStorageS3OutputStream s3Out = new FileStorageS3OutputStream(getS3(), bucket, filePath, objectMetadata, partSize)) {
            try (OutputStream bufferOut = new FullBufferOutputStream(s3Out, partSize)) {
                if (compression) {//需要压缩
                    try (OutputStream gzipOut = new GZIPOutputStream(bufferOut)) {
                        copied = IOUtils.copyLarge(inputStream, gzipOut);
                        gzipOut.flush();
                    }
                } else { //明文
                    copied = IOUtils.copyLarge(inputStream, bufferOut);
                }
                bufferOut.flush();
            }
            s3Out.flush();
            // Reached only after all copying and flushing succeed; any exception skips it, so
            // s3Out is closed without the write marked as completed.
            s3Out.setWriteCompleted(true);
        }

        return copied;
    }

    @Override
    public InputStream getStream(String filePath, boolean compression) throws IOException {
        S3ObjectInputStream is;
        if (compression) {
            filePath = filePath + ".gz";
        }
        try {
            S3Object object = getS3().getObject(getConfig().getBucket(), filePath);
            is = object.getObjectContent();
        } catch (AmazonS3Exception ex) {
            // A 404 maps to FileNotFoundException so callers can tell a missing object apart from
            // other failures; any other status is wrapped in a plain IOException.
            if (ex.getStatusCode() == 404) {
                throw new FileNotFoundException("File not found (" + ex.getMessage() + ")");
            }
            throw new IOException("File not found", ex);
        }
        if (compression) {
            // GZIPInputStream reads the header at construction, so an object that is not gzip
            // fails here and its content stream is closed.
            try {
                return new GZIPInputStream(is);
            } catch (IOException e) {
                is.close();
                throw e;
            }
        }
        return is;
    }

    @Override
    public void delete(String filePath, boolean compression) throws IOException {
        if (compression) {
            filePath = filePath + ".gz";
        }
        // Deletes without checking that the object exists.
        getS3().deleteObject(getConfig().getBucket(), filePath);
    }

    @Override
    public long length(String filePath, boolean compression) throws IOException {
        if (compression) {
            filePath = filePath + ".gz";
        }
        try {
            ObjectMetadata metadata = getS3().getObjectMetadata(getConfig().getBucket(), filePath);
            // With compression this is the stored gzip size, which differs from the uncompressed
            // count that save returned.
            return metadata.getContentLength();
        } catch (AmazonS3Exception ex) {
            if (ex.getStatusCode() == 404) {
                // A missing object is reported as -1 instead of an exception, unlike getStream.
                return -1;
            }
            throw new IOException("File not found", ex);
        }
    }

    public S3Config getConfig() {
        return config;
    }

    public AmazonS3 getS3() {
        return s3;
    }
}
