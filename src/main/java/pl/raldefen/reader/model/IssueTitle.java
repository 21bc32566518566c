package pl.raldefen.reader.model;

import java.io.File;
import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "issue", strict = false)
public class IssueTitle implements Serializable {

    @Element(name = "id_title", required = false)
    public Long titleId;

    @Element(name = "title_name", required = false)
    public String titleName;

    @Element(name = "image", required = false)
    public String cover;

    public IssueTitle() {
    }

    @Override
    public String toString() {
        return titleName + " " + titleId + " " + cover;
    }

    /**
     * Drops the text from the last dot onward. For example, "cover.jpg" gives "cover", and a name
     * without a dot is kept. A null cover gives an empty string.
     */
    public String getCoverNameWithoutExtension() {
        if(cover != null) {
            int lastIndexOf = cover.lastIndexOf(".");
            return lastIndexOf < 0 ? cover : cover.substring(0, lastIndexOf);
        }else{
            return "";
        }
    }

    /**
     * Relative title directory, e.g. titleId 12 gives "12/".
     */
    public String getDirectoryPath(){
        return titleId + File.separator;
    }

}
