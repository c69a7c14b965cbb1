/*
 * Writes large lists through a MyBatis session opened with ExecutorType.BATCH from the
 * SqlSessionFactory bean in SystemContext. The list is cut into chunks of batchSize with a commit
 * after each. Mapper overloads call one mapper method per item via batchExecute; sqlId overloads
 * pass each whole chunk to a named statement.
 */
package framework.base;

import framework.runtime.SystemContext;

import java.util.List;
import java.util.function.BiConsumer;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

import tk.mybatis.mapper.common.Mapper;

/**
 * Only static helpers; BATCH_DEFAULT_SIZE is a mutable public static, so changing it affects every
 * default-size overload for all callers.
 */
public class SqlExecutor {

    /** 分批执行时的默认分批大小(及提交事务大小) */
    public static int BATCH_DEFAULT_SIZE = 1000;

    /** 批量新增(分批执行) */
    public static <T, M extends Mapper<T>> int batchAdd(List<T> dataList, Class<M> mapperClass) {
        return SqlExecutor.batchAdd(BATCH_DEFAULT_SIZE, dataList, mapperClass);
    }

    /** 批量新增(分批执行) */
    public static <T, M extends Mapper<T>> int batchAdd(int batchSize, List<T> dataList
            , Class<M> mapperClass) {
        // insertSelective leaves each item's null properties out of that item's insert.
        return SqlExecutor.batchExecute(batchSize, dataList, mapperClass, (m, t) -> m.insertSelective(t));
    }
    
