// Stand-in for androidx.lifecycle.ViewModel, the base class of view models (see ViewModelProvider).
package androidx.lifecycle;

/**
 * Empty here, unlike androidx's ViewModel, which has onCleared().
 */
public abstract class ViewModel {
}
