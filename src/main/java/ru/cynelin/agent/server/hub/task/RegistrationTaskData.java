/*
 * Task data for a registration: its type, the expected FN number, the cashier, and optional shop
 * and registration details. Only the two optional parts have setters, which return this, so
 * details fetched from the hub can be filled in place and chained. hasKktRegisterInfo tells
 * whether that filling is still needed.
 */
package ru.cynelin.agent.server.hub.task;

import ru.cynelin.agent.common.registration.RegistrationType;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.ShopInfo;
import ru.cynelin.agent.server.hub.domain.documents.DocumentCashierData;

/**
 * Data of a "registration" task. Shop and registration details may be missing, and are then asked
 * from the hub.
 */
public class RegistrationTaskData implements BaseTaskData {
    private RegistrationType type;
    /** Номер ФН, который должен стоять в ККТ; null - не проверять */
    private String fnNumber;
    private DocumentCashierData cashier;
    private ShopInfo shopInfo;
    private KKTRegistrationInfo kktRegistrationInfo;

    public RegistrationType getType() {
        return type;
    }

    public String getFnNumber() {
        return fnNumber;
    }

    public DocumentCashierData getCashier() {
        return cashier;
    }

    public ShopInfo getShopInfo() {
        return shopInfo;
    }

    /**
     * Replaces the shop info in place and returns this.
     */
    public RegistrationTaskData setShopInfo(ShopInfo shopInfo) {
        this.shopInfo = shopInfo;
        return this;
    }

    public KKTRegistrationInfo getKktRegistrationInfo() {
        return kktRegistrationInfo;
    }

    /**
     * Replaces the registration info in place and returns this.
     */
    public RegistrationTaskData setKktRegistrationInfo(KKTRegistrationInfo kktRegistrationInfo) {
        this.kktRegistrationInfo = kktRegistrationInfo;
        return this;
    }

    /**
     * True only when shop info, registration info and its registry number are all present.
     */
    public boolean hasKktRegisterInfo() {
        // For example, shop info and registration info that are both present but with a null
        // registry number give false, so partial details count as missing. Null checks run left to
        // right, so getRegistryNumber is never called on a null object.
        return shopInfo != null && kktRegistrationInfo != null && kktRegistrationInfo.getRegistryNumber() != null;
    }
}
