package app.ui;

/**
 * Modes of a reservation (column 2131886693); LIBRARY is the default of new rows.
 */
public abstract class AgendaDeptModes {
    public static final int LIBRARY = 0;
}
