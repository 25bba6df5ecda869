/*
 * Text checks shared by the module: blank and empty checks of texts and of values, and the turn
 * of a camel-case key into the underscore name of an entity field.
 */
package kd.odc.tf.business.infra.util;

public class HRStringUtils {

    /**
     * 判断对象是否为空白：null，或其文本去掉首尾空白后为空
     */
    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 驼峰转下划线，如 minSize 转为 min_size
     */
    public static String camelToUnderline(String str) {
        StringBuilder result = new StringBuilder(str.length() + 8);
        for (char c : str.toCharArray()) {
            if (Character.isUpperCase(c)) {
                result.append('_').append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
