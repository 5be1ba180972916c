/*
 * Shows its text underlined in blue with a hand cursor, and any mouse click passes url to
 * Desktop.browse. Failures such as an invalid URI or an unsupported desktop are caught in browse
 * and logged, so the click handler never throws.
 */
package ru.cynelin.agent.gui.components;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Underlined label that opens url in the default browser on click; a failure is only logged.
 */
public class JLinkLabel extends JLabel {

    private static final Logger LOG = LoggerFactory.getLogger(JLinkLabel.class);

    private final String url;

    public JLinkLabel(String text, String url) {
        super("<html><u>" + text + "</u></html>");
        this.url = url;
        setForeground(Color.blue);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                browse();
            }
        });
    }

    private void browse() {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            LOG.error("Cannot open {}", url, e);
        }
    }
}
