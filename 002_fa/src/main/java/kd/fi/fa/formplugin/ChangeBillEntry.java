/*
 * Public-field holder with no behaviour; the ids are boxed Longs, so unset ones are null, and the
 * three mode fields hold whole DynamicObjects.
 */
package kd.fi.fa.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 变更单的一行：一张实物卡片在一个折旧用途下的全部变更字段
 */
public class ChangeBillEntry {
    public Long realCard;
    public Long finCard;
    public Long depreuse;
    public Long basecurrent;
    public String reason;
    public DynamicObject changeMode;
    public DynamicObject deleteMode;
    public DynamicObject addMode;
    public List<FieldEntry> fieldEntryList;
}
