package com.amazonaws.services.ec2;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the EC2 client of aws-android-sdk-ec2 (which no registry serves, and EC2
 * itself is not reachable here): describeInstances answers the instances added for the access
 * key with addInstance (as a test does), in any region; an access key with none is refused.
 */
public class AmazonEC2Client {

    private static final Map<String, List<Instance>> INSTANCES = new ConcurrentHashMap<String, List<Instance>>();

    private final String accessKey;

    public AmazonEC2Client(AWSCredentials credentials) {
        accessKey = credentials.getAWSAccessKeyId();
    }

    public static void addInstance(String accessKey, Instance instance) {
        if (!INSTANCES.containsKey(accessKey)) {
            INSTANCES.put(accessKey, new ArrayList<Instance>());
        }
        INSTANCES.get(accessKey).add(instance);
    }

    /**
     * The region is ignored in this stub, unlike the real client, which sends its later requests
     * to that region's endpoint.
     */
    public void setRegion(Region region) {
    }

    public DescribeInstancesResult describeInstances() {
        List<Instance> instances = INSTANCES.get(accessKey);
        if (instances == null) {
            throw new AmazonServiceException("AWS was not able to validate the provided access credentials");
        }
        return new DescribeInstancesResult().withReservations(new Reservation().withInstances(instances));
    }
}
