package pl.raldefen.reader.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Root of an issue's base.xml:
 * <pre>
 * &lt;pdf&gt;
 *   &lt;document&gt;
 *     &lt;page number="0" symbolic="1" page_pdf="p001.pdf" min_url="p001.jpg" ...&gt;...&lt;/page&gt;
 *     ...
 *   &lt;/document&gt;
 *   &lt;articles&gt;&lt;article name="..." pageNumber="3"/&gt;&lt;/articles&gt;
 * &lt;/pdf&gt;
 * </pre>
 * The document is required; the article list is optional and then null.
 */
@Root(name = "pdf", strict = false)
public class Pdf {

    @Element(name = "document")
    private Document document;

    @ElementList(name = "articles", entry = "article", required = false)
    private List<Article> articles;

    public Document getDocument() {
        return document;
    }

    public List<Article> getArticles() {
        return articles;
    }

    /**
     * The pages of the issue in reading order, each a {@code <page>} element.
     */
    @Root(name = "document", strict = false)
    public static class Document {

        @ElementList(inline = true, entry = "page")
        private List<Page> pages;

        public List<Page> getPages() {
            return pages;
        }
    }
}
