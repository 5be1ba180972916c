/*
 * Cancel button action that only closes the current dialog frame and never contacts the hub.
 */
package ru.cynelin.agent.gui.listeners.buttons;

import java.awt.event.ActionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.gui.GUICreator;

public class CloseButtonListener extends BaseButtonListener {

    private static final Logger LOG = LoggerFactory.getLogger(CloseButtonListener.class);

    public CloseButtonListener(GUICreator guiCreator) {
        super(CANCEL, guiCreator);
    }

    public void actionPerformed(ActionEvent e) {
        LOG.info("Press close button");
        // Disposes whatever frame the creator returns at this moment; no other GUI state is reset.
        guiCreator.getFrame().dispose();
    }
}
