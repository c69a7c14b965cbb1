package framework.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Bound from sys.s3 properties, and also the element type of file.manager.s3s.
 */
@Configuration
@Data
@ConfigurationProperties(prefix = "sys.s3")
public class S3Config {

    private String name;
    private String endPoint;
    private String region;
    private String accessKey;
    private String secretKey;
    private String bucket;
    private Boolean pathStyle;
    private Boolean chunkedEncoding;
    /** 分块上传的块大小, 最小5MB */
    private Integer partSize = 5 * 1024 * 1024;
    /** FileStorageS3 在内存中缓存的最大字节数, 超过则分块上传 */
    private Integer saveMemoryMax = 10 * 1024 * 1024;
    private String[] compressPathStarts;
    private String[] managers;

}
