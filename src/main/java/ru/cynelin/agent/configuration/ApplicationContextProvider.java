/*
 * Gives code outside Spring static access to the context and lets callers wait for a bean by type.
 * A callback runs at once if the bean exists, otherwise when a bean of that class or interface
 * finishes initialization.
 */
package ru.cynelin.agent.configuration;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.ClassUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextProvider implements ApplicationContextAware, BeanPostProcessor {

    /**
     * Set by Spring through setApplicationContext; getBean throws NullPointerException until then.
     */
    private static ApplicationContext context;
    /**
     * Callbacks waiting for a bean, keyed by class or interface; the lists are copy-on-write, so
     * they can be appended to while being iterated.
     */
    private static Map<Class, Collection<Consumer>> listeners = new ConcurrentHashMap<>();


    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        sendEvents(bean);

        return bean;
    }

    // Passes the bean to listeners registered for its class or any of its interfaces
    private static void sendEvents(Object bean) {
        // A superclass itself is not matched, though its interfaces are; callbacks stay registered
        // and run again for each later matching bean.
        Stream.concat(
                Stream.of(bean.getClass()),
                ClassUtils.getAllInterfaces(bean.getClass()).stream()
        )
                .forEach(cls ->
                        Optional.ofNullable(listeners.get(cls))
                        .ifPresent(listeners -> listeners.forEach( c -> c.accept(bean)))
                );

    }

    public static <T> T getBean(Class<T> requiredType) throws BeansException {
        return context.getBean(requiredType);
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        context = ctx;
    }

    public static <T> void addListener(Class<T> cls, Consumer<T> consumer) {
        T bean;
        try {
            // BeansException covers no bean or several beans of the type; either way the callback
            // is queued.
            bean = getBean(cls);
        } catch (BeansException e) {
            bean = null;
        }
        if (bean != null) {
            consumer.accept(bean);
        } else {
            listeners.computeIfAbsent(
                    cls, k ->
                            new CopyOnWriteArrayList<>())
                    .add(consumer);

        }
    }

}
