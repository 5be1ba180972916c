/*
 * Fonts, colours and GridBagConstraints shared by the info forms. A form adds a TITLE cell
 * followed by its VALUE and ICO cells, and the relative row placement turns each such group into
 * one row.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Shared look and grid layout of the information windows. Each type has its own column: titles
 * in 0, values in 1, icons in 2; every cell goes to the next free row of its columns.
 */
class SwingUtils {

    enum Type { TITLE, VALUE, ICO }

    /**
     * A bold version of BaseFrame.DEFAULT_FONT, with the same family and size.
     */
    static final Font VALUE_FONT = BaseFrame.DEFAULT_FONT.deriveFont(Font.BOLD);
    static final Color WARN_COLOR = new Color(255, 140, 0);

    /**
     * Returns new constraints on every call, so callers may change them in place.
     */
    static GridBagConstraints createConstraints(Type type) {
        GridBagConstraints c = new GridBagConstraints();
        // RELATIVE places each component in the row after the last one added to the same column,
        // so rows fill in the order cells are added.
        c.gridy = GridBagConstraints.RELATIVE;
        c.gridwidth = 1;
        c.gridheight = 1;
        switch (type) {
            case TITLE:
                c.gridx = 0;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.LINE_START;
                // The 10-pixel right inset separates titles from values; ICO mirrors it on the
                // left.
                c.insets = new Insets(3, 0, 3, 10);
                break;
            case VALUE:
                c.gridx = 1;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.LINE_START;
                // Only the value column takes extra width when the window grows; titles and icons
                // keep their preferred size.
                c.weightx = 1.0;
                c.insets = new Insets(3, 0, 3, 0);
                break;
            case ICO:
                c.gridx = 2;
                c.fill = GridBagConstraints.NONE;
                c.anchor = GridBagConstraints.LINE_END;
                c.insets = new Insets(3, 10, 3, 0);
                break;
        }
        return c;
    }
}
