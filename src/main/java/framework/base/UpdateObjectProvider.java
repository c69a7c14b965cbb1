/*
 * Builds UPDATE statements at call time from the objects passed in, not from a fixed entity class.
 * updateSet reads the table mapping of obj and adds a SET item for each non-key, updatable column
 * whose value is not null. updateObjectById then ANDs the key columns, and updateObject ANDs the
 * non-null columns of a second object. No value goes into the SQL text: each column becomes a
 * placeholder under the parameter name "obj" or "where", so the mapper must pass its arguments
 * under those names.
 */
package framework.base;

import java.util.Map;

import org.springframework.util.ClassUtils;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.entity.EntityTable;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

/**
 * UpdateObjectMapper 的 SQL, 每次调用按参数对象生成: 表、列和主键取自 tk.mybatis 对实体类的映射
 * (MapperUtil.dynamicEntity 创建的对象按其父类映射), 值都以 #{...} 参数传入
 */
public class UpdateObjectProvider {

    /** update obj的表 set obj不为null的字段 where 主键 */
    public String updateObjectById(Map<String, Object> params) throws ReflectiveOperationException {
        Object obj = params.get("obj");
        // getUserClass turns a CGLIB subclass, such as a dynamic entity, back into its superclass,
        // so a recording object maps to the same table as a plain one.
        EntityTable table = EntityHelper.getEntityTable(ClassUtils.getUserClass(obj));
        StringBuilder sql = updateSet(table, obj);
        String and = " WHERE ";
        for (EntityColumn column : table.getEntityClassPKColumns()) {
            sql.append(and).append(column.getColumnEqualsHolder("obj"));
            and = " AND ";
        }
        return sql.toString();
    }

    /** update obj的表 set obj不为null的字段 where where不为null的字段 */
    public String updateObject(Map<String, Object> params) throws ReflectiveOperationException {
        Object obj = params.get("obj");
        Object where = params.get("where");
        StringBuilder sql = updateSet(EntityHelper.getEntityTable(ClassUtils.getUserClass(obj)), obj);
        String and = " WHERE ";
        for (EntityColumn column : EntityHelper.getColumns(ClassUtils.getUserClass(where))) {
            // Columns come from where's own class and are kept only when non-null. A primitive
            // field is never null, so item(null, "b", 1) gives WHERE name = … AND quantity = …,
            // and an all-null object adds no WHERE at all.
            if (column.getEntityField().getValue(where) != null) {
                sql.append(and).append(column.getColumnEqualsHolder("where"));
                and = " AND ";
            }
        }
        return sql.toString();
    }

    private StringBuilder updateSet(EntityTable table, Object obj) throws ReflectiveOperationException {
        StringBuilder sql = new StringBuilder("UPDATE ");
        if (table.getPrefix() != null && !table.getPrefix().isEmpty()) {
            sql.append(table.getPrefix()).append('.');
        }
        sql.append(table.getName());
        String comma = " SET ";
        for (EntityColumn column : table.getEntityClassColumns()) {
            if (!column.isId() && column.isUpdatable() && column.getEntityField().getValue(obj) != null) {
                sql.append(comma).append(column.getColumnEqualsHolder("obj"));
                comma = ", ";
            }
        }
        return sql;
    }
}
