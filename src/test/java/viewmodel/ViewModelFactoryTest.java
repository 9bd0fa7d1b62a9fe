/*
 * Checks how ViewModelFactory picks among ViewModelInitializer entries. When two are registered
 * for the same class, the later one builds the model and receives the exact CreationExtras passed
 * to create. A class with no initializer raises IllegalArgumentException.
 */
package viewmodel;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import androidx.lifecycle.ViewModel;

import org.junit.Test;

public class ViewModelFactoryTest {
    static class Model extends ViewModel {
    }

    static class Other extends ViewModel {
    }

    @Test
    public void lastMatchingInitializerBuildsFromGivenExtras() {
        Model first = new Model();
        Model last = new Model();
        // A one-element array lets the lambda record the extras it gets, since a lambda can
        // capture only effectively final locals.
        CreationExtras[] seen = new CreationExtras[1];
        ViewModelFactory factory = new ViewModelFactory(
                new ViewModelInitializer<>(Model.class, extras -> first),
                new ViewModelInitializer<>(Model.class, extras -> {
                    seen[0] = extras;
                    return last;
                }));
        CreationExtras extras = new MutableCreationExtras();

        // Both initializers match Model, so getting last (not first) shows that the later
        // registration wins.
        assertSame(last, factory.create(Model.class, extras));
        // assertSame requires the extras to reach the initializer as the same object, not a copy.
        assertSame(extras, seen[0]);
    }

    @Test
    public void unmatchedClassThrows() {
        ViewModelFactory factory = new ViewModelFactory(
                new ViewModelInitializer<>(Model.class, extras -> new Model()));

        assertThrows(IllegalArgumentException.class,
                () -> factory.create(Other.class, CreationExtras.Empty.INSTANCE));
    }
}
