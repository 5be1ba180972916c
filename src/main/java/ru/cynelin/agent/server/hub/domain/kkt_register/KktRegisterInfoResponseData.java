/*
 * Serializable payload of the KKT register reply, holding the shop details and KKT registration
 * details that the registration processor copies into its task data when the task lacks them.
 */
package ru.cynelin.agent.server.hub.domain.kkt_register;

import java.io.Serializable;

import ru.cynelin.agent.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.ShopInfo;

public class KktRegisterInfoResponseData implements Serializable {
    private static final long serialVersionUID = -1000L;

    private ShopInfo shopInfo;
    private KKTRegistrationInfo kktRegistrationInfo;

    public ShopInfo getShopInfo() {
        return shopInfo;
    }

    public KKTRegistrationInfo getKktRegistrationInfo() {
        return kktRegistrationInfo;
    }

    /**
     * True only when both parts are present and the registration details carry a registry number,
     * so a reply with a null registry number counts as having no register info.
     */
    public boolean hasKktRegisterInfo() {
        return shopInfo != null && kktRegistrationInfo != null && kktRegistrationInfo.getRegistryNumber() != null;
    }
}
