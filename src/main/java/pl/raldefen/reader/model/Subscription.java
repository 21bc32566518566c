/*
 * Models a priced option of an issue, parsed from a subscription XML element: its type, price,
 * edition count and id. Options sort by ascending price and build a display label from type and
 * count. Issue carries them inside its own parcel as a Parcelable.
 */
package pl.raldefen.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "subscription", strict = false)
public class Subscription implements Parcelable, Comparable<Subscription> {

    @Attribute(name = "type")
    private String type;

    @Element(name = "price")
    private Float price;

    @Element(name = "numberOfEditions")
    private Integer numberOfEditions;

    @Element(name = "id", required = false)
    private Long id;

    /**
     * Reads in writeToParcel's order; an id written from null comes back as 0.
     */
    public Subscription(Parcel in) {
        type = in.readString();
        price = in.readFloat();
        numberOfEditions = in.readInt();
        id = in.readLong();
    }

    public Subscription(String type, Long id, Float price, Integer numberOfEditions) {
        this.type = type;
        this.id = id;
        this.price = price;
        this.numberOfEditions = numberOfEditions;
    }

    public Subscription() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public Integer getNumberOfEditions() {
        return numberOfEditions;
    }

    public void setNumberOfEditions(Integer numbreOfeditions) {
        this.numberOfEditions = numbreOfeditions;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * price and numberOfEditions are unboxed for writeFloat and writeInt, so both must be set; a
     * null id is written as 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(type);
        parcel.writeFloat(price);
        parcel.writeInt(numberOfEditions);
        if (id != null) {
            parcel.writeLong(id);
        }else
            parcel.writeLong(0);
    }

    /**
     * With exactly one edition the label is the type with its first letter capitalized. Otherwise
     * it is the fixed prefix, the type, then the count in parentheses: type t with 12 editions
     * ends in "t (12 egz.)".
     */
    public String getDescription() {

        String response;

        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);


        if (numberOfEditions == 1) {
            response = firstLetterUppercase(type);
        } else {
            response = "Prenumarata " + type + " (" + numberOfEditions + " egz.)";
        }

        return response;
    }

    /**
     * The type must be non-empty, because substring(0, 1) throws on an empty string.
     */
    private String firstLetterUppercase(String type) {
        return type.substring(0, 1).toUpperCase() + type.substring(1);
    }


    public static final Creator CREATOR = new Creator() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    /**
     * Uses the same literal as Issue.getOneNumberPrice, so both pick out the same entries.
     */
    public boolean isOneNumberSubscription() {
        return (getType().equals("pojedynczy numer"));
    }

    /**
     * Ascending by price, cheaper first, with equal prices returning 0; Issues.sortSubscriptions
     * relies on this order.
     */
    @Override
    public int compareTo(Subscription another) {
        if (price.compareTo(another.price) > 0) {
            return 1;
        } else if (price.compareTo(another.price) < 0) {
            return -1;
        }
        return 0;
    }
}
