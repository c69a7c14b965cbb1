/*
 * Boots a minimal Spring context that holds only configuration-properties auto-configuration and
 * FileManagerConfig, and feeds it file.manager.* values. It then checks both the bound config
 * object and the FileManager bean built from it. The first test binds one local, one S3 and one
 * HTTP storage, then saves and reads through the manager. The second shows that leaving enable
 * unset, or setting it to false, gives no FileManager bean.
 */
package framework.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import framework.config.FileManagerConfig;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/** file.manager.* binds into FileManagerConfig, and enable decides whether there is a FileManager. */
class FileManagerConfigTest {

    /**
     * JUnit makes a fresh temporary folder for each test, and the local storage-path points here,
     * so saved files stay out of the working tree.
     */
    @TempDir
    Path dir;

    /**
     * withPropertyValues returns a new runner each time, so the two runs in noManagerUnlessEnabled
     * do not share properties.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
            .withUserConfiguration(FileManagerConfig.class);

    @Test
    void bindsAndBuildsTheManagerWhenEnabled() {
        // Indexed keys such as files[0] bind into arrays, and the comma-separated
        // compress-path-starts becomes a two-element array; docs/a.txt below goes to the default
        // local storage, since only img is mapped to s3.
        runner.withPropertyValues("file.manager.enable=true", "file.manager.default-name=local",
                "file.manager.compress-path-starts=logs/,tmp/",
                "file.manager.files[0].name=local", "file.manager.files[0].storage-path=" + dir,
                "file.manager.s3s[0].name=s3", "file.manager.s3s[0].end-point=http://127.0.0.1:9",
                "file.manager.s3s[0].region=us-east-1", "file.manager.s3s[0].bucket=b",
                "file.manager.s3s[0].access-key=a", "file.manager.s3s[0].secret-key=s",
                "file.manager.s3s[0].part-size=6291456", "file.manager.s3s[0].managers=img",
                "file.manager.https[0].name=web", "file.manager.https[0].base-url=http://127.0.0.1:9/files")
                .run(context -> {
                    FileManagerConfig config = context.getBean(FileManagerConfig.class);
                    assertEquals(6291456, config.getS3s()[0].getPartSize());
                    // save-memory-max is never set, so this checks its default of 10 * 1024 * 1024
                    // = 10485760 bytes.
                    assertEquals(10 * 1024 * 1024, config.getS3s()[0].getSaveMemoryMax());
                    assertEquals("http://127.0.0.1:9/files", config.getHttps()[0].getBaseUrl());
                    assertEquals(2, config.getCompressPathStarts().length);

                    // names() holds each storage's name, not its managers prefixes.
                    FileManager manager = context.getBean(FileManager.class);
                    assertEquals(Set.of("local", "s3", "web"), manager.names());
                    manager.save("bound", "docs/a.txt");
                    assertEquals("bound", manager.getString("docs/a.txt"));
                });
    }

    @Test
    void noManagerUnlessEnabled() {
        // Covers both the missing property and an explicit false; default-name alone does not
        // create the bean.
        runner.withPropertyValues("file.manager.default-name=local")
                .run(context -> assertEquals(0, context.getBeansOfType(FileManager.class).size()));
        runner.withPropertyValues("file.manager.enable=false", "file.manager.default-name=local")
                .run(context -> assertEquals(0, context.getBeansOfType(FileManager.class).size()));
    }
}
