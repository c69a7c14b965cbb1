/*
 * Routes file operations across several named storages built from one manager configuration.
 * Construction first builds each configured local, S3 and HTTP storage, registering it by a unique
 * name and by each first-path-segment prefix it manages. It then resolves the default storage by
 * name. Every read, write, delete or length call picks a storage from the first segment of the
 * file path, falls back to the default when none matches, and forwards the call.
 */
package framework.storage;

import framework.config.FileConfig;
import framework.config.FileManagerConfig;
import framework.config.FileStorageHttpConfig;
import framework.config.S3Config;
import framework.exceptions.ConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

public class FileManagerDefault implements FileManager, FileStorage, Iterable {

    private final Map<String, FileStorage> nameMap = new ConcurrentHashMap<>();
    /**
     * Maps a first path segment to the storage that owns it; a path whose first segment is absent
     * here goes to the default storage.
     */
    private final Map<String, FileStorage> path0Map = new ConcurrentHashMap<>();
    /**
     * Set by initDefault; never null once construction succeeds.
     */
    protected FileStorage defaultStorage;
    private final FileManagerConfig config;

    /**
     * Order matters: initDefault looks the default up in the name map, which initialize has to
     * fill first; any configuration error aborts construction.
     */
    public FileManagerDefault(FileManagerConfig config) {
        this.config = config;
        initialize();
        initDefault();
    }

    @SneakyThrows
    protected void initDefault() {
        FileStorage defaultStorage = findByName(config.getDefaultName());
        if (defaultStorage == null) {
            throw new ConfigurationException("Not config default instance");
        }
        this.defaultStorage = defaultStorage;
    }

    @SneakyThrows
    protected void initialize() {
        if (StringUtils.isBlank(config.getDefaultName())) {
            throw new ConfigurationException("default name not config");
        }
        // Null or empty arrays contribute no storages; the three loops below apply the same checks
        // to local, S3 and HTTP configs, in that order.
        if (config.getFiles() != null && config.getFiles().length > 0) {
            for (FileConfig fileConfig : config.getFiles()) {
                if (StringUtils.isBlank(fileConfig.getName())) {
                    throw new ConfigurationException("file storage config name not config");
                }
                // A storage config with no compression prefixes of its own inherits the
                // manager-level list; this mutates the passed config object before the storage is
                // built from it.
                if (fileConfig.getCompressPathStarts() == null || fileConfig.getCompressPathStarts().length == 0) {
                    fileConfig.setCompressPathStarts(config.getCompressPathStarts());
                }
                // The name map is shared by all three loops, so a local and an S3 storage with the
                // same name also fail here.
                if (nameMap.containsKey(fileConfig.getName())) {
                    throw new ConfigurationException("file storage config " + fileConfig.getName() + " already exist");
                }
                FileStorage fs = createFileStorageLocal(fileConfig);
                nameMap.put(fileConfig.getName(), fs);

                path0Put(fileConfig.getName(), fileConfig.getManagers(), fs);
            }
        }

        if (config.getS3s() != null && config.getS3s().length > 0) {
            for (S3Config s3Config : config.getS3s()) {
                if (StringUtils.isBlank(s3Config.getName())) {
                    throw new ConfigurationException("s3 storage config name not config");
                }
                if (s3Config.getCompressPathStarts() == null || s3Config.getCompressPathStarts().length == 0) {
                    s3Config.setCompressPathStarts(config.getCompressPathStarts());
                }
                if (nameMap.containsKey(s3Config.getName())) {
                    throw new ConfigurationException("s3 storage config " + s3Config.getName() + " already exist");
                }
                FileStorage fs = createFileStorageS3(s3Config);
                nameMap.put(s3Config.getName(), fs);

                path0Put(s3Config.getName(), s3Config.getManagers(), fs);
            }
        }

        if (config.getHttps() != null && config.getHttps().length > 0) {
            for (FileStorageHttpConfig httpConfig : config.getHttps()) {
                if (StringUtils.isBlank(httpConfig.getName())) {
                    throw new ConfigurationException("http storage config name not config");
                }
                if (httpConfig.getCompressPathStarts() == null || httpConfig.getCompressPathStarts().length == 0) {
                    httpConfig.setCompressPathStarts(config.getCompressPathStarts());
                }
                if (nameMap.containsKey(httpConfig.getName())) {
                    throw new ConfigurationException("http storage config " + httpConfig.getName() + " already exist");
                }
                FileStorage fs = createFileStorageHttp(httpConfig);
                nameMap.put(httpConfig.getName(), fs);

                path0Put(httpConfig.getName(), httpConfig.getManagers(), fs);
            }
        }
    }

