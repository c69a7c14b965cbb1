/*
 * Gives a generic tk.mybatis mapper short CRUD names. Most default methods forward one-to-one to
 * inherited Mapper methods. list, loadByIds, loadByNotIds, deleteByIds and deleteByNotIds are left
 * abstract, so each entity mapper must bind its own SQL to them, with the id list reachable as
 * "ids".
 */
package framework.base;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * T is the entity type and K its primary key type; the two extra interfaces add dynamic-update and
 * key-loading statements.
 */
public interface BaseMapper<T, K> extends Mapper<T> 
        , DynamicUpdateMapper<T>
        , LoadPrimaryKeyMapper<T>
        {

    /** 新增 */
    default Integer add(T param) {
        // insertSelective leaves null properties out of the column list, so those columns take the
        // database default.
        return this.insertSelective(param);
    }

    /** 更新不为空的字段 */
    default Integer update(T param) {
        return this.updateByPrimaryKeySelective(param);
    }
    
    /** 通过主键删除 */
    default Integer deleteById(K id) {
        return this.deleteByPrimaryKey(id);
    }

    /** 查询列表 (配合PageHelper分页插件) */
    List<T> list(T param);
    
    /** 根据条件查询出1条数据 */
    default T one(T param) {
        return this.selectOne(param);
    }

    /** 查询记录数 */
    default Integer count(T param) {
        return this.selectCount(param);
    }
    
    /** 根据条件加载列表 */
    default List<T> load(T param) {
        return this.select(param);
    }
    
    /** 通过主键查询 */
    default T loadById(K id) {
        return this.selectByPrimaryKey(id);
    }

    /** 通过多个ID查询 */
    List<T> loadByIds(@Param("ids") List<K> ids);
    
    /** 通过多个NotID查询 */
    List<T> loadByNotIds(@Param("ids") List<K> ids);
    
    /** 通过多个ID删除 */
    Integer deleteByIds(@Param("ids") List<K> ids);

    /** 通过多个NotID删除 */
    Integer deleteByNotIds(@Param("ids") List<K> ids);
    
}
