/*
 * Carries one of two request kinds through a Parcel: a list of form fields, or a query string with
 * the other left null. Both public constructors go through the private one, and writeToParcel and
 * CREATOR write and read params, then query, in that same order.
 */
package com.tapcrowd.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import com.tapcrowd.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

/** What the question loader runs: the form of a question to post, or the SQL of the speakers to read. */
public class QuestionRequestObject implements Parcelable {

    private final List<ParcelableNameValuePair> params;
    private final String query;

    /** The flag is false at every call and read nowhere. */
    public QuestionRequestObject(List<ParcelableNameValuePair> params, boolean flag) {
        // Leaves query null, so getQuery gives null for a form request.
        this(params, null);
    }

    public QuestionRequestObject(String query) {
        this(null, query);
    }

    private QuestionRequestObject(List<ParcelableNameValuePair> params, String query) {
        this.params = params;
        this.query = query;
    }

    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList marks a null list as null and createTypedArrayList reads it back as null,
        // so a query-only object keeps params null after unparceling.
        dest.writeTypedList(params);
        dest.writeString(query);
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel in) {
            ArrayList<ParcelableNameValuePair> params = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
            // readString has to come after the list, matching the order in which writeToParcel
            // wrote them.
            return new QuestionRequestObject(params, in.readString());
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
