/*
 * Collects AWS access and secret keys and a region, loads EC2 instances with them through a
 * loader, and hands the converted hosts to an ImportResultFragment. The key fields and the region
 * label are kept in step with an activity-scoped AwsCredentialsViewModel in both directions: text
 * watchers push edits into its LiveData, and observer classes push LiveData changes back into the
 * views, with equality checks ending the round trip. onCreate must run first because later
 * callbacks read the view model and preferences it sets. startImport validates, optionally stores
 * the keys and starts loader 1; onInstancesLoaded then destroys it and either flags the fields or
 * opens the result screen.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.crashlytics.android.Crashlytics;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.iaas.aws.AwsCredentialsDialog;
import com.server.auditor.ssh.client.iaas.aws.loaders.AwsInstanceLoader;
import com.server.auditor.ssh.client.iaas.base.ImportItem;
import com.server.auditor.ssh.client.iaas.base.fragments.ImportListBase;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AwsImportFragment2 extends ImportListBase<Instance>
        implements LoaderManager.LoaderCallbacks {

    /**
     * Obtained from the activity in onCreate, so every fragment of the same activity,
     * S3BucketsFragment included, reads and writes the same keys and region.
     */
    private AwsCredentialsViewModel credentialsViewModel;
    private SwitchCompat saveCredentialsSwitch;
    private MaterialEditText accessKeyField;
    private MaterialEditTextValidator accessKeyValidator;
    private MaterialEditText secretKeyField;
    private MaterialEditTextValidator secretKeyValidator;
    private TextView regionView;

    /**
     * Holds stored keys under key_access_s3 and key_secret_s3; a non-empty stored value locks the
     * matching field in setupViews, and the forget menu item removes both.
     */
    private SharedPreferences preferences;

    /**
     * Used until the view model's region LiveData emits; sent to the loader under "regions", and
     * may become empty through onRegionChanged, which showRequiredFieldErrors reports.
     */
    private String region = "us-east-1";

    /**
     * Reached from a region-row click through onRegionClicked.
     */
    private void openCredentialsDialog() {
        final AwsCredentialsDialog dialog = new AwsCredentialsDialog(getActivity());
        dialog.show();
    }


    /**
     * The group and tag labels and the tag count go in as arguments, while items, group and tags
     * are set directly on the fragment. The transaction replaces content_frame and is added to the
     * back stack, so Back returns to this form. A missing action bar throws NullPointerException,
     * which is logged to Crashlytics and does not stop the navigation.
     */
    private void openImportFragment(List<Instance> instances) {

        Bundle args = new Bundle();
        args.putString("group_chosen_label", groupChosenLabel);
        args.putString("tags_chosen_label", tagsChosenLabel);
        args.putInt("count_of_tags", selection.tags.size());

        ImportResultFragment fragment = new ImportResultFragment();
        fragment.setArguments(args);

        fragment.setItems(toImportItems(instances));
        fragment.setGroup(selection.group);
        fragment.setTags(selection.tags);

        try {
            getActivity().getActionBar().setTitle(fragment.getTitle());
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * manage_credentials decides both whether this fragment reports an options menu (onCreate) and
     * whether the forget item is shown (onPrepareOptionsMenu).
     */
    public static AwsImportFragment2 newInstance(boolean manageCredentials) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("manage_credentials", manageCredentials);
        AwsImportFragment2 fragment = new AwsImportFragment2();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Fills import_action_container, which lives in the activity's view rather than this
     * fragment's, with the save switch and import button. removeAllViews runs first so a
     * re-created fragment does not stack a second copy of the layout; if the activity has no such
     * container, nothing is added.
     */
    private void setupActionButtons() {
        final ViewGroup container = getActivity().findViewById(R.id.import_action_container);
        if (container != null) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            container.removeAllViews();
            final ViewGroup importLayout = (ViewGroup) inflater.inflate(R.layout.aws_import_action_layout, container, true);
            saveCredentialsSwitch = importLayout.findViewById(R.id.save_credentials_switch);
            // The switch starts from the view model's flag, so the choice survives re-creation of
            // the fragment.
            saveCredentialsSwitch.setChecked(credentialsViewModel.isShouldSave());
            saveCredentialsSwitch.setOnCheckedChangeListener(new SaveCredentialsCheckListener(this));
            View chooseHostsButton = importLayout.findViewById(R.id.import_button);
            chooseHostsButton.setOnClickListener(new ImportClickListener(this));
        }
    }

    /**
     * Rule behind AccessKeyValidator: null and "" fail, and any other string, whitespace included,
     * passes.
     */
    static final boolean isAccessKeyNotEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Locking disables the field, drops its input type to TYPE_NULL and removes focus so no
     * keyboard can open; unlocking restores multi-line, no-suggestion text input and posts a
     * redraw.
     */
    private void setAccessKeyEditable(boolean canEdit) {
        if (canEdit) {
            accessKeyField.setEnabled(true);
            accessKeyField.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            accessKeyField.setFocusable(true);
            accessKeyField.postInvalidate();
        } else {
            accessKeyField.setEnabled(false);
            accessKeyField.setInputType(InputType.TYPE_NULL);
            accessKeyField.setFocusable(false);
        }
    }

    /**
     * Same rule as isAccessKeyNotEmpty, used by SecretKeyValidator.
     */
    static final boolean isSecretKeyNotEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Mirrors setAccessKeyEditable for the secret field.
     */
    private void setSecretKeyEditable(boolean canEdit) {
        if (canEdit) {
            secretKeyField.setEnabled(true);
            secretKeyField.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            secretKeyField.setFocusable(true);
            secretKeyField.postInvalidate();
        } else {
            secretKeyField.setEnabled(false);
            secretKeyField.setInputType(InputType.TYPE_NULL);
            secretKeyField.setFocusable(false);
        }
    }

    /**
     * Writes only when the text differs: setText fires the text watcher, which sets the LiveData
     * again, and the equality check is what stops that loop from repeating.
     */
    private void setSecretKeyText(String value) {
        Timber.d("onChange secret");
        if (!secretKeyField.getText().toString().equals(value)) {
            secretKeyField.setText(value);
        }
    }

    /**
     * Same guarded write for the access-key field.
     */
    private void setAccessKeyText(String value) {
        Timber.d("onChange access=%s", value);
        if (!accessKeyField.getText().toString().equals(value)) {
            accessKeyField.setText(value);
        }
    }

    /**
     * Shows the save switch only while at least one key in the view model is empty: access "A"
     * with secret "" leaves it visible, both non-empty hides it. It runs once from
     * onActivityCreated, not on each edit.
     */
    private void updateSaveSwitchVisibility() {
        String accessLiveData = credentialsViewModel.getAccessKey().getValue();
        String secretKeyLiveData = credentialsViewModel.getSecretKey().getValue();
        if (TextUtils.isEmpty(accessLiveData) || TextUtils.isEmpty(secretKeyLiveData)) {
            saveCredentialsSwitch.setVisibility(View.VISIBLE);
        } else {
            saveCredentialsSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Both validators run on every call, so each empty field gets the required_field error at
     * once; the toast only appears when region has been set empty.
     */
    private void showRequiredFieldErrors() {
        accessKeyValidator.validateResource(R.string.required_field, AccessKeyValidator.INSTANCE);
        secretKeyValidator.validateResource(R.string.required_field, SecretKeyValidator.INSTANCE);
        if (TextUtils.isEmpty(region)) {
            Toast.makeText(getActivity(), R.string.incorrect_region, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one ImportItem per instance from a name, an address, a label list and the
     * availability zone. Labels keep the order type, zone, platform, architecture and skip empty
     * values: type t2.micro, zone us-east-1a, null platform and x86_64 give [t2.micro, us-east-1a,
     * x86_64].
     */
    @Override
    protected List<ImportItem> toImportItems(List<Instance> entries) {
        List<ImportItem> importItems = new ArrayList<>();
        for (Instance entry : entries) {
            List<String> labels = new ArrayList<>();
            String type = entry.getInstanceType();
            String availabilityZone = entry.getPlacement().getAvailabilityZone();
            String platform = entry.getPlatform();
            String architecture = entry.getArchitecture();

            if (!TextUtils.isEmpty(type)) {
                labels.add(type);
            }
            if (!TextUtils.isEmpty(availabilityZone)) {
                labels.add(availabilityZone);
            }
            if (!TextUtils.isEmpty(platform)) {
                labels.add(platform);
            }
            if (!TextUtils.isEmpty(architecture)) {
                labels.add(architecture);
            }


            String lastKnownIpAddress = entry.getPrivateIpAddress();
            // An empty or null public DNS name falls back to the private IP address.
            String address = !TextUtils.isEmpty(entry.getPublicDnsName()) ? entry.getPublicDnsName() : lastKnownIpAddress;

            // Prefer the "Name" tag, otherwise fall back to the first tag's value
            String name = "";
            for (Tag t : entry.getTags()) {
                if ("Name".equals(t.getKey())) {
                    name = t.getValue();
                    break;
                }
            }
            // With no tags at all the name stays an empty string.
            if (TextUtils.isEmpty(name) && !entry.getTags().isEmpty()) {
                name = entry.getTags().get(0).getValue();
            }

            importItems.add(new ImportItem(name, address, labels, availabilityZone));
        }
        return importItems;
    }

    /**
     * Keys come from the view model rather than the fields; the text watchers keep the two equal.
     * With either key empty nothing is stored or loaded. When saving is on, the keys are stored
     * before the load starts, so they are kept even if the load then reports bad keys.
     */
    @Override
    protected void startImport() {
        String access = credentialsViewModel.getAccessKey().getValue();
        String secret = credentialsViewModel.getSecretKey().getValue();
        if (TextUtils.isEmpty(access) || TextUtils.isEmpty(secret)) {
            showRequiredFieldErrors();
        } else {
            if (credentialsViewModel.isShouldSave()) {
                credentialsViewModel.storeCredentials(access, secret);
            }
            Bundle bundle = new Bundle();
            bundle.putString("access_key", access);
            bundle.putString("secret_key", secret);
            bundle.putString("regions", region);
            // forceLoad starts the load; its result comes back through onLoadFinished to
            // onInstancesLoaded.
            getLoaderManager().initLoader(1, bundle, this).forceLoad();
        }
    }

    /**
     * A null list is read as rejected keys and marks both fields with error_wrong_access_secret;
     * any non-null list, even an empty one, opens the result screen. Navigation is posted to a
     * Handler so the fragment transaction does not run directly inside the loader callback.
     */
    public void onInstancesLoaded(Loader<List<Instance>> loader, List<Instance> instances) {
        // initLoader hands back an existing loader with id 1 and ignores a new bundle, so
        // destroying it here lets the next startImport build a loader with the current keys and
        // region.
        getLoaderManager().destroyLoader(1);
        setProgressVisible(false);
        if (instances == null) {
            accessKeyField.setError(getString(R.string.error_wrong_access_secret));
            secretKeyField.setError(getString(R.string.error_wrong_access_secret));
        } else {
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    openImportFragment(instances);
                    handler.removeCallbacks(this);
                }
            });
        }
    }

    /**
     * Fields are filled from the view model before their watchers are attached, so the initial
     * fill does not write back. The observers registered afterwards receive the current values
     * once active, and the guarded setters leave the fields untouched when nothing changed.
     */
    @Override
    protected void setupViews(LayoutInflater inflater, View view) {
        final ViewGroup container = view.findViewById(R.id.container);
        inflater.inflate(R.layout.aws_import_layout, container, true);
        accessKeyField = container.findViewById(R.id.editForAccessKey);
        secretKeyField = container.findViewById(R.id.editForSecretKey);

        accessKeyValidator = new MaterialEditTextValidator(accessKeyField);
        secretKeyValidator = new MaterialEditTextValidator(secretKeyField);

        View regionLayout = view.findViewById(R.id.regionLayout);
        regionLayout.setOnClickListener(new RegionClickListener(this));
        regionView = view.findViewById(R.id.regionTextView);

        accessKeyField.setText(credentialsViewModel.getAccessKey().getValue());
        accessKeyField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                // Any edit clears a required-field or wrong-key error shown on this field.
                accessKeyField.setError(null);
                credentialsViewModel.getAccessKey().setValue(editable.toString());
            }
        });

        secretKeyField.setText(credentialsViewModel.getSecretKey().getValue());
        secretKeyField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                secretKeyField.setError(null);
                credentialsViewModel.getSecretKey().setValue(editable.toString());
            }
        });

        credentialsViewModel.getAccessKey().observe(this,
                new AccessKeyObserver2(this));
        credentialsViewModel.getSecretKey().observe(this,
                new SecretKeyObserver2(this));
        credentialsViewModel.getRegion().observe(this,
                new RegionObserver2(this));

        // Each key is checked on its own, so a stored access key can lock its field while the
        // secret field stays editable.
        setAccessKeyEditable(TextUtils.isEmpty(preferences.getString("key_access_s3", "")));
        setSecretKeyEditable(TextUtils.isEmpty(preferences.getString("key_secret_s3", "")));
    }

    /**
     * The action buttons live in the activity's view, so they are set up here; the switch
     * visibility is then checked once, right after the switch exists.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupActionButtons();
        updateSaveSwitchVisibility();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credentialsViewModel = ViewModelProviders.of(getActivity()).get(AwsCredentialsViewModel.class);
        // Imported hosts go into a new group labelled with the aws string.
        selection.group = new GroupDBModel(TermiusApplication.getInstance().getString(R.string.aws));
        Analytics.getInstance().sendScreenName(getResources().getString(getTitle()));
        preferences = AppComponent.getInstance().getSharedPreferences();
        // Only a fragment created with manage_credentials true contributes an options menu.
        setHasOptionsMenu(getArguments().getBoolean("manage_credentials", false));
    }

    /**
     * Shows the progress indicator as the loader is built, and onInstancesLoaded hides it; args
     * carries access_key, secret_key and regions from startImport.
     */
    @Override
    public Loader<List<Instance>> onCreateLoader(int id, Bundle args) {
        setProgressVisible(true);
        return new AwsInstanceLoader(getActivity(), args);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.aws_import_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onInstancesLoaded(loader, (List) data);
    }

    /**
     * Clearing the fields fires their watchers, which also set both view model keys to "".
     */
    @Override
    public void onLoaderReset(Loader loader) {
        accessKeyField.setText(null);
        secretKeyField.setText(null);
    }

    /**
     * Only records the choice; the keys are written later, in startImport, when the flag is true.
     */
    final void onSaveCredentialsChecked(CompoundButton compoundButton, boolean checked) {
        credentialsViewModel.setShouldSave(checked);
    }

    final void onImportClicked(View view) {
        startImport();
    }

    /**
     * The forget item removes both stored keys with apply and finishes the hosting activity; the
     * value returned is whatever the base class reported.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.forget_aws_credentials) {
            preferences.edit().remove("key_access_s3")
                    .remove("key_secret_s3").apply();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.forget_aws_credentials);
        // containsKey plus the false default means the item shows only when manage_credentials was
        // explicitly set to true.
        item.setVisible(getArguments().containsKey("manage_credentials") &&
                getArguments().getBoolean("manage_credentials", false));
    }

    @Override
    public int getTitle() {
        return R.string.import_aws_hosts;

    }

    final void onRegionClicked(View view) {
        openCredentialsDialog();
    }

    /**
     * Stores the value, empty or not, for the next startImport. An empty region sets the
     * choose_region prompt unless it is already shown; a non-empty region such as "eu-west-1" is
     * written only when the label reads something else.
     */
    final void onRegionChanged(String value) {
        Timber.d("onChange region=%s", value);
        region = value;

        String chooseRegionText = getString(R.string.choose_region);
        if (TextUtils.isEmpty(value) && !chooseRegionText.equals(regionView.getText().toString())) {
            regionView.setText(R.string.choose_region);
        } else if (!regionView.getText().toString().equals(value)) {
            regionView.setText(value);
        }
    }

    /**
     * Entry point for AccessKeyObserver2.
     */
    final void onAccessKeyUpdated(String value) {
        setAccessKeyText(value);
    }

    /**
     * Entry point for SecretKeyObserver2.
     */
    final void onSecretKeyUpdated(String value) {
        setSecretKeyText(value);
    }
}
