package app.list;

/**
 * How a reservation list is selected: by service, by user, by group, or by a text search.
 */
public enum ListMode {
    BY_SERVICE, BY_USER, BY_GROUP, BY_TEXT
}
