package beldetia.marvin.services;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Describes a service the Calculator command line can call: its name and alias, a description,
 * its arguments in call order, and the Java method that serves it.
 */
public class ServiceDescriptor {

    private String name;
    private String alias;
    private String description;
    private List<ServiceArgument> arguments;
    private String className;
    private String methodName;
    private ServiceHandler serviceHandler = new ServiceHandler();

    public ServiceDescriptor(String name, String alias, String description,
            List<ServiceArgument> arguments, String className, String methodName) {
        this.name = name;
        this.alias = alias;
        this.description = description;
        this.arguments = arguments;
        this.className = className;
        this.methodName = methodName;
    }

    public String getName() {
        return name;
    }

    /**
     * The alias, or null if there is none.
     */
    public String getAlias() {
        return alias;
    }

    public String getDescription() {
        return (description != null) ? description : name;
    }

    public ServiceArgument getArgument(int i) {
        return arguments.get(i);
    }

    public List<ServiceArgument> getArguments() {
        return arguments;
    }

    public int getArgumentCount() {
        return arguments.size();
    }

    /**
     * True when the class of the service and its method are there.
     */
    public boolean isAvailable() {
        try {
            return findMethod() != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public ServiceHandler getServiceHandler() {
        return serviceHandler;
    }

    /**
     * The public method of the service class with the service's method name whose parameters take
     * the arguments' types, or null.
     */
    private Method findMethod() throws ClassNotFoundException {
        Class<?> c = Class.forName(className);
        for (Method m : c.getMethods()) {
            if (m.getName().equals(methodName) && takesArguments(m.getParameterTypes())) {
                return m;
            }
        }
        return null;
    }

    private boolean takesArguments(Class<?>[] parameterTypes) {
        if (parameterTypes.length != arguments.size()) {
            return false;
        }
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> type = MethodType.methodType(parameterTypes[i]).wrap().returnType();
            if (!type.isAssignableFrom(arguments.get(i).getType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls services: the method of a service is called with the argument values, on a new
     * instance of its class unless the method is static.
     */
    public static class ServiceHandler {

        public Object callService(ServiceDescriptor sd, Object[] args) throws ServiceException {
            try {
                Method m = sd.findMethod();
                if (m == null) {
                    throw new ServiceException("Service method not found: " + sd.className + "." + sd.methodName);
                }
                Object target = Modifier.isStatic(m.getModifiers()) ? null
                        : m.getDeclaringClass().getDeclaredConstructor().newInstance();
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw new ServiceException(sd.getName() + ": " + e.getCause(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new ServiceException(sd.getName() + ": " + e, e);
            } catch (IllegalArgumentException e) {
                throw new ServiceException(sd.getName() + ": " + e.getMessage(), e);
            }
        }
    }
}
