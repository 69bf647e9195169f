/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package sc.yoahpo;

public final class Manifest {
    public final static class  permission{
        public final static String C2D_MESSAGE = "sc.yoahpo.permission.C2D_MESSAGE";
    }
}
