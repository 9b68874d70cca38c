/*
 * Holds one blog post's text fields and carries them between Android components through
 * Parcelable, using the CREATOR and writeToParcel pair. Those two methods must read and write the
 * same seven strings in the same order.
 */
package lnw.lnwshoplib.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

@SuppressWarnings("serial")
public class BlogEntry implements Serializable, Parcelable {

    public String title;
    public String link;
    public String imageUrl;
    /**
     * Transient and left out of the parcel, so the bitmap is dropped by Java serialization and by
     * parceling and must be set again afterwards.
     */
    public transient SerialBitmap image;
    public String pubDate;
    public String creator;
    public String category;
    public String content;


    // Parcelable
    public static final Parcelable.Creator<BlogEntry> CREATOR
            = new Parcelable.Creator<BlogEntry>() {
        // Reads fields in exactly the order writeToParcel writes them, so any change to one method
        // needs the same change to the other.
        public BlogEntry createFromParcel(Parcel in) {
            BlogEntry entry = new BlogEntry();
            entry.title = in.readString();
            entry.link = in.readString(); entry.imageUrl = in.readString();
            entry.pubDate = in.readString();
            entry.creator = in.readString();
            entry.category = in.readString();
            entry.content = in.readString();
            return entry;
        }

        public BlogEntry[] newArray(int size) {
            return new BlogEntry[size];
        }
    };


    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }


    public void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this);
    }

    public void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as createFromParcel, and the image is left out.
        dest.writeString(this.title);
        dest.writeString(this.link); dest.writeString(this.imageUrl);
        dest.writeString(this.pubDate);
        dest.writeString(this.creator);
        dest.writeString(this.category);
        dest.writeString(this.content);
    }

}
