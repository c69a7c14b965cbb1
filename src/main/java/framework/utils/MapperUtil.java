package framework.utils;

import framework.proxy.DynamicEntityProxy;
import framework.proxy.MapProperty;

import org.springframework.cglib.proxy.Enhancer;

/**
 * MapProperty 自定义动态代理创建对象,支持泛型
 * 字段与Map 对应
 * 实例：
 *     UserDto user = MapperUtil.dynamicEntity(UserDto.class);
 *     if(user instanceof MapProperty){
 *          ((MapProperty) user).put("name","张三");
 *     }
 */
public class MapperUtil {
    //MapProperty 自定义Setter/Getter接口,字段与Map 对应
    public static <T> T dynamicEntity(Class<T> clazz){
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(clazz);
        enhancer.setInterfaces(new Class[] {MapProperty.class});
        enhancer.setCallback(new DynamicEntityProxy());
        // Returns a subclass of clazz that also implements MapProperty. Calls go through
        // DynamicEntityProxy, so clazz cannot be final.
        return (T)enhancer.create();
    }
}
