/*
 * Intercepts calls on a CGLIB entity subclass. The MapProperty properties() call is answered from
 * the map, and every other call runs the entity's own method after any one-argument setter call is
 * recorded.
 */
package framework.proxy;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

/**
 * 动态实体代理: 记录通过setter设置的属性(属性名 -> 值), 由 MapProperty.properties() 返回;
 * 其他调用交给实体本身, 所以getter能读到设置的值
 */
public class DynamicEntityProxy implements MethodInterceptor {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        String name = method.getName();
        if (args.length == 0 && name.equals("properties") && method.getDeclaringClass() == MapProperty.class) {
            return properties;
        }
        if (args.length == 1 && name.length() > 3 && name.startsWith("set")) {
            // setName("n") records name -> n; decapitalize keeps setURL as URL.
            properties.put(Introspector.decapitalize(name.substring(3)), args[0]);
        }
        return proxy.invokeSuper(obj, args);
    }
}
