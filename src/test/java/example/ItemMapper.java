package example;

import framework.base.BaseMapper;

/** list, loadByIds, loadByNotIds, deleteByIds, deleteByNotIds 及批量语句见 ItemMapper.xml */
public interface ItemMapper extends BaseMapper<Item, Long> {
}
