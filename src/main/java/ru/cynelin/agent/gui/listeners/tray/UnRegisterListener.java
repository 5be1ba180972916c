/*
 * Tray menu action that logs the click and has the GUI creator open the unregistration frame; it
 * does not contact the hub itself.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionEvent;

import ru.cynelin.agent.gui.GUICreator;

public class UnRegisterListener extends BaseTrayListener {

    public UnRegisterListener(GUICreator guiCreator) {
        super(guiCreator);
    }

    public void actionPerformed(ActionEvent e) {
        LOG.info("Unregister button pressed");
        guiCreator.createUnRegFrame();
    }
}
