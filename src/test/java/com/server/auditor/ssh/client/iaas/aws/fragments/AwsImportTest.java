/*
 * Drives the AWS cloud import screen end to end under Robolectric. Two EC2 instances are
 * registered for an access key, and the activity is started with the "action_aws" action. The key
 * fields and group name are filled in and import is pressed. Because the listing arrives
 * asynchronously, the test polls until the item list view exists, then checks the rows and imports
 * them. Finally it reads groups and hosts back from the app's database adapters to confirm that
 * both hosts landed in the "Cloud" group.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.Tag;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The profile's AWS import (CloudServersActivity, action "action_aws") against the EC2 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AwsImportTest {

    /**
     * Polls up to 100 rounds. Each round advances the main looper's clock by 100 ms and sleeps 50
     * ms of real time so background work can post back, about 10 s of looper time and 5 s of sleep
     * in all. The condition is then evaluated once more so the assertion reports the named
     * condition.
     */
    private static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(what, condition.call());
    }

    @Test
    public void twoInstancesAreListedAndImportedAsHostsOfTheChosenGroup() throws Exception {
        // Both instances are registered under the same access key that is typed into the form
        // below, so the listing should show exactly these two. Each instance's Name tag, public
        // DNS name and instance type reappear in its row label.
        AmazonEC2Client.addInstance("ec2-key", new Instance().withInstanceType("t2.micro")
                .withPlacement(new Placement("us-east-1a")).withPublicDnsName("web.example.com")
                .withTags(new Tag("Name", "web")));
        AmazonEC2Client.addInstance("ec2-key", new Instance().withInstanceType("t2.small")
                .withPlacement(new Placement("us-east-1b")).withPublicDnsName("db.example.com")
                .withTags(new Tag("Name", "db")));

        // The intent action selects the AWS flavour of the shared cloud servers activity. setup()
        // runs the activity through create, start and resume so its views exist before they are
        // filled.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudServersActivity.class).setAction("action_aws");
        ActivityController<CloudServersActivity> controller = Robolectric.buildActivity(CloudServersActivity.class, intent).setup();
        CloudServersActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.editForAccessKey)).setText("ec2-key");
        ((EditText) activity.findViewById(R.id.editForSecretKey)).setText("ec2-secret");
        ((EditText) activity.findViewById(R.id.import_group)).setText("Cloud");
        // The wait below checks only that import_items has appeared in the hierarchy, not its
        // contents.
        activity.findViewById(R.id.import_button).performClick();

        await("servers listed", () -> activity.findViewById(R.id.import_items) != null);
        LinearLayout items = activity.findViewById(R.id.import_items);
        // Expects one row per registered instance, in registration order. A row's checkbox text
        // begins with name, DNS name and type on separate lines.
        assertEquals(2, items.getChildCount());
        assertTrue(((CheckBox) items.getChildAt(0)).getText().toString().startsWith("web\nweb.example.com\nt2.micro"));
        activity.findViewById(R.id.import_hosts_button).performClick();

        // Importing finishes the activity with RESULT_OK and a "message" extra that counts the
        // imported hosts.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("2 hosts imported", shadowOf(activity).getResultIntent().getStringExtra("message"));
        List<String> imported = new ArrayList<>();
        GroupDBModel group = null;
        // Keeps the last non-deleted group titled "Cloud". If none matched, group stays null and
        // the first host's check below throws.
        for (GroupDBModel stored : AppComponent.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted()) {
            group = "Cloud".equals(stored.getTitle()) ? stored : group;
        }
        // Every stored host must point at that group's database id. Title and address pairs are
        // collected in storage order and compared with the two instances.
        for (HostDBModel host : AppComponent.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted()) {
            assertEquals(Long.valueOf(group.getIdInDatabase()), host.getGroupId());
            imported.add(host.getTitle() + " " + host.getAddress());
        }
        assertEquals("[web web.example.com, db db.example.com]", imported.toString());
        controller.pause().stop().destroy();
    }
}
