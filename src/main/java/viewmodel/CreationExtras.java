/*
 * Base for a store of typed extras kept in insertion order. Key only tags the type of a value, and
 * Empty is a shared instance that starts with no entries.
 */
package viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values handed to a view model's initializer, looked up by key.
 */
public abstract class CreationExtras {
    /**
     * LinkedHashMap keeps keys in the order they were first put.
     */
    private final Map<Key<?>, Object> map = new LinkedHashMap<>();

    /**
     * The mutable map of key to value; MutableCreationExtras fills it.
     */
    public final Map<Key<?>, Object> getMap() {
        // Returns the live map, not a copy, so a change made through it is seen by every holder of
        // this object.
        return map;
    }

    /**
     * Identifies one extra; T is the type of its value.
     */
    public interface Key<T> {
    }

    /**
     * Extras with no entries.
     */
    public static final class Empty extends CreationExtras {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }
    }
}
