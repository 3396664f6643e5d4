// Stand-in for the host server: keeps the controller classes modules register, for the launcher to serve with Jersey.
package com.me.ems.framework.common.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class JerseyControllerLoader {

    public enum FWProvider {
        EMSAPI
    }

    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();

    private final Map<FWProvider, List<Supplier<Set<Class<?>>>>> suppliers = new EnumMap<>(FWProvider.class);

    private JerseyControllerLoader() {
    }

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void addControllerClasses(FWProvider provider, Supplier<Set<Class<?>>>[] controllerSuppliers) {
        suppliers.computeIfAbsent(provider, p -> new ArrayList<>()).addAll(Arrays.asList(controllerSuppliers));
    }

    /** Every class registered for the provider, each once, in order of registration. */
    public synchronized Set<Class<?>> getControllerClasses(FWProvider provider) {
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (Supplier<Set<Class<?>>> supplier : suppliers.getOrDefault(provider, new ArrayList<>())) {
            classes.addAll(supplier.get());
        }
        return classes;
    }
}
