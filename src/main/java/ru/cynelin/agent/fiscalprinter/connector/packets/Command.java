/*
 * Lists the printer commands the agent sends, each with a numeric code, a read timeout and a ping
 * timeout, and maps incoming codes back to commands. Some constants are clones of another command:
 * they reuse its code but may carry their own timeouts. getCommand never returns a clone, so a
 * code always resolves to the declared original or to UNSUPPORTED.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public enum Command {
    /**
     * Fallback for getCommand. Its code -1 is also in the lookup map, so getCommand(-1) returns it
     * directly.
     */
    UNSUPPORTED(-1),

    GET_STATUS(0x00, 1000),
    /**
     * Clone built by the one-argument constructor: it has code 0x00 and copies GET_STATUS's
     * timeouts, read 1000 and ping 3000.
     */
    GET_STATUS_AS_PING(GET_STATUS),
    GET_COUNTERS(0x01),
    /**
     * Shares code 0x01 with GET_COUNTERS but uses read 3000 and ping 700 instead of the defaults
     * 5000 and 3000.
     */
    GET_LITE_COUNTERS(GET_COUNTERS, 3000L, 700L),
    GET_INFO(0x02, 3000L),
    GET_INFO_LITE(GET_INFO, 3000L, 700L),
    GET_RECEIPT_DATA(0x03, 3000L), //получение данных по текущему или последнему чеку
    GET_PRINTER_STATUS(0x04, 3000L),
    GET_SERVICE_INFO(0x05),
    GET_DETAILED_ERROR_INFO(0x06),

    START_WORK(0x10),
    GET_CONFIGURATION_TABLE(0x11),
    SET_CONFIGURATION_TABLE(0x12),
    GET_DATE(0x13),
    SET_DATE(0x14),
    SET_LOGO(0x15),
    REMOVE_LOGO(0x16),

    PRINT_X_REPORT(0x20),
    PRINT_Z_REPORT(0x21, 60000),
    PRINT_CONTROL_TAPE(0x22), //Печать контрольной ленты
    OPEN_SHIFT_IN_FN(0x23, 20000),
    SET_KTN_DATA(0x24), //Передача данных ККТ на фискальный накопитель

    OPEN_DOCUMENT(0x30),
    CLOSE_DOCUMENT(0x31, 120000L), // 2 min
    CANCEL_DOCUMENT(0x32, 120000L), // 2 min

    PRINT_STRING(0x40),
    PRINT_BARCODE(0x41),
    ADD_ITEM(0x42),
    SUBTOTAL(0x44),
    ADD_DISCOUNT(0x45),
    ADD_PAYMENT(0x47),
    ADD_MONEY_IN_OUT(0x48), //Внесение выплат
    PRINT_REQUISITE(0x49), //Печать реквизитов
    OPEN_CHECK_COPY(0x53),
    PRINT_OFD_REQUISITE(0x57), //Печать реквизитов чека(ОФД)
    PRINT_CORRECTION(0x58, 30000), //Печать чека коррекции
    PRINT_CURRENT_FN_REPORT(0x59, 30000),

    FN_REGISTRATION(0x60, 60000),
    TECHNOLOGICAL_RESET(0x63, 60000),
    CLOSE_FN_ARCHIVE(0x71, 60000),
    PRINT_FN_DOCUMENT(0x73), //Печать документа из ФН
    WRITE_OFD_ANSWER(0x77), //Установка подтверждения - ответа ОФД
    GET_FN_INFO(0x78, 30000),
    SEND_OFD_DOCUMENT(0x79, 60000), //Разослать в ОФД все не отправленные документы

    OPEN_MONEY_DRAWER(0x80),
    STATUS_MONEY_DRAWER(0x81, 1000),
    STATUS_MONEY_DRAWER_FOR_NORMALIZE(STATUS_MONEY_DRAWER, 20000L, 10000L),
    BEEP(0x82),
    AUTHORIZATION(0x90, 60000),
    READ_EKLZ_DATA(0x91),

    CLEAR_FN_ARCHIVE(0x9B, 60000),
    RESTART(0x9C, 10000),
    PRINT_LAST_Z_REPORT(0xA1),
    GET_KKT_CASH_INFO(0xA6),
    SET_KKT_REGISTERED(0xA8),
    GET_KKT_REGISTERED(0xA9),
    GET_KKT_REGISTER_DATA(0xA7),
    SET_RESOLVED_OFD_IP(0x9F, 1000),

    KEY_ACTIVATION(0xAA, 15000);



    /**
     * Defaults for any constructor that doesn't set a timeout: GET_COUNTERS keeps both, while
     * GET_STATUS overrides only the read value.
     */
    private static final long READ_TIME_OUT = 5000L;
    private final static long PING_TIME_OUT = 3000L;

    private int code;
    /**
     * Set only by the clone constructor; null marks an original, which is what the lookup map
     * filters on.
     */
    private Command clonedFrom;

    private long readTimeOut = READ_TIME_OUT;
    private long pingTimeOut = PING_TIME_OUT;

    private static Map<Integer, Command> codeToCommandMap = new HashMap<>();
    static {
        // cloned commands share the code of their origin, so only originals are mapped
        Arrays.stream(values())
                .filter(command -> command.clonedFrom == null)
                .forEach(command -> codeToCommandMap.putIfAbsent(command.getCode(), command));
    }

    Command(int code) {
        this.code = code;
    }

    /**
     * Copies the origin's timeouts, so the origin must be declared earlier in the enum, as
     * GET_STATUS is for GET_STATUS_AS_PING.
     */
    Command(Command clonedFrom) {
        this(clonedFrom, clonedFrom.getReadTimeOut(), clonedFrom.getPingTimeOut());
    }

    /**
     * Delegates code and timeouts to the int constructor, then records the origin so the static
     * block skips this constant.
     */
    Command(Command clonedFrom, long readTimeOut, long pingTimeOut) {
        this(clonedFrom.getCode(), readTimeOut, pingTimeOut);
        this.clonedFrom = clonedFrom;
    }

    Command(int code, long readTimeOut, long pingTimeOut) {
        this.code = code;
        this.readTimeOut = readTimeOut;
        this.pingTimeOut = pingTimeOut;
    }

    Command(int code, long readTimeOut) {
        this.code = code;
        this.readTimeOut = readTimeOut;
    }

    public int getCode() {
        return code;
    }

    public long getReadTimeOut() {
        return readTimeOut;
    }

    public long getPingTimeOut() {
        return pingTimeOut;
    }

    /**
     * Looks up an original by code. For example, 0x81 gives STATUS_MONEY_DRAWER rather than its
     * normalize clone, and an undeclared code such as 0x50 gives UNSUPPORTED.
     */
    public static Command getCommand(int command) {
        return codeToCommandMap.getOrDefault(command, UNSUPPORTED);
    }
}
