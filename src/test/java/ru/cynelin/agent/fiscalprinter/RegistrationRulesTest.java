/*
 * Checks the registration rules of FiscalPrinter against the shared ComProxyStub device. It covers
 * the registration number checksum, the order in which validateRegistration reports
 * RegistrationErrorCode values as the device state changes, an autonomic registration on older
 * firmware, and how RegistrationData splits a long name or address. data builds a complete request
 * that passes validation on a fresh device. error turns the validation exception into its code, or
 * null when validation passes. Device properties a test changes are reset in finally.
 */
package ru.cynelin.agent.fiscalprinter;

import static org.junit.jupiter.api.Assertions.*;
import static ru.cynelin.agent.common.registration.RegistrationErrorCode.*;
import static ru.cynelin.agent.common.registration.RegistrationType.*;

import java.util.EnumSet;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentFixture;
import ru.cynelin.agent.common.Cashier;
import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.common.registration.RegistrationData;
import ru.cynelin.agent.common.registration.RegistrationErrorCode;
import ru.cynelin.agent.common.registration.RegistrationType;
import stubs.ComProxyStub;

class RegistrationRulesTest {
    /**
     * REG passes isRegNumberValid only together with this INN and FACTORY; data() uses all three,
     * so changing one breaks the validation asserts as well.
     */
    private static final String INN = "7701234560";
    private static final String FACTORY = "0497000000012345";
    private static final String REG = "0000000001047987";

    @Test
    void registrationNumberCarriesTheCrcOfOrdinalInnAndFactoryNumber() {
        assertTrue(KktRegNumberUtils.isRegNumberValid(REG, INN, FACTORY));
        // Only the last INN digit differs, and the number must then fail, so the check depends on
        // the INN.
        assertFalse(KktRegNumberUtils.isRegNumberValid(REG, "7701234561", FACTORY));
        // A null number gives false rather than an exception.
        assertFalse(KktRegNumberUtils.isRegNumberValid(null, INN, FACTORY));
    }

    @Test
    void validationChecksTheDeviceStateFirstThenTheRequisites() throws Exception {
        AgentFixture.start();
        FiscalPrinter fp = AgentFixture.bean(FiscalPrinter.class);
        ComProxyStub device = AgentFixture.device;
        try {
            assertNull(error(fp, data(REGISTRATION)));
            device.set("fn.registered", "true");
            device.set("fiscal.mode", "true");
            // With the FN registered and fiscal mode on, a closed archive is reported ahead of
            // FN_ALREADY_REGISTERED, so the archive state is checked first.
            device.set("fn.archive.closed", "true");
            assertEquals(FN_CLOSED, error(fp, data(REGISTRATION)));
            device.set("fn.archive.closed", "false");
            assertEquals(FN_ALREADY_REGISTERED, error(fp, data(REGISTRATION)));
            // A bare RegistrationData with no requisites passes for CLOSE_FN while the FN is
            // registered.
            assertNull(error(fp, new RegistrationData(CLOSE_FN)));
            // With ffd.fn at 3, the value restored in finally, a missing payment place fails
            // CHANGE_PARAMETERS; once ffd.fn is 1 the same request passes.
            assertEquals(REAL_ADDR_EMPTY, error(fp, data(CHANGE_PARAMETERS).setPaymentPlace(null)));
            device.set("ffd.fn", "1");
            assertNull(error(fp, data(CHANGE_PARAMETERS).setPaymentPlace(null)));
            device.set("fn.registered", "false");
            assertEquals(FN_NOT_REGISTERED, error(fp, new RegistrationData(CLOSE_FN)));
            // Device state comes before requisites: with fiscal mode still on, a REGISTRATION
            // missing its INN fails with KKT_IS_ALREADY_FISCAL, not KKT_INN_EMPTY.
            assertEquals(KKT_IS_ALREADY_FISCAL, error(fp, data(REGISTRATION).setInn(null)));
            device.set("fiscal.mode", "false");
            // On a non-fiscal device CHANGE_PARAMETERS_AND_FN fails on the mode before the missing
            // INN is looked at.
            assertEquals(KKT_NOT_FISCAL, error(fp, data(CHANGE_PARAMETERS_AND_FN).setInn(null)));
            // With the device ready, requisites are checked in the order INN, address, payment
            // place, registration number. Each case removes two of them and expects the earlier
            // one; for example, no INN and no address gives KKT_INN_EMPTY.
            assertEquals(KKT_INN_EMPTY, error(fp, data(REGISTRATION).setInn(null).setAddress(null)));
            assertEquals(ADDR_EMPTY, error(fp, data(REGISTRATION).setAddress(null).setPaymentPlace(null)));
            assertEquals(REAL_ADDR_EMPTY, error(fp, data(REGISTRATION).setPaymentPlace(null).setRegNumber(null)));
            // Factory number "1" no longer matches REG's checksum, so the number itself is
            // rejected.
            assertEquals(INVALID_KKT_REG_NUM, error(fp, data(REGISTRATION).setFactoryNumber("1")));
        } finally {
            device.set("fn.archive.closed", "false");
            device.set("fn.registered", "false");
            device.set("fiscal.mode", "false");
            device.set("ffd.fn", "3");
        }
    }

