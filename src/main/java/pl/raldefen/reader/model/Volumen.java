package pl.raldefen.reader.model;

import org.simpleframework.xml.Element;

import timber.log.Timber;

/**
 * Base for items kept in their own directory. Each subclass decides the directory path.
 */
public abstract class Volumen {

    protected Long id;

    @Element(name = "im", required = false)
    protected String cover;

    public abstract String getDirectoryPath();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * Get cover image name without extension.
     *
     * @return cover image name without extension, eg. promo from promo.jpg
     */
    public String getCoverNameWithoutExtension() {
        // Drops everything from the last dot, so "promo.jpg" gives "promo". A null cover gives an
        // empty string.
        if (cover != null) {
            int index = cover.lastIndexOf(".");
            Timber.d("getCoverNameWithoutExtension: " + cover + " -> " + cover.replace(cover.substring(index), ""));
            return cover.replace(cover.substring(index), "");
        } else return "";
    }
}
