package framework.base;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.UpdateProvider;

/** 动态mapper */
public interface UpdateObjectMapper {

    /** 根据id(通过提供的Object参数获取id)进行对象参数更新 */
    @UpdateProvider(type = UpdateObjectProvider.class, method = "updateObjectById")
    int updateObjectById(@Param("obj") Object obj);
    
    /** 根据对象存储的条件参数更新对象(obj参数) */
    @UpdateProvider(type = UpdateObjectProvider.class, method = "updateObject")
    int updateObject(@Param("obj") Object obj, @Param("where") Object where);

}
