/*
 * Runs the example application on H2 and checks each data path against the item table: plain
 * queries and deletes, paging, key-only lookups, updates through recording entities, chunked
 * batches with their failure behaviour, and UpdateObjectMapper. Each test starts from an empty
 * table, builds probes with item, and inserts through added, which also checks the generated key.
 * Ids keep rising across tests, so expected values are taken from the inserted items.
 */
package framework.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.pagehelper.PageInfo;

import example.ExampleApplication;
import example.Item;
import example.ItemMapper;
import example.ItemService;

import framework.proxy.MapProperty;
import framework.proxy.MapPropertyUtil;
import framework.utils.MapperUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/** BaseService, BatchService and UpdateObjectMapper through the example application on H2. */
@SpringBootTest(classes = ExampleApplication.class)
class DataAccessTest {

    @Autowired
    private ItemService service;
    @Autowired
    private UpdateObjectMapper updateObjectMapper;
    @Autowired
    private JdbcTemplate jdbc;

    /** Chunks of two, so that five items take three chunks. */
    private final BatchService<Item, ItemMapper> batch = new ItemService() {
        @Override
        public int getBatchSize() {
            return 2;
        }
    };

    @BeforeEach
    void clean() {
        // Tests share one application context and database, so rows left by a previous test are
        // removed first.
        jdbc.update("DELETE FROM item");
    }

    private static Item item(Long id, String name, int quantity) {
        Item item = new Item();
        item.setId(id);
        item.setName(name);
        item.setQuantity(quantity);
        return item;
    }

    private Item added(String name, int quantity) {
        Item item = item(null, name, quantity);
        assertEquals(1, service.add(item));
        assertNotNull(item.getId());
        return item;
    }

    private List<String> names() {
        return jdbc.queryForList("SELECT name FROM item ORDER BY id", String.class);
    }

    @Test
    void crud() {
        Item a = added("a", 1);
        Item b = added("b", 1);
        Item c = added("c", 2);

        // update writes the non-null fields only: the name stays
        assertEquals(1, service.update(item(a.getId(), null, 4)));
        // Item equality covers every field, so this checks id, name and quantity together.
        assertEquals(item(a.getId(), "a", 4), service.loadById(a.getId()));
        assertEquals(b, service.loadByIdPK(item(b.getId(), null, 0)));
        assertEquals(c, service.one(item(null, "c", 2)));
        // Id and name are null and ignored, but the int quantity 1 is always a criterion; after
        // the update only b still has it, so the count is 1.
        assertEquals(1, service.count(item(null, null, 1)));
        assertEquals(List.of(b), service.load(item(null, null, 1)));
        assertEquals(List.of(item(a.getId(), "a", 4), b), service.loadByIds(List.of(a.getId(), b.getId())));

        assertEquals(1, service.delete(item(null, "b", 1)));
        added("d", 2);
        // Both c and d have quantity 2, so two rows go.
        assertEquals(2, service.delete(item(null, null, 2), Item::getId));
        Item e = added("e", 3);
        Item f = added("f", 3);
        Item g = added("g", 3);
        assertEquals(1, service.deleteById(e.getId()));
        assertEquals(1, service.deleteByPK(item(f.getId(), null, 0)));
        // A null id list deletes nothing and returns 0.
        assertEquals(0, service.deleteByIds(null));
        // a and g are the last rows, since b, c, d, e and f were deleted above, so the table ends
        // empty.
        assertEquals(2, service.deleteByIds(List.of(a.getId(), g.getId())));
        assertEquals(List.of(), names());
    }

