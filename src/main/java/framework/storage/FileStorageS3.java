/*
 * Stores, reads, deletes and sizes objects in one S3 bucket through a client that is built on
 * first use from S3Config. Every operation takes a compression flag that appends ".gz" to the key,
 * so the compressed and plain copies of a path are separate objects, and callers must pass the
 * same flag to read, delete or size what they saved. save buffers input in memory up to the
 * configured limit and sends it with a single put. Once the input passes that limit, save hands
 * the buffered bytes and the rest of the stream to a multipart uploader, which gzips on the fly
 * when asked. getStream wraps compressed objects in a GZIPInputStream.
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
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import framework.config.S3Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileStorageS3 implements FileStorage {

    /**
     * One MiB, used as the read buffer in save and as the starting capacity of the in-memory
     * buffers.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private S3Config config;

    /**
     * Null until the first s3() call builds it.
     */
    private AmazonS3 s3;

    public FileStorageS3(S3Config config) {
        this.config = config;
    }

    protected String getBucket() {
        return this.config.getBucket();
    }

    @Override
    public String[] compressionPathStarts() {
        return this.config.getCompressPathStarts();
    }

    /**
     * Builds the client from the config on the first call and reuses it after, with path-style
     * access as configured and chunked encoding disabled.
     */
    protected synchronized AmazonS3 s3() {
        if (this.s3 != null) {
            return this.s3;
        }
        ClientConfiguration clientConfig = new ClientConfiguration();
        AwsClientBuilder.EndpointConfiguration endpointConfig = new AwsClientBuilder.EndpointConfiguration(this.config.getEndPoint(),
                this.config.getRegion());
        AWSCredentials awsCredentials = new BasicAWSCredentials(this.config.getAccessKey(), this.config.getSecretKey());
        AWSCredentialsProvider  awsCredentialsProvider = new AWSStaticCredentialsProvider(awsCredentials);
        this.s3 = AmazonS3Client.builder()
                .withEndpointConfiguration(endpointConfig)
                .withClientConfiguration(clientConfig)
                .withCredentials(awsCredentialsProvider)
                .disableChunkedEncoding()
                .withPathStyleAccessEnabled(this.config.getPathStyle())
                .build();
        return this.s3;
    }

    @Override
    public long save(InputStream inputStream, String filePath, boolean compression) throws IOException {
        // Counts raw input bytes read, before any compression.
        long len = 0;
        if (compression) {
            filePath += ".gz";
        }
        // Input up to this many bytes is kept in memory and sent with one put; more than that
        // switches to a multipart upload.
        int saveMemoryMax = this.config.getSaveMemoryMax();
        byte[] buffer = new byte[BUFFER_SIZE];
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(BUFFER_SIZE)) {
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
                len += bytesRead;
                // Example: with a limit of 3 MiB and reads that each return a full 1 MiB, len
                // reaches 3 MiB and still continues because the test is <=. The fourth read makes
                // len 4 MiB, and those 4 MiB go to the multipart path, which goes on reading the
                // same stream.
                if (len <= saveMemoryMax) {
                    continue;
                }
                // The multipart methods count buff in their result, so the returned length covers
                // every byte read here too.
                if (compression) {
                    return multipartPutCompression(byteArrayOutputStream.toByteArray(), inputStream, filePath);
                } else {
                    return multipartPut(byteArrayOutputStream.toByteArray(), inputStream, filePath);
                }
            }

            // Reached only when the stream ended within the limit, including empty input, which is
            // stored as an empty object or, when compressing, as a gzip of nothing.
            byte[] bytes = byteArrayOutputStream.toByteArray();
            if (compression) {
                // Reusing the buffer is fine because bytes already holds its own copy of the raw
                // data.
                byteArrayOutputStream.reset();
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
                    gzipOutputStream.write(bytes);
                    // finish writes the remaining deflate output and the trailer before the copy
                    // is taken; without it the copy would be a truncated gzip, since close only
                    // runs after this block.
                    gzipOutputStream.finish();
                    bytes = byteArrayOutputStream.toByteArray();
                }
            }
            try (InputStream bytesInputStream = new ByteArrayInputStream(bytes)) {
                ObjectMetadata objectMetadata = new ObjectMetadata();
                // Gives the put an exact length for the in-memory body.
                objectMetadata.setContentLength(bytes.length);
                this.s3().putObject(getBucket(), filePath, bytesInputStream, objectMetadata);
            }
            // Counts input bytes, as the multipart uploads do, not the stored size.
            return len;
        }

    }

    @Override
    public InputStream getStream(String filePath, boolean compression) throws IOException {
        if (compression) {
            filePath += ".gz";
        }
        InputStream inputStream;
        try {
            S3Object s3Object = this.s3().getObject(getBucket(), filePath);
            inputStream = s3Object.getObjectContent();
        } catch (AmazonS3Exception e) {
            // A 404 becomes FileNotFoundException; any other S3 error is wrapped in a plain
            // IOException.
            if (e.getStatusCode() == 404) {
                throw new FileNotFoundException("File not found (" + e.getMessage() + ")");
            }
            throw new IOException("File not found", e);
        }
        if (compression) {
            // The constructor reads the gzip header, so an object that is not gzip fails here and
            // its content stream is closed.
            try {
                return new GZIPInputStream(inputStream);
            } catch (IOException e) {
                // Releases the object's content stream before rethrowing, since the caller never
                // receives it.
                inputStream.close();
                throw e;
            }
        } else {
            return inputStream;
        }
    }

    @Override
    public void delete(String filePath, boolean compression) throws IOException {
        if (compression) {
            filePath += ".gz";
        }
        this.s3().deleteObject(getBucket(), filePath);
    }

    @Override
    public long length(String filePath, boolean compression) throws IOException {
        if (compression) {
            filePath += ".gz";
        }
        try {
            ObjectMetadata objectMetadata = this.s3().getObjectMetadata(getConfig().getBucket(), filePath);
            return objectMetadata.getContentLength();
        } catch (AmazonS3Exception e) {
            if (e.getStatusCode() == 404) {
                // A missing object reports -1. For compressed keys the size is that of the stored
                // gzip, not of the original data.
                return -1;
            }
            throw new IOException("File not found", e);
        }
    }

    /**
     * 分批上传
     */
    private long multipartPut(byte[] buff, InputStream inputStream, String filePath) throws IOException {
        // Uploads buff first and then the rest of the stream in parts of exactly partSize bytes,
        // with a shorter final part. If buff is already larger than partSize, the inner loop reads
        // nothing and the first part is all of buff. Returns the total input bytes, buff included.
        long len = 0;
        AmazonS3 s3Client = this.s3();
        String bucketName = getBucket();
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, filePath);
        InitiateMultipartUploadResult initResponse = s3Client.initiateMultipartUpload(initRequest);
        List<PartETag> partETags = new ArrayList<>();
        int partNumber = 1;
        try {
            int chunkSize = this.config.getPartSize();
            // S3 needs every part except the last to be at least 5 MiB. The check sits inside the
            // try, so the upload already started is aborted when it fails.
            if (chunkSize < 5 * 1024 * 1024) {
                throw new IOException("config sys.s3.partSize must than 5MB");
            }
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(chunkSize, buff.length))) {
                len += buff.length;
                byteArrayOutputStream.write(buff);
                byte[] buffer = new byte[chunkSize];
                boolean loop = true;
                while (loop) {
                    while (byteArrayOutputStream.size() < chunkSize) {
                        // Reads only the gap to partSize, so parts come out exact. Example: with
                        // partSize 5 MiB and a 3 MiB buff, the first part is filled by reading up
                        // to 2 MiB more.
                        int bytesRead = inputStream.read(buffer, 0, chunkSize - byteArrayOutputStream.size());
                        if (bytesRead == -1) {
                            loop = false;
                            break;
                        }
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                        len += bytesRead;
                    }
                    byte[] currentChunk = byteArrayOutputStream.toByteArray();
                    // The chunk is empty when the stream ends right at a part boundary, and
                    // skipping it avoids sending an empty last part.
                    if (currentChunk.length > 0) {
                        try (InputStream partInputStream = new ByteArrayInputStream(currentChunk)) {
                            UploadPartRequest uploadPartRequest = new UploadPartRequest()
                                    .withBucketName(bucketName)
                                    .withKey(filePath)
                                    .withUploadId(initResponse.getUploadId())
                                    .withPartNumber(partNumber++)
                                    .withPartSize(currentChunk.length)
                                    .withInputStream(partInputStream);
                            UploadPartResult uploadPartResult = s3Client.uploadPart(uploadPartRequest);
                            partETags.add(uploadPartResult.getPartETag());
                        }
                    }
                    // Clears the buffer so the next part starts empty.
                    byteArrayOutputStream.reset();
                }
            }
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucketName, filePath, initResponse.getUploadId(), partETags);
            s3Client.completeMultipartUpload(compRequest);
        } catch (Exception e) {
            // Any failure, including the part-size check, aborts the upload so its uploaded parts
            // are not left in an open upload.
            s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, filePath, initResponse.getUploadId()));
            throw e;
        }
        return len;
    }

    /**
     * 分批上传
     */
    private long multipartPutCompression(byte[] buff, InputStream inputStream, String filePath) throws IOException {
        // Sends buff and the rest of the stream through one gzip stream into
        // compressionOutputStream, and uploads whatever compressed bytes have built up each time
        // they reach partSize. Parts are cut by compressed size, so a part can run past partSize
        // by the output of one write. Returns the uncompressed byte count.
        long len = 0;
        AmazonS3 s3Client = this.s3();
        String bucketName = getBucket();
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, filePath);
        InitiateMultipartUploadResult initResponse = s3Client.initiateMultipartUpload(initRequest);
        List<PartETag> partETags = new ArrayList<>();
        int partNumber = 1;
        try {
            try (ByteArrayOutputStream compressionOutputStream = new ByteArrayOutputStream(Math.max(BUFFER_SIZE, buff.length))) {
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(compressionOutputStream)) {
                    len += buff.length;
                    gzipOutputStream.write(buff);
                    int chunkSize = this.config.getPartSize();
                    if (chunkSize < 5 * 1024 * 1024) {
                        throw new IOException("config sys.s3.partSize must than 5MB");
                    }
                    byte[] buffer = new byte[chunkSize];
                    boolean loop = true;
                    while (loop) {
                        // The deflater holds data internally, so several reads of up to partSize
                        // raw bytes may pass before the compressed buffer grows to partSize.
                        while (compressionOutputStream.size() < chunkSize) {
                            int bytesRead = inputStream.read(buffer);
                            if (bytesRead == -1) {
                                loop = false;
                                // Flushes the last compressed bytes and the gzip trailer into
                                // compressionOutputStream so they go out in the final part.
                                gzipOutputStream.finish();
                                break;
                            }
                            gzipOutputStream.write(buffer, 0, bytesRead);
                            len += bytesRead;
                        }
                        byte[] currentChunk = compressionOutputStream.toByteArray();
                        if (currentChunk.length > 0) {
                            try (InputStream partInputStream = new ByteArrayInputStream(currentChunk)) {
                                UploadPartRequest uploadPartRequest = new UploadPartRequest()
                                        .withBucketName(bucketName)
                                        .withKey(filePath)
                                        .withUploadId(initResponse.getUploadId())
                                        .withPartNumber(partNumber++)
                                        .withPartSize(currentChunk.length)
                                        .withInputStream(partInputStream);
                                UploadPartResult uploadPartResult = s3Client.uploadPart(uploadPartRequest);
                                partETags.add(uploadPartResult.getPartETag());
                            }
                        }
                        compressionOutputStream.reset();
                    }
                    // Completes only after finish, so the stored object ends with a full gzip
                    // trailer.
                    CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucketName, filePath, initResponse.getUploadId(), partETags);
                    s3Client.completeMultipartUpload(compRequest);
                }
            }
        } catch (Exception e) {
            // Aborts on any failure, including the part-size check, and rethrows.
            s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, filePath, initResponse.getUploadId()));
            throw e;
        }
        return len;
    }

    public S3Config getConfig() {
        return this.config;
    }
}
