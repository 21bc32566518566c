package pl.raldefen.reader.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Titles of one catalogue page: a category page, a search page or the recommended titles. Each
 * inline "title" element becomes one Title. Unknown elements are ignored.
 */
@Root(name = "catalogue", strict = false)
public class Catalogue {

    @ElementList(inline = true, name = "title", required = false)
    private List<Title> titles;

    /**
     * Null when the page holds no titles.
     */
    public List<Title> getTitles() {
        return titles;
    }
}
