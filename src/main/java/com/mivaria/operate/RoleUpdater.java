package com.mivaria.operate;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.support.network.RequestBuilder;

/**
 * 角色信息: the role a game reports belongs to the game account now logged in. It is sent to the
 * platform with the account, so that game-accounts lists it ("serve" and "nick") for the account
 * selector. Its path, game-role, sits
 * next to game-accounts.
 */
public class RoleUpdater {
    public static final RoleUpdater INSTANCE = new RoleUpdater();

    public static final String ROLE_URL = ApiConfig.platformApiUrl + "udb/passport/sdk/v2.0/game-role";

    public TheeRoleInfo role;

    public static RoleUpdater getInstance() {
        return INSTANCE;
    }

    public void updateRole(TheeRoleInfo role) {
        this.role = role;
        Logger.logDebugFormat("update role info: %s", role);
        UserProvider user = AppComponents.getInstance().getUserProvider();
        RequestBuilder.post().setUrl(ROLE_URL)
                .addHeader("MTOKEN", user.getLoginInfo().getToken())
                .addBodyParam("account", user.getUserInfo().getAccount())
                .addBodyParam("serve", role.getServerName())
                .addBodyParam("role_id", role.getRoleId())
                .addBodyParam("nick", role.getRoleName())
                .executeAndForget();
    }
}