    @Test
    void paging() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            ids.add(added("p", 1).getId());
        }
        added("other", 9);

        // Five rows match although the probe's quantity is 0, so list selects on name here. Page 2
        // of size 2 holds the third and fourth p items.
        PageInfo<Item> page = service.list(item(null, "p", 0), 2, 2);
        assertEquals(5, page.getTotal());
        assertEquals(ids.subList(2, 4), page.getList().stream().map(Item::getId).collect(Collectors.toList()));

        // The five p rows have quantity 1 and other has 9, so page 3 of size 2 holds only the
        // fifth.
        PageInfo<Item> loaded = service.load(item(null, null, 1), 3, 2);
        assertEquals(5, loaded.getTotal());
        assertEquals(1, loaded.getList().size());

        assertEquals("p", service.first(item(null, null, 1)).getName());
        assertNull(service.first(item(null, "none", 1)));
    }

    @Test
    void primaryKeyLookups() {
        Item a = added("a", 1);
        Item b = added("b", 1);

        assertTrue(service.exists(item(null, "a", 1)));
        assertFalse(service.exists(item(null, "a", 2)));
        assertTrue(service.existsByPK(item(a.getId(), null, 0)));
        // b has the highest key so far, so one more than it names no row.
        assertFalse(service.existsByPK(item(b.getId() + 1, null, 0)));

        // only the key is loaded
        assertEquals(List.of(item(a.getId(), null, 0), item(b.getId(), null, 0)), service.loadPrimaryKey(item(null, null, 1)));
        assertEquals(item(b.getId(), null, 0), service.loadPrimaryKeyFirst(item(null, "b", 1)));
        assertNull(service.loadPrimaryKeyFirst(item(null, "none", 1)));
    }

    @Test
    void dynamicUpdateWritesOnlyWhatWasSet() {
        Item a = added("a", 5);
        Item b = added("b", 5);

        Item byId = MapperUtil.dynamicEntity(Item.class);
        byId.setId(a.getId());
        byId.setName("a2");
        assertEquals(1, service.dynamicUpdateById(byId));
        // the primitive quantity was not set, so it keeps its value
        assertEquals(item(a.getId(), "a2", 5), service.loadById(a.getId()));

        Item update = MapperUtil.dynamicEntity(Item.class);
        // Setting quantity to 0 is recorded even though 0 is the int default, so the statement is
        // SET quantity = 0 WHERE name = 'b', and a keeps its 5.
        update.setQuantity(0);
        Item where = MapperUtil.dynamicEntity(Item.class);
        where.setName("b");
        assertEquals(1, service.dynamicUpdate(update, where));
        assertEquals(item(b.getId(), "b", 0), service.loadById(b.getId()));
        assertEquals(5, service.loadById(a.getId()).getQuantity());

        Item plain = item(a.getId(), "plain", 1);
        // Plain entities have no properties() map, so each call fails when the statement runs; the
        // check below shows a was left unchanged.
        assertThrows(RuntimeException.class, () -> service.dynamicUpdateById(plain));
        assertThrows(RuntimeException.class, () -> service.dynamicUpdate(update, plain));
        assertThrows(RuntimeException.class, () -> service.dynamicUpdate(plain, where));
        assertEquals(item(a.getId(), "a2", 5), service.loadById(a.getId()));

        Item made = MapPropertyUtil.newObject(Item.class);
        made.setName("n");
        // newObject also returns a recording object whose map holds just the one setter call,
        // while the getter still sees the value.
        assertEquals(Map.of("name", "n"), ((MapProperty) made).properties());
        assertEquals("n", made.getName());
    }

    @Test
    void batchInChunks() {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            items.add(item(null, "n" + i, 1));
        }
        // The three chunks insert 2, 2 and 1 rows, and their counts add up to the 5 returned.
        assertEquals(5, batch.batchAdd(items));
        List<Item> stored = service.load(item(null, null, 1));
        assertEquals(5, stored.size());

        stored.forEach(item -> item.setQuantity(2));
        assertEquals(5, batch.batchUpdate(stored));
        assertEquals(5, service.count(item(null, null, 2)));

        assertEquals(2, batch.batchDelete(stored.subList(0, 2)));
        assertEquals(2, batch.batchDeletePK(stored.subList(2, 4)));
        // batchExecute runs the given call for each item with the chunk's mapper and adds up what
        // it returns.
        assertEquals(1, batch.batchExecute(stored.subList(4, 5), (mapper, item) -> mapper.deleteByPrimaryKey(item.getId())));
        assertEquals(List.of(), names());

        // These overloads run the named statements from ItemMapper.xml instead of the mapper's own
        // methods.
        assertEquals(5, batch.batchAdd(items, "example.ItemMapper.insertList"));
        stored = service.load(item(null, null, 1));
        stored.forEach(item -> item.setName(item.getName() + "x"));
        assertEquals(5, batch.batchUpdate(stored, "example.ItemMapper.updateList"));
        assertEquals(List.of("n0x", "n1x", "n2x", "n3x", "n4x"), names());
        assertEquals(5, batch.batchDelete(stored, "example.ItemMapper.deleteList"));
        assertEquals(List.of(), names());
    }

    @Test
    void failedChunkLeavesEarlierChunksAndStopsTheRest() {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // name is NOT NULL: the second chunk fails
            items.add(item(null, i == 2 ? null : "n" + i, 1));
        }
        // Items 2 and 3 form the second chunk. The first chunk, n0 and n1, stays stored, and the
        // third chunk, holding n4, never runs.
        assertThrows(RuntimeException.class, () -> batch.batchAdd(items));
        List<String> names = names();
        assertTrue(names.containsAll(List.of("n0", "n1")));
        assertFalse(names.contains("n4"));
    }

    @Test
    void updateObjectMapper() {
        Item a = added("a", 1);
        Item b = added("b", 1);

        Item byId = MapperUtil.dynamicEntity(Item.class);
        byId.setId(a.getId());
        byId.setName("a2");
        byId.setQuantity(7);
        // The CGLIB entity is mapped through its superclass Item, and all three set fields are
        // written by key.
        assertEquals(1, updateObjectMapper.updateObjectById(byId));
        assertEquals(item(a.getId(), "a2", 7), service.loadById(a.getId()));

        // This runs SET name = 'z', quantity = 9 WHERE name = 'b' AND quantity = 1. The probe's
        // null id is skipped and its int quantity is kept, so only b changes.
        assertEquals(1, updateObjectMapper.updateObject(item(null, "z", 9), item(null, "b", 1)));
        assertEquals(item(b.getId(), "z", 9), service.loadById(b.getId()));
        assertEquals(item(a.getId(), "a2", 7), service.loadById(a.getId()));
    }
}
