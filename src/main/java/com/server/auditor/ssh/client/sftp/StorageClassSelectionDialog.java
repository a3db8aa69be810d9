/*
 * Holds nothing but the nested listener type, whose single method takes the AWS SDK's StorageClass
 * value.
 */
package com.server.auditor.ssh.client.sftp;

import com.amazonaws.services.s3.model.StorageClass;

/**
 * The S3 storage class dialog's listener: told the storage class an object has, which the dialog
 * then offers to change.
 */
public class StorageClassSelectionDialog {

    public interface StorageClassListener {
        void onStorageClassSelected(StorageClass storageClass);
    }
}
