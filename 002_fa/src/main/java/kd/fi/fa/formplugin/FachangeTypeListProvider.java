package kd.fi.fa.formplugin;

import kd.bos.mvc.list.ListDataProvider;

/**
 * 变更类型列表的数据提供者
 */
public class FachangeTypeListProvider extends ListDataProvider {
}
