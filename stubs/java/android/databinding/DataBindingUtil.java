/*
 * Unlike the library, which binds several added roots of a merge layout together, this stub throws
 * for more than one root and always passes a null component.
 */
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small replacement for the data binding runtime's DataBindingUtil, which no registry serves:
 * inflates a bound layout and returns its binding.
 */
public class DataBindingUtil {

    private static final DataBinderMapperImpl MAPPER = new DataBinderMapperImpl();

    private DataBindingUtil() {
    }

    /**
     * Inflates the layout and binds it. With attachToParent the layout's root is the view added
     * to the parent last. Returns null when the layout is not a bound layout.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent) {
        int startChildren = attachToParent && parent != null ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent && parent != null) {
            if (parent.getChildCount() != startChildren + 1) {
                throw new UnsupportedOperationException("A bound layout must have a single root view");
            }
            view = parent.getChildAt(startChildren);
        }
        ViewDataBinding existing = ViewDataBinding.getBinding(view);
        if (existing != null) {
            return (T) existing;
        }
        // No default binding component is set in this app.
        return (T) MAPPER.getDataBinder(null, view);
    }
}
