/*
 * Converts a stored registration record into the payload describing a successful registration:
 * document number and fiscal sign, shop details and the device's registration settings.
 * RegistrationRequestData creates it only for records without an error.
 */
package ru.cynelin.agent.server.hub.domain.documents.registration;

import java.util.Objects;

import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.registration.RegistrationEntity;
import ru.cynelin.agent.common.registration.RegistrationType;
import ru.cynelin.agent.server.hub.domain.cash_info.HubAgent;
import ru.cynelin.agent.server.hub.domain.cash_info.HubWorkMode;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.ShopInfo;

/**
 * Регистрационные данные кассового устройства */
@SuppressWarnings("WeakerAccess")
public class RegistrationData {
    /** Номер ФД */
    private String numberFd;
    /** Фискальный признак */
    private String fiscalSign;
    /** Информация о торговой точке */
    private ShopInfo shopInfo;
    /** Регистрационные данные кассового устройства */
    private KKTRegistrationInfo kktRegistrationInfo;

    public RegistrationData() {
    }

    /**
     * Package-private, so only code in this package, such as RegistrationRequestData, builds it
     * from an entity.
     */
    RegistrationData(RegistrationEntity entity) {
        // Keeps a missing number as null instead of the text "null"; a number 42 becomes "42".
        numberFd = Objects.toString(entity.getFiscalDocumentNumber(), null);
        fiscalSign = entity.getFiscalDocumentSign();
        shopInfo = new ShopInfo()
                .setLegalName(entity.getLegalName())
                .setShopName(entity.getShopName())
                .setAddress(entity.getAddress())
                .setRealAddress(entity.getRealAddress())
                .setInn(entity.getInn());
        // Always created, so kktRegistrationInfo is never null. For CLOSE_FN it keeps its
        // defaults: empty sets and null fields.
        kktRegistrationInfo = new KKTRegistrationInfo();
        // A fiscal-storage closing record leaves the device settings unfilled, while shop and
        // document data are still copied.
        if (entity.getType() != RegistrationType.CLOSE_FN) {
            kktRegistrationInfo.setRegistryNumber(entity.getRegistryNumber())
                    .setAutonomic(entity.isAutonomic())
                    .setTaxModes(entity.getTaxModes())
                    .setWorkMode(HubWorkMode.fromWorkModes(entity.getWorkModes()))
                    .setAgents(HubAgent.fromWorkModes(entity.getWorkModes()))
                    .setSenderEmail(entity.getSenderEmail())
                    .setOfdProvider(new OfdProvider(null, entity.getOfdProviderName(),
                            entity.getOfdProviderInn(),
                            entity.getOfdProviderServerHost(), entity.getOfdProviderServerPort(),
                            entity.getOfdProviderCheckURL()));
        }
    }
}
