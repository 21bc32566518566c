/*
 * Holds an order's payment fields, picked by position out of an XML text, and passes them between
 * Android components as a Parcelable in a fixed field order.
 */
package pl.raldefen.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PayUPaymentDetails implements Parcelable {

    private int totalAmount;
    private String currency;
    private String description;
    private String notifyUrl;
    private int orderId;


    /**
     * Splits the text at every double-quote character, so quoted values and the text between them
     * alternate in the token list; each field is then read from a fixed index. StringTokenizer
     * drops empty tokens, so an empty quoted value shifts every later index. Fewer than 54 tokens
     * throws IndexOutOfBoundsException, and non-numeric text at the amount or order index throws
     * NumberFormatException.
     */
    public PayUPaymentDetails(String plainXML){

        StringTokenizer st = new StringTokenizer(plainXML, "\"");
        List<String> valuesList = new ArrayList<String>();

        while(st.hasMoreElements()){
            String element = (String) st.nextElement();
            valuesList.add(element);
        }

        this.notifyUrl = valuesList.get(41);
        this.totalAmount = Integer.parseInt(valuesList.get(35));
        this.currency = valuesList.get(23);
        this.description = valuesList.get(53);
        this.orderId = Integer.parseInt(valuesList.get(29));
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public int getOrderId() {
        return orderId;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected PayUPaymentDetails(Parcel in) {
        totalAmount = in.readInt();
        currency = in.readString();
        description = in.readString();
        notifyUrl = in.readString();
        orderId = in.readInt();
    }

    public static final Creator<PayUPaymentDetails> CREATOR = new Creator<PayUPaymentDetails>() {
        @Override
        public PayUPaymentDetails createFromParcel(Parcel in) {
            return new PayUPaymentDetails(in);
        }

        @Override
        public PayUPaymentDetails[] newArray(int size) {
            return new PayUPaymentDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(totalAmount);
        parcel.writeString(currency);
        parcel.writeString(description);
        parcel.writeString(notifyUrl);
        parcel.writeInt(orderId);
    }
}
