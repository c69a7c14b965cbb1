/*
 * Creates CGLIB subclasses of a given class that also implement MapProperty, with every method
 * call handled by a DynamicEntityProxy callback.
 */
package framework.proxy;

import org.springframework.cglib.proxy.Enhancer;

public class MapPropertyUtil {
    public static <T> T newObject(Class<T> clazz) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(clazz);
        enhancer.setInterfaces(new Class[] {MapProperty.class});
        enhancer.setCallback(new DynamicEntityProxy());
        // create uses the superclass's no-argument constructor, so the class must have one and
        // must not be final.
        return (T)enhancer.create();
    }
}