    /**
     * Registers each prefix for fs; a prefix already claimed by an earlier storage, or repeated in
     * the same array, fails construction. A null entry makes the ConcurrentHashMap lookup throw
     * NullPointerException.
     */
    private void path0Put(String name, String[] managers, FileStorage fs) throws ConfigurationException {
        if (managers != null) {
            for (String path0 : managers) {
                FileStorage old = path0Map.get(path0);
                if (old != null) {
                    throw new ConfigurationException("Initialize file manager " + name + " failed, managers " + path0 + " duplication");
                }
                path0Map.put(path0, fs);
            }
        }
    }

    private FileStorage createFileStorageHttp(FileStorageHttpConfig httpConfig) {
        return new FileStorageHttp(httpConfig);
    }

    /**
     * The local and S3 factories are protected so a subclass can return other implementations;
     * they run from the constructor, before any subclass field initializers.
     */
    protected FileStorage createFileStorageLocal(FileConfig fileConfig) {
        return new FileStorageLocal(fileConfig);
    }

    protected FileStorage createFileStorageS3(S3Config s3Config) {
        return new FileStorageS3v1(s3Config);
    }

    @Override
    public String[] compressionPathStarts() {
        return config.getCompressPathStarts();
    }

    @Override
    public long save(InputStream inputStream, String filePath, boolean compression) throws IOException {
        // The chosen storage receives the full original path, prefix segment included.
        return findByPath(filePath).save(inputStream, filePath, compression);
    }

    @Override
    public InputStream getStream(String filePath, boolean compression) throws IOException {
        return findByPath(filePath).getStream(filePath, compression);
    }

    @Override
    public void delete(String filePath, boolean compression) throws IOException {
        findByPath(filePath).delete(filePath, compression);
    }

    @Override
    public long length(String filePath, boolean compression) throws IOException {
        return findByPath(filePath).length(filePath, compression);
    }

    @Override
    public FileStorage findByPath(String path) {
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("path not allow null");
        }
        // For example, "img/a.png" and "/img/a.png" both give the segment "img"; if "img" is a
        // registered prefix, that storage is returned, otherwise the default.
        String segment = getFirstSegment(path);
        if (StringUtils.isBlank(segment)) {
            return defaultStorage;
        }
        FileStorage fs = path0Map.get(segment);
        if (fs != null) {
            return fs;
        }
        return defaultStorage;
    }

    /**
     * After forcing a leading slash, returns the text up to the next slash or the end: "a.txt"
     * gives "a.txt", while "//x" gives an empty segment.
     */
    private String getFirstSegment(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        int start = 1;
        int end = path.indexOf('/', start);
        return end == -1 ? path.substring(start) : path.substring(start, end);
    }

    @Override
    public Iterator iterator() {
        // Iterates the storage instances, not their names.
        return nameMap.values().iterator();
    }

    @Override
    public int size() {
        return nameMap.size();
    }

    @Override
    public Set<String> names() {
        return nameMap.keySet();
    }

    @Override
    public FileStorage findByName(String name) {
        return nameMap.get(name);
    }

    public FileStorage getDefaultStorage() {
        return defaultStorage;
    }

    public FileManagerConfig getConfig() {
        return config;
    }

}
