/*
 * Holds a single integer resource identifier constant.
 */
package resources;

public final class ResourceIds {
  public static final int resourceId = 2131296505;
}
