/*
 * Checks, with Robolectric's ShadowTrace, that ComponentTracer wraps the factory of a named
 * component so that its creation runs inside a trace section with that name, and that the section
 * is closed afterwards. The test also checks that an unnamed component passes through as the same
 * object.
 */
package tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class ComponentTracerTest {

    @Test
    public void tracesNamedComponentsOnly() {
        List<String> sections = new ArrayList<>();
        Component<String> named = Component.builder(String.class).name("greeting")
                .factory(container -> {
                    // Records the sections that are open while the factory runs, the only time the
                    // section named greeting should be open.
                    sections.addAll(ShadowTrace.getCurrentSections());
                    return "hello";
                }).build();
        Component<String> unnamed = Component.of("plain", String.class);

        List<Component<?>> result =
                new ComponentTracer().processRegistrar(() -> List.of(named, unnamed));

        // create(null) runs the wrapped factory; this factory lambda never uses its container
        // argument, so null is enough.
        assertEquals("hello", result.get(0).getFactory().create(null));
        assertEquals(List.of("greeting"), sections);
        // Once creation returns, the wrapper must have ended its section, leaving none open.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        // assertSame proves that the unnamed component was not rewrapped.
        assertSame(unnamed, result.get(1));
    }
}
