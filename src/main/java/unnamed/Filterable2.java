package unnamed;

/**
 * Super interface for all objects that can be filtered.
 */
public interface Filterable2 {

    /**
     * Method to check if the object or its property matches
     * the given keyword
     */
    boolean matches(String keyword);

    /**
     * Registers a keyword with the object
     */
    void addKeyword(String keyword);

    /**
     * Removes a keyword from the list of recognized keywords
     * of the object
     */
    void removeKeyword(String keyword);
}
