/*
 * Lists the refusal reasons a registration task can report; FiscalPrinterRegistrationException
 * carries one, and because the hub receives the names, renaming a constant changes what the hub
 * sees.
 */
package ru.cynelin.agent.common.registration;

/**
 * Why a registration task failed; the names are reported to the hub.
 */
public enum RegistrationErrorCode {
    FN_CLOSED,
    FN_NOT_REGISTERED,
    FN_ALREADY_REGISTERED,
    KKT_IS_ALREADY_FISCAL,
    KKT_NOT_FISCAL,
    KKT_INN_EMPTY,
    ADDR_EMPTY,
    REAL_ADDR_EMPTY,
    INVALID_KKT_REG_NUM,
    FS_ERROR,
    SHIFT_IS_OPENED,
    FN_IS_DIFFERENT,
    CFG_ERROR,
    CABINET_IS_DISCONNECTED,
    KKT_REGISTER_INFO_FAILED
}
