/*
 * OutputStream that sends each write call straight to S3. A first write smaller than the part size
 * becomes a single put. Otherwise a multipart upload starts, and every write from then on,
 * whatever its size, becomes one part. Only write(byte[], int, int) is supported. Callers must
 * call setWriteCompleted(true) before close for a multipart upload to be completed; otherwise
 * close aborts it and throws.
 */
package framework.storage;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileStorageS3OutputStream extends OutputStream {

    /**
     * Used only to choose between a put and a multipart upload on the first write; writes are
     * never split by it.
     */
    private final long PART_SIZE;
    private final AmazonS3 s3Client;
    private final String bucketName;
    private final String key;
    /**
     * Shared by the put and the multipart initiate; putObject overwrites its content length.
     */
    private final ObjectMetadata metadata;
    /**
     * Null until a multipart upload starts, and set back to null by close.
     */
    private String uploadId;
    private List<PartETag> partETags;
    private boolean writeCompleted;

    public FileStorageS3OutputStream(AmazonS3 s3Client, String bucketName, String key, ObjectMetadata metadata, long partSize) {
        this.PART_SIZE = partSize;
        this.s3Client = s3Client;
        this.bucketName = bucketName;
        this.key = key;
        this.metadata = metadata;
        this.partETags = new ArrayList<>();
        this.writeCompleted = false;
    }

    @Override
    public void write(int b) throws IOException {
        throw new UnsupportedOperationException("Not support method");
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return;
        }
        // While no part has been uploaded, the size of this write chooses between a single put and
        // a new multipart upload.
        if (partETags.size() == 0) {
            if (len < PART_SIZE) {
                // 数据量小于PART_SIZE的情况下直接使用put方式上传
                putObject(b, off, len);
                return;
            } else {
                // 数据量大于PART_SIZE的情况下使用分块上传的方式上传
                InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(this.bucketName, this.key, this.metadata);
                InitiateMultipartUploadResult initResponse = s3Client.initiateMultipartUpload(initRequest);
                uploadId = initResponse.getUploadId();
            }
        }
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(b, off, len)) {
            UploadPartRequest uploadRequest = new UploadPartRequest()
                    .withBucketName(this.bucketName)
                    .withKey(this.key)
                    .withUploadId(this.uploadId)
                    .withPartNumber(partETags.size() + 1)
                    .withInputStream(inputStream)
                    .withPartSize(len);

            UploadPartResult result = s3Client.uploadPart(uploadRequest);
            partETags.add(result.getPartETag());
        }
    }

    @Override
    public void flush() throws IOException {

    }

    private void putObject(byte[] b, int off, int len) throws IOException {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(b, off, len)) {
            this.metadata.setContentLength(len);
            this.s3Client.putObject(new PutObjectRequest(this.bucketName, this.key, inputStream, this.metadata));
        }
    }

    @Override
    public void close() throws IOException {
        // 只有当上传ID不为空的情况下才需要关闭输出流
        if (this.uploadId != null) {
            // Completion needs both at least one part and the caller's confirmation that all data
            // was written.
            if (partETags.size() > 0 && isWriteCompleted()) {   // 数据完全写入，设置writeCompleted标志为true，进行提交上传请求
                completeMultipartUpload();
                this.uploadId = null;
            } else {   // 数据写入不完全，abort上传请求
                abortMultipartUpload();
                this.uploadId = null;
                // After the abort, throwing tells the caller that nothing was stored under the
                // key.
                throw new IOException("Upload aborted: Incomplete data write (not all content was processed) or setWriteCompleted for copy completion was not invoked");
            }
        } else if (isWriteCompleted() && this.metadata.getContentLength() == 0) {
            // 没有写入任何数据时上传一个空对象
            putObject(new byte[0], 0, 0);
        }
    }

    // 合并上传的分段
    private void completeMultipartUpload() {
        CompleteMultipartUploadRequest uploadRequest = new CompleteMultipartUploadRequest(this.bucketName, this.key, this.uploadId, partETags);
        this.s3Client.completeMultipartUpload(uploadRequest);
    }

    // 取消正在进行的上传
    private void abortMultipartUpload() {
        AbortMultipartUploadRequest uploadRequest = new AbortMultipartUploadRequest(this.bucketName, this.key, this.uploadId);
        this.s3Client.abortMultipartUpload(uploadRequest);
    }

    public boolean isWriteCompleted() {
        return writeCompleted;
    }

    public void setWriteCompleted(boolean  writeCompleted) {
        this.writeCompleted = writeCompleted;
    }

}
