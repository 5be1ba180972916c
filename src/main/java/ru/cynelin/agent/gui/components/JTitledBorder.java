/*
 * A TitledBorder that remembers the component it decorates, so a caller can recolour the title and
 * then repaint. setAlert only changes the colour, so repaint must be called before the change
 * shows; without a component, repaint does nothing.
 */
package ru.cynelin.agent.gui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.border.TitledBorder;

/**
 * Titled border that can show its title as an alert and repaint the component it belongs to.
 */
public class JTitledBorder extends TitledBorder {

    private final Component component;

    public JTitledBorder(Component component, String title) {
        super(title);
        this.component = component;
    }

    public JTitledBorder(String title) {
        this(null, title);
    }

    /**
     * Shows the title in red while alert is set; otherwise the look-and-feel colour is used.
     */
    public void setAlert(boolean alert) {
        setTitleColor(alert ? Color.red : null);
    }

    /**
     * Repaints the component given to the constructor, if any.
     */
    public void repaint() {
        if (component != null) {
            component.repaint();
        }
    }
}
