/*
 * Name and INN of the cashier, set once through the constructor; the empty constructor leaves both
 * null.
 */
package ru.cynelin.agent.server.hub.domain.documents;

/** Оператор, совершивший действие с документом */
public class DocumentCashierData {
    private String name;
    private String inn;

    public DocumentCashierData() {
    }

    public DocumentCashierData(String name, String inn) {
        this.name = name;
        this.inn = inn;
    }

    public String getName() {
        return name;
    }

    public String getInn() {
        return inn;
    }
}
