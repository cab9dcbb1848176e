/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.pelrero.alyliikenne.sonera;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.pelrero.alyliikenne.sonera.permission.C2D_MESSAGE";
  }
}
