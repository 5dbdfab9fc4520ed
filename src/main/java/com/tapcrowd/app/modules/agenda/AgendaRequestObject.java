package com.tapcrowd.app.modules.agenda;

import android.os.Parcel;
import android.os.Parcelable;

import com.tapcrowd.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

/** The form of an agenda request, and the session to add instead when one is removed. */
public class AgendaRequestObject implements Parcelable {

    private final List<ParcelableNameValuePair> params;
    private String parentId;

    /** The flag is false at every call and read nowhere. */
    public AgendaRequestObject(List<ParcelableNameValuePair> params, boolean flag) {
        this.params = params;
    }

    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(params);
        out.writeString(parentId);
    }

    public static final Creator<AgendaRequestObject> CREATOR = new Creator<AgendaRequestObject>() {
        public AgendaRequestObject createFromParcel(Parcel in) {
            ArrayList<ParcelableNameValuePair> params = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
            AgendaRequestObject request = new AgendaRequestObject(params, false);
            request.setParentId(in.readString());
            return request;
        }

        public AgendaRequestObject[] newArray(int size) {
            return new AgendaRequestObject[size];
        }
    };
}
