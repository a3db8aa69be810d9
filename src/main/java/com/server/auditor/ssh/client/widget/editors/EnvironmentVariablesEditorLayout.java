/*
 * Edits a set of environment variables stored on an SshProperties object as one JSON object string
 * that maps names to values. The stored string is the source of truth. Each add, edit or remove
 * builds a list of name/value pairs, serializes it, and hands it to setVariables, which stores it
 * and reparses it into the list the RecyclerView adapter shows. Adding and editing open a
 * PairDialogs fragment in the content frame, and its listener is built around this layout.
 * setConfig and setFragmentManager must be called before any of this, because both fields start
 * null.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.environment.PairDialogs;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EnvironmentVariablesEditorLayout extends LinearLayout
{
    private FragmentManager fragmentManager;
    private SshProperties sshProperties;

    private static Gson gson = new Gson();

    private VariablesAdapter adapter;
    /**
     * The adapter holds this same list instance, so it is only cleared and refilled in place,
     * never reassigned; a new list would leave the adapter showing stale rows.
     */
    private List<Pair<String, String>> variables;

    /**
     * Collapses the pairs into a HashMap before writing JSON. A repeated name keeps only its last
     * value, so [("A","1"),("A","2")] becomes {"A":"2"}. Row order is also lost: after the round
     * trip, rows follow the map's iteration order.
     */
    private String serializeVariables(List<Pair<String, String>> variables)
    {
        Map<String, String> output = new HashMap<>();
        for (Pair<String, String> pair : variables)
        {
            output.put(pair.first, pair.second);
        }
        return gson.toJson(output);
    }

    /**
     * Never returns null. A null map or an empty object gives an empty list. Malformed JSON throws
     * inside fromJson before the loop starts, so it is logged, reported to Crashlytics, and also
     * gives an empty list.
     */
    @NonNull
    public static List<Pair<String, String>> parseVariables(String variables)
    {
        List<Pair<String, String>> output = new ArrayList<>();
        try
        {
            Type type = new TypeToken<HashMap<String, String>>()
            {
            }.getType();
            Map<String, String> pairs = gson.fromJson(variables, type);
            if (pairs != null && pairs.size() > 0)
            {
                for (Map.Entry<String, String> entry : pairs.entrySet())
                {
                    output.add(new Pair<>(entry.getKey(), entry.getValue()));
                }
            }
        }
        catch (IllegalStateException | JsonSyntaxException e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return output;
    }

    public EnvironmentVariablesEditorLayout(Context context)
    {
        super(context);
        initViews();
    }

    public EnvironmentVariablesEditorLayout(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public EnvironmentVariablesEditorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        // Inflating with this as root and attaching returns this layout itself, so container is
        // the editor and the views found below are its own children.
        LinearLayout container = (LinearLayout)LayoutInflater.from(getContext())
                .inflate(R.layout.env_variables_editor_item_layout, this);

        // enableTransitionType and the per-type interpolator need API 16, so older devices simply
        // resize without the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            container.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            container.getLayoutTransition().setDuration(200);
            container.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());
        }

        container.findViewById(R.id.add_new_env_variable)
                .setOnClickListener(new EnvironmentVariablesClickListener(this));

        RecyclerView variablesList = (RecyclerView)container.findViewById(R.id.variables_list);
        variables = new ArrayList<>();
        adapter = new VariablesAdapter(variables, new EnvironmentVariablesRowChangeListener(this),
                new EnvironmentVariablesRowRemoveListener(this));
        variablesList.setAdapter(adapter);
        variablesList.setItemAnimator(new DefaultItemAnimator());
        variablesList.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    final void onAddClick(View view)
    {
        showAddVariableFragment();
    }

    private void showAddVariableFragment()
    {
        PairDialogs fragment = new PairDialogs();
        fragment.setListener(new EnvironmentVariablesPairAddListener(this));
        // Replacing the content frame and adding to the back stack lets Back return to this editor
        // once the dialog closes.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    final void onRemoveVariable(int position)
    {
        removeVariable(position);
    }

    final void onEditVariable(int position)
    {
        showEditVariableFragment(position);
    }

    private void showEditVariableFragment(int position)
    {
        // Only the upper bound is checked, so a stale position past the end opens nothing. The
        // Pair is passed to the dialog as Gson's JSON of its fields.
        if (position < variables.size())
        {
            PairDialogs fragment = PairDialogs.newInstance(gson.toJson(variables.get(position)));
            fragment.setListener(new EnvironmentVariablesPairListener(this, position));
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * A null pair is ignored. The pair is appended to a list reparsed from the stored string, not
     * to the displayed list. If the name already exists, serialization replaces that name's value.
     */
    final void addVariable(Pair<String, String> pair)
    {
        if (pair != null)
        {
            List<Pair<String, String>> variables = getEnvironmentVariablesList();
            variables.add(pair);

            setVariables(serializeVariables(variables));
        }
    }

    /**
     * Works on the displayed list directly, so position must be a valid index into it.
     */
    private void removeVariable(int position)
    {
        variables.remove(position);
        setVariables(serializeVariables(variables));
    }

    /**
     * position indexes a list freshly parsed from the stored string. That list matches the
     * displayed rows as long as the string is the one setVariables last wrote. Renaming a pair to
     * a name another row already uses merges the two into one entry.
     */
    final void updateVariable(int position, Pair<String, String> pair)
    {
        if (pair != null)
        {
            List<Pair<String, String>> environmentVariablesList = getEnvironmentVariablesList();
            environmentVariablesList.set(position, pair);
            setVariables(serializeVariables(environmentVariablesList));
        }
    }

    @NonNull
    private List<Pair<String, String>> getEnvironmentVariablesList()
    {
        return parseVariables(sshProperties.getEnvironmentVariables());
    }

    public void setFragmentManager(FragmentManager fragmentManager)
    {
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Clearing the adapter's listeners first means row taps arriving after detach no longer
        // reach this layout.
        adapter.clearListeners();
        super.onDetachedFromWindow();
    }

    public void setConfig(SshProperties sshProperties)
    {
        this.sshProperties = sshProperties;
    }

    /**
     * Stores the string before parsing it, so setConfig must have been called. For example,
     * '{"PATH":"/bin"}' leaves one row shown as "PATH = /bin".
     */
    public void setVariables(String variables)
    {
        sshProperties.setEnvironmentVariables(variables);
        this.variables.clear();
        this.variables.addAll(parseVariables(variables));
        adapter.notifyDataSetChanged();
    }

    static class VariablesAdapter extends RecyclerView.Adapter<VariablesAdapter.VariableViewHolder>
    {

        interface OnRemoveListener
        {
            void onRemove(int position);
        }

        interface OnEditListener
        {
            void onEdit(int position);
        }

        static class VariableViewHolder extends RecyclerView.ViewHolder
        {
            TextView text;
            View closeButton;

            VariableViewHolder(View itemView)
            {
                super(itemView);
                text = (TextView)itemView.findViewById(R.id.text1);
                closeButton = itemView.findViewById(R.id.close_button);
            }
        }

        private OnRemoveListener removeListener;
        private OnEditListener editListener;
        private List<Pair<String, String>> variables;

        VariablesAdapter(List<Pair<String, String>> variables,
                         OnRemoveListener removeListener,
                         OnEditListener editListener)
        {
            this.variables = variables;
            this.removeListener = removeListener;
            this.editListener = editListener;
            setHasStableIds(true);
        }

        void clearListeners()
        {
            removeListener = null;
            editListener = null;
        }

        final void onEditClick(int position, View view)
        {
            // Both listeners are null after clearListeners, so taps then do nothing.
            if (editListener != null)
            {
                editListener.onEdit(position);
            }
        }

        @Override
        public long getItemId(int position)
        {
            Pair<String, String> item = variables.get(position);
            // The id is the String hash of name and value joined, so ("HOME","/root") gets the
            // hash of "HOME/root". Changing either part gives the row a new id.
            return (item.first + item.second).hashCode();
        }

        final void onRemoveClick(int position, View view)
        {
            if (removeListener != null)
            {
                removeListener.onRemove(position);
            }
        }

        @Override
        public int getItemCount()
        {
            return variables.size();
        }

        @Override
        public void onBindViewHolder(VariableViewHolder holder, int position)
        {
            Pair<String, String> pair = variables.get(position);
            holder.text.setText(String.format(Locale.getDefault(), "%s = %s", pair.first, pair.second));
            // Each bind creates new click listeners holding the bound position.
            // notifyDataSetChanged rebinds every row, so these positions stay current after each
            // change.
            holder.text.setOnClickListener(new EnvironmentVariablesRowClickListener(this, position));
            holder.closeButton.setOnClickListener(new EnvironmentVariablesRowTapListener(this, position));
        }

        @Override
        public VariableViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.variable_list_item, parent, false);
            return new VariableViewHolder(view);
        }
    }
}
