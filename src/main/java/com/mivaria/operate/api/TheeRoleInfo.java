/*
 * Mutable holder of server name, role ID and role name, filled through setters and passed to
 * TheeOperate.sendRoleInfo.
 */
package com.mivaria.operate.api;

import android.support.annotation.NonNull;

/**
 * <p> 角色信息
 */
public class TheeRoleInfo {

    /**
     * 区服
     */
    public String serverName;
    /**
     * 角色ID
     */
    public String roleId;
    /**
     * 角色名
     */
    public String roleName;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    @NonNull
    @Override
    public String toString() {
        // Every field is printed inside single quotes, so a field that was never set shows as
        // 'null'.
        return "TheeRoleInfo{" +
                "serverName='" + serverName + '\'' +
                ", roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                '}';
    }
}
