/*
 * Tray menu action that logs the click and has the GUI creator open the registration frame; it
 * performs no registration itself.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionEvent;

import ru.cynelin.agent.gui.GUICreator;

public class RegisterTrayListener extends BaseTrayListener {

    public RegisterTrayListener(GUICreator guiCreator) {
        super(guiCreator);
    }

    public void actionPerformed(ActionEvent e) {
        LOG.info("Register button pressed");
        guiCreator.createRegFrame();
    }
}
