package com.server.auditor.ssh.client.keymanager.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.PublicKeyBlob;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.UserInfoCredentials;
import com.server.auditor.ssh.client.ssh.config.ConnectionSettings;
import com.valmenex.terminal.transport.ssh.SshSessionTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands a key's public key on: appended to a saved SSH host's ~/.ssh/authorized_keys over SSH, written
 * to a file on the device's storage, or shared (e-mail) as text. A key without a stored public key
 * gets it from its private key.
 */
public final class KeyExportActions {

    private static final String EXPORTED = "key-exported";

    private KeyExportActions() {
    }

    /**
     * Asks for a saved SSH host, then appends the public key to its authorized_keys; once that is
     * done the host's identity logs in with the stored key keyId (when above 0).
     */
    public static void exportToHost(final Activity activity, SshKeyDBModel key, final long keyId) {
        final String publicKey = publicKeyOf(activity, key);
        if (publicKey == null) {
            return;
        }
        final List<Host> hosts = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (Host host : AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
            if (host.getType() == ConnectionType.ssh || host.getType() == ConnectionType.both_ssh_telnet) {
                hosts.add(host);
                titles.add(host.getHeaderText());
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.export_to_host_title)
                .setItems(titles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appendToAuthorizedKeys(activity, hosts.get(which), publicKey, keyId);
                    }
                })
                .show();
    }

    private static void appendToAuthorizedKeys(final Activity activity, final Host host, String publicKey,
                                               final long keyId) {
        SshProperties ssh = host.getSafeSshProperties();
        Identity identity = ssh.getIdentity();
        SshKeyDBModel hostKey = identity == null ? null : identity.getSshKey();
        ConnectionSettings settings = new ConnectionSettings(AppComponent.getInstance().getSharedPreferences());
        String command = "mkdir -p .ssh && chmod 700 .ssh && echo '" + publicKey.replace("'", "'\\''")
                + "' >> .ssh/authorized_keys"
                + " && chmod 600 .ssh/authorized_keys && echo " + EXPORTED;
        final Handler main = new Handler(Looper.getMainLooper());
        final SshSessionTransport[] exec = new SshSessionTransport[1];
        exec[0] = new SshSessionTransport(host.getHost(), ssh.getPortOrDefaultValue(),
                identity == null ? null : identity.getUsername(), identity == null ? null : identity.getPassword(),
                hostKey == null ? null : hostKey.getPublicKey(), hostKey == null ? null : hostKey.getPassphrase(),
                hostKey == null ? null : hostKey.getPrivateKey(), null, null,
                new UserInfoCredentials(activity, host), settings.getKeepAliveInterval(),
                settings.getKeepAliveMaxCount(), settings.getConnectionTimeout(), command,
                lines -> {
                    disconnect(exec[0]);
                    final boolean exported = lines.contains(EXPORTED);
                    main.post(() -> onExported(activity, host, keyId, exported));
                });
        exec[0].setOptions(false, false);
        exec[0].setKeyFile(SessionManager.getInstance().getKnownHostsFile());
        new Thread(() -> {
            try {
                exec[0].connect();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                main.post(() -> onExported(activity, host, keyId, false));
            }
        }).start();
    }

    private static void disconnect(SshSessionTransport transport) {
        try {
            transport.disconnect();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private static void onExported(Activity activity, Host host, long keyId, boolean exported) {
        Identity identity = host.getSafeSshProperties().getIdentity();
        if (exported && keyId > 0 && identity != null) {
            IdentityDBModel model = AppComponent.getInstance().getIdentityDBAdapter().getItemByLocalId(identity.getId());
            model.setSshKeyId(keyId);
            AppComponent.getInstance().getIdentityApiAdapter().putItem(model);
            AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        }
        Toast.makeText(activity, exported ? R.string.key_exported : R.string.key_export_failed, Toast.LENGTH_LONG).show();
    }

    /** Writes the public key to LABEL.pub in the storage's root folder. */
    public static void exportToFile(Activity activity, SshKeyDBModel key) {
        String publicKey = publicKeyOf(activity, key);
        if (publicKey == null) {
            return;
        }
        File file = new File(Environment.getExternalStorageDirectory(), key.getLabel() + ".pub");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write((publicKey + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
            Toast.makeText(activity, activity.getString(R.string.key_exported_to_file, file.getAbsolutePath()),
                    Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            Toast.makeText(activity, R.string.key_export_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** Shares the public key as text, the key's label as the subject. */
    public static void exportViaEmail(Activity activity, SshKeyDBModel key) {
        String publicKey = publicKeyOf(activity, key);
        if (publicKey == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, key.getLabel());
        send.putExtra(Intent.EXTRA_TEXT, publicKey);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.export_via_email)));
    }

    /** The stored public key, else the one of the (decrypted) private key; null with a message when neither works. */
    private static String publicKeyOf(Activity activity, SshKeyDBModel key) {
        if (!TextUtils.isEmpty(key.getPublicKey())) {
            return key.getPublicKey().trim();
        }
        String publicKey = null;
        try {
            KeyPair pair = KeyPair.load(new JSch(), key.getPrivateKey().getBytes(), null);
            if (!pair.isEncrypted() || (!TextUtils.isEmpty(key.getPassphrase()) && pair.decrypt(key.getPassphrase()))) {
                publicKey = PublicKeyBlob.publicKey(pair, key.getLabel());
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (publicKey == null) {
            Toast.makeText(activity, R.string.key_export_failed, Toast.LENGTH_LONG).show();
        }
        return publicKey;
    }
}
