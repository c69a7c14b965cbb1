/*
 * A storage that also finds the storages it contains by name or by path.
 */
package framework.storage;

import java.util.Set;

public interface FileManager extends FileStorage, Iterable {

    int size();

    Set<String> names();

    FileStorage findByName(String name);

    FileStorage findByPath(String path);
}
