/*
 * Holds storage settings bound from properties under sys.file: temporary and storage paths, a
 * storage type, compression path prefixes and manager names.
 */
package framework.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
@ConfigurationProperties(prefix = "sys.file")
public class FileConfig {

    private String name;
    private String tmpPath;
    private String storagePath;
    private String storageType;
    private String[] compressPathStarts;
    private String[] managers;

}
