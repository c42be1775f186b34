package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.macc.cad.mservice.StartCostAccountService;

/**
 * Stand-in for the host platform's service dispatch to other apps: calls, by method name, the stand-in
 * of the app's service that is held in {@code stubs/}.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("macc.cad.StartCostAccountService", new StartCostAccountService());
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = SERVICES.get(cloudId + "." + appId + "." + serviceName);
        if (service != null) {
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    try {
                        return method.invoke(service, params);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no service " + cloudId + "." + appId + "." + serviceName + "." + methodName);
    }
}
