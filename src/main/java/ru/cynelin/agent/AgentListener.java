package ru.cynelin.agent;

import java.awt.TrayIcon;

import ru.cynelin.agent.fiscalprinter.LicenseInfo;

/**
 * Every callback is delivered by AgentNotifierService to each injected listener in list order, and
 * each callback runs on the caller's thread.
 */
public interface AgentListener
{
    void kabinetRegistrationError(String error);

    void kabinetUnregistrationError(String error);

    void connectToKktError(String error);

    void changeKktRegister(String owner, boolean registered);

    void kktConnected(String status, Boolean kktRegistered);


    /**
     * exist can be null: fireUpdateInProgress passes null, while fireUpdateReady passes a real
     * boolean.
     */
    void updateStatusChanged(String name, Boolean exist, TrayIcon.MessageType error);

    void kabinetStatusChanged(String name, TrayIcon.MessageType error);

    void networkStatusChanged(String message, boolean exists, TrayIcon.MessageType error);

    void showNotify(String message, TrayIcon.MessageType type);

    void showFNNotify(String message, TrayIcon.MessageType type);

    void kabinetConnectionChanged(String s, boolean b);

    void updateConnectionChanged(String name, boolean exist, TrayIcon.MessageType error);

    void licenseNotify(LicenseInfo licenseInfo, String messageName, TrayIcon.MessageType warning);
}
