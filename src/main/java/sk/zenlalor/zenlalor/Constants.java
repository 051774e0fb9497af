/*
 * Holds one app-wide compile-time switch, DEBUG, set to false.
 */
package sk.zenlalor.zenlalor;

public class Constants {
    public final static boolean DEBUG = false;
}
