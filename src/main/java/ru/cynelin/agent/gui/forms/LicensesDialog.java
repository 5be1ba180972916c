/*
 * Shows a modal dialog that lists licenses in up to three titled groups: active, expired (not
 * active and isExpired), and all the rest. show loads an icon font into a static field, then
 * builds the dialog and displays it. Because the dialog is modal, that display call returns only
 * when the dialog is hidden. Each group is a panel of rows, and each row holds a description, a
 * date label and an icon. All of them are laid out by one GridBagLayout using constraint templates
 * from SwingUtils. A group with no licenses is left out.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.gui.components.JTitledBorder;

class LicensesDialog extends JDialog {

    /**
     * Shared by all dialogs. registerFont sets it, and the constructor reads it for the icon
     * labels. If loading fails, the field keeps its previous value, which is null on the first
     * call.
     */
    private static Font iconFont;

    /**
     * The font has to be loaded before the constructor runs, because the icon labels take iconFont
     * while they are being built.
     */
    static void show(GUICreator guiCreator, Map<Integer, LicenseInfo> licenses, Component parent) {
        registerFont(parent);
        LicensesDialog dialog = new LicensesDialog(guiCreator, licenses, parent);
        dialog.setVisible(true);
    }

    /**
     * Loads a TrueType resource through the system class loader and derives an 18-point size. Any
     * failure is shown in an error message box over the parent and is not rethrown, so the dialog
     * still opens afterwards.
     */
    private static void registerFont(Component parent) {
        try {
            InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream("fonts/materialdesignicons-webfont.ttf");
            iconFont = Font.createFont(Font.TRUETYPE_FONT, stream).deriveFont(18f);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent, e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);

        }
    }

    /**
     * Only builds and sizes the dialog. Showing it is left to show.
     */
    private LicensesDialog(GUICreator guiCreator, Map<Integer, LicenseInfo> licenses, Component parent) {

        List<LicenseInfo> activated    = new ArrayList<>();
        List<LicenseInfo> expired      = new ArrayList<>();
        List<LicenseInfo> inactivated  = new ArrayList<>();

        // Active takes precedence over expired, so a license for which both checks are true lands
        // in the active group. Map keys are ignored, and row order follows the values' iteration
        // order.
        licenses.values().forEach(
                info -> {
                    if (info.isActive())
                        activated.add(info);
                    else if (info.isExpired())
                        expired.add(info);
                    else
                        inactivated.add(info);
                }
        );

        // This one layout manager is shared by valuesPane and every group panel. setConstraints
        // registers constraints per component, so rows in different panels do not collide.
        GridBagLayout gbl = new GridBagLayout();

        JPanel valuesPane = new JPanel(gbl);
        valuesPane.setBorder(new EmptyBorder(10,10,10,10));
        // These constraint objects are reused for every row. GridBagLayout stores a copy on each
        // setConstraints or add, so changing a field afterwards affects only components registered
        // later.
        GridBagConstraints cTitle = SwingUtils.createConstraints(SwingUtils.Type.TITLE);
        GridBagConstraints cValue = SwingUtils.createConstraints(SwingUtils.Type.VALUE);
        GridBagConstraints cIco   = SwingUtils.createConstraints(SwingUtils.Type.ICO);

        if (!activated.isEmpty()) {
            JPanel pnl = new JPanel(gbl);
            pnl.setBorder(new CompoundBorder(new JTitledBorder(pnl, "Активированные"), new EmptyBorder(0, 10, 0, 10)));
            // Rows take the title constraints with width 1 and no fill, so each description keeps
            // its natural size. The fill is switched back to HORIZONTAL before the group panel
            // itself is added.
            cTitle.gridwidth = 1;
            cTitle.fill = GridBagConstraints.NONE;
            activated.forEach(info -> {
                LocalDate expiredDate = info.getExpireDate();
                // Counts whole days from today until expiry. A license expiring in 10 days gives
                // 10 and is flagged; one expiring in 11 days is not. A date already past gives a
                // negative count and is flagged as well.
                boolean expiredSoon   = expiredDate!=null && ChronoUnit.DAYS.between(LocalDate.now(), expiredDate)<=10;

                JLabel title = new JLabel(info.getDescription());

                gbl.setConstraints(title, cTitle);

                LocalDate expireDate = info.getExpireDate();
                // A null expiry date shows the open-ended text. Otherwise the label shows the
                // prefix followed by the date in dd.MM.yyyy form.
                JLabel  label  = new JLabel(expireDate!=null?("до "+expireDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))):"бессрочно");
                label.setFont(SwingUtils.VALUE_FONT);
                label.setForeground(expiredSoon?Color.red:Color.black);
                label.setHorizontalAlignment(SwingConstants.LEADING);
                gbl.setConstraints(label, cValue);
                label.setFocusable(false);

                // A glyph drawn in the icon font. It is green normally and red when the license
                // expires soon.
                JLabel ico = new JLabel("\uF306");
                ico.setForeground(expiredSoon?Color.red:new Color(76, 175, 80));
                ico.setFont(iconFont);
                ico.setHorizontalAlignment(SwingConstants.TRAILING);
                gbl.setConstraints(ico, cIco);
                label.setFocusable(false);

                // Each row is added in title, value, icon order. The constraints registered above
                // decide which cell each one occupies.
                pnl.add(title);
                pnl.add(label);
                pnl.add(ico);
            });
            cTitle.fill = GridBagConstraints.HORIZONTAL;

            // The group panel goes into valuesPane with cTitle, now set to stretch horizontally.
            valuesPane.add(pnl, cTitle);
        }

        // The expired group uses the same row structure. The icon is always red, and the date
        // label keeps its default color.
        if (!expired.isEmpty()) {
            JPanel pnl = new JPanel(gbl);
            pnl.setBorder(new CompoundBorder(new JTitledBorder(pnl, "Истекшие"), new EmptyBorder(0, 10, 0, 10)));
            cTitle.gridwidth = 1;
            cTitle.fill = GridBagConstraints.NONE;
            expired.forEach(info -> {

                JLabel title = new JLabel(info.getDescription());

                gbl.setConstraints(title, cTitle);

                LocalDate expireDate = info.getExpireDate();
                JLabel  label  = new JLabel(expireDate!=null?("до "+expireDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))):"бессрочно");
                label.setFont(SwingUtils.VALUE_FONT);
                label.setHorizontalAlignment(SwingConstants.LEADING);
                gbl.setConstraints(label, cValue);
                label.setFocusable(false);

                JLabel ico = new JLabel("\uF306");
                ico.setForeground(Color.red);
                ico.setFont(iconFont);
                ico.setHorizontalAlignment(SwingConstants.TRAILING);
                gbl.setConstraints(ico, cIco);
                label.setFocusable(false);

                pnl.add(title);
                pnl.add(label);
                pnl.add(ico);
            });
            cTitle.fill = GridBagConstraints.HORIZONTAL;

            valuesPane.add(pnl, cTitle);
        }

        // Inactive licenses with no date get an empty value label rather than the open-ended text.
        // They show a different glyph in black at 0.54 alpha.
        if (!inactivated.isEmpty()) {
            JPanel pnl = new JPanel(gbl);
            pnl.setBorder(new CompoundBorder(new JTitledBorder(pnl, "Неактивированные"), new EmptyBorder(0, 10, 0, 10)));
            cTitle.gridwidth = 1;
            cTitle.fill = GridBagConstraints.NONE;
            inactivated.forEach(info -> {
                JLabel title = new JLabel(info.getDescription());

                gbl.setConstraints(title, cTitle);

                LocalDate expireDate = info.getExpireDate();
                JLabel  label  = new JLabel(expireDate!=null?("до "+expireDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))):"");
                label.setFont(SwingUtils.VALUE_FONT);
                label.setHorizontalAlignment(SwingConstants.LEADING);
                gbl.setConstraints(label, cValue);
                label.setFocusable(false);

                JLabel ico = new JLabel("\uf341");
                ico.setForeground(new Color(0f,0f,0f,0.54f));
                ico.setFont(iconFont);
                ico.setHorizontalAlignment(SwingConstants.TRAILING);
                gbl.setConstraints(ico, cIco);
                ico.setFocusable(false);

                pnl.add(title);
                pnl.add(label);
                pnl.add(ico);
            });
            cTitle.fill = GridBagConstraints.HORIZONTAL;

            valuesPane.add(pnl, cTitle);
        }

        // Being modal is what makes setVisible in show wait until the dialog is closed.
        setModal(true);
        setTitle("Платные функции");
        setIconImage(guiCreator.getApplicationIcon());
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(valuesPane, BorderLayout.CENTER);

        JPanel buttonsPane = new JPanel();
        buttonsPane.setLayout(new FlowLayout());
        buttonsPane.setBorder(new EmptyBorder(0,10,10,10));

        // The button only hides the dialog, which is enough to return control from the modal
        // setVisible call.
        JButton cancelButton = new JButton(new AbstractAction("Закрыть") {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        cancelButton.setFocusable(false);
        buttonsPane.add(cancelButton);
        contentPane.add(buttonsPane, BorderLayout.SOUTH);

        setContentPane(contentPane);
        // Sizing has to come before positioning, because centring over the parent uses the packed
        // size.
        pack();
        setLocationRelativeTo(parent);
    }

}
