/*
 * Maps the clear-source codes "0" to "7" to localized names. Each constant keeps its code, and
 * getName switches on that code to load text from the fi-fa-business resource project, returning
 * the raw code when no case matches.
 */
package kd.fi.fa.business.constants;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 清理来源
 */
@SdkDeprecated
public enum FaClearSourceEnum {
  ADDNEW("0"),
  APPLY("1"),
  DISPATCH("2"),
  SPLIT("3"),
  COMBIN("4"),
  INVENTORY_LOSS("5"),
  LEASE_TERMINATION("6"),
  MERGE("7");

  private String name;

  FaClearSourceEnum(String name) {
    this.name = name;
  }

  public String getName() {
    // Example: APPLY stores "1", so getName uses resource key FaClearSourceEnum_1 with default
    // text 清理申请; each key suffix equals the code.
    switch (name) {
      case "0":
        return ResManager.loadKDString("新增", "FaClearSourceEnum_0", "fi-fa-business");
      case "1":
        return ResManager.loadKDString("清理申请", "FaClearSourceEnum_1", "fi-fa-business");
      case "2":
        return ResManager.loadKDString("调拨", "FaClearSourceEnum_2", "fi-fa-business");
      case "3":
        return ResManager.loadKDString("拆分", "FaClearSourceEnum_3", "fi-fa-business");
      case "4":
        return ResManager.loadKDString("组合", "FaClearSourceEnum_4", "fi-fa-business");
      case "5":
        return ResManager.loadKDString("盘亏", "FaClearSourceEnum_5", "fi-fa-business");
      case "6":
        return ResManager.loadKDString("租赁终止", "FaClearSourceEnum_6", "fi-fa-business");
      case "7":
        return ResManager.loadKDString("合并", "FaClearSourceEnum_7", "fi-fa-business");
      default:
        return name;
    }
  }
}
