/*
 * Runs on a loader thread. It builds an EC2 client from the Bundle's keys, sets the client's
 * region, and gathers every reservation's instances into one list. There is no onStartLoading, so
 * the loader does not start itself and a caller must call forceLoad.
 */
package com.server.auditor.ssh.client.iaas.aws.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the EC2 instances of the keys ("access_key", "secret_key") in the region ("regions");
 * null when the keys or the region are refused.
 */
public class AwsInstanceLoader extends AsyncTaskLoader<List<Instance>> {

    private final Bundle args;

    public AwsInstanceLoader(Context context, Bundle args) {
        super(context);
        this.args = args;
    }

    @Override
    public List<Instance> loadInBackground() {
        try {
            AmazonEC2Client client = new AmazonEC2Client(new BasicAWSCredentials(args.getString("access_key"),
                    args.getString("secret_key")));
            // Regions.fromName throws IllegalArgumentException for a name it does not know, and
            // the catch below turns that into null.
            client.setRegion(Region.getRegion(Regions.fromName(args.getString("regions"))));
            List<Instance> instances = new ArrayList<>();
            // Instances from all reservations are merged, so an account with no instances yields
            // an empty list rather than null.
            for (Reservation reservation : client.describeInstances().getReservations()) {
                instances.addAll(reservation.getInstances());
            }
            return instances;
        } catch (AmazonClientException | IllegalArgumentException e) {
            return null;
        }
    }
}
