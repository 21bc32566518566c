package pl.raldefen.reader.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One page of the user's library: an inline "title" element per owned title. An empty library is
 * an empty "history" element.
 */
@Root(name = "history", strict = false)
public class History {

    @ElementList(inline = true, name = "title", required = false)
    private List<Title> titles;

    public History() {
    }

    /**
     * Null when the page holds no titles.
     */
    public List<Title> getTitles() {
        return titles;
    }

    public void setTitles(List<Title> titles) {
        this.titles = titles;
    }
}
