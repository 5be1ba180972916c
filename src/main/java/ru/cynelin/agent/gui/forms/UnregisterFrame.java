/*
 * Confirmation window for unregistering. It shows fixed warning text and two buttons whose actions
 * come from OkUnregButtonListener and CloseButtonListener, both built with the GUICreator. The
 * close button is the default, so pressing Enter dismisses rather than confirms. The constructor
 * lays out, sizes, centres and shows the frame.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.gui.listeners.buttons.CloseButtonListener;
import ru.cynelin.agent.gui.listeners.buttons.OkUnregButtonListener;

/**
 * Дерегистрация работы кассы
 */
public class UnregisterFrame extends BaseFrame {

    private static final String UNREGISTER_TEXT = "Вы уверены, что хотите отключить ККТ от «Кабинета Дримкас»?\n"+
            "Вы потеряете возможность управлять ККТ\n" +
            "через «Кабинет Дримкас»";

    public UnregisterFrame(GUICreator guiCreator) {
        final JFrame mainFrame = this;

        setTitle(guiCreator.getApplicationTitle());
        setIconImage(guiCreator.getApplicationIcon());
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // pack uses this preferred size, so the window comes out 400 by 135.
        setPreferredSize(new Dimension(400, 135));

        /* Разметка формы */
        final JPanel parentPanel  = new JPanel();
        // Two rows of equal height: the message and the buttons.
        parentPanel.setLayout(new GridLayout(2, 1, 1, 1));
        parentPanel.setBorder(new EmptyBorder(10,10,10,10));
        // A read-only, transparent, word-wrapped text area in the label font. It looks like a
        // label but can wrap the long message.
        final JTextArea title = new JTextArea(UNREGISTER_TEXT);
        title.setFont(DEFAULT_FONT);
        title.setOpaque(false);
        title.setWrapStyleWord(true);
        title.setLineWrap(true);
        title.setEditable(false);
        parentPanel.add(title);

        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBorder(new EmptyBorder(10,0,0,0));
        // The buttons are aligned right with a 10-pixel gap between them.
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 0));

        final JButton okButton = new JButton(new OkUnregButtonListener(guiCreator));
        okButton.setPreferredSize(new Dimension(100, 25));
        buttonsPanel.add(okButton);

        final JButton closeButton = new JButton(new CloseButtonListener(guiCreator));
        closeButton.setPreferredSize(new Dimension(100, 25));
        closeButton.requestFocusInWindow();
        buttonsPanel.add(closeButton);

        // The safer choice, closing, is the one that Enter activates.
        getRootPane().setDefaultButton(closeButton);
        parentPanel.add(buttonsPanel);

        /* Конец разметки формы */

        mainFrame.setContentPane(parentPanel);
        mainFrame.pack();
        mainFrame.setLocationRelativeTo(null);
        mainFrame.setResizable(false);
        mainFrame.setVisible(true);
    }
}
