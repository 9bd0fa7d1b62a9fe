/*
 * Builds view models from a fixed list of initializers, matching each one on the exact requested
 * class.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

public final class ViewModelFactory implements ViewModelProvider.Factory {
    private final ViewModelInitializer<?>[] initializers;

    public ViewModelFactory(ViewModelInitializer<?>... initializers) {
        super();
        Intrinsics.checkNotNullParameter(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> clazz, CreationExtras creationExtras) {
        Intrinsics.checkNotNullParameter(clazz, "modelClass");
        Intrinsics.checkNotNullParameter(creationExtras, "extras");
        ViewModel result = null;
        int count = initializers.length;
        int index = 0;
        // the last initializer registered for the class wins
        while (index < count) {
            ViewModelInitializer viewModelInitializer = initializers[index];
            if (Intrinsics.areEqual(viewModelInitializer.getClazz(), clazz)) {
                Object viewModel = viewModelInitializer.getInitializer().invoke(creationExtras);
                if (viewModel instanceof ViewModel) {
                    result = (ViewModel) viewModel;
                } else
                    result = null;
            }
            ++index;
        }
        if (result == null) {
            // Thrown both when no initializer has the class and when the chosen one returned no
            // ViewModel.
            throw new IllegalArgumentException("No initializer set for given class " + clazz.getName());
        }
        return (T) result;
    }
}
