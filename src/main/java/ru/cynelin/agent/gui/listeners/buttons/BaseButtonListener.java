/*
 * Shared base for the dialog button actions. It stores the button caption and the GUI creator that
 * the action works on, and it looks up a hub bridge from the application context.
 */
package ru.cynelin.agent.gui.listeners.buttons;

import javax.swing.AbstractAction;

import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.server.hub.HubServerBridge;

public abstract class BaseButtonListener extends AbstractAction {

    static final String CANCEL = "Отмена";
    static final String DISCONNECT = "Отключить";
    static final String CONNECT = "Подключить";
    static final String UPDATE = "Установить";
    static final String PIN_COUNT_ERROR = "Код состоит из 5 цифр.";

    protected GUICreator guiCreator;

    /**
     * This is resolved once per listener, when the listener is constructed, so the application
     * context must already be available by then.
     */
    final HubServerBridge hubServerBridge = ApplicationContextProvider.getBean(HubServerBridge.class);

    BaseButtonListener(String title, GUICreator creator) {
        super(title);
        guiCreator = creator;
    }
}
