package app.appointments.ui;

/**
 * One reservation row of the appointment list; expanded shows its details. The subtitle is not shown.
 */
public class AppointmentItem {
    public final long id;
    public final long timeMillis;
    public final int backgroundRes;
    public final String title;
    public boolean expanded = false;

    public AppointmentItem(long id, long timeMillis, int backgroundRes, String title, String subtitle) {
        this.id = id;
        this.timeMillis = timeMillis;
        this.backgroundRes = backgroundRes;
        this.title = title;
    }
}
