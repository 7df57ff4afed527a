// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registered extensions: one instance of each extension class. */
public final class ExtensionList {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private ExtensionList() {}

    /** The one instance of {@code type}, made by its no-arg constructor the first time it is asked for. */
    public static <T> T lookupSingleton(Class<T> type) {
        return type.cast(INSTANCES.computeIfAbsent(type, t -> {
            if (!t.isAnnotationPresent(Extension.class)) {
                throw new IllegalStateException(t.getName() + " is not an @Extension");
            }
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not make " + t.getName(), e);
            }
        }));
    }
}
