/*
 * Exercises the keychain section and the SSH key screens under Robolectric, and most stories end
 * with a real login against an in-process SSH server. Keys are made with JSch, or with Apache SSHD
 * for OpenSSH's own format. They are stored through the app's adapters or its own screens and then
 * tied to a host through an identity. login starts a connection the way the host list does,
 * answers the host-key question when it is asked, waits for the terminal page and checks that the
 * shell runs a command. Screens and sessions are closed after each test.
 */
package com.server.auditor.ssh.client.fragments.identities;

import static com.server.auditor.ssh.client.navigation.MainScreen.await;
import static com.server.auditor.ssh.client.navigation.MainScreen.nextStarted;
import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.PublicKeyBlob;
import com.server.auditor.ssh.client.keymanager.SshKeyGenActivity;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalSession;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The keychain (opened from the main screen's drawer), the SSH key screens and the shortcut groups, with logins to an in-process SSH server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeychainTest {

    /**
     * Root of the SSH server; tests write .ssh/authorized_keys under it, and the server checks key
     * logins against that file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppComponent component = AppComponent.getInstance();
    /**
     * Kept as a controller rather than only the activity, so tests can pause and resume it to
     * reload the list after another screen saves a key.
     */
    private ActivityController<SshNavigationDrawerActivity> keychain;
    /**
     * Set by showKeychain; shown, row and act all read it and must come after that call.
     */
    private IdentityListFragment2 list;

    @After
    public void closeScreensAndSessions() {
        MainScreen.closeAll();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The keychain, opened from the main screen's drawer. */
    private void showKeychain() {
        keychain = MainScreen.launch();
        // Opens the drawer entry titled Keychain; its section must be an IdentityListFragment2, or
        // the cast fails.
        list = (IdentityListFragment2) MainScreen.open(keychain.get(), "Keychain");
    }

    /** The titles of the rows shown, headers included. */
    private List<String> shown() {
        RecyclerView view = list.recyclerView;
        // The fixed 480 by 3000 layout gives every row a view holder, so
        // findViewHolderForAdapterPosition does not return null for rows lower down.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 3000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
            View row = view.findViewHolderForAdapterPosition(i).itemView;
            View title = row.findViewById(R.id.header_text);
            // A row with a header_text view gives that view's text; any other row must itself be a
            // TextView.
            titles.add(((TextView) (title != null ? title : row)).getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        // Uses the first row with that title; a missing title gives position -1 and fails.
        return list.recyclerView.findViewHolderForAdapterPosition(shown().indexOf(title)).itemView;
    }

    private void act(int itemId) {
        // Needs a long-pressed row first so that an action mode exists; idling then runs whatever
        // the action posted.
        list.actionModeHelper.getActionMode().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static String privateKeyText(int type, int size) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The key type and bit size are JSch constants and values. With no passphrase the private
        // key is written unencrypted, and the text is returned as UTF-8.
        KeyPair.genKeyPair(new JSch(), type, size).writePrivateKey(text);
        return text.toString("UTF-8");
    }

    private SshKeyDBModel storeKey(String label) throws Exception {
        String privateKey = privateKeyText(KeyPair.RSA, 2048);
        // The key is loaded back from its own text with no passphrase so that the public key line
        // can be built, with the label as its comment.
        KeyPair pair = KeyPair.load(new JSch(), privateKey.getBytes(), null);
        SshKeyDBModel key = new SshKeyDBModel(label, "", privateKey, PublicKeyBlob.publicKey(pair, label));
        // Callers use the returned model for its database id.
        component.getSshKeyApiAdapter().postItem(key);
        return key;
    }

    private Host saveHost(int port, String password, Long keyId) {
        // A null password with a key id gives a key-only identity. The identity is stored before
        // the host so the host can refer to it.
        IdentityDBModel identity = new IdentityDBModel(USER, password, "", false);
        identity.setSshKeyId(keyId);
        component.getIdentityApiAdapter().postItem(identity);
        return saveHost(port, identity.convertToIdentity());
    }

    private Host saveHost(int port, Identity identity) {
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(identity);
        ssh.setPort(port);
        long id = new ApiAdapter<>(component.getHostsDBAdapter()).postItem(
                new HostDBModel("test", "127.0.0.1", null, null, ssh, null));
        // The host is read back as an application model, so it carries the stored id and identity
        // that the connection uses.
        return component.getHostsDBAdapter().getApplicationModel(id);
    }

    private void answerHostKey() throws Exception {
        // The host-key question runs as SshUserInfoActivity. Its dialog's positive button, whose
        // view id is the hash code of its name, accepts the key.
        nextStarted(SshUserInfoActivity.class);
        ShadowDialog.getLatestDialog().findViewById("custom_positive_button".hashCode()).performClick();
    }

    private static void awaitScreen(final TerminalSession page, final String text) throws Exception {
        // The screen text is polled from the terminal emulator's buffer until it contains the
        // expected text.
        await("screen shows " + text, () -> page.getTerminalView().getTerminalSession().getEmulator()
                .getBuffer().toString().contains(text));
    }

    /** Connects the host as the host list does and returns its terminal page once the shell echoes. */
    private TerminalSession login(Host host, boolean newHostKey) throws Exception {
        // Any activity that has been set up serves as the context for the launch.
        ConnectionLauncher.connect(Robolectric.buildActivity(Activity.class).setup().get(), host);
        // Only a server whose key is not yet accepted asks the question. Passing true for a key
        // that is already known would wait for a screen that never starts.
        if (newHostKey) {
            answerHostKey();
        }
        final TerminalActivity terminal = nextStarted(TerminalActivity.class);
        // The page fragment is added after the activity starts, so the test waits until one
        // exists.
        await("page shown", () -> terminal.getSupportFragmentManager().getFragments().size() > 0);
        TerminalSession page = (TerminalSession) terminal.getSupportFragmentManager().getFragments().get(0);
        // The shell evaluates $((6*7)) to 42, so "in-42" appears only in the command's output. The
        // echoed command line shows the unevaluated expression instead.
        page.getTerminalView().sendText("echo in-$((6*7))\n");
        awaitScreen(page, "in-42");
        return page;
    }

    @Test
    public void aGeneratedKeyIsListedAndLogsInAHostThatUsesIt() throws Exception {
        showKeychain();
        // The generate-key add button starts SshKeyGenActivity.
        MainScreen.tapAddItem(keychain.get(), R.string.fab_generate_key);
        SshKeyGenActivity generator = nextStarted(SshKeyGenActivity.class);
        ((EditText) generator.findViewById(R.id.key_gen_label)).setText("generated");
        generator.findViewById(R.id.key_gen_button).performClick();
        // Generation does not finish within the click; the screen finishes itself when it is done.
        await("key generated", generator::isFinishing);
        // Pausing and resuming the keychain reloads its list so the new key appears.
        keychain.pause().resume();
        assertEquals(Arrays.asList(app.getString(R.string.shh_keys_header_title), "generated"), shown());

        SshKeyDBModel key = component.getSshKeyDBAdapter().getItemListWhichNotDeleted().get(0);
        // The screen's defaults: RSA 2048.
        KeyPair pair = KeyPair.load(new JSch(), key.getPrivateKey().getBytes(), null);
        assertEquals(KeyPair.RSA, pair.getKeyType());
        assertEquals(2048, pair.getKeySize());
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            // Refusing every password forces a key login, and the generated public key is the only
            // one authorized.
            server.sshd.setPasswordAuthenticator((user, password, session) -> false);
            Files.write(new File(folder.newFolder(".ssh"), "authorized_keys").toPath(),
                    key.getPublicKey().getBytes(StandardCharsets.UTF_8));
            // The identity has no password, only the generated key; true because this server's key
            // is new.
            login(saveHost(server.port(), null, key.getIdInDatabase()), true);
        }
    }

    @Test
    public void aKeyExportedToAHostIsInItsAuthorizedKeysAndTheNextLoginNeedsNoPassword() throws Exception {
        // The label, which ends the public key line, holds a quote.
        SshKeyDBModel key = storeKey("bob's key");
        // The label contains an apostrophe, and row still finds the key by it.
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            Host host = saveHost(server.port(), PASSWORD, null);
            showKeychain();
            row("bob's key").performLongClick();
            act(R.id.export_to_host);
            // Item 0 of the dialog is the only saved host. The export logs in with the password,
            // so the host-key question comes first.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            answerHostKey();
            final File authorizedKeys = new File(folder.getRoot(), ".ssh/authorized_keys");
            await("key exported", () -> app.getString(R.string.key_exported).equals(ShadowToast.getTextOfLatestToast()));
            // The file holds exactly the public key line plus a newline, with the apostrophe in
            // the label unchanged.
            assertEquals(key.getPublicKey() + "\n", new String(Files.readAllBytes(authorizedKeys.toPath()), StandardCharsets.UTF_8));

            // With passwords refused from here on, the next login must use the key. The host is
            // read again from the database rather than reused, and false is passed because the
            // export already accepted the server's key.
            server.sshd.setPasswordAuthenticator((user, password, session) -> false);
            login(component.getHostsDBAdapter().getApplicationModel(host.getId()), false);
        }
    }

    @Test
    public void aPastedKeyIsSavedGarbageIsRefusedAndAKeyFileFoundOnTheStorageIsImportedAndLogsIn() throws Exception {
        // The change screen started with action "new" opens as an empty form for pasting a key.
        SshKeyManagerChangeActivity paste = Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                new Intent("new")).setup().get();
        ((EditText) paste.findViewById(R.id.editForTitleOfPublicKey)).setText("pasted");
        MaterialEditText privateKey = paste.findViewById(R.id.editForPrivateKey);
        privateKey.setText("not a key");
        // Saving text that is not a key sets an error on the field and keeps the screen open.
        shadowOf(paste).clickMenuItem(R.id.save_key);
        assertEquals(app.getString(R.string.error_invalid_key), privateKey.getError().toString());
        assertFalse(paste.isFinishing());
        // Replacing the text with a real RSA private key lets save finish the screen.
        privateKey.setText(privateKeyText(KeyPair.RSA, 2048));
        shadowOf(paste).clickMenuItem(R.id.save_key);
        assertTrue(paste.isFinishing());

        // Storage is marked mounted and, below, the write permission is granted before the
        // keychain opens. Four key files go into a keys folder: an unencrypted ECDSA key, an
        // OpenSSH-format RSA key, and an RSA key and an ECDSA key encrypted with a passphrase.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File keys = new File(Environment.getExternalStorageDirectory(), "keys");
        keys.mkdirs();
        Files.write(new File(keys, "id_found").toPath(), privateKeyText(KeyPair.ECDSA, 256).getBytes(StandardCharsets.UTF_8));
        // An RSA key in OpenSSH's own format, as ssh-keygen writes it by default.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 3072 bits, so the size shown cannot be confused with the 2048 of the other RSA keys.
        generator.initialize(3072);
        ByteArrayOutputStream openSsh = new ByteArrayOutputStream();
        // The empty passphrase argument leaves this file unencrypted.
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(generator.generateKeyPair(), "", null, openSsh);
        Files.write(new File(keys, "id_openssh").toPath(), openSsh.toByteArray());
        ByteArrayOutputStream locked = new ByteArrayOutputStream();
        // Encrypted with the passphrase that the import later types into editForPassPhrase.
        KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(locked, "secret".getBytes());
        Files.write(new File(keys, "id_locked").toPath(), locked.toByteArray());
        // The ECDSA pair is kept so that its public key can be authorized on the server at the
        // end.
        KeyPair ecdsa = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        ByteArrayOutputStream lockedEcdsa = new ByteArrayOutputStream();
        ecdsa.writePrivateKey(lockedEcdsa, "secret".getBytes());
        Files.write(new File(keys, "ec_locked").toPath(), lockedEcdsa.toByteArray());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        showKeychain();
        // Size and public key read from the key's public key blob (no key file has a .pub beside it);
        // an encrypted key shows no size until its passphrase is given.
        String[][] found = {{"id_found", "256", "ecdsa-sha2-nistp256 AAAA"}, {"id_openssh", "3072", "ssh-rsa AAAA"}, {"id_locked", null, ""}, {"ec_locked", null, ""}};
        // Each entry holds a file name, the size expected (null for an encrypted key) and the
        // start of the public key field (empty for an encrypted key).
        for (String[] key : found) {
            // Each round starts the import from the add button. Item 1 of the first dialog chooses
            // the storage route, and its positive button continues.
            MainScreen.tapAddItem(keychain.get(), R.string.fab_import_key);
            final AlertDialog way = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(way).clickOnItem(1);
            way.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The file list opens as a new dialog; it counts as found once the latest dialog is no
            // longer the first one and has a list.
            await("key files listed", () -> ShadowAlertDialog.getLatestAlertDialog() != way
                    && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            // All four files are listed in every round; saving a key does not remove its file.
            assertEquals(found.length, choice.getListView().getAdapter().getCount());
            for (int i = 0; i < found.length; i++) {
                // No file name contains another, so exactly one item is clicked in each round.
                if (String.valueOf(choice.getListView().getAdapter().getItem(i)).contains(key[0])) {
                    shadowOf(choice).clickOnItem(i);
                }
            }
            choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SshKeyManagerChangeActivity imported = nextStarted(SshKeyManagerChangeActivity.class);
            assertEquals(key[0], ((EditText) imported.findViewById(R.id.editForTitleOfPublicKey)).getText().toString());
            // The size row shows only when a size is known; for encrypted files the passphrase is
            // typed in instead.
            assertEquals(key[1] != null, imported.findViewById(R.id.keySizeLayout).isShown());
            if (key[1] != null) {
                assertEquals(key[1], ((TextView) imported.findViewById(R.id.key_size_text)).getText().toString());
            } else {
                ((EditText) imported.findViewById(R.id.editForPassPhrase)).setText("secret");
            }
            // startsWith("") is always true, so for encrypted keys this only checks that the field
            // exists.
            assertTrue(((EditText) imported.findViewById(R.id.editForPublicKey)).getText().toString().startsWith(key[2]));
            shadowOf(imported).clickMenuItem(R.id.save_key);
            assertTrue(imported.isFinishing());
        }
        keychain.pause().resume();
        // The saved keys are listed by label in alphabetical order under the keys header, and the
        // pasted key is among them.
        assertEquals(Arrays.asList(app.getString(R.string.shh_keys_header_title), "ec_locked", "id_found", "id_locked", "id_openssh", "pasted"), shown());
        // Opened for editing with its passphrase, the encrypted key shows its size.
        row("id_locked").performClick();
        // A tap opens the same change screen for editing; with the stored passphrase it reports
        // the 2048-bit size.
        assertEquals("2048", ((TextView) nextStarted(SshKeyManagerChangeActivity.class).findViewById(R.id.key_size_text)).getText().toString());

        // The encrypted ECDSA key, saved with no public key, logs in by key.
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            // Passwords are refused, and the only authorized key comes from the kept ECDSA pair,
            // with ec as its comment.
            server.sshd.setPasswordAuthenticator((user, password, session) -> false);
            Files.write(new File(folder.newFolder(".ssh"), "authorized_keys").toPath(),
                    PublicKeyBlob.publicKey(ecdsa, "ec").getBytes(StandardCharsets.UTF_8));
            // Of all the saved keys, only the one labelled ec_locked is used for the login.
            for (SshKeyDBModel key : component.getSshKeyDBAdapter().getItemListWhichNotDeleted()) {
                if (key.getLabel().equals("ec_locked")) {
                    login(saveHost(server.port(), null, key.getIdInDatabase()), true);
                }
            }
        }
    }

    @Test
    public void deletingAKeyAHostUsesAsksFirstAndAnIdentityMadeWithAPasswordLogsAHostIn() throws Exception {
        SshKeyDBModel key = storeKey("used");
        // Port 22 is never connected; the host only needs to refer to the key.
        saveHost(22, null, key.getIdInDatabase());
        showKeychain();
        row("used").performLongClick();
        // Because a host uses the key, delete asks first, and the row stays until the warning is
        // confirmed.
        act(R.id.delete);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertTrue(shown().contains("used"));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirmation the list is empty, header included.
        assertEquals(new ArrayList<String>(), shown());

        // The new-identity form opens inside the keychain activity, so its fields are found there.
        MainScreen.tapAddItem(keychain.get(), R.string.fab_new_identity);
        AppCompatActivity activity = keychain.get();
        ((EditText) activity.findViewById(R.id.title_edit_text)).setText("work");
        ((EditText) activity.findViewById(R.id.username_edit_text)).setText(USER);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(PASSWORD);
        shadowOf(activity).clickMenuItem(R.id.save);
        idle();
        // The saved identity work is listed under the identity header.
        assertEquals(Arrays.asList(app.getString(R.string.identity_header_title), "work"), shown());
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            // The first identity from getItemsForBaseAdapter is used as the host's identity, and
            // the login relies on that being work.
            login(saveHost(server.port(), component.getIdentityDBAdapter().getItemsForBaseAdapter().get(0)), true);
        }
    }
}
