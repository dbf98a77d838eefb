/*
 * Holds the full name string of the package's C2D_MESSAGE permission.
 */
package net.renlelia.iptool;

public final class Manifest {


    public static final class permission {
        public static final String C2D_MESSAGE=
                "net.renlelia.iptool.permission.C2D_MESSAGE";
    }
}
