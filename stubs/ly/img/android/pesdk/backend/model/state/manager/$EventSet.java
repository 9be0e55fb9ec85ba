// Stand-in for the host SDK's runtime class $EventSet, which every generated accessor extends:
// only the members that the generated code calls.
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class $EventSet {
  /** The names of the events that have already happened; the host fills it. */
  public final Set<String> initStates = new HashSet<>();

  private final List<Object> objects = new ArrayList<>();
  private final Map<Class<?>, Object> stateModels = new HashMap<>();

  public synchronized void add(Object object) {
    objects.add(object);
  }

  public abstract String[] getSyncronEventNames();

  public abstract String[] getMainThreadEventNames();

  /** One instance per state class, made on first use and kept. */
  public synchronized <T> T getStateModel(Class<T> stateClass) {
    Object model = stateModels.get(stateClass);
    if (model == null) {
      try {
        model = stateClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create " + stateClass, e);
      }
      stateModels.put(stateClass, model);
    }
    return stateClass.cast(model);
  }
}
