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
        // Drops everything from the last dot, so "promo.jpg" gives "promo"; a name without a dot
        // is kept. A null cover gives an empty string.
        if (cover != null) {
            int index = cover.lastIndexOf(".");
            String name = index < 0 ? cover : cover.substring(0, index);
            Timber.d("getCoverNameWithoutExtension: " + cover + " -> " + name);
            return name;
        } else return "";
    }
}
