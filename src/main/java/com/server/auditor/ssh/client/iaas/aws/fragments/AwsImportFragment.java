/*
 * Collects an AWS access key and secret key, checks them by listing S3 buckets on a background
 * thread, and on success opens AwsBucketsFragment in R.id.container. The edit fields and the
 * activity-scoped AwsCredentialsViewModel mirror each other: text watchers push typed text into
 * the LiveData, and observers push LiveData changes back into the fields, with equality checks
 * ending the loop. A save switch and a view-buckets button are inflated into a container owned by
 * the activity. The forget-credentials menu appears only when keys are stored, and a successful
 * check encrypts the keys into shared preferences when the save flag is set.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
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

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostChooserFragment;
import com.server.auditor.ssh.client.fragments.layout.BaseFragment;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.iaas.aws.AwsCredentialsDialog;
import com.server.auditor.ssh.client.sftp.aws.S3Clients;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import debug.log.DebugLogger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class AwsImportFragment extends BaseFragment {
    private MaterialEditText accessKeyEdit;
    private MaterialEditText secretKeyEdit;
    private TextView regionText;
    private MaterialEditTextValidator accessKeyValidator;
    private MaterialEditTextValidator secretKeyValidator;
    private SwitchCompat saveSwitch;
    private AwsCredentialsViewModel viewModel;
    /**
     * Set by newInstance and handed on to AwsBucketsFragment so that a selected bucket reaches the
     * caller.
     */
    private HostChooserFragment.BucketListener listener;
    private SharedPreferences prefs;
    /**
     * The bucket-listing check in flight, if any; it is disposed when a new check starts and in
     * onDestroyView.
     */
    private Disposable listBucketsDisposable;

    public static AwsImportFragment newInstance(HostChooserFragment.BucketListener listener) {
        AwsImportFragment fragment = new AwsImportFragment();
        fragment.listener = listener;
        return fragment;
    }

    private void openBucketsFragment() {
        // The result arrives asynchronously, and committing a transaction after state is saved
        // throws IllegalStateException, so the swap is skipped unless the fragment is at least
        // STARTED and still attached to an activity.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, AwsBucketsFragment.newInstance(listener))
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
            }
        }
    }

    private void saveCredentialsIfRequested() {
        // Writes the same preference keys that AwsCredentialsViewModel reads at construction,
        // encrypted, taking the values from the view model rather than from the edit fields.
        if (viewModel.isShouldSave()) {
            CryptoHelper helper = new CryptoHelper();
            String accessKey = helper.encrypt(viewModel.getAccessKey().getValue());
            String secretKey = helper.encrypt(viewModel.getSecretKey().getValue());
            prefs.edit()
                    .putString("key_access_s3", accessKey)
                    .putString("key_secret_s3", secretKey)
                    .apply();
        }
    }

    private void validateAndListBuckets() {
        String accessKey = viewModel.getAccessKey().getValue();
        String secretKey = viewModel.getSecretKey().getValue();

        // TextUtils.isEmpty treats null and empty alike, so each key needs at least one character;
        // a key made only of spaces passes this check.
        boolean valid = !TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey);
        if (valid) {
            accessKeyEdit.setError(null);
            secretKeyEdit.setError(null);
            // Checks the credentials by listing buckets off the main thread; a check still running
            // from an earlier tap is dropped, so only the latest one is left to dispose.
            if (listBucketsDisposable != null) {
                listBucketsDisposable.dispose();
            }
            // Any exception thrown inside listBuckets on the io thread ends the stream through
            // onError, which reaches ListBucketsErrorConsumer on the main thread.
            listBucketsDisposable = Observable.just(new BasicAWSCredentials(accessKey, secretKey))
                    .map(AwsImportFragment::listBuckets)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BucketCountConsumer(this), new ListBucketsErrorConsumer(this));
        } else {
            showRequiredErrors();
        }
    }

    /**
     * Makes a network call, so it runs on the io scheduler; an exception from building the client
     * or from listing is what marks the keys as failing.
     */
    static final Integer listBuckets(BasicAWSCredentials credentials) throws Exception {
        AmazonS3Client client = S3Clients.create(credentials);
        return client.listBuckets().size();
    }

    /**
     * The count is ignored; reaching here means the listing call succeeded with these keys. Saving
     * first stores the keys even when the fragment is no longer started and the swap is skipped.
     */
    final void onBucketsCounted(Integer count) throws Exception {
        saveCredentialsIfRequested();
        openBucketsFragment();
    }

    final void onListBucketsFailed(Throwable throwable) throws Exception {
        // Every failure, including network errors, is shown as invalid keys on both fields; the
        // cause goes only to the debug log.
        DebugLogger.log(throwable);
        accessKeyEdit.setError(getString(R.string.aws_s3_access_key_invalid));
        secretKeyEdit.setError(getString(R.string.aws_s3_secret_token_invalid));
    }

    private void showRequiredErrors() {
        // Reached when at least one key is empty; each validator marks its own field with the
        // required-field message.
        accessKeyValidator.validateResource(R.string.required_field, NonEmptyValidator.INSTANCE);
        secretKeyValidator.validateResource(R.string.required_field, ValidityFilter.INSTANCE);
        String region = viewModel.getRegion().getValue();
        if (TextUtils.isEmpty(region)) {
            Toast.makeText(getActivity(), R.string.incorrect_region, Toast.LENGTH_LONG).show();
        }
    }

    private void openRegionPicker() {
        AwsCredentialsDialog dialog = new AwsCredentialsDialog(getActivity());
        dialog.show();
    }

    private void setRegionText(String newText) {
        String preText = getString(R.string.choose_region);
        // Example: newText null while the label shows us-east-1 sets the choose-region prompt;
        // newText eu-west-1 while the prompt shows sets eu-west-1; an unchanged value writes
        // nothing.
        boolean needSetDefait = TextUtils.isEmpty(newText) && !preText.equals(regionText.getText().toString());
        if (needSetDefait) {
            regionText.setText(R.string.choose_region);
        } else if (!TextUtils.isEmpty(newText) && !regionText.getText().toString().equals(newText)) {
            regionText.setText(newText);
        }
    }

    private void setAccessKeyText(String newText) {
        String preText = accessKeyEdit.getText().toString();
        // setText fires the text watcher, which writes the view model, which calls this method
        // again through the observer; this equality check ends that loop on the second pass. For
        // example, setText(null) makes the watcher store "", and the repeat call then finds ""
        // equal to "".
        if (!preText.equals(newText)) {
            accessKeyEdit.setText(newText);
            updateSaveSwitchVisibility();
        }
    }

    private void setSecretKeyText(String newText) {
        String preText = secretKeyEdit.getText().toString();
        // Same loop guard as setAccessKeyText, for the secret-key field.
        if (!preText.equals(newText)) {
            secretKeyEdit.setText(newText);
            updateSaveSwitchVisibility();
        }
    }

    private void updateSaveSwitchVisibility() {
        // Reads the view model, not the fields; the watcher has already stored newText there by
        // the time setText returns.
        String accessKey = viewModel.getAccessKey().getValue();
        String secretKey = viewModel.getSecretKey().getValue();
        boolean haveCredentials = !TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey);
        if (haveCredentials) {
            saveSwitch.setVisibility(View.GONE);
        } else {
            saveSwitch.setVisibility(View.VISIBLE);
        }
    }

    final void onSecretKeyChanged(String newValue) {
        setSecretKeyText(newValue);
    }

    final void onAccessKeyChanged(String newValue) {
        setAccessKeyText(newValue);
    }

    final void onRegionChanged(String newValue) {
        setRegionText(newValue);
    }

    final void onRegionClick(View v) {
        openRegionPicker();
    }

    final void onViewBucketsClick(View v) {
        validateAndListBuckets();
    }

    final void onSaveCheckedChanged(CompoundButton v, boolean isChecked) {
        // Only the flag changes here; it takes effect at the next successful check, in
        // saveCredentialsIfRequested.
        viewModel.setShouldSave(isChecked);
    }

    private void inflateActionButtons() {
        // The container lives in the activity layout, not in this fragment's view, so it is looked
        // up once the activity is created; if it is absent, no switch or button is added.
        ViewGroup group = (ViewGroup) getActivity().findViewById(R.id.import_action_container);
        if (group != null) {
            LayoutInflater inflater = LayoutInflater.from(group.getContext());
            // Removes buttons left by an earlier instance so that creating the fragment again does
            // not stack them.
            group.removeAllViews();
            ViewGroup actionLayout = (ViewGroup) inflater.inflate(R.layout.aws_view_buckets_action_layout, group, true);
            saveSwitch = (SwitchCompat) actionLayout.findViewById(R.id.save_credentials_switch);
            // Starts from the view model's flag, so the switch keeps its state when this fragment
            // is recreated within the same activity.
            saveSwitch.setChecked(viewModel.isShouldSave());
            saveSwitch.setOnCheckedChangeListener(new SaveCheckedListener(this));
            actionLayout.findViewById(R.id.view_buckets_button).setOnClickListener(new ViewBucketsClickListener(this));
        }
    }

    final void onForgetConfirmed(MenuItem item, DialogInterface dialog, int which) {
        ForgetCredentialsDialog.forgetCredentials();
        dialog.dismiss();
        updateSaveSwitchVisibility();
        // Clearing the fields fires the text watchers, which set both view-model keys to empty
        // strings; the menu item is then hidden because nothing is stored any more.
        accessKeyEdit.setText(null);
        secretKeyEdit.setText(null);
        item.setVisible(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inflateActionButtons();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppComponent.getInstance().getSharedPreferences();
        // The forget menu is offered if either key is stored, even when only one of them is.
        boolean hasCredentials = prefs.contains("key_access_s3") || prefs.contains("key_secret_s3");
        setHasOptionsMenu(hasCredentials);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.aws_import_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.aws_import_layout, container, false);
        accessKeyEdit = (MaterialEditText) root.findViewById(R.id.editForAccessKey);
        secretKeyEdit = (MaterialEditText) root.findViewById(R.id.editForSecretKey);
        root.findViewById(R.id.regionLayout).setOnClickListener(new ChooseRegionClickListener(this));
        regionText = (TextView) root.findViewById(R.id.regionTextView);
        // Activity-scoped, so AwsBucketsFragment sees the same keys.
        viewModel = ViewModelProviders.of(getActivity()).get(AwsCredentialsViewModel.class);
        // The fields are filled before the watchers are attached, so this initial text does not
        // write back to the view model.
        accessKeyEdit.setText(viewModel.getAccessKey().getValue());
        secretKeyEdit.setText(viewModel.getSecretKey().getValue());
        accessKeyEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                accessKeyEdit.setError(null);
                viewModel.getAccessKey().setValue(s.toString());
            }
        });
        secretKeyEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                secretKeyEdit.setError(null);
                viewModel.getSecretKey().setValue(s.toString());
            }
        });
        // The fragment is the lifecycle owner, so updates arrive only while it is started; the
        // first delivery of the current values finds the fields already equal and changes nothing.
        viewModel.getAccessKey().observe(this, new AccessKeyObserver(this));
        viewModel.getSecretKey().observe(this, new SecretKeyObserver(this));
        viewModel.getRegion().observe(this, new RegionObserver(this));
        return wrapView(root);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == R.id.forget_aws_credentials) {
            consumed = true;
            // The menu item is passed along with the fragment; onForgetConfirmed receives it and
            // hides it after clearing.
            ForgetCredentialsDialog.show(getActivity(), new MenuItemClickListener(this, item));
        }
        return consumed;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The validators wrap the fields bound in onCreateView, and showRequiredErrors depends on
        // them existing.
        accessKeyValidator = new MaterialEditTextValidator(accessKeyEdit);
        secretKeyValidator = new MaterialEditTextValidator(secretKeyEdit);
    }

    @Override
    public void onDestroyView() {
        // Stops a pending check so its callbacks cannot touch the fields or commit a transaction
        // after the view is gone.
        if (listBucketsDisposable != null) {
            listBucketsDisposable.dispose();
        }
        super.onDestroyView();
    }

    static final boolean isNonEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    /**
     * Used by NonEmptyValidator; null and "" both fail.
     */
    static final boolean isValidField(String value) {
        return !TextUtils.isEmpty(value);
    }

}
