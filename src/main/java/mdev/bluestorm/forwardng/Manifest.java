/*
 * Gives the package's C2D_MESSAGE permission name as a constant.
 */
package mdev.bluestorm.forwardng;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "mdev.bluestorm.forwardng.permission.C2D_MESSAGE";
    }
}
