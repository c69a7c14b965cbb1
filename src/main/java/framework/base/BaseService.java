package framework.base;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import framework.proxy.MapProperty;

import java.util.List;
import java.util.function.Function;

public interface BaseService<T, K> {

    /** 获取mapper */
    BaseMapper<T, K> getMapper();

    /**
     * 分页查询
     * @param param 查询条件, 如果属性为null, 则不作为条件
     * @param pageIndex 页数（从1开始）
     * @param pageSize 页大小
     * @return
     */
    default PageInfo<T> list(T param, Integer pageIndex, Integer pageSize) {
        // startPage is bound to the current thread and applies only to the next query, so nothing
        // may run between it and the mapper call. pageIndex starts at 1.
        PageHelper.startPage(pageIndex, pageSize);
        List<T> list = this.getMapper().list(param);
        // PageInfo reads the total and page data from the paged list the query returned.
        return new PageInfo<>(list);
    }

    /**
     * 根据条件查询第1条数据, 无记录时返回null
     * @param param 查询条件, 如果属性为null, 则不作为条件
     * @return
     */
    default T first(T param) {
        // One row with the count query disabled (false). selectOne below then never sees more than
        // one match, and no extra COUNT runs.
        PageHelper.startPage(1, 1, false);
        return this.one(param);
    }
    
    /**
     * 根据条件查询出1条数据, 无记录时返回null
     * @param param 查询条件, 如果属性为null, 则不作为条件
     * @return
     */
    default T one(T param) {
        // Unlike first, there is no row limit here. More than one match makes selectOne throw.
        return this.getMapper().one(param);
    }

    /**
     * 根据条件查询记录数 (不带分页, 如果属性为null, 则不作为条件)
     * @param param 查询条件
     * @return
     */
    default Integer count(T param) {
        return this.getMapper().count(param);
    }

    /**
     * 根据条件加载记录 (不带分页, 如果属性为null, 则不作为条件)
     * @param param 查询条件
     * @return
     */
    default List<T> load(T param) {
        return this.getMapper().load(param);
    }
    
    /**
     * 根据条件加载记录(带分页)
     * @param param 查询条件
     * @param pageIndex 页数（从1开始）
     * @param pageSize 页大小
     * @return
     */
    default PageInfo<T> load(T param, Integer pageIndex, Integer pageSize) {
        PageHelper.startPage(pageIndex, pageSize);
        List<T> list = this.getMapper().load(param);
        return new PageInfo<>(list);
    }
    
    /**
     * 新增
     * @param param
     * @return
     */
    default Integer add(T param) {
        return this.getMapper().add(param);
    }
    
    /** 更新不为空的字段 */
    default Integer update(T param) {
        return this.getMapper().update(param);
    }
    
    /** 根据条件删除 */
    default Integer delete(T param) {
        return this.getMapper().delete(param);
    }

    /**
     * 
     * @param param 需要删除的条件
     * @param finder 用于获取id, 然后逐个删除
     * @return
     */
    default Integer delete(T param, Function<T, K> finder) {
        int result = 0;
        // Loads the full rows, then deletes each by the id that finder extracts. If nothing
        // matches, this returns 0.
        List<T> list = this.getMapper().select(param);
        for (T item : list) {
            K k = finder.apply(item);
            // Sum of the per-row delete counts; each delete runs as its own statement.
            result += this.deleteById(k);
        }
        return result;
    }
    
    /**
     * 根据id删除
     * @param id
     * @return
     */
    default Integer deleteById(K id) {
        return this.getMapper().deleteById(id);
    }
    
    /** 通过主键删除 */
    default Integer deleteByPK(T param) {
        return this.getMapper().deleteByPrimaryKey(param);
    }
    
    /**
     * 通过id获取
     * @param id
     * @return
     */
    default T loadById(K id) {
        return this.getMapper().loadById(id);
    }
    
    /**
     * 通过主键查询
     * @param param
     * @return
     */
    default T loadByIdPK(T param) {
        return this.getMapper().selectByPrimaryKey(param);
    }
    
    /** 通过多个ID查询 */
    default List<T> loadByIds(List<K> ids) {
        return this.getMapper().loadByIds(ids);
    }

    /**
     * 批量删除
     * @param ids
     * @return
     */
    default Integer deleteByIds(List<K> ids) {
        int rows = 0;
        // A null list returns 0; an empty list also returns 0 through the loop.
        if (ids == null) {
            return rows;
        }
        // Runs one deleteById per id rather than the mapper's deleteByIds. A duplicate id adds 0
        // on its second delete.
        for (K id : ids) {
            rows += this.deleteById(id);
        }
        return rows;
    }

    /**
     * 更新不为空字段(若字段类型为默认值,也不更新) where主键
     * @param obj MapperUtil.dynamicEntity方法创建的对象
     */
    default int dynamicUpdateById(T obj) {
        // Objects that don't implement MapProperty are rejected before any SQL is sent.
        if (!(obj instanceof MapProperty)) {
            throw new RuntimeException("parameter obj must use MapperUtil.dynamicEntity() created");
        }
        return this.getMapper().dynamicUpdateById(obj);
    }

    /**
     * 更新不为空字段(若字段类型为默认值,也不更新)
     * @param obj MapperUtil.dynamicEntity方法创建的对象
     * @param where  MapperUtil.dynamicEntity方法创建的对象
     */
    default int dynamicUpdate(T obj, T where) {
        // Both the values object and the condition object must implement MapProperty.
        if (!(obj instanceof MapProperty)) {
            throw new RuntimeException("parameter obj must use MapperUtil.dynamicEntity() created");
        }
        if (!(where instanceof MapProperty)) {
            throw new RuntimeException("parameter obj must use MapperUtil.dynamicEntity() created");
        }
        return this.getMapper().dynamicUpdate(obj, where);
    }
    
    /**
     * 判断记录是否存在
     * @param param
     * @return
     */
    default boolean exists(T param) {
        // Fetches only the primary key of at most one row instead of loading whole entities.
        return this.loadPrimaryKeyFirst(param) != null;
    }
    
    /**
     * 根据主键判断记录是否存在
     * @param param
     * @return
     */
    default boolean existsByPK(T param) {
        // Looks up by the primary key set on param; a null result means no such row.
        return this.getMapper().loadPrimaryKeyByPK(param) != null;
    }
    
    /**
     * 根据条件加载主键 {列表中的主键不能为null}
     * @param param
     * @return
     */
    default List<T> loadPrimaryKey(T param) {
        return this.getMapper().loadPrimaryKey(param);
    }
    
    /**
     * 根据条件加载第1条主键 {主键不能为null}
     * @param param
     * @return
     */
    default T loadPrimaryKeyFirst(T param) {
        // Same one-row, no-count limit as first. It must directly precede the query below.
        PageHelper.startPage(1, 1, false);
        List<T> list = this.getMapper().loadPrimaryKey(param);
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        // Also returns null when the mapper returns null or an empty list.
        return null;
    }

}
