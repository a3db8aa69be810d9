package com.amazonaws.services.ec2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the EC2 model's Instance (aws-android-sdk-ec2, which no registry serves):
 * the fields of an instance that the AWS import shows. getTags never returns null.
 */
public class Instance {

    private String instanceType;
    private Placement placement;
    private String platform;
    private String architecture;
    private String privateIpAddress;
    private String publicDnsName;
    private List<Tag> tags = new ArrayList<Tag>();

    public String getInstanceType() {
        return instanceType;
    }

    public Placement getPlacement() {
        return placement;
    }

    /**
     * Nothing in this stub sets platform, architecture or privateIpAddress, so these getters
     * always return null, while the real Instance has setters for them.
     */
    public String getPlatform() {
        return platform;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getPrivateIpAddress() {
        return privateIpAddress;
    }

    public String getPublicDnsName() {
        return publicDnsName;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public Instance withInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }

    public Instance withPlacement(Placement placement) {
        this.placement = placement;
        return this;
    }

    public Instance withPublicDnsName(String publicDnsName) {
        this.publicDnsName = publicDnsName;
        return this;
    }

    public Instance withTags(Tag... tags) {
        for (Tag tag : tags) {
            this.tags.add(tag);
        }
        return this;
    }
}
