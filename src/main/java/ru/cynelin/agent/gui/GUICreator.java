/*
 * Puts the agent in the system tray and turns agent events into tray balloon messages and menu
 * states. The constructor builds the popup menu and tray icon, and the Spring-called start adds
 * the icon to the tray. The AgentListener callbacks enable or disable the register and unregister
 * items, and several of them hold back repeated messages by remembering the last state seen in
 * fields such as printerOk, kabinetOk, lastFNNotify and licenseNotified. One menu item restarts a
 * Windows service through net commands and reads its state back from the exit code of a find pipe.
 * Each create method disposes the current form before replacing it.
 */
package ru.cynelin.agent.gui;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.TrayIcon.MessageType;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.AgentListener;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.gui.forms.AboutFrame;
import ru.cynelin.agent.gui.forms.BaseFrame;
import ru.cynelin.agent.gui.forms.RegisterFrame;
import ru.cynelin.agent.gui.forms.UnregisterFrame;
import ru.cynelin.agent.gui.listeners.tray.AboutListener;
import ru.cynelin.agent.gui.listeners.tray.ExitListener;
import ru.cynelin.agent.gui.listeners.tray.RegisterTrayListener;
import ru.cynelin.agent.gui.listeners.tray.UnRegisterListener;
import ru.cynelin.agent.utils.commandline.CommandLineException;
import ru.cynelin.agent.utils.commandline.CommandLineUtils;
import ru.cynelin.utils.time.Timer;

@Service
public class GUICreator implements AgentListener {

    private static final Logger LOG = LoggerFactory.getLogger(GUICreator.class);

    /**
     * Loaded once from the classpath and shared by the tray icon and getApplicationIcon.
     */
    private static final Image APPLICATION_ICON = Toolkit.getDefaultToolkit().getImage(GUICreator.class.getResource("/images/ComProxyTrayIcon.png"));
    private static final String APPLICATION_NAME = "Дримкас Агент";
    private static final String APPLICATION_HELLO = "Дримкас Агент запущен";
    private static final String EXIT_ITEM_LABEL = "Выход";
    private static final String ABOUT_ITEM_LABEL = "Об устройстве";
    private static final String REGISTER_ITEM_LABEL = "Подключить ККТ к Кабинету";
    private static final String UNREGISTER_ITEM_LABEL = "Отключить ККТ от Кабинета";
    private static final String REGISTER_MENU_LABEL = "Кабинет Дримкас";
    private static final String COM_PROXY_LABEL = "Служба ComProxy";
    private static final String COM_PROXY_START_LABEL = "Запустить ComProxy";
    private static final String COM_PROXY_RESTART_LABEL = "Перезапустить ComProxy";
    private static final String COM_PROXY_START = "net start ComProxy";
    private static final String COM_PROXY_STOP = "net stop ComProxy";
    /**
     * The service is treated as running when find exits with 0, meaning its name appears in the
     * list that net start prints.
     */
    private static final String COM_PROXY_STATUS = "cmd /c net start | find \"ComProxy\"";

    private static final String CANT_STOP_COMPROXY = "Не удалось остановить службу ComProxy";
    private static final String COM_PROXY_STARTED = "Служба ComProxy запущена";
    private static final String COM_PROXY_STOPPED = "Служба ComProxy остановлена";
    private static final String CANT_START_COM_PROXY = "Не удалось запустить службу ComProxy";

    private final TrayIcon trayIcon;
    /**
     * Holds the form currently open. getPinText, setEnabled and kabinetRegistrationError all read
     * it, so each one checks it for null.
     */
    private BaseFrame frame;
    private Menu kabinetMenu;
    private MenuItem registerItem;
    private MenuItem unregisterItem;
    private MenuItem comProxyItem;
    /**
     * Has three states. null means no printer event has arrived yet, and true or false is the last
     * outcome. It decides whether kktConnected and connectToKktError show a balloon.
     */
    private Boolean printerOk;
    /**
     * Both flags start as true, so the first connection callback shows a message only if it
     * reports a loss of connection.
     */
    private volatile boolean kabinetOk = true;
    private volatile boolean updateServerOk = true;
    private boolean updateReady;
    private String lastFNNotify = "";
    private boolean comproxyStarted;
    /**
     * Keyed by LicenseInfo, so the map matches entries through that class's equals and hashCode.
     */
    private Map<LicenseInfo, MessageType> licenseNotified = new HashMap<>();

