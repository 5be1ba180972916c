/*
 * Carries the name and INN of the operator that goes into fiscal commands; the private constructor
 * leaves getDefault as the only way to make one, and the setters may then change either field.
 */
package ru.cynelin.agent.common;

/**
 * Operator who performs a fiscal action.
 */
public class Cashier {
    private static final String DEFAULT_NAME = "Администратор";
    private static final String DEFAULT_INN = "";

    private String name;
    private String inn;

    private Cashier(String name, String inn) {
        this.name = name;
        this.inn = inn;
    }

    /**
     * A new object on each call, so callers may change it freely.
     */
    public static Cashier getDefault() {
        return new Cashier(DEFAULT_NAME, DEFAULT_INN);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }
}
