/*
 * Provides null-tolerant checks for equality, emptiness and presence that treat platform values by
 * meaning rather than by identity. Strings are compared after trimming, data packages by their
 * "id" field, and multilingual values by their text form, so the same record or text loaded twice
 * counts as equal or empty.
 */
package kd.odc.tf.business.infra.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Description: Object基工具类
 * <ul>
 *     <li>判断对象是否空 {{@link #isEmpty(Object)}}</li>
 *     <li>判断对象是否相等 {{@link #equals(Object, Object)}}</li>
 *     <li>判断对象是否都不为空 {{@link #allNotNull(Object...)} }}</li>
 * </ul>
 * <p>
 */
public class HRObjectUtils {
    private static final Log logger = LogFactory.getLog(HRObjectUtils.class);

    /**
     * 判断类型相等
     *
     * @param obj1 obj1
     * @param obj2 obj2
     * @return boolean
     */
    public static boolean equals(Object obj1, Object obj2) {
        // Identity check first, so two nulls are equal and one null with one value is not.
        if (obj1 == obj2)
            return true;
        if (obj1 == null || obj2 == null)
            return false;
        if ((obj1 instanceof String) && (obj2 instanceof String))
            return ((String) obj1).trim().equals(((String) obj2).trim());
        if ((obj1 instanceof DynamicObject) && (obj2 instanceof DynamicObject))
            return ((DynamicObject) obj1).getLong("id") == ((DynamicObject) obj2).getLong("id");
        if ((obj1 instanceof OrmLocaleValue) && (obj2 instanceof OrmLocaleValue)) {
            // Compares the text forms after trimming, and treats a null text and a blank text as
            // equal, so a value with no text matches one holding only spaces.
            if ((obj1.toString() != null) && (obj2.toString() != null))
                return obj1.toString().trim().equals(obj2.toString().trim());
            if ((obj1.toString() == null) && (obj2.toString() == null))
                return true;
            if ((obj1.toString() == null && "".equals(obj2.toString().trim()))
                    || (obj2.toString() == null && "".equals(obj1.toString().trim())))
                return true;
            return false;
        }

        // All other types use their own equals method.
        return obj1.equals(obj2);
    }


    /**
     * 判断字节数组相等
     *
     * @param val1 val1
     * @param val2 val2
     * @return boolean
     */
    public static boolean equals(byte[] val1, byte[] val2) {
        // Neither array may be null, because length is read at once; arrays of different lengths
        // return false before any element is compared.
        if (val1.length != val2.length) {
            return false;
        }
        for (int i = 0; i < val1.length; i++) {
            if (val1[i] != val2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断字符数组相等
     *
     * @param val1 val1
     * @param val2 val2
     * @return boolean
     */
    public static boolean equals(char[] val1, char[] val2) {
        // Same rule as the byte version: element-by-element comparison after an equal-length
        // check, with null arrays not allowed.
        if (val1.length != val2.length) {
            return false;
        }
        for (int i = 0; i < val1.length; i++) {
            if (val1[i] != val2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断空对象
     *
     * @param obj obj
     * @return boolean
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof DynamicObject) {
            // A package counts as empty when its "id" is 0, which is how a package that was never
            // saved looks.
            return ((DynamicObject) obj).getLong("id") == 0L;
        }

        if (obj instanceof String) {
            // A string of only whitespace counts as empty.
            return obj.toString().trim().equals("");
        }

        if (obj instanceof OrmLocaleValue) {
            if (obj.toString() == null) {
                return true;
            }
            return obj.toString().trim().equals("");
        }

        // Every other non-null type, including numbers and collections, is never empty here.
        return false;
    }


    public static boolean allNotNull(Object... values) {
        // A null varargs array returns false, while calling with no arguments at all returns true
        // because there is nothing to check.
        if (values == null) {
            return false;
        }
        for (Object val : values) {
            if (val == null) {
                return false;
            }
        }
        return true;
    }
}
