package com.tapcrowd.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

/** What a loader is to do: the operation (also the loader id) and its request object. */
public class AsyncInputOperations implements Parcelable {

    private final int operationId;
    private final Parcelable requestObject;

    public AsyncInputOperations(int operationId, Parcelable requestObject) {
        this.operationId = operationId;
        this.requestObject = requestObject;
    }

    public int getOperationId() {
        return operationId;
    }

    public Parcelable getRequestObject() {
        return requestObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(operationId);
        out.writeParcelable(requestObject, flags);
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        public AsyncInputOperations createFromParcel(Parcel in) {
            return new AsyncInputOperations(in.readInt(), in.readParcelable(AsyncInputOperations.class.getClassLoader()));
        }

        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
