package com.amazonaws.services.ec2.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small replacement for the EC2 model's DescribeInstancesResult (aws-android-sdk-ec2, which no
 * registry serves): the reservations found.
 */
public class DescribeInstancesResult {

    private List<Reservation> reservations = new ArrayList<Reservation>();

    public List<Reservation> getReservations() {
        return reservations;
    }

    public DescribeInstancesResult withReservations(Reservation... reservations) {
        this.reservations.addAll(Arrays.asList(reservations));
        return this;
    }
}
