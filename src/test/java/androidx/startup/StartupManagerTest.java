/*
 * Robolectric tests for StartupManager's metadata discovery. Small Initializer classes record
 * their creation in a shared static list, so a test can see the order in which they were built.
 * Store has no dependencies, Sync needs Store, and Ping and Pong need each other to form a cycle.
 * One test checks dependency order and single creation, the other that a cycle or an unknown class
 * name ends in StartupException.
 */
package androidx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupManagerTest {

    /**
     * This list is static, so it outlives a single test, and the first test clears it before use.
     */
    static final List<String> created = new ArrayList<>();

    public static class Store implements Initializer<String> {
        @Override public String create(Context context) { created.add("store"); return "store"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.emptyList(); }
    }

    public static class Sync implements Initializer<String> {
        @Override public String create(Context context) { created.add("sync"); return "sync"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.<Class<? extends Initializer<?>>>singletonList(Store.class);
        }
    }

    public static class Ping implements Initializer<String> {
        @Override public String create(Context context) { return "ping"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.<Class<? extends Initializer<?>>>singletonList(Pong.class);
        }
    }

    public static class Pong implements Initializer<String> {
        @Override public String create(Context context) { return "pong"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.<Class<? extends Initializer<?>>>singletonList(Ping.class);
        }
    }

    /**
     * Builds manifest-style metadata in which each class name maps to "androidx.startup". The
     * extra unrelated entry has to be passed over, or discovery would fail on it as an unknown
     * class.
     */
    static Bundle naming(String... classes) {
        Bundle metadata = new Bundle();
        for (String c : classes) metadata.putString(c, "androidx.startup");
        metadata.putString("other.meta", "something else");
        return metadata;
    }

    @Test
    public void dependenciesAreCreatedFirstAndEachOnce() {
        created.clear();
        StartupManager manager = new StartupManager(RuntimeEnvironment.getApplication());
        // Sync is listed before Store, yet the expected order is store then sync. Store is named
        // twice, directly and as Sync's dependency, but it is created once.
        manager.discoverInitializers(naming(Sync.class.getName(), Store.class.getName()));
        assertEquals(Arrays.asList("store", "sync"), created);
        // initialized maps each class to the value its create returned.
        assertEquals("sync", manager.initialized.get(Sync.class));
    }

    @Test
    public void aCycleOrAMissingClassIsAStartupException() {
        Context context = RuntimeEnvironment.getApplication();
        for (Bundle metadata : Arrays.asList(naming(Ping.class.getName()), naming("com.example.Missing"))) {
            try {
                new StartupManager(context).discoverInitializers(metadata);
                fail("expected a StartupException");
            } catch (StartupException expected) {
            }
        }
    }
}
