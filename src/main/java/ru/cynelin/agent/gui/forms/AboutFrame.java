/*
 * Shows a non-resizable "About" window with the agent and ComProxy versions, the Kabinet
 * connection state and the state of the cash register (ККТ), its fiscal storage (ФН) and the
 * fiscal data operator (ОФД). The constructor builds every label with a "Нет данных" placeholder,
 * shows the frame, then queues fillVersion on the Swing event thread. fillVersion queues
 * fillValues, which reads the FiscalPrinter bean and overwrites the placeholders. The titled
 * borders and the licenses button are kept as fields so fillValues can change them after layout.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.VikiFiscalModel;
import ru.cynelin.agent.fiscalprinter.device_info.FiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.gui.components.JLinkLabel;
import ru.cynelin.agent.gui.components.JTitledBorder;
import ru.cynelin.agent.gui.listeners.buttons.CloseButtonListener;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.utils.time.Now;

public class AboutFrame extends BaseFrame {

    /**
     * Looked up from the application context in the constructor and read only by fillValues, so
     * any query it makes runs on the event thread after the frame is shown.
     */
    private final FiscalPrinter fiscalPrinter;
    private final ComProxyBridge comProxyBridge;
    private final JLabel agentVersion;
    private final JLabel comProxyVersion;
    private final JLabel kabinetUser;
    private final JLabel kktVersion;
    private final JLabel kktModel;
    private final JLabel unsentDocuments;
    private final JLabel fnExpired;
    private final JLabel shiftOpened;
    private final JLabel ofdName;
    private final JLabel fiscalMode;
    private final JLabel ofdHost;
    private final JLabel ofdPort;
    private final JLabel fnFill;
    /**
     * Kept so fillValues can retitle this border and switch its alert mode from the storage
     * registration flag.
     */
    private final JTitledBorder fnBorder;
    /**
     * Kept so fillValues can retitle this border and switch its alert mode when the register is
     * not connected to the Kabinet.
     */
    private final JTitledBorder kktBorder;
    private final JLabel ffdFnVersion;
    private final JLabel ffdKktVersion;

    /**
     * Built hidden and disabled; fillValues shows it only for models other than PIRIT_2F and
     * enables it only when the license map is non-empty.
     */
    private final JButton viewLicenses;
    private final JLabel licensesTitle;

    private GUICreator guiCreator;

    /**
     * The frame is made visible before any device data is read, so it always opens with
     * placeholders even if the printer is slow or offline.
     */
    public AboutFrame(GUICreator guiCreator) {
        this.guiCreator = guiCreator;
        comProxyBridge = ApplicationContextProvider.getBean(ComProxyBridge.class);
        fiscalPrinter = ApplicationContextProvider.getBean(FiscalPrinter.class);
        setTitle(guiCreator.getApplicationTitle());
        setIconImage(guiCreator.getApplicationIcon());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Only a floor for the window size; pack() later sizes the window to its contents, and
        // setResizable(false) then fixes that size.
        setMinimumSize(new Dimension(470, 60));

        final JPanel contentPane = new JPanel(new BorderLayout());
        final GridBagLayout gbl = new GridBagLayout();
        // The same GridBagLayout instance also serves kktPanel, fnPanel and ofdPanel; this works
        // because GridBagLayout stores constraints per component.
        final JPanel valuesPane = new JPanel(gbl);

        valuesPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        // cTitle is mutated repeatedly below (gridwidth and fill); each setConstraints or add call
        // copies the constraints, so later changes don't affect components already placed.
        final GridBagConstraints cTitle = SwingUtils.createConstraints(SwingUtils.Type.TITLE);
        final GridBagConstraints cValue = SwingUtils.createConstraints(SwingUtils.Type.VALUE);
        JLabel agentVersionTitle = new JLabel("Версия Агента");
        gbl.setConstraints(agentVersionTitle, cTitle);
        agentVersion = new JLabel("Нет данных");
        agentVersion.setFont(SwingUtils.VALUE_FONT);
        agentVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(agentVersion, cValue);
        agentVersion.setFocusable(false);
        valuesPane.add(agentVersionTitle);
        valuesPane.add(agentVersion);

        JLabel comProxyVersionTitle = new JLabel("Версия службы маршрутизации ComProxy");
        gbl.setConstraints(comProxyVersionTitle, cTitle);
        comProxyVersion = new JLabel("Нет данных");
        comProxyVersion.setFont(SwingUtils.VALUE_FONT);
        comProxyVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(comProxyVersion, cValue);
        comProxyVersion.setFocusable(false);
        valuesPane.add(comProxyVersionTitle);
        valuesPane.add(comProxyVersion);

        JLabel kabinetTitle = new JLabel("Подключение к Кабинету");
        gbl.setConstraints(kabinetTitle, cTitle);
        kabinetUser = new JLabel("Нет данных");
        kabinetUser.setFont(SwingUtils.VALUE_FONT);
        kabinetUser.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(kabinetUser, cValue);
        kabinetUser.setFocusable(false);
        valuesPane.add(kabinetTitle);
        valuesPane.add(kabinetUser);

        // Hidden until fillValues finds a model with paid-function licenses, so by default the row
        // takes no space.
        licensesTitle = new JLabel("Лицензии на платные функции");
        licensesTitle.setVisible(false);
        gbl.setConstraints(licensesTitle, cTitle);
        viewLicenses = new JButton("Просмотр");
        viewLicenses.setEnabled(false);
        viewLicenses.setVisible(false);
        viewLicenses.setFont(SwingUtils.VALUE_FONT);
        gbl.setConstraints(viewLicenses, cValue);
        viewLicenses.setFocusable(false);
        valuesPane.add(licensesTitle);
        valuesPane.add(viewLicenses);

        final JPanel kktPanel = new JPanel(gbl);
        kktBorder = new JTitledBorder(kktPanel, "ККТ");
        kktPanel.setBorder(new CompoundBorder(kktBorder, new EmptyBorder(0, 10, 0, 10)));
        // Inside the sub-panels titles take one column and keep their natural width, so a title
        // and its value share a row.
        cTitle.gridwidth = 1;
        cTitle.fill = GridBagConstraints.NONE;

        JLabel kktModelTitle = new JLabel("Модель");
        gbl.setConstraints(kktModelTitle, cTitle);
        kktModel = new JLabel("Нет данных");
        kktModel.setFont(SwingUtils.VALUE_FONT);
        kktModel.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(kktModel, cValue);
        kktModel.setFocusable(false);
        kktPanel.add(kktModelTitle);
        kktPanel.add(kktModel);

        JLabel kktVersionTitle = new JLabel("Версия ПО");
        gbl.setConstraints(kktVersionTitle, cTitle);
        kktVersion = new JLabel("Нет данных");
        kktVersion.setFont(SwingUtils.VALUE_FONT);
        kktVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(kktVersion, cValue);
        kktVersion.setFocusable(false);
        kktPanel.add(kktVersionTitle);
        kktPanel.add(kktVersion);

        JLabel ffdKktVersionTitle = new JLabel("Версия ФФД");
        gbl.setConstraints(ffdKktVersionTitle, cTitle);
        ffdKktVersion = new JLabel("Нет данных");
        ffdKktVersion.setFont(SwingUtils.VALUE_FONT);
        ffdKktVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(ffdKktVersion, cValue);
        ffdKktVersion.setFocusable(false);
        kktPanel.add(ffdKktVersionTitle);
        kktPanel.add(ffdKktVersion);

        // Switched to a full-width span so the status lines and the nested panel stretch across
        // both columns.
        cTitle.gridwidth = 2;
        cTitle.fill = GridBagConstraints.HORIZONTAL;

        fiscalMode = new JLabel();
        fiscalMode.setFont(SwingUtils.VALUE_FONT);
        // A preferred width of 0 stops a long status text from widening the layout; the label gets
        // its width from the horizontal fill instead.
        fiscalMode.setPreferredSize(new Dimension(0, 16));
        fiscalMode.setHorizontalAlignment(SwingConstants.LEADING);
        gbl.setConstraints(fiscalMode, cTitle);
        kktPanel.add(fiscalMode);

        shiftOpened = new JLabel();
        shiftOpened.setFont(SwingUtils.VALUE_FONT);
        shiftOpened.setPreferredSize(new Dimension(0, 16));
        shiftOpened.setHorizontalAlignment(SwingConstants.LEADING);
        gbl.setConstraints(shiftOpened, cTitle);
        kktPanel.add(shiftOpened);

        // The register panel is placed in the outer grid with the two-column, horizontally filled
        // constraints set just above.
        valuesPane.add(kktPanel, cTitle);

        final JPanel fnPanel = new JPanel(gbl);
        fnBorder = new JTitledBorder(fnPanel, "Фискальный накопитель");
        fnPanel.setBorder(new CompoundBorder(fnBorder, new EmptyBorder(0, 10, 0, 10)));
        // Reset to the single-column form for the storage rows, then widened again before the
        // panel itself is added.
        cTitle.gridwidth = 1;
        cTitle.fill = GridBagConstraints.NONE;

        JLabel ffdFnVersionTitle = new JLabel("Версия ФФД");
        gbl.setConstraints(ffdFnVersionTitle, cTitle);
        ffdFnVersion = new JLabel("Нет данных");
        ffdFnVersion.setFont(SwingUtils.VALUE_FONT);
        ffdFnVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(ffdFnVersion, cValue);
        ffdFnVersion.setFocusable(false);
        fnPanel.add(ffdFnVersionTitle);
        fnPanel.add(ffdFnVersion);

        JLabel fnExpiredTitle = new JLabel("Срок действия");
        gbl.setConstraints(fnExpiredTitle, cTitle);
        fnExpired = new JLabel("Нет данных");
        fnExpired.setFont(SwingUtils.VALUE_FONT);
        fnExpired.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(fnExpired, cValue);
        fnExpired.setFocusable(false);
        fnPanel.add(fnExpiredTitle);
        fnPanel.add(fnExpired);

        JLabel fnFillTitle = new JLabel("Заполнен");
        gbl.setConstraints(fnFillTitle, cTitle);
        fnFill = new JLabel("Нет данных");
        fnFill.setFont(SwingUtils.VALUE_FONT);
        fnFill.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(fnFill, cValue);
        fnFill.setFocusable(false);
        fnPanel.add(fnFillTitle);
        fnPanel.add(fnFill);

        cTitle.gridwidth = 2;
        cTitle.fill = GridBagConstraints.HORIZONTAL;

        valuesPane.add(fnPanel, cTitle);

        // Restored to the single-column form before the operator rows are built, since the
        // previous step left cTitle at full width.
        cTitle.gridwidth = 1;
        cTitle.fill = GridBagConstraints.NONE;

        final JPanel ofdPanel = new JPanel(gbl);
        ofdPanel.setBorder(new CompoundBorder(
                new JTitledBorder("Оператор фискальных данных"),
                new EmptyBorder(0, 10, 0, 10)
        ));

        JLabel ofdNameTitle = new JLabel("Наименование");
        gbl.setConstraints(ofdNameTitle, cTitle);
        ofdName = new JLabel("Нет данных");
        ofdName.setFont(SwingUtils.VALUE_FONT);
        ofdName.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(ofdName, cValue);
        ofdName.setFocusable(false);
        ofdPanel.add(ofdNameTitle);
        ofdPanel.add(ofdName);

        JLabel ofdHostTitle = new JLabel("Адрес сервера");
        gbl.setConstraints(ofdHostTitle, cTitle);
        ofdHost = new JLabel("Нет данных");
        ofdHost.setFont(SwingUtils.VALUE_FONT);
        ofdHost.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(ofdHost, cValue);
        ofdHost.setFocusable(false);
        ofdPanel.add(ofdHostTitle);
        ofdPanel.add(ofdHost);

        JLabel ofdPortTitle = new JLabel("Порт сервера");
        gbl.setConstraints(ofdPortTitle, cTitle);
        ofdPort = new JLabel("Нет данных");
        ofdPort.setFont(SwingUtils.VALUE_FONT);
        ofdPort.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(ofdPort, cValue);
        ofdPort.setFocusable(false);
        ofdPanel.add(ofdPortTitle);
        ofdPanel.add(ofdPort);

        JLabel unsentDocumentsTitle = new JLabel("Неотправленных документов");
        gbl.setConstraints(unsentDocumentsTitle, cTitle);
        unsentDocuments = new JLabel("Нет данных");
        unsentDocuments.setFont(SwingUtils.VALUE_FONT);
        unsentDocuments.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(unsentDocuments, cValue);
        unsentDocuments.setFocusable(false);
        ofdPanel.add(unsentDocumentsTitle);
        ofdPanel.add(unsentDocuments);

        cTitle.gridwidth = 2;
        cTitle.fill = GridBagConstraints.HORIZONTAL;
        valuesPane.add(ofdPanel, cTitle);

        // Repeats the full-width setting so both link labels span the grid regardless of what came
        // before.
        cTitle.gridwidth = 2;
        cTitle.fill = GridBagConstraints.HORIZONTAL;

        JLinkLabel cynelinLink = new JLinkLabel("Зайти на сайт Вендор", "https://vendor.example");
        cynelinLink.setFont(SwingUtils.VALUE_FONT);
        cynelinLink.setPreferredSize(new Dimension(0, 16));
        cynelinLink.setHorizontalAlignment(SwingConstants.CENTER);
        gbl.setConstraints(cynelinLink, cTitle);
        valuesPane.add(cynelinLink);

        // The second link's target comes from the agent settings at construction time, not from
        // the printer.
        JLinkLabel cabinetLink = new JLinkLabel("Зайти в Кабинет Вендор", AgentSettings.getSettings().getKabinetHost());
        cabinetLink.setFont(SwingUtils.VALUE_FONT);
        cabinetLink.setPreferredSize(new Dimension(0, 16));
        cabinetLink.setHorizontalAlignment(SwingConstants.CENTER);
        gbl.setConstraints(cabinetLink, cTitle);

        valuesPane.add(cabinetLink);
        contentPane.add(valuesPane, BorderLayout.CENTER);

        final JPanel buttonsPane = new JPanel();
        buttonsPane.setLayout(new FlowLayout());
        buttonsPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        // The close action takes the GUICreator and not this frame.
        JButton cancelButton = new JButton(new CloseButtonListener(guiCreator));
        cancelButton.setText("Закрыть");
        cancelButton.setFocusable(false);
        buttonsPane.add(cancelButton);

        contentPane.add(buttonsPane, BorderLayout.SOUTH);

        setContentPane(contentPane);
        // pack() must follow all add calls so the size reflects every row; the later
        // setVisible(true) happens on whatever thread runs the constructor.
        pack();
        setLocationRelativeTo(null);
        setResizable(false);
        setVisible(true);

        // Deferred so the shown frame can paint its placeholders before the version lookups run.
        SwingUtilities.invokeLater(this::fillVersion);
    }

    /**
     * Fills the two version labels, then queues fillValues as a separate event so the versions can
     * appear before the device queries start.
     */
    private void fillVersion() {
        agentVersion.setText(AgentServiceVersion.VERSION.toComparableString());
        comProxyVersion.setText(comProxyBridge.getInfo().getVersion());
        SwingUtilities.invokeLater(this::fillValues);
    }

    /**
     * Fills the device labels in a fixed order; any exception from the outer block is logged and
     * stops the remaining updates, so labels not yet reached keep their placeholders.
     */
    private void fillValues() {
        try {
            // With the printer offline nothing is updated, and every device label, both border
            // titles and the licenses row stay as built.
            if (!fiscalPrinter.isOnline()) {
                return;
            }
            // The flag is read once and reused for the Kabinet label and for the register border
            // further down.
            boolean kktRegistered = fiscalPrinter.isKktRegistered();
            // Failures in the Kabinet row are only logged as a warning, so the rest of the device
            // data is still shown.
            try {
                // When registered, a blank or missing owner from the settings falls back to
                // "Подключена"; when not registered, the text is "Не подключена", drawn in red.
                kabinetUser.setText(kktRegistered ? StringUtils.defaultIfBlank(AgentSettings.getSettings().getOwner(), "Подключена") : "Не подключена");
                kabinetUser.setForeground(kktRegistered ? Color.black : Color.red);
            } catch (Exception e) {
                log.warn("Error on getting registration info: {}", e.getMessage());
            }

            shiftOpened.setText(fiscalPrinter.isShiftOpen() ? "Смена открыта" : "Смена закрыта");

            unsentDocuments.setText(String.valueOf(fiscalPrinter.getUnsentDocuments()));

            ofdName.setText(fiscalPrinter.getPiritConfig().getOfdName());
            ofdHost.setText(fiscalPrinter.getPiritConfig().getOfdHost());
            // The port is converted with String.valueOf, so a numeric port such as 7777 is shown
            // as "7777".
            ofdPort.setText(String.valueOf(fiscalPrinter.getPiritConfig().getOfdPort()));

            LiteFiscalPrinterInfo liteInfo = fiscalPrinter.getLiteInfo();
            // Without the short device info, the model, firmware version and licenses row all keep
            // their defaults.
            if (liteInfo != null) {
                kktVersion.setText(liteInfo.getFirmware().getVersion().toComparableString());
                kktModel.setText(liteInfo.getReadableFiscalModelName());
                if (fiscalPrinter.getLiteInfo().getFiscalModel() != VikiFiscalModel.PIRIT_2F) {
                    licensesTitle.setVisible(true);
                    viewLicenses.setVisible(true);
                    // The license map is read once here and captured by the button action, so the
                    // dialog shows this snapshot even if licenses change while the window stays
                    // open.
                    Map<Integer, LicenseInfo> licenses = liteInfo.getLicenses(true);
                    viewLicenses.setAction(new AbstractAction("Просмотр") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            LicensesDialog.show(guiCreator, licenses, AboutFrame.this);
                        }
                    });
                    // An empty map keeps the button visible but disabled.
                    viewLicenses.setEnabled(!licenses.isEmpty());
                }
            }

            FiscalPrinterInfo info = fiscalPrinter.getInfo();
            // Without full info the code returns here, leaving expiry, fill level, fiscal mode,
            // format versions and both border titles as built.
            if (info == null) {
                return;
            }
            LocalDate expirationDate = info.getExpirationDate();
            if (expirationDate != null) {
                // One day is subtracted from the expiry date before counting from today: an expiry
                // 10 days ahead gives daysLeft 9, an expiry today gives -1.
                long daysLeft = ChronoUnit.DAYS.between(Now.localDate(), expirationDate.minusDays(1));
                // Shows the date as dd.MM.yyyy followed by the remaining days; declension chooses
                // among the three Russian word forms for daysLeft, e.g. "осталось 9 дней".
                fnExpired.setText(expirationDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) +
                        " (" +
                        ru.cynelin.agent.utils.StringUtils.declension(daysLeft, "остался", "осталось", "осталось") +
                        " " + daysLeft + " " + ru.cynelin.agent.utils.StringUtils.declension(daysLeft, "день", "дня", "дней") + ')');
                // 5 days or fewer, including negative values, are red; 6 to 29 use the warning
                // color; 30 or more stay black. With daysLeft 9 the warning color is used.
                fnExpired.setForeground(daysLeft <= 5 ? Color.red : daysLeft < 30 ? SwingUtils.WARN_COLOR : Color.black);
            }
            boolean almostFilled = fiscalPrinter.isAlmostFilled();
            // Only two states exist: "более чем на 90%" in red when the storage reports almost
            // full, otherwise "менее чем на 90%" in black.
            fnFill.setText((almostFilled ? "более" : "менее") + " чем на 90%");
            fnFill.setForeground(almostFilled ? Color.red : Color.black);
            fiscalMode.setText(info.isFiscalMode() ? "Фискальный режим" : "Нефискальный режим");

            ffdFnVersion.setText(info.getFfdVersion().getVersion());
            ffdKktVersion.setText(info.getFfdKktVersion());

            // Reuses the registration flag read at the start; an unregistered register gets the
            // longer title and alert mode.
            kktBorder.setTitle(!kktRegistered ? "ККТ не подключена к Кабинету" : "ККТ");
            kktBorder.setAlert(!kktRegistered);
            // Changing a border does not by itself repaint its component, so repaint is called
            // after the title and alert change.
            kktBorder.repaint();

            // The storage title always keeps its base name and adds the registration state in
            // parentheses; an unregistered state also turns on alert mode below.
            fnBorder.setTitle("Фискальный накопитель " + (
                    info.isFNRegistered() ?
                            "(Зарегистрирован)" :
                            "(Не зарегистрирован)"
            ));
            fnBorder.setAlert(!info.isFNRegistered());
            fnBorder.repaint();
        } catch (Exception e) {
            // The catch-all handler logs and returns, so fillValues never throws out to the event
            // queue.
            log.error(e.getMessage(), e);
        }
    }
}
