/*
 * Passes a call to a named business service in a given cloud and app and returns its result cast
 * to whatever type the caller expects.
 */
package kd.odc.tf.business.infra.util;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {
    public HRMServiceHelper() {
    }

    /**
     * The cast is unchecked, so a wrong expected type fails only when the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
    }
}
