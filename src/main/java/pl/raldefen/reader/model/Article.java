package pl.raldefen.reader.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * An entry of the article list in base.xml: {@code <article name="..." pageNumber="3"/>}. The page
 * number is the 0-based index of the page in the document, as the pages of base.xml are counted.
 */
@Root(name = "article", strict = false)
public class Article {

    @Attribute(name = "name")
    private String name;

    @Attribute(name = "pageNumber")
    private Integer pageNumber;

    public String getName() {
        return name;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }
}
