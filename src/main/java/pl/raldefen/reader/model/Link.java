package pl.raldefen.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A clickable box on a page of base.xml:
 * {@code <link x1=".." y1=".." x2=".." y2=".." url="https://.."/>} opens the address and
 * {@code <link x1=".." y1=".." x2=".." y2=".." target="5"/>} jumps to page 5 (0-based, as the
 * pages of base.xml are counted). Coordinates are in the units of the page's width and height,
 * from the top left corner. The box last drawn on screen is kept for hit tests; it is not
 * parcelled.
 */
@Root(name = "link", strict = false)
public class Link implements Parcelable {

    @Attribute(name = "x1")
    private float x1;

    @Attribute(name = "y1")
    private float y1;

    @Attribute(name = "x2")
    private float x2;

    @Attribute(name = "y2")
    private float y2;

    @Attribute(name = "url", required = false)
    private String url;

    @Attribute(name = "target", required = false)
    private int targetPage;

    private boolean positioned = false;
    private int actualX1;
    private int actualX2;
    private int actualY1;
    private int actualY2;

    public Link() {
    }

    protected Link(Parcel in) {
        x1 = in.readFloat();
        y1 = in.readFloat();
        x2 = in.readFloat();
        y2 = in.readFloat();
        url = in.readString();
        targetPage = in.readInt();
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    public String getUrl() {
        return url;
    }

    public int getTargetPage() {
        return targetPage;
    }

    /**
     * Screen rectangle where the link was last drawn. Note the argument order: both x, then
     * both y.
     */
    public void setActualPosition(int x1, int x2, int y1, int y2) {
        this.actualX1 = Math.min(x1, x2);
        this.actualX2 = Math.max(x1, x2);
        this.actualY1 = Math.min(y1, y2);
        this.actualY2 = Math.max(y1, y2);
        this.positioned = true;
    }

    /**
     * True when the point lies in the rectangle of the last setActualPosition. A link never drawn
     * is never clicked.
     */
    public boolean isClicked(float x, float y) {
        return positioned && x >= actualX1 && x <= actualX2 && y >= actualY1 && y <= actualY2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeFloat(x1);
        parcel.writeFloat(y1);
        parcel.writeFloat(x2);
        parcel.writeFloat(y2);
        parcel.writeString(url);
        parcel.writeInt(targetPage);
    }

    public static final Creator<Link> CREATOR = new Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };
}
