/*
 * Stand-in of the host's JNDI context: a flat name space shared by the whole JVM.
 */
package host.jndi;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import host.HostSettings;

/**
 * Keeps one name-to-object map shared by every instance in the JVM, so a name bound through one
 * context is found through any other. An unbound name is resolved from the host setting "jndi."
 * plus the name without any java:comp/env/ prefix. The data source built from that setting is
 * cached under the full name. A name with no setting throws NameNotFoundException. Listing,
 * renaming and subcontexts throw OperationNotSupportedException.
 */
class HostContext implements Context {

    private static final String ENV = "java:comp/env/";
    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<>();

    private final Hashtable<Object, Object> environment = new Hashtable<>();

    HostContext(Hashtable<?, ?> env) {
        if (env != null) {
            environment.putAll(env);
        }
    }

    @Override
    public Object lookup(String name) throws NamingException {
        Object bound = BINDINGS.get(name);
        if (bound != null) {
            return bound;
        }
        String shortName = name.startsWith(ENV) ? name.substring(ENV.length()) : name;
        String url = HostSettings.get("jndi." + shortName);
        if (url == null) {
            throw new NameNotFoundException(name);
        }
        boolean upperCaseNames = Boolean.parseBoolean(HostSettings.get("jndi." + shortName + ".upperCaseNames"));
        return BINDINGS.computeIfAbsent(name, n -> new HostDataSource(url, upperCaseNames));
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    @Override
    public void bind(String name, Object obj) {
        BINDINGS.put(name, obj);
    }

    @Override
    public void bind(Name name, Object obj) {
        bind(name.toString(), obj);
    }

    @Override
    public void rebind(String name, Object obj) {
        BINDINGS.put(name, obj);
    }

    @Override
    public void rebind(Name name, Object obj) {
        rebind(name.toString(), obj);
    }

    @Override
    public void unbind(String name) {
        BINDINGS.remove(name);
    }

    @Override
    public void unbind(Name name) {
        unbind(name.toString());
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    @Override
    public NameParser getNameParser(String name) {
        return CompositeName::new;
    }

    @Override
    public NameParser getNameParser(Name name) {
        return CompositeName::new;
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        return ((Name) prefix.clone()).addAll(name);
    }

    @Override
    public String composeName(String name, String prefix) {
        return prefix + "/" + name;
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) {
        return environment.put(propName, propVal);
    }

    @Override
    public Object removeFromEnvironment(String propName) {
        return environment.remove(propName);
    }

    @Override
    public Hashtable<?, ?> getEnvironment() {
        return environment;
    }

    @Override
    public void close() {
    }

    @Override
    public String getNameInNamespace() {
        return "";
    }
}
