/*
 * Starts the example application and runs one pass through the framework: it adds an item,
 * batch-adds two more, lists the first page, changes one field through a recording entity, then
 * saves a file and reads it back. The try block closes the context when main ends.
 */
package example;

import com.github.pagehelper.PageInfo;

import framework.base.UpdateObjectMapper;
import framework.storage.FileManager;
import framework.utils.MapperUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import tk.mybatis.spring.annotation.MapperScan;

/**
 * 示例: 一个使用本框架的 Spring Boot 应用 (H2 内存数据库, 本地文件存储)
 */
@SpringBootApplication(scanBasePackages = {"framework", "example"})
@MapperScan("example")
public class ExampleApplication {

    /** 注册 UpdateObjectMapper */
    @Bean
    public MapperFactoryBean<UpdateObjectMapper> updateObjectMapper(SqlSessionFactory sqlSessionFactory) {
        // UpdateObjectMapper lies in framework.base, outside the example package that @MapperScan
        // covers, so it is registered by hand with the same session factory.
        MapperFactoryBean<UpdateObjectMapper> factoryBean = new MapperFactoryBean<>(UpdateObjectMapper.class);
        factoryBean.setSqlSessionFactory(sqlSessionFactory);
        return factoryBean;
    }

    public static void main(String[] args) throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            ItemService service = context.getBean(ItemService.class);
            Item apple = new Item();
            apple.setName("apple");
            apple.setQuantity(3);
            // The key is generated by the database and written back into apple, so getId is set
            // after add.
            System.out.println("add: " + service.add(apple) + ", id " + apple.getId());

            Item pear = new Item();
            pear.setName("pear");
            pear.setQuantity(5);
            Item plum = new Item();
            plum.setName("plum");
            plum.setQuantity(7);
            System.out.println("batchAdd: " + service.batchAdd(Arrays.asList(pear, plum)));

            // With three items stored, page 1 of size 2 holds two of them, and total reports 3.
            PageInfo<Item> page = service.list(new Item(), 1, 2);
            System.out.println("list page 1: " + new ArrayList<>(page.getList()) + ", total " + page.getTotal());

            // Only id and name go through setters, so dynamicUpdateById writes name alone and
            // apple keeps quantity 3.
            Item change = MapperUtil.dynamicEntity(Item.class);
            change.setId(apple.getId());
            change.setName("green apple");
            System.out.println("dynamicUpdateById: " + service.dynamicUpdateById(change)
                    + ", now " + service.loadById(apple.getId()));

            FileManager files = context.getBean(FileManager.class);
            files.save("hello, files", "notes/hello.txt");
            System.out.println("file read back: " + files.getString("notes/hello.txt")
                    + " (" + files.length("notes/hello.txt") + " bytes)");
        }
    }
}
