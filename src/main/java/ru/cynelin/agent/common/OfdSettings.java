/*
 * Holds constant default settings strings; the private constructor prevents instantiation.
 */
package ru.cynelin.agent.common;

public class OfdSettings {
    private OfdSettings() {
    }

    public static final String SENDER_EMAIL = "ofd-receipts@sender.example";
    public static final String DEFAULT_AUTONOM_OFD = "0000000000";
    public static final String DEFAULT_FNS_URL = "nalog.ru";
    /**
     * Query-string template with placeholders in braces.
     */
    public static final String DEFAULT_QR_CODE_URL = "t={TIME}&s={SUM}&fn={FN}&i={DN}&fp={DH}&n={DTYPE}";
    public static final String DEFAULT_AUTOMAT_NUMBER = "000000000000";
}
