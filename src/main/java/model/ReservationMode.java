package model;

/**
 * Entire-day reservations run from the first day's start to 23:55 of the last day; half-day ones
 * start and end in the middle of the day.
 */
public enum ReservationMode {
    RESERV_MODE_ENTIRE_DAY, RESERV_MODE_FROM_HALF_DAY
}
