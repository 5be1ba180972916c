/*
 * Tray menu action that logs the click and asks the GUI creator to open its about frame.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionEvent;

import ru.cynelin.agent.gui.GUICreator;

public class AboutListener extends BaseTrayListener {

    public AboutListener(GUICreator guiCreator) {
        super(guiCreator);
    }

    public void actionPerformed(ActionEvent e) {
        LOG.info("About button pressed");
        guiCreator.createAboutFrame();
    }
}
