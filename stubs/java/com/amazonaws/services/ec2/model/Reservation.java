package com.amazonaws.services.ec2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the EC2 model's Reservation (aws-android-sdk-ec2, which no registry
 * serves): the instances started together.
 */
public class Reservation {

    private List<Instance> instances = new ArrayList<Instance>();

    public List<Instance> getInstances() {
        return instances;
    }

    public Reservation withInstances(List<Instance> instances) {
        this.instances.addAll(instances);
        return this;
    }
}