    /** 批量执行(分批执行) */
    public static <T, M extends Mapper<T>> int batchExecute(int batchSize, List<T> dataList
            , Class<M> mapperClass, BiConsumer<M, T> function) {
        // Reading size first makes a null dataList throw NullPointerException before any session
        // opens; an empty list opens and closes a session and returns 0.
        int totalSize = dataList.size();
        int rows = 0; // 影响行数
        SqlSession session = null;
        SqlSessionFactory factory = SystemContext.getBean(SqlSessionFactory.class);
        try {
            session = factory.openSession(ExecutorType.BATCH);  // 参数定义ExecutorType.BATCH, 分批处理
            // The mapper belongs to this batch session, so calls made through function are queued
            // by the batch executor rather than sent one at a time.
            M mapper = session.getMapper(mapperClass);
            // batchSize must be positive for i to advance. With 2500 items and batchSize 1000 the
            // chunks are [0,1000), [1000,2000) and [2000,2500); end caps the last one.
            for (int i = 0; i < totalSize; i += batchSize) {
                int end = Math.min(totalSize, i + batchSize);
                List<T> list = dataList.subList(i, end);
                for (T obj : list) {
                    function.accept(mapper, obj);
                }
                // In batch mode commit also flushes the queued statements, so SQL errors for a
                // chunk surface here, inside the try.
                session.commit();   // 每个batchSize后提交
                // Counts items handed to the statements, not rows the database reported as
                // changed.
                rows += list.size();
            }
        } catch (Exception e) {
            if (session != null) {
                // Discards only the statements since the last commit; chunks already committed
                // stay in the database.
                session.rollback();
            }
            // Rethrowing without a throws clause compiles because the try body throws only
            // unchecked exceptions; callers get the original exception.
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return rows;
    }
    
    /** 批量更新(分批执行) */
    public static <T, M extends Mapper<T>> int batchUpdate(List<T> dataList, Class<M> mapperClass) {
        return SqlExecutor.batchUpdate(BATCH_DEFAULT_SIZE, dataList, mapperClass);
    }
    
    /** 批量更新(分批执行) */
    public static <T, M extends Mapper<T>> int batchUpdate(int batchSize, List<T> dataList
            , Class<M> mapperClass) {
        // Updates by primary key and leaves columns of null properties unchanged; an item matching
        // no row still adds 1 to the result.
        return SqlExecutor.batchExecute(batchSize, dataList, mapperClass, (m, t) -> m.updateByPrimaryKeySelective(t));
    }
    
    /** 批量删除 */
    public static <T, M extends Mapper<T>> int batchDelete(List<T> dataList, Class<M> mapperClass) {
        return SqlExecutor.batchDelete(BATCH_DEFAULT_SIZE, dataList, mapperClass);
    }

    /** 批量删除(分批执行) */
    public static <T, M extends Mapper<T>> int batchDelete(int batchSize, List<T> dataList
            , Class<M> mapperClass) {
        // delete(t) builds its condition from each item's non-null properties, so one item may
        // remove several rows.
        return SqlExecutor.batchExecute(batchSize, dataList, mapperClass, (m, t) -> m.delete(t));
    }

    /** 批量删除(主键) */
    public static <T, M extends Mapper<T>> int batchDeletePK(List<T> dataList, Class<M> mapperClass) {
        return SqlExecutor.batchExecute(BATCH_DEFAULT_SIZE, dataList, mapperClass, (m, t) -> m.deleteByPrimaryKey(t));
    }

    /** 批量删除(主键)(分批执行) */
    public static <T, M extends Mapper<T>> int batchDeletePK(int batchSize, List<T> dataList
            , Class<M> mapperClass) {
        return SqlExecutor.batchExecute(batchSize, dataList, mapperClass, (m, t) -> m.deleteByPrimaryKey(t));
    }
    
    /** 批量新增(分批执行), sqlId 语句的参数为每批数据的列表 */
    public static <T> int batchAdd(List<T> dataList, String sqlId) {
        return SqlExecutor.batchAdd(BATCH_DEFAULT_SIZE, dataList, sqlId);
    }
    
    /** 批量新增(分批执行) */
    public static <T> int batchAdd(int batchSize, List<T> dataList, String sqlId) {
        // Unlike batchExecute, each chunk is passed whole as the statement parameter, so the
        // statement named by sqlId must loop over the list itself.
        int totalSize = dataList.size();
        int rows = 0; // 影响行数
        SqlSession session = null;
        SqlSessionFactory factory = SystemContext.getBean(SqlSessionFactory.class);
        try {
            session = factory.openSession(ExecutorType.BATCH);  // 参数定义ExecutorType.BATCH, 分批处理
            for (int i = 0; i < totalSize; i += batchSize) {
                int end = Math.min(totalSize, i + batchSize);
                List<T> list = dataList.subList(i, end);
                // One insert call per chunk: with batchSize 1000 and 2500 items the statement runs
                // three times, with lists of 1000, 1000 and 500.
                session.insert(sqlId, list);
                session.commit();   // 每个batchSize后提交
                rows += list.size();
            }
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return rows;
    }
    
    /** 批量更新(分批执行) */
    public static <T> int batchUpdate(List<T> dataList, String sqlId) {
        return SqlExecutor.batchUpdate(BATCH_DEFAULT_SIZE, dataList, sqlId);
    }

    /** 批量更新(分批执行) */
    public static <T> int batchUpdate(int batchSize, List<T> dataList, String sqlId) {
        int totalSize = dataList.size();
        int rows = 0; // 影响行数
        SqlSession session = null;
        SqlSessionFactory factory = SystemContext.getBean(SqlSessionFactory.class);
        try {
            session = factory.openSession(ExecutorType.BATCH);
            for (int i = 0; i < totalSize; i += batchSize) {
                int end = Math.min(totalSize, i + batchSize);
                List<T> list = dataList.subList(i, end);
                session.update(sqlId, list);
                session.commit(); // 每个batchSize后提交
                rows += list.size();
            }
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return rows;
    }

    /** 批量删除 */
    public static <T> int batchDelete(List<T> dataList, String sqlId) {
        return SqlExecutor.batchDelete(BATCH_DEFAULT_SIZE, dataList, sqlId);
    }

    /** 批量删除 */
    public static <T> int batchDelete(int batchSize, List<T> dataList, String sqlId) {
        int totalSize = dataList.size();
        int rows = 0; // 影响行数
        SqlSession session = null;
        SqlSessionFactory factory = SystemContext.getBean(SqlSessionFactory.class);
        try {
            session = factory.openSession(ExecutorType.BATCH);
            for (int i = 0; i < totalSize; i += batchSize) {
                int end = Math.min(totalSize, i + batchSize);
                List<T> list = dataList.subList(i, end);
                session.delete(sqlId, list);
                session.commit();   // 每个batchSize后提交
                rows += list.size();
            }
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return rows;
    }
    
}
