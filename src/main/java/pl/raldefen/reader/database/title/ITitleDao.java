package pl.raldefen.reader.database.title;

import java.util.List;

import pl.raldefen.reader.model.Title;

/**
 * Titles of the users' libraries, one row per title and user, kept for offline use.
 */
public interface ITitleDao {

    List<Title> getTitlesByUserId(Long userId);

    /**
     * @return the stored row, or null when the user has none for this title
     */
    Title getTitleByUserIdAndTitleId(Long userId, Long titleId);

    /**
     * Stores the title as a new row and sets its local id.
     */
    void insertTitle(Title title);

    /**
     * A title loaded from the database (local id set) is written back whole. A server copy (no
     * local id) updates the server data it carries in the rows of that title, for its user only
     * when its user id is set; the local read and downloaded flags of those rows are kept.
     */
    void updateTitle(Title title);
}
