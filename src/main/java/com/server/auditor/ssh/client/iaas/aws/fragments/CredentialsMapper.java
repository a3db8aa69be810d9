/*
 * Stateless RxJava mapping step that passes BasicAWSCredentials to AwsImportFragment.listBuckets
 * and emits its result; thrown exceptions become stream errors.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.amazonaws.auth.BasicAWSCredentials;

import io.reactivex.functions.Function;

final class CredentialsMapper implements Function {
    static final Function INSTANCE = new CredentialsMapper();

    private CredentialsMapper() {
    }

    @Override
    public Object apply(Object obj) throws Exception {
        return AwsImportFragment.listBuckets((BasicAWSCredentials) obj);
    }
}
