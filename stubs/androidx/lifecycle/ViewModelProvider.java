// Stand-in for androidx.lifecycle.ViewModelProvider: the served Factory takes androidx's own CreationExtras, whose map Java can't reach, so viewmodel.ViewModelFactory can't override it; this Factory takes viewmodel.CreationExtras.
package androidx.lifecycle;

import viewmodel.CreationExtras;

public class ViewModelProvider {

    /**
     * androidx's Factory also has a one-argument create, and both of its methods have default
     * bodies. Here the one create is abstract.
     */
    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras);
    }
}
