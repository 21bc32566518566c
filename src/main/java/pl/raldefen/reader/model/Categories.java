package pl.raldefen.reader.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Category tree of the catalogue: one inline "type" element per group of categories.
 */
@Root(name = "categories", strict = false)
public class Categories {

    @ElementList(inline = true, name = "type", required = false)
    private List<CategoryType> type;

    /**
     * Never returns null. When no "type" elements were read, a fresh empty list is returned.
     */
    public List<CategoryType> getType() {
        if (type == null) {
            return new ArrayList<CategoryType>();
        }
        return type;
    }
}
