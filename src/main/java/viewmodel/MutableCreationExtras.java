/*
 * Provides creation extras that can be changed after creation, starting either empty or from
 * another extras object's entries.
 */
package viewmodel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableCreationExtras extends CreationExtras {
    public MutableCreationExtras() {
        // Passes mask 1, so this starts from Empty.INSTANCE and adds no entries.
        this(null, 1, null);
    }

    public MutableCreationExtras(CreationExtras creationExtras) {
        super();
        Intrinsics.checkNotNullParameter(creationExtras, "initialExtras");
        // Adds the initial extras' entries with putAll, so later set calls go to this object's
        // map.
        this.getMap().putAll(creationExtras.getMap());
    }

    // Bit 0 of the mask selects the empty extras instead of the given ones.
    public MutableCreationExtras(CreationExtras creationExtras, int defaultsMask, DefaultConstructorMarker marker) {
        this((defaultsMask & 1) != 0 ? Empty.INSTANCE : creationExtras);
    }

    /**
     * Map.put semantics apply, so setting the same key again replaces its earlier value.
     */
    public final <T> void set(Key<T> key, T value) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.getMap().put(key, value);
    }
}
