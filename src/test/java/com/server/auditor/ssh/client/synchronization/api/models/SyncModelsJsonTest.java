package com.server.auditor.ssh.client.synchronization.api.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.synchronization.api.models.autocomplete.DictionaryItem;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.ChangeUserNameErrorModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The JSON the account calls send and read, with Gson set up as RetrofitHelper sets it up.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncModelsJsonTest {

    private final Gson gson = new GsonBuilder().serializeNulls().create();

    @Test
    public void loginRequestAndItsApiKeyAnswer() {
        UserLoginModel login = new UserLoginModel("jane@example.org", "hash");
        login.setPushToken("push");
        login.setAuthyToken("123456");
        JsonObject body = gson.toJsonTree(login).getAsJsonObject();
        assertEquals("jane@example.org", body.get("username").getAsString());
        assertEquals("hash", body.get("password").getAsString());
        assertEquals("push", body.get("push_token").getAsString());
        assertEquals("123456", body.get("authy_token").getAsString());

        ApiKey key = gson.fromJson("{\"username\":\"jane@example.org\",\"key\":\"k3y\"}", ApiKey.class);
        assertEquals("jane@example.org:k3y", key.getAuthorization());

        // The relogin result travels in a Bundle and is then saved for AppSettings.
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_api_key", key);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(ApiKey.class.getClassLoader());
        ApiKey received = read.getParcelable("bundle_api_key");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        received.saveToPreferences(preferences.edit()).commit();
        assertEquals("jane@example.org", preferences.getString(ApiKey.PREF_USERNAME, null));
        assertEquals("k3y", preferences.getString(ApiKey.PREF_KEY, null));
    }

    @Test
    public void errorBodiesAndSmallModels() {
        UserLoginErrorModel codeNeeded = gson.fromJson("{\"authy_code_required\":true}", UserLoginErrorModel.class);
        assertTrue(codeNeeded.isAuthyCodeRequired());
        assertFalse(codeNeeded.isAuthyCode());

        UserLoginErrorModel codeRefused = gson.fromJson("{\"authy_token\":[\"Invalid token\"]}", UserLoginErrorModel.class);
        assertFalse(codeRefused.isAuthyCodeRequired());
        assertTrue(codeRefused.isAuthyCode());
        assertEquals("Invalid token", codeRefused.getAuthyError());

        assertTrue(gson.fromJson("{\"auth_blocked\":true}", UserLoginErrorModel.class).isAuthBlocked());

        ChangeUserNameErrorModel taken = gson.fromJson("{\"username\":[\"Already taken\",\"Too short\"]}",
                ChangeUserNameErrorModel.class);
        assertEquals("Already taken\nToo short", taken.getUsernameErrorMessage());
        assertNull(taken.getAuthyError());

        DictionaryItem item = gson.fromJson("{\"command\":\"ls\",\"rating\":7}", DictionaryItem.class);
        assertEquals("ls", item.getCommand());
        assertEquals(7, item.getRating());

        JsonObject change = gson.toJsonTree(new ChangeUsernameModel("jane", "654321")).getAsJsonObject();
        assertEquals("jane", change.get("username").getAsString());
        assertEquals("654321", change.get("authy_token").getAsString());
    }
}
