/*
 * Carries one card's data between CardStorage and the screens; every field is public and mutable.
 * writeToParcel and CREATOR must handle the same fields in the same order, because a Parcel is
 * read back strictly in sequence.
 */
package com.galronor.android.library.photostudio.cards;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card as CardStorage keeps it: its picture file, text and font, recipients, order and sending
 * state. Parcelable with every field, so screens can hand a card on in an intent.
 */
public class Postcard implements Parcelable {
    public int id;
    public String imagePath;
    public String text, font;
    /** Recipients; null while the card is unfinished. */
    public Address[] addresses;
    public String orderId, sku, purchaseToken, paid;
    /** Time sent in ms since the epoch, 0 while not sent. */
    public long sent;
    public String error;
    public String imageTemplateId;
    public String bundleId;

    /**
     * Leaves every other field null and sent at 0.
     */
    public Postcard(int id) {
        this.id = id;
    }

    public Postcard(int id, String imagePath, String text, String font, Address[] addresses, String orderId, String sku,
                    String purchaseToken, long sent, String error, String paid, String imageTemplateId, String bundleId) {
        this.id = id;
        this.imagePath = imagePath;
        this.text = text;
        this.font = font;
        this.addresses = addresses;
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.sent = sent;
        this.error = error;
        this.paid = paid;
        this.imageTemplateId = imageTemplateId;
        this.bundleId = bundleId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep in step with CREATOR, which reads the fields in this order.
        dest.writeInt(id);
        dest.writeString(imagePath);
        dest.writeString(text);
        dest.writeString(font);
        // A null addresses array is written as null and read back as null by createTypedArray, so
        // an unfinished card survives the round trip.
        dest.writeTypedArray(addresses, flags);
        dest.writeString(orderId);
        dest.writeString(sku);
        dest.writeString(purchaseToken);
        dest.writeLong(sent);
        dest.writeString(error);
        dest.writeString(paid);
        dest.writeString(imageTemplateId);
        dest.writeString(bundleId);
    }

    public static final Creator<Postcard> CREATOR = new Creator<Postcard>() {
        @Override
        public Postcard createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so the reads follow the write order as
            // long as the constructor's parameters stay in that order.
            return new Postcard(in.readInt(), in.readString(), in.readString(), in.readString(), in.createTypedArray(Address.CREATOR),
                    in.readString(), in.readString(), in.readString(), in.readLong(), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public Postcard[] newArray(int size) {
            return new Postcard[size];
        }
    };
}
