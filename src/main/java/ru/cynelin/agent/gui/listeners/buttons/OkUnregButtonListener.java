/*
 * Disconnect button action that asks the hub bridge to unregister. It reports any failure in a
 * dialog and to the creator, and it closes the frame on both paths.
 */
package ru.cynelin.agent.gui.listeners.buttons;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.gui.GUICreator;

public class OkUnregButtonListener extends BaseButtonListener {

    private static final Logger LOG = LoggerFactory.getLogger(OkUnregButtonListener.class);
    private static final String FR_UNCONNECTED_ERROR = "Ошибка отключения от «Кабинета Дримкас»";

    public OkUnregButtonListener(GUICreator guiCreator) {
        super(DISCONNECT, guiCreator);
    }

    public void actionPerformed(ActionEvent e) {
        try {
            LOG.info("Press unregister button");
            hubServerBridge.unregister();
        } catch (Exception ex) {
            // A null parent places the dialog independently of the frame instead of over it.
            JOptionPane.showMessageDialog(null, ex.getMessage(),
                    FR_UNCONNECTED_ERROR, JOptionPane.ERROR_MESSAGE);
            guiCreator.kabinetUnregistrationError(FR_UNCONNECTED_ERROR + ": " + ex.getMessage());
            LOG.error("OkUnregButtonListener error {}", ex.getMessage());
        } finally {
            // Runs after success and after failure, so the frame closes even once an error dialog
            // has been dismissed.
            guiCreator.getFrame().dispose();
        }
    }
}
