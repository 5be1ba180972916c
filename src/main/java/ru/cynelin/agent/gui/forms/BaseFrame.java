/*
 * Base window for the forms in this package. It holds a logger and two shared fonts, and gives
 * getPin and setError default bodies (a null PIN, an ignored error) that subclasses override. It
 * also makes setEnabled reach every control inside the content pane.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFrame extends JFrame{

    final Logger log = LoggerFactory.getLogger(getClass());


    static final Font DEFAULT_FONT = UIManager.getDefaults().getFont("Label.font");
    /**
     * A bold 14-point font in the same family as the look-and-feel label font. It relies on
     * DEFAULT_FONT being initialized first, which the declaration order ensures.
     */
    static final Font HEADER_FONT  = new Font(DEFAULT_FONT.getName(), Font.BOLD, 14);

    public String getPin() {
        return null;
    }

    public void setError(String errorMessage) {
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setControlsEnabled(getContentPane(), enabled);
    }

    /**
     * Walks the tree depth-first. Each container is switched itself and then each of its children,
     * so controls in nested panels change state too.
     */
    private void setControlsEnabled(Component component, boolean enabled) {
        if (component instanceof Container) {
            Container container = (Container) component;
            container.setEnabled(enabled);
            Stream.of(container.getComponents()).forEach(c -> setControlsEnabled(c, enabled));
        }
        else component.setEnabled(enabled);
    }
}
