package pl.raldefen.reader.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One catalogue category: its id, sent with catalogue requests, and the name shown in the drawer.
 */
@Root(name = "category", strict = false)
public class Category {

    @Element(name = "id")
    private Long id;

    @Element(name = "text")
    private String text;

    public Category() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }
}
