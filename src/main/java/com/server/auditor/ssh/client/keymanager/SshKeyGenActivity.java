package com.server.auditor.ssh.client.keymanager;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates a key pair with JSch (RSA 1024, 2048 or 4096 bits, DSA 1024, ECDSA 256, 384 or 521)
 * under a label, its private key encrypted with the passphrase when one is typed, and stores it
 * in the keychain.
 */
public class SshKeyGenActivity extends SshBaseFragmentActivity {

    private static final String[] TYPES = {"RSA", "DSA", "ECDSA"};
    private static final int[] TYPE_IDS = {KeyPair.RSA, KeyPair.DSA, KeyPair.ECDSA};
    private static final int[][] SIZES = {{1024, 2048, 4096}, {1024}, {256, 384, 521}};

    private EditText labelEdit;
    private EditText passphraseEdit;
    private Spinner typeSpinner;
    private Spinner sizeSpinner;
    /** The type whose sizes the size spinner lists. */
    private int sizesType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssh_key_gen);
        labelEdit = (EditText) findViewById(R.id.key_gen_label);
        passphraseEdit = (EditText) findViewById(R.id.key_gen_passphrase);
        typeSpinner = (Spinner) findViewById(R.id.key_gen_type);
        sizeSpinner = (Spinner) findViewById(R.id.key_gen_size);
        typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, TYPES));
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != sizesType) {
                    showSizes(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        showSizes(0);
        sizeSpinner.setSelection(1);
        findViewById(R.id.key_gen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generate();
            }
        });
    }

    private void showSizes(int type) {
        sizesType = type;
        List<Integer> sizes = new ArrayList<>();
        for (int size : SIZES[type]) {
            sizes.add(size);
        }
        sizeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sizes));
    }

    private void generate() {
        final String label = labelEdit.getText().toString().trim();
        if (label.isEmpty()) {
            labelEdit.setError(getString(R.string.required_field));
            return;
        }
        final String passphrase = passphraseEdit.getText().toString();
        final int type = TYPE_IDS[typeSpinner.getSelectedItemPosition()];
        final int size = (Integer) sizeSpinner.getSelectedItem();
        findViewById(R.id.key_gen_button).setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SshKeyDBModel key = generate(label, passphrase, type, size);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onGenerated(key);
                        }
                    });
                } catch (final Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.key_gen_button).setEnabled(true);
                            Toast.makeText(SshKeyGenActivity.this, R.string.key_generation_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private static SshKeyDBModel generate(String label, String passphrase, int type, int size)
            throws JSchException, UnsupportedEncodingException {
        KeyPair pair = KeyPair.genKeyPair(new JSch(), type, size);
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        if (passphrase.isEmpty()) {
            pair.writePrivateKey(privateKey);
        } else {
            pair.writePrivateKey(privateKey, passphrase.getBytes("UTF-8"));
        }
        String publicKey = PublicKeyBlob.publicKey(pair, label);
        pair.dispose();
        return new SshKeyDBModel(label, passphrase, privateKey.toString("UTF-8"), publicKey);
    }

    private void onGenerated(SshKeyDBModel key) {
        AppComponent.getInstance().getSshKeyApiAdapter().postItem(key);
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        finish();
    }
}
