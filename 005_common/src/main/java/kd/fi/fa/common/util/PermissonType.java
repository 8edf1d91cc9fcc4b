/*
 * Permission constants, each carrying a permission id string that toString returns, so a constant
 * can be used where the id is expected.
 */
package kd.fi.fa.common.util;

import kd.sdk.annotation.SdkDeprecated;

public enum PermissonType {
    NEW("47156aff000000ac"),// 新增
    VIEW("47150e89000000ac");// 查看


    // 权限id
    private String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }


    @SdkDeprecated
    public String getPermId() {
        return permId;
    }

    @Override
    public String toString() {
        return this.permId;
    }
}
