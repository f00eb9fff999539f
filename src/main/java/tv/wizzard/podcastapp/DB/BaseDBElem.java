package tv.wizzard.podcastapp.DB;

/**
 * A row of the app's database; the libsyn id is the backend's id of the element.
 */
public abstract class BaseDBElem {
    /**
     * An episode answers with its item id, a show with its destination id.
     */
    public abstract long getLibsynId();
}
