/*
 * Reads the basic identity of a fiscal printer in its constructor, choosing how much to ask for by
 * the firmware number the device reports. Old firmware ranges only get a model guess and an
 * upgrade flag, then stop early and leave the identity fields null. Newer ones go on to load
 * licenses, register data and the firmware version. The connector is kept so licenses can be read
 * again through getLicenses(true). FiscalPrinterInfo takes an instance of this class to decide
 * whether to read FN data, and writes the firmware version back into its firmware object.
 */
package ru.cynelin.agent.fiscalprinter.device_info;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterFirmware;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.NeedUpdateFirmwareException;
import ru.cynelin.agent.fiscalprinter.PiritModel;
import ru.cynelin.agent.fiscalprinter.PiritUtils;
import ru.cynelin.agent.fiscalprinter.VikiFiscalModel;
import ru.cynelin.agent.fiscalprinter.connector.IPiritConnector;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.semver.Version;

public class LiteFiscalPrinterInfo {
    private static final Logger LOG = LoggerFactory.getLogger(LiteFiscalPrinterInfo.class);

    /**
     * The thresholds are compared with strict less-than in ascending order, so each one is the
     * first id of the next range.
     */
    private static final int PIRIT_OLD_VER = 550;
    private static final int PIRIT_AGENT_VER = 565;
    private static final int FM15_VER = 600;
    private static final int FM16_AGENT_VER = 665;

    private final IPiritConnector piritConnector;
    private PiritModel model = PiritModel.UNKNOWN;
    private FiscalPrinterFirmware firmware;

    private UUID uuid;
    private String readableModel;
    private String modelName;
    private String factoryNumber;
    private String registryName;
    private boolean useFN;

    private Map<Integer, LicenseInfo> licenses = Collections.emptyMap();

    public LiteFiscalPrinterInfo(IPiritConnector pc) throws FiscalPrinterException {
        try {
            piritConnector = pc;
            // Value 1 of GET_INFO with argument 2 is the firmware id that picks the branch below.
            int firmwareId = pc.sendRequest(Command.GET_INFO, 2).getIntValue(1);
            firmware = new FiscalPrinterFirmware(firmwareId);

            // firmware below the agent thresholds only gets an upgrade flag
            if (firmwareId < PIRIT_OLD_VER) {
                firmware.setNeedUpgrade(true);
                return;
            } else if (firmwareId < PIRIT_AGENT_VER) {
                model = PiritModel.PIRIT_2F;
                firmware.setNeedUpgrade(true);
                return;
            } else if (firmwareId < FM15_VER) {
                // The useFN and model values set here are overwritten from the register data
                // below, because the constructor either reaches those lines or throws.
                useFN = true;
                model = PiritModel.PIRIT_2F;
            } else if (firmwareId < FM16_AGENT_VER) {
                useFN = PiritUtils.hasBit(pc.sendRequest(Command.GET_INFO, 22).getLongValue(1), 3);
                model = PiritModel.getModelByIndex(pc.sendRequest(Command.GET_INFO, 21).getIntValue(1), true);
                firmware.setNeedUpgrade(true);
                return;
            }
            // No branch that reaches this point sets the upgrade flag, so this throws only when
            // the firmware object already reports one.
            if (firmware.isNeedUpgrade()) {
                throw new NeedUpdateFirmwareException();
            }

            fillLicenses(pc);

            InDataPacket result = pc.sendRequest(Command.GET_KKT_REGISTER_DATA);
            // Value 6 above zero means the FN is used. UUID.fromString throws on a malformed
            // string, and that exception is wrapped below.
            useFN = result.getIntValue(6) > 0;
            uuid = UUID.fromString(result.getStringValue(0));
            model = PiritModel.getModelByIndex(result.getIntValue(1), true);
            modelName = result.getStringValue(2);
            readableModel = result.getStringValue(3);
            registryName = result.getStringValue(4);
            factoryNumber = result.getStringValue(5);

            // The firmware type comes from the model's fiscal model, so it must be set after the
            // model is read.
            firmware.setType(model.getFiscalModel().getFirmwareType());
            firmware.setVersion(Version.of(pc.sendRequest(Command.GET_INFO, 70).getStringValue(1)));
        } catch (FiscalPrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new FiscalPrinterException("Unable to get lite pirit info", e);
        }
    }

    /**
     * With refresh, the licenses are requested again over the stored connector; a failed refresh
     * keeps the previous map.
     */
    public Map<Integer, LicenseInfo> getLicenses(boolean refresh) {
        if (refresh) {
            fillLicenses(piritConnector);
        }
        return licenses;
    }

    public Map<Integer, LicenseInfo> getLicenses() {
        return getLicenses(false);
    }

    /**
     * Value 2 gives the license count, and the licenses follow from index 3. A count of 2 reads
     * indices 3 and 4, and a count of 0 yields an empty map. Entries that parseLicense turns into
     * null are dropped, and the map is keyed by license code.
     */
    public void fillLicenses(IPiritConnector pc) {
        try {
            InDataPacket resultPacket = pc.sendRequest(Command.KEY_ACTIVATION, 4);
            licenses = IntStream.range(3, 3 + resultPacket.getIntValue(2))
                    .mapToObj(i -> PiritUtils.parseLicense(resultPacket.getStringValueNull(i)))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(LicenseInfo::getCode, a -> a));
        } catch (FiscalPrinterException e) {
            LOG.warn("Can't fill activations info", e);
        }
    }

    public PiritModel getModel() {
        return model;
    }

    public FiscalPrinterFirmware getFirmware() {
        return firmware;
    }

    /**
     * Returns the same value as isUseFN, which is the package-private form that FiscalPrinterInfo
     * reads.
     */
    public boolean useFN() {
        return useFN;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getReadableModel() {
        return readableModel;
    }

    public String getModelName() {
        return modelName;
    }

    public String getFactoryNumber() {
        return factoryNumber;
    }

    public String getRegistryName() {
        return registryName;
    }

    boolean isUseFN() {
        return useFN;
    }

    /**
     * Both methods delegate to the current model, so after an early constructor return they
     * reflect PiritModel.UNKNOWN.
     */
    public String getReadableFiscalModelName() {
        return getModel().getModelName();
    }

    public VikiFiscalModel getFiscalModel() {
        return getModel().getFiscalModel();
    }

    public int getMaxRequisitesLength() {
        return 40;
    }

    @Override
    public String toString() {
        return "LiteFiscalPrinterInfo{" +
                "uuid=" + uuid +
                ", readableModel='" + readableModel + '\'' +
                ", modelName='" + modelName + '\'' +
                ", factoryNumber='" + factoryNumber + '\'' +
                ", registryName='" + registryName + '\'' +
                ", useFN=" + useFN +
                ", model=" + model +
                ", firmware=" + firmware +
                '}';
    }
}
