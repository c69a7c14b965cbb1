/*
 * Maps the item table with a database-generated id; quantity is a primitive int, so an unset value
 * reads as 0 and is never null.
 */
package example;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/** 示例实体: quantity 为基础类型字段 */
@Data
@Table(name = "item")
public class Item {

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;
    private String name;
    @Column(name = "quantity")
    private int quantity;

}
