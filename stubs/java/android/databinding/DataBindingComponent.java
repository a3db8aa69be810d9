package android.databinding;

/**
 * Small replacement for the DataBindingComponent interface that the data binding compiler
 * generates, which no registry serves. This app's bindings use only static binding adapters, so
 * the component has no members and is usually null.
 */
public interface DataBindingComponent {
}
