/*
 * Names each model family in Latin script for statistics and ties it to a firmware type.
 * PiritModel constants point here, and several models share the fm16 firmware line.
 */
package ru.cynelin.agent.fiscalprinter;

/**
 * Fiscal model family, as reported to statistics, with its firmware line.
 */
public enum VikiFiscalModel {
    PIRIT_2F("Pirit 2F", FirmwareType.pirit2f),
    PIRIT_1F("Pirit 1F", FirmwareType.fm16),
    VIKI_PRINT_57("Viki Print 57 F", FirmwareType.fm16),
    VIKI_PRINT_80("Viki Print 80 F", FirmwareType.fm16),
    /**
     * PiritModel.UNKNOWN points here, so an unrecognised index also ends with an unknown firmware
     * type.
     */
    UNKNOWN("Unknown", FirmwareType.UNKNOWN);

    private final String modelName;
    private final FirmwareType firmwareType;

    VikiFiscalModel(String modelName, FirmwareType firmwareType) {
        this.modelName = modelName;
        this.firmwareType = firmwareType;
    }

    public String getModelName() {
        return modelName;
    }

    public FirmwareType getFirmwareType() {
        return firmwareType;
    }
}
