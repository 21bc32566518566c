/*
 * Models one issue of a title, bound from XML by Simple XML annotations, alongside fields with no
 * XML mapping (read, downloaded, last page, user, hidden). Instances cross Android components as a
 * Parcelable. compareTo sorts them newest release first. Each issue derives its storage
 * subdirectory from its title and issue ids, and answers price and purchase questions from its
 * Subscription list and client id.
 */
package pl.raldefen.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.payu.android.sdk.shade.com.google.gson.Gson;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import timber.log.Timber;

@Root(name = "i", strict = false)
public class Issue extends Volumen implements Comparable<Issue>, Parcelable {

    @Element(name = "ii")
    private Long issueId;

    @Element(name = "nu")
    private String number;

    @Element(name = "it")
    private Long titleId;

    @Element(name = "tn")
    private String name;

    @Element(name = "rd")
    private String releaseDate;

    /**
     * True for issues built in code; parsing overwrites it from the required w element.
     */
    @Element(name = "w")
    private boolean toShow = true;

    /**
     * These four, like hidden below, carry no XML annotation, so parsing leaves them at these
     * defaults (userId stays null); the long constructor or the setters fill them.
     */
    private Boolean read = false;
    private Boolean downloaded = false;
    private Integer lastPageNumber = 0;
    private Long userId;

    @Element(name = "description", required = false)
    private String description;

    @Element(name = "pageNumber", required = false)
    private Integer pageNumber;

    @Element(name = "publisher", required = false)
    private String publisher;

    @Element(name = "frequency", required = false)
    private String frequency;

    @ElementList(inline = true, name = "subscription", required = false)
    private ArrayList<Subscription> subscriptions;

    @Element(name = "is", required = false)
    private String idSubscription;

    private Boolean hidden;

    @Element(name = "sd", required = false)
    private Integer showDemoFlag;

    @Element(name = "st", required = false)
    private Integer status;

    @Element(name = "iic", required = false)
    private Long issueClientId;

    @Element(name = "nk", required = false)
    private Integer netia;

    public Issue() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a read added or moved without the
     * matching write shifts every later value. Fields outside the parcel, such as read,
     * downloaded, status, hidden, issueClientId and netia, keep their initializers.
     */
    public Issue(Parcel in) {
        issueId = in.readLong();
        number = in.readString();
        titleId = in.readLong();
        name = in.readString();
        cover = in.readString();
        releaseDate = in.readString();
        description = in.readString();
        pageNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        publisher = in.readString();
        frequency = in.readString();
        subscriptions = in.readArrayList(Subscription.class.getClassLoader());
        idSubscription = in.readString();
        // A flag that was null before writing arrives as 0, because writeToParcel substitutes 0.
        showDemoFlag = in.readInt();
    }

    /**
     * id and cover are fields inherited from Volumen; hidden goes through its setter.
     */
    public Issue(Long id, Long issueId, String number, Long titleId,
                 String cover, String name, String releaseDate, Boolean read,
                 Boolean downloaded, Integer lastPageNumber, Long userId, Integer status, Boolean hidden, String idSubscription , Integer showDemo) {
        this.id = id;
        this.issueId = issueId;
        this.number = number;
        this.titleId = titleId;
        this.cover = cover;
        this.name = name;
        this.releaseDate = releaseDate;
        this.read = read;
        this.downloaded = downloaded;
        this.lastPageNumber = lastPageNumber;
        this.userId = userId;
        this.status = status;
        this.setHidden(hidden);
        this.idSubscription = idSubscription;
        this.showDemoFlag = showDemo;
    }

    @Override
    public String toString() {
        // Gson serializes every reachable field, the subscription list included, so the text grows
        // with that list.
        return "Issue(" + new Gson().toJson(this) + ")";
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getTitleId() {
        return titleId;
    }

    public void setTitleId(Long titleId) {
        this.titleId = titleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public boolean isToShow() {
        return toShow;
    }

    public void setToShow(boolean toShow) {
        this.toShow = toShow;
    }

    private static final String DATE_FORMAT = "dd.MM.yyyy";

    /**
     * Parses both release dates as day.month.year and negates the result, so the later date
     * compares as smaller and sorts first. If either date fails to parse, the error is logged and
     * 0 is returned, so the pair counts as equal.
     */
    @Override
    public int compareTo(Issue another) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and must not be
        // shared across callers.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        try {
            return -dateFormat.parse(releaseDate).compareTo(dateFormat
                    .parse(another.getReleaseDate()));
        } catch (ParseException e) {
            Timber.e(e, "Problem with COMPARING date");
        }
        return 0;
    }

    /**
     * With titleId 7, issueId 42 and a '/' separator this gives "7/42/"; a null id appears as the
     * text "null".
     */
    @Override
    public String getDirectoryPath() {
        return titleId + File.separator + issueId + File.separator;
    }

    public Boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Integer getLastPageNumber() {
        return lastPageNumber;
    }

    public void setLastPageNumber(Integer lastPageNumber) {
        this.lastPageNumber = lastPageNumber;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public String getIdSubscription() {
        return idSubscription;
    }

    public Integer getShowDemoFlag(){
        return showDemoFlag;
    }

    public void setIdSubscription(String idSubscription) {
        this.idSubscription = idSubscription;
    }

    public void setShowDemoFlag(Integer flag){
        this.showDemoFlag = flag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(ArrayList<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public Integer getNetia() {
        return netia;
    }

    public void setNetia(Integer netia) {
        this.netia = netia;
    }

    /**
     * Any positive value counts. A null value counts as not netia.
     */
    public boolean isNetia(){
        return netia != null && netia > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * issueId and titleId are unboxed by writeLong, so both must be set before parceling;
     * pageNumber goes through writeValue, which keeps null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(issueId);
        parcel.writeString(number);
        parcel.writeLong(titleId);
        parcel.writeString(name);
        parcel.writeString(cover);
        parcel.writeString(releaseDate);
        parcel.writeString(description);
        parcel.writeValue(pageNumber);
        parcel.writeString(publisher);
        parcel.writeString(frequency);
        parcel.writeList(subscriptions);
        parcel.writeString(idSubscription);
        // writeInt takes a primitive, so a null flag is written as 0.
        parcel.writeInt(showDemoFlag != null ? showDemoFlag : 0);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Issue createFromParcel(Parcel in) {
            return new Issue(in);
        }

        @Override
        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Returns the price of the first subscription whose type equals the literal that
     * Subscription.isOneNumberSubscription checks. It returns null when the list is null, empty or
     * has no such entry.
     */
    public Float getOneNumberPrice() {
        if ((subscriptions != null) && (subscriptions.size() > 0)) {
            for (Subscription subscription : subscriptions) {
                if (subscription.getType().equals("pojedynczy numer")) {
                    return subscription.getPrice();
                }
            }
        }
        return null;
    }

    public Long getIssueClientId() {
        return issueClientId;
    }

    public void setIssueClientId(Long issueClientId) {
        this.issueClientId = issueClientId;
    }

    /**
     * Counts as bought only when issueClientId is present and positive; null or 0 means not
     * bought.
     */
    public boolean isBought() {
        return ((issueClientId != null) && (issueClientId > 0));
    }

    /**
     * True only when the flag equals 1. The Integer is unboxed for the comparison, so the flag
     * must be set.
     */
    public boolean showDemo() {
        return showDemoFlag == 1;
    }
}
