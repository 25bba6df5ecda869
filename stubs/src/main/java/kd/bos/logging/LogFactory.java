// Stand-in for the platform's class: gives slf4j logs by class or name.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(LoggerFactory.getLogger(type));
    }

    public static Log getLog(String name) {
        return new Log(LoggerFactory.getLogger(name));
    }
}
