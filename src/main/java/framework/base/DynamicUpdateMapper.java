package framework.base;

import framework.base.provider.DynamicUpdateProvider;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.UpdateProvider;

import tk.mybatis.mapper.annotation.RegisterMapper;

@RegisterMapper
public interface DynamicUpdateMapper<T> {

    /**
     * 更新不为空字段(若字段类型为默认值[基础类型],也不更新) where主键
     * @param obj set update 变更的字段
     */
    @UpdateProvider(type = DynamicUpdateProvider.class, method = "dynamicUpdateById")
    public int dynamicUpdateById(T obj);

    /**
     * 更新不为空字段(若字段类型为默认值[基础类型],也不更新)
     * @param update set update 变更的字段
     * @param where 更新条件字段
     */
    @UpdateProvider(type = DynamicUpdateProvider.class, method = "dynamicUpdate")
    public int dynamicUpdate(@Param("update") T update, @Param("where") T where);
}