    public String getPinText() {
        return frame != null ? frame.getPin() : null;
    }

    public BaseFrame getFrame() {
        return frame;
    }

    public TrayIcon getTrayIcon() {
        return trayIcon;
    }

    /**
     * Every balloon goes through here. It returns early only when trayIcon is null.
     */
    private void showMessage(String message, MessageType messageType) {
        if (trayIcon == null) {
            return;
        }

        LOG.info("Show message: [{}] - {}", messageType, message);
        trayIcon.displayMessage(getApplicationTitle(), message, messageType);
    }

    /**
     * Disposing the current form first means replacing it leaves no window behind. The same holds
     * for the other two create methods.
     */
    public void createRegFrame() {
        if (frame != null) {
            frame.dispose();
        }
        frame = new RegisterFrame(this);
    }

    public void createUnRegFrame() {
        if (frame != null) {
            frame.dispose();
        }
        frame = new UnregisterFrame(this);
    }

    public void createAboutFrame() {
        if (frame != null) {
            frame.dispose();
        }
        frame = new AboutFrame(this);
    }

    public GUICreator() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            LOG.error("Error on setLookAndFeel", e);
        }

        // Turns off bold fonts in the Metal look. This matters only when the system look and feel
        // above could not be set.
        UIManager.put("swing.boldMetal", Boolean.FALSE);

        final PopupMenu popup = new PopupMenu();
        kabinetMenu = new Menu(REGISTER_MENU_LABEL + " (Получение состояния ККТ)");

        registerItem = new MenuItem(REGISTER_ITEM_LABEL);
        registerItem.addActionListener(new RegisterTrayListener(this));

        unregisterItem = new MenuItem(UNREGISTER_ITEM_LABEL);
        unregisterItem.addActionListener(new UnRegisterListener(this));

        kabinetMenu.add(registerItem);
        kabinetMenu.add(unregisterItem);

        MenuItem exitItem = new MenuItem(EXIT_ITEM_LABEL);
        exitItem.addActionListener(new ExitListener(this));

        MenuItem aboutItem = new MenuItem(ABOUT_ITEM_LABEL);
        aboutItem.addActionListener(new AboutListener(this));

        // comproxyStarted is still false at this point, so the item starts with the start label.
        // updateComProxyState below sets the real label.
        comProxyItem = new MenuItem(comproxyStarted ? COM_PROXY_RESTART_LABEL : COM_PROXY_START_LABEL);

        popup.add(kabinetMenu);

        Menu comProxyMenu = new Menu(COM_PROXY_LABEL);
        popup.add(comProxyMenu);
        updateComProxyState();
        comProxyItem.addActionListener(this::switchComProxyState);
        comProxyMenu.add(comProxyItem);

        popup.add(aboutItem);
        popup.add(exitItem);

        // The whole cabinet menu stays disabled until the first kktConnected, changeKktRegister or
        // registration error callback enables it.
        kabinetMenu.setEnabled(false);
        unregisterItem.setEnabled(false);
        registerItem.setEnabled(false);

        trayIcon = new TrayIcon(APPLICATION_ICON, getApplicationTitle(), popup);

        trayIcon.setImageAutoSize(true);

        // The frame is a hidden, undecorated utility window. IconMouseListener uses it as the
        // anchor for showing the popup on a left click.
        final Frame frame = new Frame();

        frame.setType(Window.Type.UTILITY);
        frame.setUndecorated(true);
        frame.setResizable(false);
        frame.setVisible(true);

        trayIcon.addMouseListener(new IconMouseListener(frame, popup));
    }

    /**
     * Does nothing unless the last status check found the service running. Otherwise it sends the
     * stop command and checks once a second for up to one minute. A timeout throws, which is
     * caught and shown as the failure warning.
     */
    private void stopComProxy() {
        if (comproxyStarted) {
            try {
                CommandLineUtils.execCommand(COM_PROXY_STOP);
                Timer timer = Timer.of(Duration.ofMinutes(1));

                // find exits with 1 once the service is no longer listed as running
                while (CommandLineUtils.execCommandRuntime(COM_PROXY_STATUS) != 1) {
                    Thread.sleep(1000L);
                    if (timer.isExpired()) {
                        throw new CommandLineException();
                    }
                }
                showMessage(COM_PROXY_STOPPED, MessageType.WARNING);
            } catch (Exception e) {
                LOG.error(CANT_STOP_COMPROXY, e);
                showMessage(CANT_STOP_COMPROXY, MessageType.WARNING);
            }
        }
    }

    private void startComProxy() {
        try {
            CommandLineUtils.execCommand(COM_PROXY_START);
            showMessage(COM_PROXY_STARTED, MessageType.INFO);
        } catch (Exception e) {
            LOG.error(CANT_START_COM_PROXY, e);
            showMessage(CANT_START_COM_PROXY, MessageType.WARNING);
        }
    }

    /**
     * Restart runs in three steps: stop if running, start, then re-read the status so the label
     * matches. Example: printerOk is true and the start fails, so printerOk becomes false. The
     * next kktConnected will then show its message again.
     */
    private void switchComProxyState(ActionEvent event) {
        stopComProxy();
        startComProxy();
        updateComProxyState();
        printerOk = printerOk == null ? comproxyStarted : (printerOk && comproxyStarted);
    }

    /**
     * Runs the status pipe on each call, so it blocks the caller until cmd exits. The constructor
     * and both KKT callbacks call it.
     */
    private void updateComProxyState() {
        comproxyStarted = CommandLineUtils.execCommandRuntime(COM_PROXY_STATUS) == 0;
        comProxyItem.setLabel(comproxyStarted ? COM_PROXY_RESTART_LABEL : COM_PROXY_START_LABEL);
    }

    /**
     * Spring calls this after construction. If the platform has no system tray, the icon is never
     * added.
     */
    @PostConstruct
    public void start() {
        if (!SystemTray.isSupported()) {
            LOG.error("System Tray is not supported");
            return;
        }

        try {
            SystemTray tray = SystemTray.getSystemTray();
            tray.add(trayIcon);

            showMessage(APPLICATION_HELLO, MessageType.INFO);
        } catch (Exception e) {
            LOG.error("TrayIcon could not be added: {}", e.getMessage());
        }
    }

    public Image getApplicationIcon() {
        return APPLICATION_ICON;
    }

    public String getApplicationTitle() {
        return APPLICATION_NAME;
    }

    /**
     * Hands the change to the Swing event thread, because callers may run on other threads.
     */
    public void setEnabled(boolean enabled) {
        if (frame != null) {
            SwingUtilities.invokeLater(() -> frame.setEnabled(enabled));
        }
    }

    /**
     * Shows the message only when the printer was unknown or last failed, so repeated connect
     * events stay silent. Register and unregister are always set opposite to each other.
     */
    @Override
    public void kktConnected(String message, Boolean kktRegistered) {
        LOG.info("kktConnected ({}, {})", message, kktRegistered);

        unregisterItem.setEnabled(kktRegistered);
        registerItem.setEnabled(kktRegistered == false);

        kabinetMenu.setEnabled(true);
        kabinetMenu.setLabel(REGISTER_MENU_LABEL);
        if (printerOk == null || !printerOk) {
            showMessage(message, MessageType.INFO);
        }
        this.printerOk = true;

        updateComProxyState();
    }

    /**
     * Shows the error only on the first failure, after a success or on startup. The menu label
     * carries the error text.
     */
    @Override
    public void connectToKktError(String message) {
        LOG.info("connectToKktError ({})", message);

        unregisterItem.setEnabled(false);
        registerItem.setEnabled(false);

        kabinetMenu.setEnabled(false);
        kabinetMenu.setLabel(REGISTER_MENU_LABEL + " (" + message + ")");
        if (printerOk == null || printerOk) {
            showMessage(message, MessageType.ERROR);
        }
        this.printerOk = false;

        updateComProxyState();
    }

    @Override
    public void changeKktRegister(String message, boolean register) {
        LOG.info("changeKktRegister ({}, {})", register, message);

        unregisterItem.setEnabled(register);
        registerItem.setEnabled(register == false);

        kabinetMenu.setEnabled(true);
        kabinetMenu.setLabel(REGISTER_MENU_LABEL);

        showMessage(message, register ? MessageType.INFO : MessageType.WARNING);
    }

    @Override
    public void kabinetRegistrationError(String message) {
        LOG.info("kabinetRegistrationError ({})", message);

        unregisterItem.setEnabled(false);
        registerItem.setEnabled(true);

        kabinetMenu.setEnabled(true);
        kabinetMenu.setLabel(REGISTER_MENU_LABEL);

        if (frame != null) {
            frame.setError(message);
        }
    }

    @Override
    public void kabinetUnregistrationError(String message) {
        LOG.info("kabinetUnregistrationError ({})", message);

        unregisterItem.setEnabled(true);
        registerItem.setEnabled(false);

        kabinetMenu.setEnabled(true);
        kabinetMenu.setLabel(REGISTER_MENU_LABEL);
        showMessage(message, MessageType.ERROR);
    }

    /**
     * Messages other than INFO are always shown. INFO is shown when updatesExists is null, or the
     * first time updates exist. updateReady is never reset, so later INFO reports of available
     * updates are dropped, and INFO with false is never shown.
     */
    @Override
    public void updateStatusChanged(String message, Boolean updatesExists, MessageType messageType) {
        if (messageType != MessageType.INFO) {
            showMessage(message, messageType);
        } else if (updatesExists == null || (!updateReady && updatesExists)) {
            showMessage(message, messageType);
            updateReady = true;
        }
    }

    @Override
    public void kabinetStatusChanged(String message, MessageType messageType) {
        showMessage(message, messageType);
    }

    @Override
    public void networkStatusChanged(String message, boolean online, MessageType messageType) {
        if (!online) {
            showMessage(message, messageType);
        }
    }

    @Override
    public void showNotify(String message, MessageType messageType) {
        showMessage(message, messageType);
    }

    @Override
    public void showFNNotify(String message, MessageType messageType) {
        if (!StringUtils.equalsIgnoreCase(lastFNNotify, message)) {
            showMessage(message, messageType);
            lastFNNotify = message;
        }
    }

    @Override
    public void kabinetConnectionChanged(String message, boolean connected) {
        if (this.kabinetOk != connected) {
            showMessage(message, connected ? MessageType.INFO : MessageType.ERROR);
            this.kabinetOk = connected;
        }
    }

    @Override
    public void updateConnectionChanged(String message, boolean connected, MessageType messageType) {
        if (this.updateServerOk != connected) {
            showMessage(message, messageType);
            this.updateServerOk = connected;
        }

    }

    @Override
    public void licenseNotify(LicenseInfo licenseInfo, String message, MessageType messageType) {
        MessageType lastNotified = this.licenseNotified.get(licenseInfo);
        if (lastNotified != messageType) {
            showMessage(message, messageType);
            this.licenseNotified.put(licenseInfo, messageType);
        }
    }

    /**
     * Shows the popup on a left click. The right-click menu comes from the TrayIcon itself.
     */
    private static class IconMouseListener extends MouseAdapter {
        private final Frame frame;
        private final PopupMenu popup;

        IconMouseListener(Frame frame, PopupMenu popup) {
            this.frame = frame;
            this.popup = popup;
        }

        @Override public void mouseClicked(MouseEvent e) {
            // BUTTON1 is the left button. Left clicks open the same menu as the tray's own popup.
            // It is added to the frame each time because show() needs it attached to its origin.
            if (e.getButton() == MouseEvent.BUTTON1) {
                frame.add(popup);
                popup.show(frame, e.getXOnScreen(), e.getYOnScreen());
            }
        }
    }
}
