// Stand-in for the platform's class: a text for each language; toString gives the current language's text.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static final String CURRENT_LANG = "zh_CN";

    @Override
    public String toString() {
        return get(CURRENT_LANG);
    }
}
