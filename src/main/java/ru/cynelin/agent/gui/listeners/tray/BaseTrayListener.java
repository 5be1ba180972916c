/*
 * Common base for tray menu actions, holding the GUI creator they call and a logger named after
 * the concrete subclass.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.gui.GUICreator;

public abstract class BaseTrayListener implements ActionListener {

    protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());
    protected GUICreator guiCreator;

    public BaseTrayListener(GUICreator guiCreator) {
        this.guiCreator = guiCreator;
    }
}
