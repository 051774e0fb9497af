/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package sk.zenlalor.zenlalor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "sk.zenlalor.zenlalor.permission.C2D_MESSAGE";
    }
}
