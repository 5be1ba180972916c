/*
 * Declares the callbacks through which agent events reach the user interface. AgentNotifierService
 * is injected with every bean implementing it and calls the matching method on each bean, passing
 * a ready message and usually a tray message type that sets its severity.
 */
package ru.cynelin.agent;

import java.awt.TrayIcon;

import ru.cynelin.agent.fiscalprinter.LicenseInfo;

public interface AgentListener
{
    void kabinetRegistrationError(String error);

    void kabinetUnregistrationError(String error);

    void connectToKktError(String error);

    void changeKktRegister(String message, boolean registered);

    /**
     * kktRegistered is boxed, and AgentService passes the value it got from the fiscal printer
     * while the printer is online.
     */
    void kktConnected(String message, Boolean kktRegistered);


    /**
     * updatesExists can be null: fireUpdateInProgress passes null, while fireUpdateReady passes a real
     * boolean.
     */
    void updateStatusChanged(String message, Boolean updatesExists, TrayIcon.MessageType messageType);

    void kabinetStatusChanged(String message, TrayIcon.MessageType messageType);

    void networkStatusChanged(String message, boolean online, TrayIcon.MessageType messageType);

    void showNotify(String message, TrayIcon.MessageType type);

    void showFNNotify(String message, TrayIcon.MessageType type);

    void kabinetConnectionChanged(String message, boolean connected);

    void updateConnectionChanged(String message, boolean connected, TrayIcon.MessageType messageType);

    void licenseNotify(LicenseInfo licenseInfo, String message, TrayIcon.MessageType messageType);
}
