/*
 * Binds properties under file.manager into a default name, compression prefixes and arrays of
 * file, S3 and HTTP storage settings, and registers a FileManager bean built from this object. The
 * bean method runs only when the file.manager.enable property equals "true". The enable field has
 * its own default, but the condition reads the property and not the field. FileManagerDefault
 * receives this instance itself rather than copies of its fields, so it sees the arrays exactly as
 * Spring bound them.
 */
package framework.config;

import framework.storage.FileManager;
import framework.storage.FileManagerDefault;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
@ConfigurationProperties(prefix = "file.manager")
public class FileManagerConfig {
    
    private static final Logger log = LoggerFactory.getLogger(FileManagerConfig.class);

    /**
     * Defaults to false when the property is absent. This value does not decide whether the bean
     * is created; the property condition on fileManager does.
     */
    private Boolean enable = false;
    private String  defaultName;
    private String[] compressPathStarts;
    /**
     * Each element binds through indexed keys such as file.manager.files[0].name, using the same
     * fields as FileConfig.
     */
    private FileConfig[] files;
    private S3Config[] s3s;
    private FileStorageHttpConfig[] https;

    /**
     * The file manager built from this configuration, only when file.manager.enable is true.
     */
    @Bean
    @ConditionalOnProperty(prefix = "file.manager", name = "enable", havingValue = "true")
    public FileManager fileManager() {
        return new FileManagerDefault(this);
    }

    public Boolean getEnable() {
        return enable;
    }
    
    public String getDefaultName() {
        return defaultName;
    }

    public String[] getCompressPathStarts() {
        return compressPathStarts;
    }

    public FileConfig[] getFiles() {
        return files;
    }

    public S3Config[] getS3s() {
        return s3s;
    }

    public FileStorageHttpConfig[] getHttps() {
        return https;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public void setCompressPathStarts(String[] compressPathStarts) {
        this.compressPathStarts = compressPathStarts;
    }

    public void setFiles(FileConfig[] files) {
        this.files = files;
    }

    public void setS3s(S3Config[] s3s) {
        this.s3s = s3s;
    }

    public void setHttps(FileStorageHttpConfig[] https) {
        this.https = https;
    }
}
