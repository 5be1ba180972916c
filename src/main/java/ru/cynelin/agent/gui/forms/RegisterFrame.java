/*
 * Window for entering a five-position registration code. It has five LimitDigitalTextField(1)
 * inputs whose texts getPin joins together, plus OK and Cancel buttons driven by action objects
 * built with the GUICreator, and a red result label. setError wipes every input and shows the
 * message, so a rejected code must be typed again in full. The constructor lays out the form and
 * makes the frame visible at once.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.gui.LimitDigitalTextField;
import ru.cynelin.agent.gui.listeners.buttons.CloseButtonListener;
import ru.cynelin.agent.gui.listeners.buttons.OkRegButtonListener;

/**
 * Регистрация работы кассы
 */
public class RegisterFrame extends BaseFrame {

    private static final String PIN_CODE    = "Код:";

    private static final String INPUT_PASS_LABEL = "Введите код из «Кабинета Дримкас»";

    private final JLabel labelResult;

    /**
     * One position of the code each, read left to right by getPin.
     */
    private final LimitDigitalTextField pinTextField1;
    private final LimitDigitalTextField pinTextField2;
    private final LimitDigitalTextField pinTextField3;
    private final LimitDigitalTextField pinTextField4;
    private final LimitDigitalTextField pinTextField5;

    @Override
    public String getPin() {
        // Plain concatenation with no padding. For example, inputs holding 1, 2, empty, 4, 5
        // produce "1245", a four-character result.
        return pinTextField1.getText() + pinTextField2.getText() + pinTextField3.getText()
                + pinTextField4.getText() + pinTextField5.getText();
    }

    @Override
    public void setError(String errorMessage) {
        // All five inputs are cleared before the message appears, so no partial code is left
        // behind.
        pinTextField1.setText("");
        pinTextField2.setText("");
        pinTextField3.setText("");
        pinTextField4.setText("");
        pinTextField5.setText("");
        labelResult.setText(errorMessage);
    }

    public RegisterFrame(GUICreator guiCreator) {
        setMinimumSize(new Dimension(300, 60));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(guiCreator.getApplicationTitle());
        setIconImage(guiCreator.getApplicationIcon());

        final JFrame mainFrame = this;

        GridBagConstraints constraints = new GridBagConstraints();

        /* Разметка формы */
        final JPanel parentPanel = new JPanel();
        final JPanel codePanel = new JPanel();
        final JPanel centrePanel  = new JPanel();
        centrePanel.setLayout(new GridBagLayout());
        parentPanel.setBorder(new EmptyBorder(10,10,10,10));
        // Three rows of equal height: the code row, the buttons row and the result label.
        parentPanel.setLayout(new GridLayout(3, 1, 10, 10));
        codePanel.setLayout(new GridBagLayout());

        // The button text and click behavior come from these action objects, which receive the
        // GUICreator.
        final JButton buttonRegOk     = new JButton(new OkRegButtonListener(guiCreator));
        final JButton buttonRegCancel = new JButton(new CloseButtonListener(guiCreator));
        buttonRegCancel.setFocusable(false);

        final JLabel labelPin = new JLabel(PIN_CODE, SwingConstants.CENTER);
        labelResult = new JLabel("", SwingConstants.CENTER);
        labelResult.setForeground(Color.RED);
        final JLabel labelInputPass = new JLabel(INPUT_PASS_LABEL, JLabel.CENTER);
        labelInputPass.setFont(HEADER_FONT);

        pinTextField1 = new LimitDigitalTextField(1);
        pinTextField2 = new LimitDigitalTextField(1);
        pinTextField3 = new LimitDigitalTextField(1);
        pinTextField4 = new LimitDigitalTextField(1);
        pinTextField5 = new LimitDigitalTextField(1);

        pinTextField1.requestFocusInWindow();

        // The code inputs share row 0 at columns 0 to 4 with equal weightx, so extra width is
        // spread evenly. With no fill, each input keeps its natural width.
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.9d;
        codePanel.add(pinTextField1, constraints);

        constraints.gridx = 1;
        codePanel.add(pinTextField2, constraints);

        constraints.gridx = 2;
        codePanel.add(pinTextField3, constraints);

        constraints.gridx = 3;
        codePanel.add(pinTextField4, constraints);

        constraints.gridx = 4;
        codePanel.add(pinTextField5, constraints);

        // Pressing Enter anywhere in the frame triggers the OK action.
        getRootPane().setDefaultButton(buttonRegOk);

        JPanel pnl = new JPanel(new GridLayout(1, 2, 10, 10));
        pnl.add(labelPin);
        pnl.add(codePanel);

        parentPanel.add(pnl);

        JPanel buttonPnl = new JPanel(new GridLayout(1, 2, 10, 10));
        buttonPnl.add(buttonRegCancel);
        buttonPnl.add(buttonRegOk);
        parentPanel.add(buttonPnl);
        parentPanel.add(labelResult);

        // The heading spans two columns and gets 30 extra pixels of height, with no horizontal
        // weight.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0.0;
        constraints.ipady = 30;      //make this component tall
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy = 0;
        centrePanel.add(labelInputPass, constraints);

        // The same constraints object is reused, so every field changed for the heading has to be
        // reset before parentPanel is added.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.ipady = 0;      //reset to default
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 1.0d;
        centrePanel.add(parentPanel, constraints);
        /* Конец разметки формы */

        mainFrame.setContentPane(centrePanel);
        // The frame is packed, then centred on screen (null relative component), then locked
        // against resizing, and only then shown.
        mainFrame.pack();
        mainFrame.setLocationRelativeTo(null);

        mainFrame.setResizable(false);
        mainFrame.setVisible(true);
    }
}
