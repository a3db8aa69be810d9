package com.amazonaws.services.ec2.model;

/**
 * Small replacement for the EC2 model's Placement (aws-android-sdk-ec2, which no registry
 * serves): where an instance runs.
 */
public class Placement {

    private String availabilityZone;

    public Placement(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }
}
