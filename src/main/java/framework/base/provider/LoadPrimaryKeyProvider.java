/*
 * Generates SELECTs that return only the key columns of the mapper's entity, matched either by its
 * non-null properties or by its key.
 */
package framework.base.provider;

import java.util.stream.Collectors;

import org.apache.ibatis.mapping.MappedStatement;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.mapperhelper.EntityHelper;
import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.mapperhelper.MapperTemplate;
import tk.mybatis.mapper.mapperhelper.SqlHelper;

/**
 * LoadPrimaryKeyMapper 的 SQL: 只查询主键列
 */
public class LoadPrimaryKeyProvider extends MapperTemplate {

    public LoadPrimaryKeyProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    /** 根据不为null的属性查询主键 */
    public String loadPrimaryKey(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        // Rows are mapped back onto the entity class, so results arrive as entities with only the
        // key fields filled.
        setResultType(ms, entityClass);
        return selectPrimaryKey(entityClass) + SqlHelper.whereAllIfColumns(entityClass, isNotEmpty());
    }

    /** 根据主键查询主键 */
    public String loadPrimaryKeyByPK(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        setResultType(ms, entityClass);
        return selectPrimaryKey(entityClass) + SqlHelper.wherePKColumns(entityClass);
    }

    private String selectPrimaryKey(Class<?> entityClass) {
        // For Item the head reads SELECT id FROM item; a composite key lists its columns separated
        // by commas.
        return "SELECT " + EntityHelper.getPKColumns(entityClass).stream().map(EntityColumn::getColumn).collect(Collectors.joining(","))
                + SqlHelper.fromTable(entityClass, tableName(entityClass));
    }
}
