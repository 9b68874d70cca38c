/*
 * Parcelable with no fields: describeContents returns 0 and writeToParcel writes nothing.
 */
package lnw.lnwshoplib.datatype;

import android.os.Parcel;
import android.os.Parcelable;

public class TestD implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
