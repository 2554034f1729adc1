/*
 * Stand-in for the class that the data-binding compiler generates (no such compiler runs here).
 * ViewDataBinding's static initialiser reads TARGET_MIN_SDK; the app builds its one binding,
 * DashboardItemBinding, by hand, so no mapping from layouts to bindings is needed.
 */
package android.databinding;

class DataBinderMapper
{
	static final int TARGET_MIN_SDK = 21;
}
