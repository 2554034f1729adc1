/*
 * Stand-in for the interface that the data-binding compiler generates (no such compiler runs
 * here). ViewDataBinding's constructor takes one; the app has no binding adapters, so it is empty.
 */
package android.databinding;

public interface DataBindingComponent
{
}
