/*
 * Stand-in of the host platform's runner: loads the extension from the class path the way the
 * platform does (its web part, processes, tool agents, data choosers, scheduled tasks, the
 * user-creation hook and variables setters), one command per run. Before each command the
 * databases and tables that are missing are created; the data already there is kept.
 */
package host;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserCreationHookAdapter;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessStore;

public final class Runner {

    private static final String USAGE = String.join("\n",
            "usage:",
            "  serve",
            "  process start <processDefinitionId> [--package=<packageId>] [name[:Long|:Double|:Boolean]=value ...]",
            "  process show <processId>",
            "  toolagent <class> <processId> <activityId> <arg ...>   (arg: processId | activityId | transaction | <variable>)",
            "  datachooser <class> [key=value ...] [--custom key=value ...]",
            "  task <class> <method> [param ...]",
            "  hook userCreated <login>",
            "  setter <class> <processId> [parameter=]<variable> ...");

    /** Rows asked of a data chooser (its first page). */
    private static final int DATA_CHOOSER_LIMIT = 100;

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException(USAGE);
        }
        HostDatabase.prepare();
        List<String> rest = Arrays.asList(args).subList(1, args.length);
        switch (args[0]) {
            case "serve":
                serve();
                break;
            case "process":
                process(rest);
                break;
            case "toolagent":
                toolAgent(rest);
                break;
            case "datachooser":
                dataChooser(rest);
                break;
            case "task":
                task(rest);
                break;
            case "hook":
                hook(rest);
                break;
            case "setter":
                setter(rest);
                break;
            default:
                throw new IllegalArgumentException(USAGE);
        }
    }

    private static void serve() throws Exception {
        HostServer server = new HostServer();
        server.start();
        System.out.println("serving on http://" + HostSettings.get("http.host") + ":" + server.port() + "/");
        server.join();
    }

    private static void process(List<String> args) {
        if (args.size() >= 2 && args.get(0).equals("start")) {
            String packageId = args.get(1);
            Map<String, Object> variables = new LinkedHashMap<String, Object>();
            for (String arg : args.subList(2, args.size())) {
                if (arg.startsWith("--package=")) {
                    packageId = arg.substring("--package=".length());
                } else {
                    putVariable(variables, arg);
                }
            }
            String[] ids = ProcessStore.startProcess(args.get(1), packageId, variables);
            System.out.println("process  " + ids[0]);
            System.out.println("activity " + ids[1]);
        } else if (args.size() == 2 && args.get(0).equals("show")) {
            Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(args.get(1));
            if (context == null) {
                throw new IllegalArgumentException("No process " + args.get(1));
            }
            System.out.println("variables:");
            for (Map.Entry<String, Object> e : new TreeMap<String, Object>(context).entrySet()) {
                System.out.println("  " + show(e.getKey(), e.getValue()));
            }
            System.out.println("comments:");
            for (String comment : ProcessStore.comments(args.get(1))) {
                System.out.println("  " + comment);
            }
        } else {
            throw new IllegalArgumentException(USAGE);
        }
    }

    /** name=value (a String), or name:Long=1, name:Double=1.5, name:Boolean=true. */
    private static void putVariable(Map<String, Object> variables, String arg) {
        int eq = arg.indexOf('=');
        if (eq <= 0) {
            throw new IllegalArgumentException("Not name=value: " + arg);
        }
        String name = arg.substring(0, eq);
        String value = arg.substring(eq + 1);
        int colon = name.indexOf(':');
        if (colon < 0) {
            variables.put(name, value);
            return;
        }
        String type = name.substring(colon + 1);
        name = name.substring(0, colon);
        switch (type) {
            case "Long":
                variables.put(name, Long.valueOf(value));
                break;
            case "Double":
                variables.put(name, Double.valueOf(value));
                break;
            case "Boolean":
                variables.put(name, Boolean.valueOf(value));
                break;
            case "String":
                variables.put(name, value);
                break;
            default:
                throw new IllegalArgumentException("Type not Long, Double, Boolean or String: " + arg);
        }
    }

    /**
     * Calls the class's public static execute(AppParameter...) as the engine's Java-class tool
     * agent does: one parameter per argument, in order, then commits and writes the values the
     * agent set on variable parameters back into the process context.
     */
    private static void toolAgent(List<String> args) throws Exception {
        if (args.size() < 3) {
            throw new IllegalArgumentException(USAGE);
        }
        Class<?> type = load(args.get(0));
        String processId = args.get(1);
        String activityId = args.get(2);
        List<String> bindings = args.subList(3, args.size());
        Method execute = null;
        for (Method m : type.getMethods()) {
            if (m.getName().equals("execute") && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == bindings.size()
                    && Arrays.stream(m.getParameterTypes()).allMatch(p -> p == AppParameter.class)) {
                execute = m;
            }
        }
        if (execute == null) {
            throw new IllegalArgumentException(type.getName() + " has no public static execute with "
                    + bindings.size() + " AppParameter parameters");
        }
        Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
        if (context == null) {
            throw new IllegalArgumentException("No process " + processId);
        }
        SharkTransaction transaction = Shark.getInstance().createTransaction();
        try {
            AppParameter[] parameters = new AppParameter[bindings.size()];
            Object[] before = new Object[bindings.size()];
            for (int i = 0; i < parameters.length; i++) {
                String binding = bindings.get(i);
                Object value;
                switch (binding) {
                    case "processId":
                        value = processId;
                        break;
                    case "activityId":
                        value = activityId;
                        break;
                    case "transaction":
                    case "trans":
                        value = transaction;
                        break;
                    default:
                        value = context.get(binding);
                }
                parameters[i] = new AppParameter(value);
                before[i] = value;
            }
            try {
                execute.invoke(null, (Object[]) parameters);
            } catch (InvocationTargetException e) {
                throw rethrow(e);
            }
            transaction.commit();

            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (int i = 0; i < parameters.length; i++) {
                String binding = bindings.get(i);
                boolean variable = !Arrays.asList("processId", "activityId", "transaction", "trans").contains(binding);
                if (variable && parameters[i].the_value != before[i]) {
                    out.put(binding, parameters[i].the_value);
                }
            }
            if (!out.isEmpty()) {
                Map<String, Object> current = ServiceFactory.getProcessService().getProcessContext(processId);
                current.putAll(out);
                ServiceFactory.getProcessService().setProcessContext(processId, current);
            }
            System.out.println(type.getSimpleName() + ".execute done");
            for (Map.Entry<String, Object> e : out.entrySet()) {
                System.out.println("  OUT " + show(e.getKey(), e.getValue()));
            }
        } catch (Exception e) {
            transaction.rollback();
            throw e;
        } finally {
            transaction.release();
        }
    }

    /** Prints the first page of rows of getDataChooserResult and getDataChooserResultSize. */
    private static void dataChooser(List<String> args) throws Exception {
        if (args.isEmpty()) {
            throw new IllegalArgumentException(USAGE);
        }
        DataChooser chooser = (DataChooser) load(args.get(0)).getDeclaredConstructor().newInstance();
        Map<String, String> criteria = new HashMap<String, String>();
        Map<String, String> customKeys = new HashMap<String, String>();
        Map<String, String> target = criteria;
        for (String arg : args.subList(1, args.size())) {
            if (arg.equals("--custom")) {
                target = customKeys;
                continue;
            }
            int eq = arg.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Not key=value: " + arg);
            }
            target.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        List<Map<String, String>> rows = chooser.getDataChooserResult(0, DATA_CHOOSER_LIMIT, null, null, criteria, customKeys);
        int size = chooser.getDataChooserResultSize(criteria, customKeys);
        System.out.println("rows: " + (rows == null ? 0 : rows.size()));
        if (rows != null) {
            for (Map<String, String> row : rows) {
                System.out.println("  " + new TreeMap<String, String>(row));
            }
        }
        System.out.println("size: " + size);
    }

    /** An @AdvancedTask method on a new instance (String parameters), or a public static no-argument method. */
    private static void task(List<String> args) throws Exception {
        if (args.size() < 2) {
            throw new IllegalArgumentException(USAGE);
        }
        Class<?> type = load(args.get(0));
        String name = args.get(1);
        Object[] params = args.subList(2, args.size()).toArray();
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != params.length) {
                continue;
            }
            if (m.isAnnotationPresent(AdvancedTask.class)
                    && Arrays.stream(m.getParameterTypes()).allMatch(p -> p == String.class)) {
                invoke(m, type.getDeclaredConstructor().newInstance(), params);
            } else if (Modifier.isStatic(m.getModifiers()) && params.length == 0) {
                invoke(m, null, params);
            } else {
                continue;
            }
            System.out.println(type.getSimpleName() + "." + name + " done");
            return;
        }
        throw new IllegalArgumentException(type.getName() + " has no @AdvancedTask method " + name + " with "
                + params.length + " String parameters, nor a public static no-argument " + name);
    }

    /** Calls userCreated(user) of each @Hook user-creation hook on the class path. */
    private static void hook(List<String> args) throws Exception {
        if (args.size() != 2 || !args.get(0).equals("userCreated")) {
            throw new IllegalArgumentException(USAGE);
        }
        User user = ServiceFactory.getUserService().getUser(args.get(1));
        if (user == null) {
            throw new IllegalArgumentException("No user " + args.get(1));
        }
        for (Class<?> type : hookClasses()) {
            if (UserCreationHookAdapter.class.isAssignableFrom(type)) {
                ((UserCreationHookAdapter) type.getDeclaredConstructor().newInstance()).userCreated(user);
                System.out.println(type.getName() + ".userCreated(" + user.getUserName() + ") called");
            }
        }
    }

    /** Calls the variables setter with the process's context and stores the map it returns. */
    private static void setter(List<String> args) throws Exception {
        if (args.size() < 2) {
            throw new IllegalArgumentException(USAGE);
        }
        VariablesSetter setter = (VariablesSetter) load(args.get(0)).getDeclaredConstructor().newInstance();
        String processId = args.get(1);
        Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
        if (context == null) {
            throw new IllegalArgumentException("No process " + processId);
        }
        Map<String, Object> before = new HashMap<String, Object>(context);
        List<CustomParameter> parameters = new ArrayList<CustomParameter>();
        for (String arg : args.subList(2, args.size())) {
            String variable = arg.substring(arg.indexOf('=') + 1);
            Object value = context.get(variable);
            parameters.add(new CustomParameter(variable, value == null ? null : value.toString()));
        }
        Map<String, Object> result = setter.set(new AcceptanceActivityForm(context),
                parameters.toArray(new CustomParameter[0]));
        ServiceFactory.getProcessService().setProcessContext(processId, result);
        System.out.println(setter.getClass().getSimpleName() + ".set done");
        for (Map.Entry<String, Object> e : new TreeMap<String, Object>(result).entrySet()) {
            if (!before.containsKey(e.getKey()) || !Objects.equals(before.get(e.getKey()), e.getValue())) {
                System.out.println("  " + show(e.getKey(), e.getValue()));
            }
        }
    }

    /** The classes annotated @Hook in the class-path directories (the extension's classes). */
    private static List<Class<?>> hookClasses() throws Exception {
        List<Class<?>> hooks = new ArrayList<Class<?>>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL root : Collections.list(loader.getResources(""))) {
            if (!root.getProtocol().equals("file")) {
                continue;
            }
            Path dir = Paths.get(root.toURI());
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dir)) {
                files = walk.filter(p -> p.toString().endsWith(".class")).sorted().collect(Collectors.toList());
            }
            for (Path file : files) {
                String relative = dir.relativize(file).toString();
                String name = relative.substring(0, relative.length() - ".class".length()).replace(File.separatorChar, '.');
                try {
                    Class<?> type = Class.forName(name, false, loader);
                    if (type.isAnnotationPresent(Hook.class)) {
                        hooks.add(type);
                    }
                } catch (LinkageError | ClassNotFoundException e) {
                    // a class that cannot be loaded here is no hook the platform could call either
                }
            }
        }
        return hooks;
    }

    private static Class<?> load(String className) throws ClassNotFoundException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }

    private static void invoke(Method method, Object target, Object[] params) throws Exception {
        try {
            method.invoke(target, params);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
    }

    private static Exception rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return (Exception) cause;
    }

    private static String show(String name, Object value) {
        return name + " = " + value + (value == null || value instanceof String ? "" : " (" + value.getClass().getSimpleName() + ")");
    }
}
