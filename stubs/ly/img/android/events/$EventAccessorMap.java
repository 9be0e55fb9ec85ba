// Stand-in for the host SDK core module's $EventAccessorMap, the map that every other module's
// generated map shares.
package ly.img.android.events;

import java.util.HashMap;

public final class $EventAccessorMap {
  public static final HashMap<Class<?>, Class<?>> classAccessorsMap = new HashMap<>();
}
