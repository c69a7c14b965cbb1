/*
 * Exposes an object's properties as a map from name to value.
 */
package framework.proxy;

import java.util.Map;

public interface MapProperty {
    Map<String, Object> properties();
}
