/*
 * Holds permission name strings, each formed from the application id followed by a permission
 * suffix.
 */
package com.norlarex;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.norlarex.xiongmao.app.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.norlarex.xiongmao.app.permission.MAPS_RECEIVE";
  }
}
