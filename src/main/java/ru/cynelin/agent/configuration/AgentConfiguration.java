/*
 * Declares the agent's Spring beans, constructing each implementation directly and passing its
 * collaborators in. Spring resolves each factory method's parameters from the other beans here, so
 * creation order follows these dependencies rather than the order of declaration.
 * @EnableScheduling turns on processing of scheduled methods in the beans.
 */
package ru.cynelin.agent.configuration;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

import ru.cynelin.agent.AgentListener;
import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.AgentService;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.server.comproxy.ComProxyBridgeImpl;
import ru.cynelin.agent.server.data_transfer.CheckUpdateThread;
import ru.cynelin.agent.server.data_transfer.UpdaterHelper;
import ru.cynelin.agent.server.hub.HubServerBridge;
import ru.cynelin.agent.server.hub.HubServerBridgeImpl;
import ru.cynelin.agent.server.hub.PollThread;
import ru.cynelin.agent.server.statistics.StatisticsServerBridge;
import ru.cynelin.agent.server.statistics.StatisticsServerBridgeImpl;
import ru.cynelin.agent.server.statistics.StatisticsServerHelper;
import ru.cynelin.agent.server.update.UpdateServerBridge;
import ru.cynelin.agent.server.update.UpdateServerBridgeImpl;
import ru.cynelin.agent.utils.commandline.CommandLine;
import ru.cynelin.agent.utils.commandline.CommandLineService;

@Configuration
@EnableScheduling
public class AgentConfiguration {

    @Bean
    public HubServerBridge hub(FiscalPrinter fp, AgentNotifierService agentNotifier) {
        return new HubServerBridgeImpl(agentNotifier, fp);
    }

    @Bean
    public AgentNotifierService agentNotifier(List<AgentListener> listeners) {
       return new AgentNotifierService(listeners);
    }

    @Bean
    public FiscalPrinter fp() {
        return new FiscalPrinter();
    }

    @Bean
    public GUICreator gui() {
        return new GUICreator();
    }

    /**
     * AgentService shares the same notifier, FiscalPrinter and hub singletons that the threads
     * below receive.
     */
    @Bean
    public AgentService agentService(AgentNotifierService agentNotifier, FiscalPrinter fp, HubServerBridge hub) {
       return new AgentService(agentNotifier, fp, hub);
    }

    @Bean
    public CheckUpdateThread checkUpdateThread(AgentNotifierService agentNotifier,
                                   FiscalPrinter fp,
                                   UpdateServerBridge update, UpdaterHelper updateHelper) {
        return new CheckUpdateThread(agentNotifier, fp, update, updateHelper);
    }

    @Bean
    public PollThread pollRequestThread(AgentNotifierService agentNotifier, HubServerBridge hub) {
        return new PollThread(agentNotifier, hub);
    }

    @Bean
    public StatisticsServerHelper statisticsHelper() {
        return new StatisticsServerHelper();
    }

    @Bean
    public StatisticsServerBridge statistics(StatisticsServerHelper statisticsHelper, FiscalPrinter fp) {
        return new StatisticsServerBridgeImpl(statisticsHelper, fp);
    }

    @Bean
    public UpdateServerBridge update(AgentNotifierService agentNotifier) {
        return new UpdateServerBridgeImpl(agentNotifier);
    }

    @Bean
    public ComProxyBridge comProxy() {
        return new ComProxyBridgeImpl();
    }

    @Bean
    public UpdaterHelper updateHelper(AgentNotifierService agentNotifier) {
        return new UpdaterHelper(agentNotifier);
    }

    /**
     * ApplicationContextProvider is also a BeanPostProcessor, so Spring hands it beans after their
     * initialization and gives it the context used by its static getBean.
     */
    @Bean
    public ApplicationContextProvider contextProvider() {
        return new ApplicationContextProvider();
    }

    /**
     * Exposes CommandLineService through the CommandLine interface.
     */
    @Bean
    public CommandLine commandLine() {
        return new CommandLineService();
    }
}
