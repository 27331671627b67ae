package widgets;

/**
 * Which ends of a reservation bar the visible range cuts off (drawn flat). SLASH is the uncut bar
 * of the half-day preview, whose ends are slanted.
 */
public enum ButtonShape {
    SQUARE, SQUARE_LEFT_CUT, SQUARE_RIGHT_CUT, BOOTH_LR_CUT, SLASH
}
