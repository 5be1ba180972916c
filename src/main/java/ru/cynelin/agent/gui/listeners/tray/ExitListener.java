/*
 * Tray exit action that asks for confirmation and, if the user confirms, removes the tray icon and
 * terminates the JVM.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.SystemTray;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import ru.cynelin.agent.gui.GUICreator;

public class ExitListener extends BaseTrayListener {

    /**
     * Order matters: index 0 confirms and index 1 cancels, and index 1 is passed as the initially
     * selected choice.
     */
    private static String[] options = {"Выключить", "Отмена"};

    public ExitListener(GUICreator guiCreator) {
        super(guiCreator);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LOG.info("Exit button pressed");
        int option = JOptionPane.showOptionDialog(null,
                "Вы уверены, что хотите выключить Дримкас Агент? Если Дримкас Агент будет выключен,\n" +
                        "Вы не сможете получать обновления и работать с Личным Кабинетом Дримкас",
                guiCreator.getApplicationTitle(), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE, null, options, options[1]);
        // The dialog returns the chosen index, and confirm is index 0, which equals YES_OPTION.
        // Cancel (1), or closing the dialog (CLOSED_OPTION, -1), leaves the application running.
        if (option == JOptionPane.YES_OPTION) {
            LOG.info("Exit confirmed");
            SystemTray.getSystemTray().remove(guiCreator.getTrayIcon());
            System.exit(0);
        }
    }
}
