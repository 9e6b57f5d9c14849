// Stand-in for the platform's managed objects: an in-memory store that every object of a @Managed
// class joins when it is built. The platform enhances such classes; here a byte-buddy agent adds
// that step to their constructors, installed once before the first such object is built.
package com.kabira.platform;

import com.kabira.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

public final class ManagedObject {

    private static final Set<Object> STORE = Collections.newSetFromMap(new IdentityHashMap<>());
    private static boolean s_enhanced;

    private ManagedObject() {
    }

    /**
     * Host side: adds the store step to the constructors of every @Managed class, loaded or not.
     */
    public static synchronized void enhance() {
        if (s_enhanced) {
            return;
        }
        new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .type(ElementMatchers.isAnnotatedWith(Managed.class))
                .transform((builder, type, loader, module, domain) ->
                        builder.visit(Advice.to(Enhancement.class).on(ElementMatchers.isConstructor())))
                .installOn(ByteBuddyAgent.install());
        s_enhanced = true;
    }

    /**
     * The step that the agent adds at the end of each constructor.
     */
    public static final class Enhancement {

        private Enhancement() {
        }

        @Advice.OnMethodExit
        static void built(@Advice.This final Object object) {
            join(object);
        }
    }

    public static void join(final Object object) {
        synchronized (STORE) {
            STORE.add(object);
        }
    }

    /**
     * @return true for null and for a managed object that is not in the store (deleted)
     */
    public static boolean isEmpty(final Object object) {
        if (object == null) {
            return true;
        }
        synchronized (STORE) {
            return isManaged(object.getClass()) && !STORE.contains(object);
        }
    }

    public static void delete(final Object object) {
        if (object instanceof DeleteTrigger) {
            ((DeleteTrigger) object).uponDelete();
        }
        synchronized (STORE) {
            STORE.remove(object);
        }
    }

    public static String objectToReference(final Object object) {
        return object.getClass().getName() + ":" + Integer.toHexString(System.identityHashCode(object));
    }

    /**
     * Host side: the live objects of a class and its subclasses.
     */
    public static <T> List<T> extent(final Class<T> managedClass) {
        final List<T> objects = new ArrayList<>();
        synchronized (STORE) {
            for (final Object object : STORE) {
                if (managedClass.isInstance(object)) {
                    objects.add(managedClass.cast(object));
                }
            }
        }
        return objects;
    }

    private static boolean isManaged(final Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Managed.class)) {
                return true;
            }
        }
        return false;
    }
}
