/*
 * Looks up Russian texts for device error codes in two maps filled once by the static initializer
 * and only read afterwards; getErrorMessage always returns text, while getDetailedErrorMessage may
 * return null.
 */
package ru.cynelin.agent.fiscalprinter;

import java.util.HashMap;
import java.util.Map;

/**
 * Russian texts for device error codes: the code of a reply, and the detailed code given by
 * GET_DETAILED_ERROR_INFO.
 */
public final class PiritErrorMsg {

    /**
     * Keys are reply codes; gaps such as 0x0D, 0x10 to 0x1F and 0x44 have no entry and fall back
     * to the generic text.
     */
    private static final Map<Integer, String> ERRORS = new HashMap<>();
    /**
     * Keys are the detailed codes 1 to 6; any other code has no text.
     */
    private static final Map<Integer, String> DETAILED_ERRORS = new HashMap<>();

    static {
        // Plain HashMaps are enough because they are filled during class initialization and never
        // changed, and class initialization makes those writes visible to every thread that uses
        // the class.
        ERRORS.put(0x01, "Функция невыполнима при данном статусе ККТ");
        ERRORS.put(0x02, "В команде указан неверный номер функции");
        ERRORS.put(0x03, "Некорректный формат или параметр команды");
        ERRORS.put(0x04, "Переполнение буфера коммуникационного порта");
        ERRORS.put(0x05, "Таймаут при передаче байта информации");
        ERRORS.put(0x06, "В протоколе указан неверный пароль");
        ERRORS.put(0x07, "Ошибка контрольной суммы в команде");
        ERRORS.put(0x08, "Конец бумаги");
        ERRORS.put(0x09, "Принтер не готов");
        ERRORS.put(0x0A, "Текущая смена больше 24 часов");
        ERRORS.put(0x0B, "Разница во времени ККТ и указанной при начале работы больше 8 минут");
        ERRORS.put(0x0C, "Вводимая дата более ранняя, чем дата последней фискальной операции");
        ERRORS.put(0x0E, "Отрицательный результат");
        ERRORS.put(0x0F, "Для выполнения команды необходимо закрыть смену");
        ERRORS.put(0x20, "Фатальная ошибка ККТ");
        ERRORS.put(0x21, "Нет свободного места в фискальной памяти ККТ");
        ERRORS.put(0x41, "Некорректный формат или параметр команды ФН");
        ERRORS.put(0x42, "Некорректное состояние ФН");
        ERRORS.put(0x43, "Ошибка ФН");
        ERRORS.put(0x45, "Исчерпан временной ресурс использования ФН");
        ERRORS.put(0x46, "ФН переполнен");
        ERRORS.put(0x47, "Неверные дата или время");
        ERRORS.put(0x48, "Нет запрошенных данных");
        ERRORS.put(0x4A, "Нет ответа от ФН");
        ERRORS.put(0x4B, "Ошибка при обмене данными с ФН");

        DETAILED_ERRORS.put(1, "Неверный формат даты или времени");
        DETAILED_ERRORS.put(2, "Неверный ИНН");
        DETAILED_ERRORS.put(3, "Неверный регистрационный номер ККТ");
        DETAILED_ERRORS.put(4, "Не заданы реквизиты организации");
        DETAILED_ERRORS.put(5, "Не заданы параметры ОФД");
        DETAILED_ERRORS.put(6, "Смена не открыта");
    }

    private PiritErrorMsg() {
    }

    /**
     * Never null: unknown codes get a generic text with the code.
     */
    public static String getErrorMessage(int errorCode) {
        // The fallback appends the code in decimal, so code 0x4C gives the generic text ending in
        // 76.
        return ERRORS.getOrDefault(errorCode, "Ошибка ККТ, код " + errorCode);
    }

    /**
     * Null for an unknown detailed code.
     */
    public static String getDetailedErrorMessage(int detailedCode) {
        // Callers must handle null, for example for detailed code 0 or 7.
        return DETAILED_ERRORS.get(detailedCode);
    }
}
