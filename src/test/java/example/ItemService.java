/*
 * Serves Item data entirely through the default methods of BaseService and BatchService. It only
 * supplies the injected ItemMapper and, for batch work, the mapper class.
 */
package example;

import framework.base.BaseMapper;
import framework.base.BaseService;
import framework.base.BatchService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ItemService implements BaseService<Item, Long>, BatchService<Item, ItemMapper> {

    @Autowired
    private ItemMapper itemMapper;

    @Override
    public BaseMapper<Item, Long> getMapper() {
        return itemMapper;
    }

    @Override
    public Class<ItemMapper> getMapperClass() {
        return ItemMapper.class;
    }
}
