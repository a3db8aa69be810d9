/*
 * Gson reads it from the error body, and being Parcelable lets the result bundle carry it.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The 400 answer of a bulk sync, handed to the activity in the result bundle: the server's reason
 * for refusing the rows.
 */
public class BulkBadRequest implements Parcelable {

    @SerializedName("detail")
    private String detail;

    public BulkBadRequest() {
    }

    /**
     * Reads the single string that writeToParcel writes.
     */
    protected BulkBadRequest(Parcel in) {
        detail = in.readString();
    }

    /**
     * Null when the answer had no "detail".
     */
    public String getDetail() {
        return detail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(detail);
    }

    public static final Creator<BulkBadRequest> CREATOR = new Creator<BulkBadRequest>() {
        @Override
        public BulkBadRequest createFromParcel(Parcel in) {
            return new BulkBadRequest(in);
        }

        @Override
        public BulkBadRequest[] newArray(int size) {
            return new BulkBadRequest[size];
        }
    };
}
