// Stand-in for a Jenkins controller: it starts the plugin as Jenkins would and prints what Jenkins'
// pages would show (the Jelly views are not rendered). It knows no plugin class by name.
package standin;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.FilePath;
import hudson.model.Action;
import hudson.model.Computer;
import hudson.model.Node;
import hudson.model.TransientComputerActionFactory;
import hudson.node_monitors.AbstractAsyncNodeMonitorDescriptor;
import hudson.remoting.LocalChannel;
import hudson.security.Permission;
import hudson.slaves.JNLPLauncher;
import hudson.slaves.SlaveComputer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

public final class Controller {

    private static final List<String> ACTION_MEMBERS = List.of("getComputer", "getIconFileName", "getDisplayName",
            "getUrlName");

    private Controller() {}

    /** Arguments: monitor settings as {@code symbol.property=value}. */
    public static void main(String[] args) throws Exception {
        List<Object> extensions = findExtensions(Thread.currentThread().getContextClassLoader());
        Set<Permission> all = Set.of(Computer.CONFIGURE, Computer.EXTENDED_READ);
        Path home = Files.createTempDirectory("jenkins-home");
        Path agentRoot = Files.createTempDirectory("agent-root");
        List<Computer> computers = List.of(
                new Computer("", new Node(new FilePath(home.toString())), new LocalChannel(), all),
                new SlaveComputer("agent", new Node(new FilePath(agentRoot.toString())), new LocalChannel(), all,
                        new JNLPLauncher()));

        Map<AbstractAsyncNodeMonitorDescriptor<?>, Object> monitors = new LinkedHashMap<>();
        for (Object extension : extensions) {
            if (extension instanceof AbstractAsyncNodeMonitorDescriptor<?> descriptor) {
                monitors.put(descriptor, newMonitor(descriptor.getClass().getEnclosingClass()));
            }
        }
        for (String setting : args) {
            configure(monitors, setting);
        }

        for (Computer computer : computers) {
            System.out.println("Node: " + (computer.getName().isEmpty() ? "Built-In Node" : computer.getName()));
            for (Map.Entry<AbstractAsyncNodeMonitorDescriptor<?>, Object> column : monitors.entrySet()) {
                printColumn(column.getKey(), column.getValue(), computer);
            }
            for (Object extension : extensions) {
                if (extension instanceof TransientComputerActionFactory factory) {
                    for (Action action : factory.createFor(computer)) {
                        printAction(action);
                    }
                }
            }
            System.out.println();
        }
    }

