package etaxi.com.taxilibrary.utils.basic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the base library's Parcel helper: rebuilds a Parcelable from its marshalled bytes.
 */
public class ParcelableUtil {

    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
