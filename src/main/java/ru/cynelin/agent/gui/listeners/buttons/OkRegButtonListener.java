/*
 * Connect button action that validates the entered PIN and registers it through the hub bridge. On
 * success it closes the frame; on failure it shows an error dialog and reports the error to the
 * creator.
 */
package ru.cynelin.agent.gui.listeners.buttons;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.gui.GUICreator;

public class OkRegButtonListener extends BaseButtonListener {

    private static final Logger LOG = LoggerFactory.getLogger(OkRegButtonListener.class);
    private static final String ERROR_REGISTER_FR = "Ошибка регистрации в «Кабинете Дримкас»";

    public OkRegButtonListener(GUICreator guiCreator) {
        super(CONNECT, guiCreator);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // The creator stays disabled for the whole attempt and is re-enabled in the finally
            // block, whether registration succeeds or fails.
            guiCreator.setEnabled(false);
            LOG.info("Press register button");
            String pinText = guiCreator.getPinText();
            // Only the length is checked, so any 5-character text passes. The thrown message then
            // becomes the dialog text and part of the error reported to the creator.
            if (pinText.length() != 5) {
                throw new Exception(PIN_COUNT_ERROR);
            }
            hubServerBridge.register(pinText);

            guiCreator.getFrame().dispose();
            LOG.debug("Post CashInfoReport");

        } catch (Exception e) {
            JOptionPane.showMessageDialog(guiCreator.getFrame(), e.getMessage(),
                    ERROR_REGISTER_FR, JOptionPane.ERROR_MESSAGE);
            guiCreator.kabinetRegistrationError(ERROR_REGISTER_FR + ": " + e.getMessage());
            LOG.error("OkRegButtonListener error {}", e.getMessage());
        } finally {
            guiCreator.setEnabled(true);
        }
    }
}
