/*
 * Finds initializer classes named in a metadata bundle and runs each one once, dependencies first.
 * discoverInitializers collects matching classes into the shared discovered set, then calls
 * initialize on each. initialize recurses through dependencies() and stores every create result in
 * the initialized map, so later requests reuse the stored object. A single initializing set is
 * passed down each chain of calls to detect cycles.
 */
package androidx.startup;

import android.content.Context;
import android.os.Bundle;

import com.laapkrebrand.tv.R;

import androidx.tracing.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Initialization manager for {@link Initializer}s.
 */
public final class StartupManager {

  public static final Object lock = new Object();
  /**
   * Set under lock with a second null check in getInstance, so concurrent first calls build only
   * one manager.
   */
  public static volatile StartupManager instance;
  public final Context appContext;

  public final HashSet discovered;
  /**
   * Keys are initializer classes and values are their create results; a key present here is never
   * constructed again.
   */
  public final HashMap initialized;

  public StartupManager(Context context) {
    appContext = context.getApplicationContext();
    discovered = new HashSet<>();
    initialized = new HashMap<>();
  }

  public static StartupManager getInstance(Context context) {
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new StartupManager(context);
        }
      }
    }
    return instance;
  }

  public final void discoverInitializers(Bundle metadata) {
    String startup = appContext.getString(R.string.androidx_startup);
    if (metadata != null) {
      try {
        Set<Class<?>> initializing = new HashSet<>();
        for (String key : metadata.keySet()) {
          String value = metadata.getString(key, null);
          // An entry counts only when its value equals the androidx_startup resource string. A
          // matching key that names no loadable class ends discovery with a StartupException.
          if (startup.equals(value)) {
            Class<?> clazz = Class.forName(key);
            if (Initializer.class.isAssignableFrom(clazz)) {
              @SuppressWarnings("unchecked")
              Class<? extends Initializer> component = (Class<? extends Initializer>) clazz;
              discovered.add(component);
            }
          }
        }

        // Runs only after every key is scanned, and all roots share one initializing set.
        for (Class component : (HashSet<Class>) discovered) {
          initialize(component, initializing);
        }
      } catch (ClassNotFoundException exception) {
        throw new StartupException(exception);
      }
    }
  }

  public final <T> T initialize(Class<? extends Initializer<?>> component,
                                Set<Class<?>> initializing) {
    boolean tracing = Trace.isEnabled();
    Object result;
    try {
      if (tracing) {
        Trace.beginSection(component.getSimpleName());
      }
      // If this component is being initialized in the call stack, it indicates cyclic dependency.
      if (initializing.contains(component)) {
        String message = String.format("Cannot initialize %s. Cycle detected.", component.getName());
        throw new IllegalStateException(message);
      }
      if (!initialized.containsKey(component)) {
        initializing.add(component);
        try {
          Object instance = component.getDeclaredConstructor().newInstance();
          Initializer<?> initializer = (Initializer<?>) instance;
          List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
          if (!dependencies.isEmpty()) {
            for (Class<? extends Initializer<?>> clazz : dependencies) {
              if (!initialized.containsKey(clazz)) {
                initialize(clazz, initializing);
              }
            }
          }
          result = initializer.create(appContext);
          // Removed only after create succeeds, so a class is never in both collections once its
          // call returns.
          initializing.remove(component);
          initialized.put(component, result);
        } catch (Throwable throwable) {
          // This also wraps errors from nested dependency calls, including a dependency's cycle
          // exception.
          throw new StartupException(throwable);
        }
      } else {
        result = initialized.get(component);
      }
    } finally {
      Trace.endSection();
    }
    return (T) result;
  }
}
