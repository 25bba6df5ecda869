// Stand-in for the platform's class: calls a method of a service registered under its name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.gai.GaiPromptService;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("GaiPromptService", new GaiPromptService());
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // Only the service name is used to find the service here; cloudId and appId appear only in
        // the error message, whereas the platform uses them to route the call.
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalArgumentException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " in " + serviceName);
    }
}
