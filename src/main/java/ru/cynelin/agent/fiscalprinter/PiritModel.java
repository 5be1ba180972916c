/*
 * Maps the model index the printer reports to a display name for the GUI and to a fiscal model
 * family, which in turn carries the firmware line. Lookup scans the constants in declaration
 * order, so each index must stay unique for the mapping to be unambiguous.
 */
package ru.cynelin.agent.fiscalprinter;

/**
 * Device models by the model index the printer reports (GET_INFO 21 field 1, GET_KKT_REGISTER_DATA
 * field 1): 1 Пирит 2Ф, 2 Пирит 1Ф, 3 Вики Принт 57 Ф, 4 Вики Принт 80 Ф. UNKNOWN has index 0.
 */
public enum PiritModel {
    UNKNOWN(0, "Неизвестная модель", VikiFiscalModel.UNKNOWN),
    PIRIT_2F(1, "Пирит 2Ф", VikiFiscalModel.PIRIT_2F),
    PIRIT_1F(2, "Пирит 1Ф", VikiFiscalModel.PIRIT_1F),
    VIKI_PRINT_57(3, "Вики Принт 57 Ф", VikiFiscalModel.VIKI_PRINT_57),
    VIKI_PRINT_80(4, "Вики Принт 80 Ф", VikiFiscalModel.VIKI_PRINT_80);

    private final int index;
    private final String modelName;
    private final VikiFiscalModel fiscalModel;

    PiritModel(int index, String modelName, VikiFiscalModel fiscalModel) {
        this.index = index;
        this.modelName = modelName;
        this.fiscalModel = fiscalModel;
    }

    /**
     * The model with this index. An unknown index gives UNKNOWN when unknownIfMissing is set,
     * otherwise IllegalArgumentException.
     */
    public static PiritModel getModelByIndex(int index, boolean unknownIfMissing) {
        // The first constant whose index matches is returned at once; for example, index 3 gives
        // VIKI_PRINT_57.
        for (PiritModel model : values()) {
            if (model.index == index) {
                return model;
            }
        }
        // Index 0 is already found by the loop as UNKNOWN, so the flag only matters for indexes
        // outside the table, such as 7.
        if (unknownIfMissing) {
            return UNKNOWN;
        }
        throw new IllegalArgumentException("Unknown model index " + index);
    }

    /**
     * Readable name for the GUI.
     */
    public String getModelName() {
        return modelName;
    }

    public VikiFiscalModel getFiscalModel() {
        return fiscalModel;
    }
}
