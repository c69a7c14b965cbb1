/*
 * Lets a service run bulk writes through SqlExecutor, supplying its batch size and mapper class.
 * Mapper-class overloads call one mapper method per item. sqlId overloads hand each chunk of the
 * list to one named statement. Every chunk is committed on its own.
 */
package framework.base;

import java.util.List;
import java.util.function.BiConsumer;

import tk.mybatis.mapper.common.Mapper;

public interface BatchService<T, M extends Mapper<T>> {

    /** 获取分批大小 */
    default int getBatchSize() {
        // Override to change both the chunk size and how often SqlExecutor commits.
        return SqlExecutor.BATCH_DEFAULT_SIZE;
    }
    
    /** 获取mapper类型 */
    Class<M> getMapperClass();

    /** 批量新增(分批执行) */
    default int batchAdd(List<T> dataList) {
        return SqlExecutor.batchAdd(this.getBatchSize(), dataList, this.getMapperClass());
    }

    /** 批量更新(分批执行) */
    default int batchUpdate(List<T> dataList) {
        return SqlExecutor.batchUpdate(this.getBatchSize(), dataList, this.getMapperClass());
    }

    /** 批量删除 */
    default int batchDelete(List<T> dataList) {
        return SqlExecutor.batchDelete(this.getBatchSize(), dataList, this.getMapperClass());
    }

    /** 批量删除(主键) */
    default int batchDeletePK(List<T> dataList) {
        return SqlExecutor.batchDeletePK(this.getBatchSize(), dataList, this.getMapperClass());
    }

    /** 批量新增(分批执行) */
    default int batchAdd(List<T> dataList, String sqlId) {
        // The statement named by sqlId is called once per chunk with that chunk's list as its
        // parameter, so it must iterate the list itself.
        return SqlExecutor.batchAdd(this.getBatchSize(), dataList, sqlId);
    }

    /** 批量更新(分批执行) */
    default int batchUpdate(List<T> dataList, String sqlId) {
        return SqlExecutor.batchUpdate(this.getBatchSize(), dataList, sqlId);
    }

    /** 批量删除(分批执行) */
    default int batchDelete(List<T> dataList, String sqlId) {
        return SqlExecutor.batchDelete(this.getBatchSize(), dataList, sqlId);
    }

    /** 批量执行(分批执行) */
    default int batchExecute(List<T> dataList, BiConsumer<M, T> function) {
        // function receives a mapper bound to SqlExecutor's batch session, not the caller's
        // mapper, plus one item per call.
        return SqlExecutor.batchExecute(this.getBatchSize(), dataList, this.getMapperClass(), function);
    }
    
}
