/*
 * Checks that a MutableCreationExtras built from another one starts with its entries, and that
 * setting a key on the copy changes neither the copy's other keys nor the source.
 */
package viewmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MutableCreationExtrasTest {

    @Test
    public void copiesInitialExtrasAndReplacesValue() {
        // Each anonymous subclass makes a separate key object, giving two keys of the same value
        // type.
        CreationExtras.Key<String> a = new CreationExtras.Key<>() { };
        CreationExtras.Key<String> b = new CreationExtras.Key<>() { };
        MutableCreationExtras initial = new MutableCreationExtras();
        initial.set(a, "a1");
        initial.set(b, "b1");

        MutableCreationExtras extras = new MutableCreationExtras(initial);
        extras.set(a, "a2");

        assertEquals("a2", extras.getMap().get(a));
        assertEquals("b1", extras.getMap().get(b));
        // The source still holds a1, so the copy writes to its own map and does not share the
        // source's.
        assertEquals("a1", initial.getMap().get(a));
    }
}
