/*
 * Writes nullable strings and byte arrays to a Parcel behind a leading int marker, and reads them
 * back. Each read must run in the same order as its matching write.
 */
package com.dormeno.client.utils;

import android.os.Parcel;

public class ParcelUtils {

    public static void writeStringToParcel(Parcel dest, String str) {
        if (str != null) {
            // Marker 1 means a string follows; the reader treats any other marker as null.
            dest.writeInt(1);
            dest.writeString(str);
        } else {
            dest.writeInt(0);
        }
    }

    public static String readStringFromParcel(Parcel in) {
        int hasString = in.readInt();
        String str = null;
        if (hasString == 1) {
            str = in.readString();
        }
        return str;
    }

    public static void writeBytesToParcel(Parcel dest, byte[] data) {
        // A length of 0 means no array follows, matching readBytesFromParcel
        if (data != null && data.length > 0) {
            dest.writeInt(data.length);
            dest.writeByteArray(data);
        } else {
            dest.writeInt(0);
        }
    }

    public static byte[] readBytesFromParcel(Parcel in) {
        byte[] bytes = null;
        int size = in.readInt();
        // An empty array was written as size 0, so it reads back as null, not as a zero-length
        // array.
        if (size > 0) {
            bytes = new byte[size];
            in.readByteArray(bytes);
        }
        return bytes;
    }

}
