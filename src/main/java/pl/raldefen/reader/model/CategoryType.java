package pl.raldefen.reader.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A group of categories. Its id numbers the group from 1; group 1 holds the e-newspaper
 * categories.
 */
@Root(name = "type", strict = false)
public class CategoryType {

    @Element(name = "id")
    private Integer id;

    @ElementList(inline = true, name = "category", required = false)
    private List<Category> categories;

    public Integer getId() {
        return id;
    }

    /**
     * Never returns null. When no "category" elements were read, a fresh empty list is returned.
     */
    public List<Category> getCategories() {
        if (categories == null) {
            return new ArrayList<Category>();
        }
        return categories;
    }
}
