package eu.syderio.general;

/**
 * Both methods have empty bodies, so callers still evaluate their arguments but nothing is logged.
 */
public class L {

    /**
     * Debug log; does nothing in this build
     * @param kls = class to be logged
     * @param msgPattern = message pattern
     * @param args = Arguments of variables
     */
    public static void log (Class kls, String msgPattern, Object... args) {
    }

    /**
     * Warning log; does nothing in this build
     * @param kls = class to be logged
     * @param msgPattern = message pattern
     * @param args = Arguments of variables
     */
    public static void logw (Class kls, String msgPattern, Object... args) {
    }
}
