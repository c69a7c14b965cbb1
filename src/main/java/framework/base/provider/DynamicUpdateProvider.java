/*
 * Produces MyBatis XML script text once per mapped statement, from the entity class alone, and
 * leaves the choice of columns to run time. Each column sits inside an <if> that tests the
 * parameter's properties() map, so only values passed through a setter and not null are written or
 * matched. The parameter must therefore offer properties(), as objects from
 * MapperUtil.dynamicEntity do.
 */
package framework.base.provider;

import org.apache.ibatis.mapping.MappedStatement;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.mapperhelper.EntityHelper;
import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.mapperhelper.MapperTemplate;
import tk.mybatis.mapper.mapperhelper.SqlHelper;

/**
 * DynamicUpdateMapper 的 SQL: 只更新通过 setter 设置过且不为null的属性 (MapProperty.properties()),
 * 所以未设置的基础类型字段不会被写成默认值
 */
public class DynamicUpdateProvider extends MapperTemplate {

    public DynamicUpdateProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    /** update ... set 设置过的字段 where 主键 */
    public String dynamicUpdateById(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        return SqlHelper.updateTable(entityClass, tableName(entityClass))
                + setColumns(entityClass, null)
                + SqlHelper.wherePKColumns(entityClass);
    }

    /** update ... set update设置过的字段 where where设置过的字段 */
    public String dynamicUpdate(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        StringBuilder sql = new StringBuilder(SqlHelper.updateTable(entityClass, tableName(entityClass)));
        sql.append(setColumns(entityClass, "update"));
        // <where> drops the leading AND, so a where object with only name set renders WHERE name =
        // ?, and one with nothing set renders no WHERE.
        sql.append("<where>");
        for (EntityColumn column : EntityHelper.getColumns(entityClass)) {
            sql.append(ifSet(column, "where")).append(" AND ").append(column.getColumnEqualsHolder("where")).append("</if>");
        }
        sql.append("</where>");
        return sql.toString();
    }

    private String setColumns(Class<?> entityClass, String entityName) {
        StringBuilder sql = new StringBuilder("<set>");
        for (EntityColumn column : EntityHelper.getColumns(entityClass)) {
            if (!column.isId() && column.isUpdatable()) {
                sql.append(ifSet(column, entityName)).append(column.getColumnEqualsHolder(entityName)).append(",</if>");
            }
        }
        return sql.append("</set>").toString();
    }

    /** 属性通过setter设置过, 且值不为null */
    private String ifSet(EntityColumn column, String entityName) {
        // With no name, the single unnamed parameter is reached as _parameter, and the
        // placeholders from getColumnEqualsHolder(null) use the bare property.
        String obj = entityName == null ? "_parameter" : entityName;
        return "<if test=\"" + obj + ".properties().get(&quot;" + column.getProperty() + "&quot;) != null\">";
    }
}
