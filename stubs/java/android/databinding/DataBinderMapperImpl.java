/*
 * The generated mapper receives the layout id, while this stub matches only the root's tag and
 * reaches the binding class's static bind through reflection.
 */
package android.databinding;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the mapper that the data binding compiler generates for the app, which no
 * registry serves: it maps the root tag of each bound layout ("layout/NAME_0", which the layout
 * XML carries) to the app's binding class, and creates the binding through that class's static
 * bind(View, DataBindingComponent). The classes are named, not referenced, so the runtime
 * compiles without the app.
 */
class DataBinderMapperImpl {

    private static final String[][] BINDINGS = {
            {"layout/port_forwarding_create_fragment_0",
                    "com.server.auditor.ssh.client.portforwarding.PortForwardingCreateFragmentBinding"},
    };

    /**
     * Returns the binding for the inflated root of a bound layout, or null when the layout has no
     * binding class.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View root) {
        Object tag = root.getTag();
        if (tag == null) {
            throw new IllegalArgumentException("The root of a bound layout carries a layout/NAME_0 tag; this one has none");
        }
        for (String[] binding : BINDINGS) {
            if (binding[0].equals(tag)) {
                return bind(binding[1], bindingComponent, root);
            }
        }
        return null;
    }

    private static ViewDataBinding bind(String className, DataBindingComponent bindingComponent, View root) {
        try {
            Method bind = Class.forName(className).getMethod("bind", View.class, DataBindingComponent.class);
            return (ViewDataBinding) bind.invoke(null, root, bindingComponent);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot bind " + className, e);
        }
    }
}
