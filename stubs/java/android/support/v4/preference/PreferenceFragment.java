package android.support.v4.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Small replacement for the support-v4 PreferenceFragment port, which no registry serves: a
 * support-library Fragment that inflates framework preferences from an XML resource and shows
 * them in a list (id android.R.id.list). PreferenceManager's constructor, inflateFromResource,
 * setPreferences and its activity callbacks are hidden API, so they are reached by reflection,
 * as the framework's own PreferenceFragment reaches them directly.
 */
public abstract class PreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = newPreferenceManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        listView.setDrawSelectorOnTop(false);
        listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View root = getView();
        View found = root == null ? null : root.findViewById(android.R.id.list);
        if (!(found instanceof ListView)) {
            throw new IllegalStateException("The fragment's view has no ListView with id android.R.id.list");
        }
        list = (ListView) found;
        // The list is bound at once here, while the framework fragment first restores the saved
        // preference hierarchy state and posts the binding through a handler. This stub saves no
        // such state, so view state such as an open preference dialog is not kept when the
        // fragment is recreated.
        bindPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        invokeManager("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroyView() {
        if (list != null) {
            list.setAdapter(null);
            list.setOnItemClickListener(null);
        }
        list = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invokeManager("dispatchActivityDestroy", new Class<?>[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        invokeManager("dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    /**
     * Inflates the given XML resource and adds its preferences to the current screen (a new one
     * the first time).
     */
    public void addPreferencesFromResource(int preferencesResId) {
        if (preferenceManager == null) {
            throw new IllegalStateException("addPreferencesFromResource needs super.onCreate first");
        }
        PreferenceScreen screen = (PreferenceScreen) invokeManager("inflateFromResource",
                new Class<?>[]{android.content.Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, preferenceScreen);
        invokeManager("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        preferenceScreen = screen;
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        if (preferenceScreen == null) {
            return null;
        }
        return preferenceScreen.findPreference(key);
    }

    private void bindPreferences() {
        if (list == null || preferenceScreen == null) {
            return;
        }
        list.setAdapter(preferenceScreen.getRootAdapter());
        list.setOnItemClickListener(preferenceScreen);
    }

    private static PreferenceManager newPreferenceManager(Activity activity) {
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(activity, FIRST_REQUEST_CODE);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create a PreferenceManager", e);
        }
    }

    private Object invokeManager(String name, Class<?>[] types, Object... args) {
        if (preferenceManager == null) {
            return null;
        }
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("PreferenceManager." + name + " is not available", e);
        }
    }
}
