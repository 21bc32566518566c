/*
 * Holds IssueDetailsActivity's chosen subscription, payment details, issue and three dialog flags
 * in one Parcelable so they survive recreation.
 */
package pl.raldefen.reader.activity.issueDatails;

import android.os.Parcel;
import android.os.Parcelable;

import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.PayUPaymentDetails;
import pl.raldefen.reader.model.Subscription;

public class IssueDetailsActivitySaveState implements Parcelable {

    public PayUPaymentDetails payUPaymentDetails;
    public Subscription subscription;
    public Issue issue;
    public boolean cancelBoughtDialog;
    public boolean positiveBoughtDialog;
    public boolean showBuyOptions;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must match this write order: three parcelables,
        // then the three flags.
        dest.writeParcelable(this.payUPaymentDetails, flags);
        dest.writeParcelable(this.subscription, flags);
        dest.writeParcelable(this.issue, flags);
        // Each boolean is written as the byte 1 or 0 and read back as true for any non-zero byte.
        dest.writeByte(this.cancelBoughtDialog ? (byte) 1 : (byte) 0);
        dest.writeByte(this.positiveBoughtDialog ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showBuyOptions ? (byte) 1 : (byte) 0);
    }

    public IssueDetailsActivitySaveState() {
    }

    protected IssueDetailsActivitySaveState(Parcel in) {
        // Each nested parcelable is read with its own class's loader.
        this.payUPaymentDetails = in.readParcelable(PayUPaymentDetails.class.getClassLoader());
        this.subscription = in.readParcelable(Subscription.class.getClassLoader());
        this.issue = in.readParcelable(Issue.class.getClassLoader());
        this.cancelBoughtDialog = in.readByte() != 0;
        this.positiveBoughtDialog = in.readByte() != 0;
        this.showBuyOptions = in.readByte() != 0;
    }

    /**
     * The platform rebuilds instances through this static CREATOR field, and Parcelable requires
     * it.
     */
    public static final Parcelable.Creator<IssueDetailsActivitySaveState> CREATOR = new Parcelable.Creator<IssueDetailsActivitySaveState>() {
        @Override
        public IssueDetailsActivitySaveState createFromParcel(Parcel source) {
            return new IssueDetailsActivitySaveState(source);
        }

        @Override
        public IssueDetailsActivitySaveState[] newArray(int size) {
            return new IssueDetailsActivitySaveState[size];
        }
    };
}
