/*
 * Describes one page of an issue, parsed from XML attributes: its number, PDF and thumbnail file
 * names, sizes and links. ConnectionAddresses turns the file names into server URLs.
 * ApplicationUtils supplies the newspapers folder, under which the file names become local paths,
 * with each PDF stored under a ".zpdf" name. Pages cross Android components as a Parcelable.
 */
package pl.raldefen.reader.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.ConnectionAddresses;

@Root(name = "page", strict = false)
public class Page implements Parcelable {
	
	// metadane
	@Attribute(name = "number")
	private Integer number;
	
	@Attribute(name = "symbolic")
	private String symbolic;

    @Attribute(name = "page_url", required = false)
    private String pageUrl;
	
	@Attribute(name = "page_pdf")
	public String pagePdfFileName;
	
	@Attribute(name = "min_url")
	public String thumbFileName;
	
	@Attribute(name = "min_width")
	private Integer thumbWidth;
	
	@Attribute(name = "min_height")
	private Integer thumbHeight;
	
	@Attribute(name = "width")
	private Integer width;
	
	@Attribute(name = "height")
	private Integer height;
	
	/**
	 * Null when the page element has no link children.
	 */
	@ElementList(inline = true, name = "link", required = false)
	private ArrayList<Link> links;

	@Override
	public String toString() {
		return "Page(numner = " + number + "; symbolic = " + symbolic + ")";
	}
	
	/**
	 * @return the width
	 */
	public Integer getWidth() {
		return width;
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(Integer width) {
		this.width = width;
	}

	/**
	 * @return the height
	 */
	public Integer getHeight() {
		return height;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public String getSymbolic() {
		return symbolic;
	}

	public void setSymbolic(String symbolic) {
		this.symbolic = symbolic;
	}

	public String getPagePdfFileName() {
		return pagePdfFileName;
	}

	public void setPagePdfFileName(String pagePdfFileName) {
		this.pagePdfFileName = pagePdfFileName;
	}

	public String getThumbUrl(String serverAddress) {
        return ConnectionAddresses.getThumbNewAddress(thumbFileName, serverAddress);
	}
	
	public String getPdfPageUrl(String serverAddress) {
        return ConnectionAddresses.getPdfAddress(serverAddress, pagePdfFileName);
	}

    /**
     * The thumbnail sits in the same issue directory as the page PDFs, under the min_url name as
     * given.
     */
    public String getThumbPath(Long titleId, Long issueId, Context context) {
        return getDirectory(titleId, issueId, context) + thumbFileName;
    }

    // Pages are kept encrypted on disk with the ".zpdf" extension
    private String getCryptedPdfFileName() {
        // Cuts at the last ".pdf" and appends ".zpdf", so "p12.pdf" becomes "p12.zpdf". The name
        // must contain ".pdf": otherwise lastIndexOf gives -1 and subSequence throws.
        return pagePdfFileName.subSequence(0, pagePdfFileName.lastIndexOf(".pdf"))
                        + ".zpdf";
    }

    /**
     * With titleId 7, issueId 42, sample true and "p12.pdf" it gives the newspapers path followed
     * by "7/42/sample/p12.zpdf" on a '/' platform; sample pages sit in a sample subfolder of the
     * issue directory.
     */
    public String getPagePath(Long titleId, Long issueId, boolean sample, Context context) {
		return getDirectory(titleId, issueId, context)
				+ (sample ? "sample/" : "")
                + getCryptedPdfFileName();
	}

	public ArrayList<Link> getLinks() {
		return links;
	}

    public String getDirectory(Long titleId, Long issueId, Context context){
        return (ApplicationUtils.getNewspapersPath(context)
                        + titleId + File.separator
                        + issueId + File.separator);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue keeps null Integers; the order must match the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(number);
        parcel.writeString(symbolic);
        parcel.writeString(pageUrl);
        parcel.writeString(pagePdfFileName);
        parcel.writeString(thumbFileName);
        parcel.writeValue(thumbWidth);
        parcel.writeValue(thumbHeight);
        parcel.writeValue(width);
        parcel.writeValue(height);
        // Pairs with createTypedArrayList(Link.CREATOR) in the constructor.
        parcel.writeTypedList(links);
    }

    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

    protected Page(Parcel in) {
        number = (Integer) in.readValue(Integer.class.getClassLoader());
        symbolic = in.readString();
        pageUrl = in.readString();
        pagePdfFileName = in.readString();
        thumbFileName = in.readString();
        thumbWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        thumbHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        width = (Integer) in.readValue(Integer.class.getClassLoader());
        height = (Integer) in.readValue(Integer.class.getClassLoader());
        links = in.createTypedArrayList(Link.CREATOR);
    }

    public Page() {
    }
}
