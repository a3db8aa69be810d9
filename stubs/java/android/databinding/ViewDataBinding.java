package android.databinding;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Small replacement for the data binding runtime's ViewDataBinding, which no registry serves. It
 * does the work that the generated binding classes rely on:
 * <ul>
 * <li>mapBindings walks the inflated views and fills the bindings array: the root tagged
 * "layout/NAME_0" goes to slot 0, a view tagged "binding_N" to slot N, and an untagged view whose
 * id is in viewsWithIds to the slot given there;</li>
 * <li>requestRebind schedules executePendingBindings on the main looper, which runs
 * executeBindings while hasPendingBindings;</li>
 * <li>updateRegistration listens to an Observable field, and on a property change calls
 * onFieldChange and, when that returns true, requestRebind.</li>
 * </ul>
 * setRootTag keeps the binding as the root view's tag, as the real runtime does on platforms
 * without keyed tags, so the binding lives as long as its views. Included layouts (a non-null
 * IncludedLayouts) are not supported.
 */
public abstract class ViewDataBinding extends BaseObservable {

    private static final String BINDING_TAG_PREFIX = "binding_";
    private static final String LAYOUT_TAG_PREFIX = "layout";

    private final View root;
    private final FieldListener[] localFieldObservers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable rebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                pendingRebind = false;
            }
            executePendingBindings();
        }
    };

    private boolean pendingRebind;
    private boolean isExecutingPendingBindings;

    /**
     * The bindingComponent argument is dropped in this stub, while the real runtime keeps it so
     * that generated code can reach the component's binding adapters.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        this.root = root;
        this.localFieldObservers = new FieldListener[localFieldCount];
    }

    /**
     * Marks every binding expression dirty and schedules a rebind.
     */
    public abstract void invalidateAll();

    /**
     * Whether the views do not yet show the current values.
     */
    public abstract boolean hasPendingBindings();

    /**
     * Sets the layout variable with the given id; false when the layout has no such variable.
     */
    public abstract boolean setVariable(int variableId, Object value);

    /**
     * Called when a property of the observed object in the given local field changed; returns
     * whether the views must be updated.
     */
    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /**
     * Updates the views from the dirty expressions.
     */
    protected abstract void executeBindings();

    /**
     * The outermost view of the bound layout.
     */
    public View getRoot() {
        return root;
    }

    protected static int getBuildSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    protected void setRootTag(View view) {
        view.setTag(this);
    }

    /**
     * The binding whose root is the given view, or null.
     */
    static ViewDataBinding getBinding(View view) {
        Object tag = view.getTag();
        return tag instanceof ViewDataBinding ? (ViewDataBinding) tag : null;
    }

    /**
     * Updates the views now when bindings are pending, instead of waiting for the scheduled pass.
     * Must be called on the main thread.
     */
    public void executePendingBindings() {
        // Unlike the real runtime, this pass never hands the work to a containing binding and
        // consults no OnRebindCallback, since neither exists here.
        if (isExecutingPendingBindings) {
            // A binding changed a value while the views were being updated: run another pass.
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        isExecutingPendingBindings = true;
        try {
            executeBindings();
        } finally {
            isExecutingPendingBindings = false;
        }
    }

    /**
     * Schedules executePendingBindings on the main looper, once until it has run.
     */
    protected void requestRebind() {
        synchronized (this) {
            if (pendingRebind) {
                return;
            }
            pendingRebind = true;
        }
        // This stub always posts to a Handler on the main looper, while the real runtime, from API
        // 16, posts a Choreographer frame callback instead, so its pass runs with the next frame.
        mainHandler.post(rebindRunnable);
    }

    /**
     * Observes the given object for the local field (null stops observing it). Returns whether
     * the observed object changed.
     */
    protected boolean updateRegistration(int localFieldId, Observable observable) {
        FieldListener listener = localFieldObservers[localFieldId];
        if (observable == null) {
            return unregisterFrom(localFieldId);
        }
        if (listener != null && listener.target == observable) {
            return false;
        }
        unregisterFrom(localFieldId);
        listener = new FieldListener(this, localFieldId, observable);
        localFieldObservers[localFieldId] = listener;
        observable.addOnPropertyChangedCallback(listener);
        return true;
    }

    private boolean unregisterFrom(int localFieldId) {
        FieldListener listener = localFieldObservers[localFieldId];
        if (listener == null) {
            return false;
        }
        listener.target.removeOnPropertyChangedCallback(listener);
        localFieldObservers[localFieldId] = null;
        return true;
    }

    private void handleFieldChange(int localFieldId, Object object, int fieldId) {
        if (onFieldChange(localFieldId, object, fieldId)) {
            requestRebind();
        }
    }

    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        if (includes != null) {
            throw new UnsupportedOperationException("Included layouts are not supported");
        }
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        if (getBinding(view) != null) {
            // Already bound by another binding.
            return;
        }
        Object tagObject = view.getTag();
        String tag = tagObject instanceof String ? (String) tagObject : null;
        int index = -1;
        if (isRoot && tag != null && tag.startsWith(LAYOUT_TAG_PREFIX)) {
            int underscore = tag.lastIndexOf('_');
            if (underscore > 0) {
                index = parseIndex(tag.substring(underscore + 1));
            }
        } else if (tag != null && tag.startsWith(BINDING_TAG_PREFIX)) {
            index = parseIndex(tag.substring(BINDING_TAG_PREFIX.length()));
        }
        if (index < 0 && viewsWithIds != null && view.getId() > 0) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0) {
            if (index >= bindings.length) {
                throw new IllegalStateException("Binding slot " + index + " of view " + view
                        + " is beyond the " + bindings.length + " slots of the binding");
            }
            if (bindings[index] == null) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    private static int parseIndex(String digits) {
        if (digits.isEmpty()) {
            return -1;
        }
        int value = 0;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    /**
     * Describes the layouts included in a bound layout. This runtime supports none, so bindings
     * pass null.
     */
    protected static class IncludedLayouts {
        private IncludedLayouts() {
        }
    }

    /**
     * Listens to one observed field. Holds the binding weakly, so an observed object that lives
     * longer than the views does not keep them; once the binding is gone it removes itself.
     */
    private static final class FieldListener extends Observable.OnPropertyChangedCallback {
        private final WeakReference<ViewDataBinding> binding;
        private final int localFieldId;
        final Observable target;

        FieldListener(ViewDataBinding binding, int localFieldId, Observable target) {
            this.binding = new WeakReference<ViewDataBinding>(binding);
            this.localFieldId = localFieldId;
            this.target = target;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ViewDataBinding owner = binding.get();
            if (owner == null) {
                target.removeOnPropertyChangedCallback(this);
                return;
            }
            if (sender == target) {
                owner.handleFieldChange(localFieldId, sender, propertyId);
            }
        }
    }
}
