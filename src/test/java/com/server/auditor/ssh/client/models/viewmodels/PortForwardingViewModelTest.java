/*
 * Exercises PortForwardingViewModel as a plain object, without an Android runner. It checks how a
 * stored RuleDBModel is loaded into the form's ports, how each setter notifies data-binding
 * callbacks, and how the form converts back into a rule.
 */
package com.server.auditor.ssh.client.models.viewmodels;

import static org.junit.Assert.assertEquals;

import android.databinding.Observable;

import com.server.auditor.ssh.client.database.models.RuleDBModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PortForwardingViewModelTest {

    @Test
    public void remoteRuleIsShownWithItsPortsSwappedBack() {
        // PortForwardingFragment stores a remote rule with the form's ports the other way round.
        RuleDBModel stored = new RuleDBModel(3, "Remote Rule", "0.0.0.0", 80, "localhost", 8080);
        // For a Remote Rule the stored ports 80 and 8080 come out reversed: local port 8080 and
        // destination 80.
        PortForwardingViewModel form = new PortForwardingViewModel(stored);
        assertEquals(Integer.valueOf(8080), form.getLocalPort());
        assertEquals(Integer.valueOf(80), form.getDestPort());

        // A Local Rule keeps its ports in stored order, so the swap depends on the rule type.
        PortForwardingViewModel local = new PortForwardingViewModel(
                new RuleDBModel(3, "Local Rule", "127.0.0.1", 8080, "db", 5432));
        assertEquals(Integer.valueOf(8080), local.getLocalPort());
        assertEquals(Integer.valueOf(5432), local.getDestPort());
    }

    @Test
    public void settersTellTheBindingWhichPropertyChanged() {
        PortForwardingViewModel form = new PortForwardingViewModel();
        final List<Integer> changed = new ArrayList<>();
        // Each of the five setter calls must fire exactly one callback, and the ids are collected
        // in call order.
        form.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                changed.add(propertyId);
            }
        });
        form.setRuleType("Dynamic Rule");
        form.setDestPort(22);
        form.setDestHost("h");
        form.setLocalPort(1080);
        form.setBoundAddress("127.0.0.1");
        // The ids PortForwardingCreateFragmentBinding.onChangeViewModel maps to its dirty bits.
        assertEquals(java.util.Arrays.asList(23, 12, 9, 17, 3), changed);

        // toRuleDBModel copies the host id, rule type and local port from the form.
        form.setHostId(5L);
        RuleDBModel rule = form.toRuleDBModel();
        assertEquals(5L, rule.getHostId());
        assertEquals("Dynamic Rule", rule.getType());
        assertEquals(1080, rule.getLocalPort());
    }
}