    @Test
    void anAutonomicRegistrationOnOlderFirmwareWritesNoOfdName() throws Exception {
        AgentFixture.start();
        FiscalPrinter fp = AgentFixture.bean(FiscalPrinter.class);
        ComProxyStub device = AgentFixture.device;
        String version = device.get("firmware.version");
        String ofd = device.get("ofd.name");
        try {
            device.set("firmware.version", "664.2.5");
            // getLiteInfo(true) must see the changed version; finally calls it again after
            // restoring the version so later tests do not get the older firmware.
            assertFalse(fp.getLiteInfo(true).getFirmware().isNewRegistration());
            fp.fnRegistration(data(REGISTRATION).setCashier(Cashier.getDefault())
                    .setWorkModes(EnumSet.of(WorkMode.AUTONOMIC)).setAutonomicInn("0000000000"));
            assertEquals("true", device.get("fn.registered"));
            // After registering on this firmware the OFD name property is empty, so the
            // registration wrote no name.
            assertEquals("", device.get("ofd.name"));
        } finally {
            device.set("firmware.version", version);
            // The version is restored before this call so the info re-read here matches the device
            // again.
            fp.getLiteInfo(true);
            device.set("ofd.name", ofd);
            device.set("fn.registered", "false");
            device.set("fiscal.mode", "false");
        }
    }

    @Test
    void aLongRequisiteBreaksAtItsLastSpaceOrIsCutWithNoCharacterLost() {
        // Width 4: "ab cd" breaks at its space into "ab" and "cd", each padded to four as " ab "
        // and " cd ". "abcdef" has no space, so it is cut at four as "abcd" and the rest "ef"
        // becomes " ef ".
        assertEquals(Pair.of(" ab ", " cd "), new RegistrationData(REGISTRATION).setName("ab cd").getOrganizationName(4));
        assertEquals(Pair.of("abcd", " ef "), new RegistrationData(REGISTRATION).setAddress("abcdef").getOrganizationAddress(4));
    }

    private static RegistrationData data(RegistrationType type) {
        return new RegistrationData(type).setInn(INN).setName("ООО \"Ромашка\"").setAddress("г. Москва")
                .setPaymentPlace("Магазин").setRegNumber(REG).setFactoryNumber(FACTORY);
    }

    private static RegistrationErrorCode error(FiscalPrinter fp, RegistrationData data) {
        try {
            fp.validateRegistration(data);
            return null;
        } catch (FiscalPrinterRegistrationException e) {
            return e.getErrorCode();
        }
    }
}
