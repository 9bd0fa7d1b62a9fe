/*
 * Wraps each named component from a registrar so that building its instance runs inside a trace
 * section. Unnamed components pass through unchanged, and the order of components is kept.
 */
package tracing;

import com.google.firebase.components.ComponentRegistrar;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class ComponentTracer implements ComponentRegistrarProcessor {

  @Override
  public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
    List<Component<?>> result = new ArrayList<>();
    for (Component<?> c : registrar.getComponents()) {
      String name = c.getName();
      if (name != null) {
        // The original is captured before c is reassigned, so the wrapper calls the original
        // factory instead of itself.
        Component<?> original = c;
        // The raw cast lets withFactory take a lambda that returns Object.
        c =
            ((Component) c).withFactory(
                container -> traceComponent(name, original, container));
      }

      result.add(c);
    }

    return result;
  }

  private static Object traceComponent(
      String name, Component<?> c, ComponentContainer container) {
    // Because end runs in finally, the section is closed even when the factory throws, so begin
    // and end calls stay paired.
    try {
      TraceSection.begin(name);
      return c.getFactory().create(container);
    } finally {
      TraceSection.end();
    }
  }
}
