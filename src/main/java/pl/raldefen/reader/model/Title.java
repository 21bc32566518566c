/*
 * Holds one title from the catalogue. It is filled from XML by Simple XML under short element
 * names; with strict set to false, elements the class does not map are ignored. The read and
 * downloaded flags and userId carry no element annotation, so they come only from the
 * constructors, the setters or a Parcel. The object crosses Android components as a Parcelable:
 * writeToParcel and the Parcel constructor must handle the same fields in the same order,
 * including the id and cover inherited from Volumen.
 */
package pl.raldefen.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Pozycja z oferty
 */
@Root(name = "title", strict = false)
public class Title extends Volumen implements Parcelable {

    /**
     * Both flags start as false for objects built by the no-argument constructor or by the XML
     * parser. The Parcel and full constructors can replace them with null.
     */
    private Boolean downloaded = false;
    private Boolean read = false;

    /**
     * Simple XML treats elements as required by default, so a title missing "it", "tn" or "tc"
     * fails to parse. The elements marked required = false may be absent and stay null.
     */
    @Element(name = "it")
    private Long titleId;
    @Element(name = "ii", required = false)
    private Long newestIssueId;

    @Element(name = "tn")
    private String name;
    @Element(name = "tc")
    private Long categoryId;
    @Element(name = "type", required = false)
    private Integer type;
    @Element(name = "rd", required = false)
    private String releaseDate;
    @Element(name = "price", required = false)
    private Float price;

    /**
     * Kept as a raw Integer; isNetia reduces it to a boolean.
     */
    @Element(name = "nk", required = false)
    private Integer netia;
    private Long userId;

    public Title() {
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them. readValue gives back null for a
     * boxed field that was written as null, so nulls survive the round trip.
     */
    protected Title(Parcel in) {
        titleId = (Long) in.readValue(Long.class.getClassLoader());
        newestIssueId = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        categoryId = (Long) in.readValue(Long.class.getClassLoader());
        type = (Integer) in.readValue(Integer.class.getClassLoader());
        releaseDate = in.readString();
        price = (Float) in.readValue(Float.class.getClassLoader());
        netia = (Integer) in.readValue(Integer.class.getClassLoader());
        read = (Boolean) in.readValue(Boolean.class.getClassLoader());
        downloaded = (Boolean) in.readValue(Boolean.class.getClassLoader());
        userId = (Long) in.readValue(Long.class.getClassLoader());
        id = (Long) in.readValue(Long.class.getClassLoader());
        cover = in.readString();
    }

    public Title(Long id) {
        this.id = id;
    }

    /**
     * netia is not among the parameters and stays null here, so isNetia returns false for titles
     * built this way.
     */
    public Title(Long id, Long titleId, String name, Long categoryId, String cover, Integer type, Boolean read, Boolean downloaded, Long userId, String releaseDate, Float price, Long newestIssueId) {
        this.id = id;
        this.titleId = titleId;
        this.name = name;
        this.categoryId = categoryId;
        this.cover = cover;
        this.type = type;
        this.read = read;
        this.downloaded = downloaded;
        this.userId = userId;
        this.releaseDate = releaseDate;
        this.price = price;
        this.newestIssueId = newestIssueId;
    }

    public Boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Boolean isRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    @Override
    public String getDirectoryPath() {
        // Builds the directory from titleId, not id. A titleId of 42 gives "42/" on Android. A
        // null titleId gives "null/" through string concatenation.
        return titleId + File.separator;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getRead() {
        return read;
    }

    public Boolean getDownloaded() {
        return downloaded;
    }

    public Long getTitleId() {
        return titleId;
    }

    public void setTitleId(Long titleId) {
        this.titleId = titleId;
    }

    public Integer getNetia() {
        return netia;
    }

    public void setNetia(Integer netia) {
        this.netia = netia;
    }

    /**
     * True only for a positive value: 1 gives true, while 0, -1 or null give false.
     */
    public boolean isNetia() {
        return netia != null && netia > 0;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public Long getNewestIssueId() {
        return newestIssueId;
    }

    public void setNewestIssueId(Long newestIssueId) {
        this.newestIssueId = newestIssueId;
    }

    @Override
    public String toString() {
        // Shows only name, price and release date. The ids are left out.
        return "[name:" + name + "; cost: " + price + "; date: " + releaseDate + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adding a field means writing it here and reading it at the same position in the Parcel
     * constructor. Otherwise every value after it is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(titleId);
        dest.writeValue(newestIssueId);
        dest.writeString(name);
        dest.writeValue(categoryId);
        dest.writeValue(type);
        dest.writeString(releaseDate);
        dest.writeValue(price);
        dest.writeValue(netia);
        dest.writeValue(read);
        dest.writeValue(downloaded);
        dest.writeValue(userId);
        dest.writeValue(id);
        dest.writeString(cover);
    }

    /**
     * Android finds this static field by name to rebuild a Title from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<Title> CREATOR = new Creator<Title>() {
        @Override
        public Title createFromParcel(Parcel in) {
            return new Title(in);
        }

        @Override
        public Title[] newArray(int size) {
            return new Title[size];
        }
    };
}
