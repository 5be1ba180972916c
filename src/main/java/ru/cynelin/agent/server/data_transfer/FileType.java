/*
 * Kinds of update and task files. The base name prefixes task file names in TaskFileCreator, and
 * UPDATE_AGENT and UPDATE_KKT also select which update check CheckUpdateThread runs.
 */
package ru.cynelin.agent.server.data_transfer;

public enum FileType {
    UPD_AGENT_TASK_DATA("upd_agent_task_data"),
    UPD_KKT_TASK_DATA("upd_kkt_task_data"),
    UPDATE_KKT("update_kkt"),
    UPDATE_AGENT("update_agent"),
    UPD_AGENT_TASK_RESULT("upd_agent_task_result"),
    UPD_KKT_TASK_RESULT("upd_kkt_task_result"),
    UPD_AGENT_TASK_GUI("upd_agent_task_gui"),
    UPD_KKT_TASK_GUI("upd_kkt_task_gui");

    private final String baseName;

    FileType(String baseName) {
        this.baseName = baseName;
    }

    public String getBaseName() {
        return baseName;
    }
}
