package com.amazonaws.services.ec2.model;

/**
 * Small replacement for the EC2 model's Tag (aws-android-sdk-ec2, which no registry serves): a
 * key and a value.
 */
public class Tag {

    private String key;
    private String value;

    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
