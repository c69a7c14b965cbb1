package framework.config;

import lombok.Data;

/**
 * The element type of file.manager.https: a storage on a plain HTTP file server.
 */
@Data
public class FileStorageHttpConfig {

    private String name;
    /** 文件服务器的基础地址, 如 http://127.0.0.1:8080/files */
    private String baseUrl;
    private String[] compressPathStarts;
    private String[] managers;

}
