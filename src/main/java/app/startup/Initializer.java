package app.startup;

import android.content.Context;

import java.util.List;

/**
 * A component that {@link StartupManager} creates at start, after the components it depends on.
 */
public interface Initializer<T> {

  /** Creates the component with the application context. */
  T create(Context context);

  /** The initializers that must be created before this one; empty when there are none. */
  List<Class<? extends Initializer<?>>> dependencies();
}