    /** The plugin's {@code @Extension} classes in its compiled classes, each made through ExtensionList. */
    private static List<Object> findExtensions(ClassLoader loader) throws Exception {
        List<Object> extensions = new ArrayList<>();
        // Only class-path entries with the file protocol are walked for class files, so extensions
        // packed in jars are skipped, whereas Jenkins also finds extensions inside plugin jars.
        for (URL url : Collections.list(loader.getResources(""))) {
            if (!url.getProtocol().equals("file")) {
                continue;
            }
            Path root = Path.of(url.toURI());
            List<Path> classFiles;
            try (Stream<Path> files = Files.walk(root)) {
                classFiles = files.filter(f -> f.toString().endsWith(".class")).sorted().toList();
            }
            for (Path file : classFiles) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                if (type.isAnnotationPresent(Extension.class)) {
                    extensions.add(ExtensionList.lookupSingleton(type));
                }
            }
        }
        return extensions;
    }

    private static Object newMonitor(Class<?> type) throws ReflectiveOperationException {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.isAnnotationPresent(DataBoundConstructor.class)) {
                // The constructor is called with no arguments, so a @DataBoundConstructor that
                // takes parameters fails here, whereas Jenkins binds its parameters from the
                // configuration.
                return constructor.newInstance();
            }
        }
        throw new IllegalStateException(type.getName() + " has no @DataBoundConstructor");
    }

    /** Applies {@code symbol.property=value} through the monitor's {@code @DataBoundSetter}. */
    private static void configure(Map<AbstractAsyncNodeMonitorDescriptor<?>, Object> monitors, String setting)
            throws ReflectiveOperationException {
        String[] parts = setting.split("[.=]", 3);
        if (parts.length < 3) {
            throw new IllegalArgumentException("A setting reads symbol.property=value: " + setting);
        }
        String property = Character.toUpperCase(parts[1].charAt(0)) + parts[1].substring(1);
        for (Map.Entry<AbstractAsyncNodeMonitorDescriptor<?>, Object> entry : monitors.entrySet()) {
            Symbol symbol = entry.getKey().getClass().getAnnotation(Symbol.class);
            if (symbol == null || !Arrays.asList(symbol.value()).contains(parts[0])) {
                continue;
            }
            Object monitor = entry.getValue();
            for (Method setter : monitor.getClass().getMethods()) {
                if (setter.isAnnotationPresent(DataBoundSetter.class) && setter.getName().equals("set" + property)) {
                    Class<?> type = setter.getParameterTypes()[0];
                    // Only int and boolean parameters are converted; any other type is handed the
                    // raw String.
                    setter.invoke(monitor, type == int.class ? Integer.valueOf(parts[2])
                            : type == boolean.class ? Boolean.valueOf(parts[2]) : parts[2]);
                    System.out.println("Setting " + parts[0] + "." + parts[1] + " = "
                            + monitor.getClass().getMethod("get" + property).invoke(monitor));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No monitor setting " + setting);
    }

    /** What the Nodes-list cell shows: the text, the tooltip and the monitor's verdicts. */
    private static void printColumn(AbstractAsyncNodeMonitorDescriptor<?> descriptor, Object monitor,
            Computer computer) throws Exception {
        Object data;
        try {
            // Each computer is monitored once, synchronously, while it is printed, whereas Jenkins
            // runs these monitors periodically in the background.
            data = descriptor.monitor(computer);
        } catch (Exception e) {
            data = null;
            System.out.println("  (" + descriptor.getDisplayName() + " failed: " + e + ")");
        }
        StringBuilder cell = new StringBuilder("  " + descriptor.getDisplayName() + ": ");
        if (data == null) {
            System.out.println(cell.append("N/A"));
            return;
        }
        Method label = find(data.getClass(), "getLabel", 0);
        cell.append(label != null ? label.invoke(data) : find(data.getClass(), "getDisplay", 0).invoke(data));
        Method monitorTooltip = find(monitor.getClass(), "getTooltip", 1);
        Method dataTooltip = find(data.getClass(), "getTooltip", 0);
        if (monitorTooltip != null || dataTooltip != null) {
            cell.append("  [tooltip: ").append(monitorTooltip != null ? monitorTooltip.invoke(monitor, data)
                    : dataTooltip.invoke(data)).append(']');
        }
        for (String verdict : List.of("isOutdated", "isHigh", "isLow")) {
            Method check = find(monitor.getClass(), verdict, 1);
            if (check != null) {
                cell.append("  ").append(verdict).append('=').append(check.invoke(monitor, data));
            }
        }
        System.out.println(cell);
    }

    /** A tab: its name, URL and icon, the data its page reads, then each route's answer. */
    private static void printAction(Action action) throws Exception {
        System.out.println("  Tab " + action.getDisplayName() + " (/" + action.getUrlName() + ", icon "
                + action.getIconFileName() + ")");
        List<Method> methods = new ArrayList<>(Arrays.asList(action.getClass().getDeclaredMethods()));
        methods.sort(Comparator.comparing(Method::getName));
        for (Method getter : methods) {
            if (isGetter(getter) && !ACTION_MEMBERS.contains(getter.getName())) {
                System.out.println("    " + getter.getName() + ": " + describe(call(action, getter), "      "));
            }
        }
        for (Method route : methods) {
            if (Modifier.isPublic(route.getModifiers()) && route.getName().startsWith("do")) {
                String name = route.getName().substring(2);
                String url = action.getUrlName() + "/" + name.substring(0, 1).toLowerCase(Locale.ROOT)
                        + name.substring(1);
                System.out.println("    GET " + url + " -> " + request(action, route));
            }
        }
    }

    /** Answers one route as Stapler would: the view it forwards to, or the status, headers and body. */
    private static String request(Action action, Method route) throws Exception {
        StaplerRequest2 req = new StaplerRequest2() {};
        StaplerResponse2 rsp = new StaplerResponse2();
        // Parameters other than the request and response get null, whereas Stapler fills them from
        // the request.
        Object[] args = Arrays.stream(route.getParameterTypes())
                .map(type -> type == StaplerRequest2.class ? req : type == StaplerResponse2.class ? rsp : null)
                .toArray();
        try {
            Object answer = route.invoke(action, args);
            if (answer instanceof HttpResponse response) {
                response.generateResponse(req, rsp, action);
            }
        } catch (InvocationTargetException e) {
            // A route that throws is reported as refused instead of being turned into an HTTP
            // error page.
            return "refused: " + e.getCause();
        }
        if (rsp.getView() != null) {
            return "forwards to view " + rsp.getView();
        }
        return rsp.getStatus() + " " + rsp.getContentType() + " " + rsp.getHeaders() + "\n"
                + rsp.getBody().indent(6).stripTrailing();
    }

    private static Object call(Object target, Method getter) throws IllegalAccessException {
        try {
            return getter.invoke(target);
        } catch (InvocationTargetException e) {
            return "refused: " + e.getCause();
        }
    }

    /** A value, a list of values, or a bean's getters, one a line. */
    private static String describe(Object value, String indent) throws IllegalAccessException {
        if (value instanceof Collection<?> items) {
            StringBuilder list = new StringBuilder(items.size() + " item(s)");
            for (Object item : items) {
                list.append('\n').append(indent).append("- ").append(describe(item, indent + "  "));
            }
            return list.toString();
        }
        if (value == null || value.getClass().getName().startsWith("java.") || value.getClass().isEnum()) {
            return String.valueOf(value);
        }
        StringBuilder bean = new StringBuilder(value.getClass().getSimpleName());
        List<Method> getters = new ArrayList<>(Arrays.asList(value.getClass().getMethods()));
        getters.sort(Comparator.comparing(Method::getName));
        for (Method getter : getters) {
            if (isGetter(getter) && getter.getDeclaringClass() != Object.class) {
                bean.append('\n').append(indent).append(getter.getName()).append(": ")
                        .append(describe(call(value, getter), indent + "  "));
            }
        }
        return bean.toString();
    }

    private static boolean isGetter(Method method) {
        return Modifier.isPublic(method.getModifiers()) && method.getParameterCount() == 0
                && (method.getName().startsWith("get") || method.getName().startsWith("is"));
    }

    private static Method find(Class<?> type, String name, int parameters) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                return method;
            }
        }
        return null;
    }
}
