/*
 * Adds two selects whose SQL is built by LoadPrimaryKeyProvider; @RegisterMapper lets tk.mybatis
 * treat it as a generic mapper, so inheriting mappers get these statements.
 */
package framework.base;

import framework.base.provider.LoadPrimaryKeyProvider;

import java.util.List;

import org.apache.ibatis.annotations.SelectProvider;

import tk.mybatis.mapper.annotation.RegisterMapper;

@RegisterMapper
public interface LoadPrimaryKeyMapper<T> {

    /** 根据条件加载主键 {列表中的主键不能为null} */
    @SelectProvider(type = LoadPrimaryKeyProvider.class, method = "loadPrimaryKey")
    List<T> loadPrimaryKey(T param);
    
    /** 根据主键加载主键 */
    @SelectProvider(type = LoadPrimaryKeyProvider.class, method = "loadPrimaryKeyByPK")
    T loadPrimaryKeyByPK(T param);

}
