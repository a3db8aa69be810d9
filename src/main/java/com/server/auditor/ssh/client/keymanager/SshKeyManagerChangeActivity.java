/*
 * Screen for creating, editing or importing one SSH key, with its mode taken from the intent
 * action: new, edit or import. onCreate binds the fields; for edit or import it fills them from
 * the parcelable key in the intent and uses JSch to set passphrase visibility, key size and
 * fingerprint, then creates the validators and the data adapters. The menu either saves the key,
 * after required-field, duplicate-label and JSch identity checks, or exports it, asking for
 * storage permission first where needed. Text watchers set the save icon's alpha by whether the
 * current fields would form a valid identity.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.export.KeyExportActions;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.utils.PermissionHelper;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.dialogs.ConfirmDialogHelper;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SshKeyManagerChangeActivity extends SshBaseFragmentActivity {

    /**
     * Intent action, compared against new, edit and import; it decides the title, the menu, the
     * analytics screen and whether saving posts or puts the key.
     */
    private String action;
    /**
     * Set from the edit intent extra, defaulting to 0; buildKeyModel, export to host and the edit
     * save path read it.
     */
    private int localKeyId;

    private MaterialEditText titleEditText;
    private EditText publicKeyEditText;
    private MaterialEditText privateKeyEditText;
    private EditText passphraseEditText;
    private LinearLayout passphraseLayout;
    private TextView keySizeText;
    private TextView fingerprintText;

    private SshKeyDBAdapter sshKeyDBAdapter;
    private SshKeyApiAdapter sshKeyApiAdapter;

    private MaterialEditTextValidator titleValidator;
    private MaterialEditTextValidator privateKeyValidator;

    /**
     * Label at the start of an edit; saving under the same label skips the duplicate check.
     */
    private String originalLabel;
    /**
     * Model kept while a storage permission request is pending; it is used and cleared in
     * onRequestPermissionsResult.
     */
    private SshKeyDBModel pendingExportModel;

    /**
     * Sends one screen name per mode; any other action sends nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if ("edit".equals(action)) {
            Analytics.getInstance().sendScreenName(getResources().getString(R.string.edit_key_title));
        } else if ("import".equals(action)) {
            Analytics.getInstance().sendScreenName(getResources().getString(R.string.import_key));
        } else if ("new".equals(action)) {
            Analytics.getInstance().sendScreenName(getResources().getString(R.string.add_new_key_title));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssh_add_public_key_dialog);

        String toolbarTitle = getString(R.string.add_new_key_title);

        Intent intent = getIntent();
        action = intent.getAction();

        titleEditText = (MaterialEditText) findViewById(R.id.editForTitleOfPublicKey);
        publicKeyEditText = (EditText) findViewById(R.id.editForPublicKey);
        privateKeyEditText = (MaterialEditText) findViewById(R.id.editForPrivateKey);
        passphraseEditText = (EditText) findViewById(R.id.editForPassPhrase);
        // Overriding without calling super leaves accessibility events from the passphrase field
        // unpopulated.
        passphraseEditText.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            }
        });
        passphraseLayout = (LinearLayout) findViewById(R.id.passphrase_layout);
        keySizeText = (TextView) findViewById(R.id.key_size_text);
        fingerprintText = (TextView) findViewById(R.id.fingerprint_text);

        // Edit and import share the edit title; only new hides the additional details layout.
        if ("edit".equals(action) || "import".equals(action)) {
            toolbarTitle = getResources().getString(R.string.edit_key_title);
        } else if ("new".equals(action)) {
            toolbarTitle = getResources().getString(R.string.add_new_key_title);
            findViewById(R.id.additionalKeyDetailsLayout).setVisibility(View.GONE);
        }

        setupToolbar(toolbarTitle);

        // Load key data from intent
        boolean keyWasLoaded = loadKeyFromIntent(intent);
        // Adapters are created only when loading succeeds, which is every case except edit or
        // import without the key extra.
        if (keyWasLoaded)
            initServices();
    }

    /**
     * The first item of whichever menu is inflated gets the alpha watcher through getItem(0).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ("new".equals(action) || "import".equals(action)) {
            getMenuInflater().inflate(R.menu.create_key_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.change_key_manager, menu);
        }
        // Add text changed listeners to the title and private key fields for updating icon's alpha
        addTextChangeListeners(menu.getItem(0));
        return true;
    }

    /**
     * Every item, including the exports, first needs a non-empty title and private key; if either
     * is empty, the required-field errors show and the call falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (validateRequiredFields()) {
            switch (item.getItemId()) {
                case R.id.save_key:
                    saveKeyWithDuplicateCheck(
                            titleEditText.getText().toString(),
                            publicKeyEditText.getText().toString(),
                            privateKeyEditText.getText().toString(),
                            passphraseEditText.getText().toString());
                    return true;

                case R.id.export_via_email:
                    if (PermissionHelper.hasStoragePermission(this)) {
                        KeyExportActions.exportViaEmail(this, buildKeyModel());
                        trackExportViaEmail();
                    } else {
                        // The model is built at tap time and kept, so the export after a grant
                        // uses what the fields held then.
                        pendingExportModel = buildKeyModel();
                        PermissionHelper.requestStoragePermission(this, 11);
                    }
                    return true;

                case R.id.export_to_host:
                    // Host export needs no storage permission, and it also gets localKeyId.
                    KeyExportActions.exportToHost(this, buildKeyModel(), localKeyId);
                    trackExportToHost();
                    return true;

                case R.id.export_to_file:
                    if (PermissionHelper.hasStoragePermission(this)) {
                        KeyExportActions.exportToFile(this, buildKeyModel());
                        trackExportToFile();
                    } else {
                        pendingExportModel = buildKeyModel();
                        PermissionHelper.requestStoragePermission(this, 10);
                    }
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Exports only if the first result is a grant, under request code 11 for email or 10 for
        // file; the pending model is cleared whether or not permission was granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 11:
                    KeyExportActions.exportViaEmail(this, pendingExportModel);
                    break;
                case 10:
                    KeyExportActions.exportToFile(this, pendingExportModel);
                    break;
            }
        }
        pendingExportModel = null;
    }

    private void trackExportViaEmail() {
        Analytics.getInstance().sendLabeledTiming(
                "Export Keys",
                "Export Via App",
                "to Email",
                0l);
    }


    private void trackExportToHost() {
        Analytics.getInstance().sendLabeledTiming(
                "Export Keys",
                "Export Via App",
                "to Host",
                0l);
    }

    private void trackExportToFile() {
        Analytics.getInstance().sendLabeledTiming(
                "Export Keys",
                "Export Via App",
                "to File",
                0l);
    }

    /**
     * Prefers the stored row for localKeyId, so an edited key exports as saved and not with
     * unsaved edits. Only when getItemByLocalId returns null is a model built from the current
     * fields.
     */
    private SshKeyDBModel buildKeyModel() {
        SshKeyDBModel model = sshKeyDBAdapter.getItemByLocalId(localKeyId);
        if (model == null) {
            model = new SshKeyDBModel(
                    titleEditText.getText().toString(),
                    passphraseEditText.getText().toString(),
                    privateKeyEditText.getText().toString(),
                    publicKeyEditText.getText().toString());
        }
        return model;
    }

    /**
     * Loads the pair with JSch to find size and fingerprint. An encrypted key gets a size only
     * when the passphrase decrypts a second loaded copy, which leaves keyPair encrypted; the
     * fingerprint always comes from keyPair. For example, an encrypted key with an empty
     * passphrase keeps size -1, so both detail rows are hidden.
     */
    private void updateKeyDetails() {
        String privateKey = privateKeyEditText.getText().toString();
        String passphrase = passphraseEditText.getText().toString();
        String publicKey = publicKeyEditText.getText().toString();
        // An empty field (a key file without its .pub) is no public key: JSch takes null, not an empty array.
        byte[] publicKeyBytes = TextUtils.isEmpty(publicKey) ? null : publicKey.getBytes();

        int keySize = -1;
        String fingerPrint = "";
        try {
            KeyPair keyPair = KeyPair.load(new JSch(), privateKey.getBytes(), publicKeyBytes);
            if (keyPair.isEncrypted() && !TextUtils.isEmpty(passphrase)) {
                KeyPair decryptedKeyPair = KeyPair.load(new JSch(), privateKey.getBytes(), publicKeyBytes);
                boolean decrypted = decryptedKeyPair.decrypt(passphrase.getBytes());
                if (decrypted)
                    keySize = decryptedKeyPair.getKeySize();
            } else if (!keyPair.isEncrypted()) {
                keySize = keyPair.getKeySize();
            }

            fingerPrint = keyPair.getFingerPrint();
            // A public key is built through PublicKeyBlob, with the title passed in, only for an
            // unencrypted pair when no public key was given.
            if (TextUtils.isEmpty(publicKey) && !keyPair.isEncrypted()) {
                publicKey = PublicKeyBlob.publicKey(keyPair, titleEditText.getText().toString());
            }
        } catch (JSchException jschError) {
            hideKeyDetails();
            ThrowableExtension.printStackTrace(jschError);
        }

        try {
            if (keySize != -1) {
                keySizeText.setText(String.valueOf(keySize));
                fingerprintText.setText(fingerPrint);
                // Fills the public key field only when it is empty, with the public key made
                // from an unencrypted private key.
                if (TextUtils.isEmpty(publicKeyEditText.getText())) {
                    publicKeyEditText.setText(publicKey);
                }
            } else {
                // Sends the no-size case to the same catch, which hides the detail rows.
                throw new IllegalArgumentException("Can not calculate key size");
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            hideKeyDetails();
        }
    }

    private void hideKeyDetails() {
        findViewById(R.id.fingerprintLayout).setVisibility(View.GONE);
        findViewById(R.id.keySizeLayout).setVisibility(View.GONE);
    }


    /**
     * Sets the alpha once right away, then again on each title or private key change; edits to the
     * passphrase or public key do not trigger it.
     */
    private void addTextChangeListeners(final MenuItem item) {
        updateSaveIconAlpha(item);
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int from, int before, int count) {
                updateSaveIconAlpha(item);
            }
        };

        titleEditText.addTextChangedListener(textWatcher);
        privateKeyEditText.addTextChangedListener(textWatcher);
    }

    /**
     * Shows the passphrase row only for an encrypted private key; if parsing fails, the error is
     * logged and the row keeps its current visibility.
     */
    private void updatePassphraseVisibility(byte[] prvKeyBuffer) {
        JSch jsch2 = new JSch();
        try {
            KeyPair keyPair2 = KeyPair.load(jsch2, prvKeyBuffer, null);
            if (keyPair2.isEncrypted()) {
                if (passphraseLayout.getVisibility() != View.VISIBLE)
                    passphraseLayout.setVisibility(View.VISIBLE);
            } else {
                passphraseLayout.setVisibility(View.GONE);
            }
        } catch (JSchException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Looks the views up again by the same ids as onCreate. For edit or import it fills the fields
     * from the key extra, or returns false without creating validators when the extra is missing;
     * only edit reads localKeyId and originalLabel. For new, the fields stay empty and only the
     * validators are created.
     */
    private boolean loadKeyFromIntent(Intent intent) {
        titleEditText = (MaterialEditText) findViewById(R.id.editForTitleOfPublicKey);
        publicKeyEditText = (EditText) findViewById(R.id.editForPublicKey);
        privateKeyEditText = (MaterialEditText) findViewById(R.id.editForPrivateKey);
        passphraseEditText = (EditText) findViewById(R.id.editForPassPhrase);
        passphraseLayout = (LinearLayout) findViewById(R.id.passphrase_layout);
        keySizeText = (TextView) findViewById(R.id.key_size_text);
        fingerprintText = (TextView) findViewById(R.id.fingerprint_text);

        if ("edit".equals(action) || "import".equals(action)) {
            SshKeyDBModel sshKeyModel = (SshKeyDBModel) intent.getParcelableExtra("ssh_key_extra");
            String prvKeyString;

            if (sshKeyModel != null) {
                prvKeyString = sshKeyModel.getPrivateKey();
                // Passphrase visibility is set from the stored private key before the fields are
                // filled.
                if (!TextUtils.isEmpty(prvKeyString)) {
                    byte[] prvKeyBuffer = prvKeyString.getBytes();
                    updatePassphraseVisibility(prvKeyBuffer);
                }

                titleEditText.setText(sshKeyModel.getLabel());
                publicKeyEditText.setText(sshKeyModel.getPublicKey());
                privateKeyEditText.setText(prvKeyString);
                passphraseEditText.setText(sshKeyModel.getPassphrase());
                if ("edit".equals(action)) {
                    localKeyId = intent.getIntExtra("idOfKeyOfDataBase", 0);
                    originalLabel = sshKeyModel.getLabel();
                }

                // Runs after every field is set, because it reads them back.
                updateKeyDetails();
            } else {
                return false;
            }
        }
        initValidators();

        return true;
    }

    /**
     * Checks through PrivateKeyCheckCallback and shows error_invalid_key on the private key field
     * on failure; saving uses this form.
     */
    private boolean isPrivateKeyValidWithError(String passphrase, byte[] publicKey) {
        return privateKeyValidator.validateResource(
                R.string.error_invalid_key,
                new PrivateKeyCheckCallback(this, publicKey, passphrase)
        );
    }

    /**
     * Check without an error message resource, used for the save icon.
     */
    private boolean isPrivateKeyValid(String passphrase, byte[] publicKey) {
        return privateKeyValidator.validate(new KeyValidationCallback(this, publicKey, passphrase));
    }

    static final boolean hasContent(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Non-empty test used for the icon, applied through validate and not validateResource.
     */
    private static final Validator KeyFormatChecks = new Validator() {
        @Override
        public boolean isValid(Object value) {
            return hasContent((String) value);
        }
    };

    /**
     * Full alpha only when the title and private key are non-empty and JSch accepts the identity,
     * otherwise half. It runs on each keystroke in those two fields, so every call parses the key.
     */
    private void updateSaveIconAlpha(MenuItem item) {
        // An empty public key reaches JSch addIdentity as null, so the key is read from the
        // private key alone.
        byte[] publicKeyBuffer;
        if (TextUtils.isEmpty(publicKeyEditText.getText().toString()))
            publicKeyBuffer = null;
        else
            publicKeyBuffer = publicKeyEditText.getText().toString().getBytes();

        if (validateFieldsForIcon() &&
                isPrivateKeyValid(passphraseEditText.getText().toString(),
                        publicKeyBuffer)) {
            item.getIcon().setAlpha(
                    getResources().getInteger(R.integer.save_item_alpha_100)
            );
        } else {
            item.getIcon().setAlpha(
                    getResources().getInteger(R.integer.save_item_alpha_50)
            );
        }
    }

    static final boolean hasText(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Same non-empty test, applied with the required_field message when a menu item is tapped.
     */
    private static final Validator RequiredFieldChecks = new Validator() {
        @Override
        public boolean isValid(Object value) {
            return hasText((String) value);
        }
    };

    /**
     * Both validators are called before the results are combined, so each field is checked and can
     * show its message.
     */
    private boolean validateRequiredFields() {
        boolean titleValid = titleValidator.validateResource(R.string.required_field, RequiredFieldChecks);
        boolean keyValid = privateKeyValidator.validateResource(R.string.required_field, RequiredFieldChecks);
        return titleValid && keyValid;
    }

    private boolean validateFieldsForIcon() {
        boolean titleValid = titleValidator.validate(KeyFormatChecks);
        boolean keyValid = privateKeyValidator.validate(KeyFormatChecks);
        return titleValid && keyValid;
    }

    private void initServices() {
        sshKeyDBAdapter = AppComponent.getInstance().getSshKeyDBAdapter();
        sshKeyApiAdapter = AppComponent.getInstance().getSshKeyApiAdapter();
    }

    private void initValidators() {
        titleValidator = new MaterialEditTextValidator(titleEditText);
        privateKeyValidator = new MaterialEditTextValidator(privateKeyEditText);
    }

    /**
     * The title and the up arrow are set only when a support action bar exists.
     */
    private void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Adds the identity to a fresh JSch instance, which parses the key and, when a passphrase is
     * given, decrypts it; an empty passphrase is passed as null. Any exception counts as invalid
     * and is logged as non-fatal.
     */
    final boolean canAddIdentity(byte[] publicKey, String passphrase, String privateKey) {
        JSch emptyJSch = new JSch();
        try {
            boolean isPassEmpty = TextUtils.isEmpty(passphrase);
            emptyJSch.addIdentity(
                    getString(R.string.current_keys),
                    privateKey.getBytes(),
                    publicKey,
                    isPassEmpty ? null : passphrase.getBytes()
            );
            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Same check as canAddIdentity, but a failure only prints a stack trace.
     */
    final boolean canAddIdentityLogged(byte[] publicKey, String passphrase, String privateKey) {
        JSch emptyJSch = new JSch();
        try {
            boolean isPassEmpty = TextUtils.isEmpty(passphrase);
            emptyJSch.addIdentity(
                    getString(R.string.current_keys),
                    privateKey.getBytes(),
                    publicKey,
                    isPassEmpty ? null : passphrase.getBytes()
            );
            return true;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    /**
     * Runs after the user confirms saving under a duplicate label; dialog and which are not used.
     */
    final void onOverwriteConfirmed(String label, String publicKey, String privateKey, String passphrase, DialogInterface dialog, int which) {
        saveKeyModel(label, publicKey, privateKey, passphrase);
    }

    /**
     * New and import always check the label for duplicates; edit checks only when the label
     * differs from originalLabel. A duplicate opens a confirm dialog with SaveConfirmationListener
     * instead of saving.
     */
    private void saveKeyWithDuplicateCheck(final String label, final String publicKey,
                                               final String privateKey, final String passphrase) {
        if (action.equals("new") || action.equals("import")) {
            if (sshKeyDBAdapter.isSshKeyExists(label)) {
                ConfirmDialogHelper.showDuplicateDialog(this, new SaveConfirmationListener(this, label, publicKey, privateKey, passphrase));
            } else {
                saveKeyModel(label, publicKey, privateKey, passphrase);
            }
        } else {
            if (action.equals("edit") && !originalLabel.equals(label)) {
                if (sshKeyDBAdapter.isSshKeyExists(label)) {
                    ConfirmDialogHelper.showDuplicateDialog(this, new SaveConfirmationListener(this, label, publicKey, privateKey, passphrase));
                } else {
                    saveKeyModel(label, publicKey, privateKey, passphrase);
                }
            } else {
                saveKeyModel(label, publicKey, privateKey, passphrase);
            }
        }
    }

    /**
     * New and import post a new item. Edit puts an update that keeps the stored row's local id,
     * server id and updated-at time, with currentTime as its date. Only new is tracked as a
     * clipboard import.
     */
    private void saveModel(SshKeyDBModel model, String currentTime) {
        if (action.equals("new") || action.equals("import")) {

            sshKeyApiAdapter.postItem(model);
            if ("new".equals(action)) {
                trackKeyImportedFromClipboard();
            }

        } else if (action.equals("edit")) {
            SshKeyDBModel oldModel = sshKeyDBAdapter.getItemByLocalId(localKeyId);
            model.setIdInDatabase(localKeyId);
            model.setIdOnServer(oldModel.getIdOnServer());
            model.setDateTime(currentTime);
            model.setUpdatedAtTime(oldModel.getUpdatedAtTime());
            sshKeyApiAdapter.putItem(model);
        }
    }

    /**
     * An empty public key becomes null, as in the icon check. Only a key that passes validation
     * continues: it is stamped, written and broadcast for list refresh, then returned to the
     * caller under extra_key with RESULT_OK, after which the screen finishes and a full sync
     * starts.
     */
    private void saveKeyModel(String label, String publicKey, String privateKey, String passphrase) {
        byte[] publicKeyBuffer;
        if (TextUtils.isEmpty(publicKey))
            publicKeyBuffer = null;
        else
            publicKeyBuffer = publicKey.getBytes();

        if (isPrivateKeyValidWithError(passphrase, publicKeyBuffer)) {
            SshKeyDBModel model = new SshKeyDBModel(label, passphrase, privateKey, publicKey);
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date data = new Date();
            String currentTime = dateFormat.format(data);
            model.setDateTime(currentTime);

            saveModel(model, currentTime);

            Intent broadcastIntent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            Intent intent = getIntent();
            intent.putExtra(
                    "extra_key",
                    model);
            setResult(Activity.RESULT_OK, intent);
            finish();
            AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        }
    }

    /**
     * Called from saveModel only for the new action.
     */
    private void trackKeyImportedFromClipboard() {
        Analytics.getInstance().sendLabeledTiming(
                "Keychain",
                "Key Imported",
                "from Clipboard",
                0l);
    }

}
