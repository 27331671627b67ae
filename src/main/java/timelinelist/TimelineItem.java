package timelinelist;

/**
 * One timeline entry: its row id, date in millis, title and text.
 */
public class TimelineItem {

    public long id;
    public long timeMillis;
    public String title;
    public String text;

    public TimelineItem(long id, long timeMillis, String title, String text) {
        this.id = id;
        this.timeMillis = timeMillis;
        this.title = title;
        this.text = text;
    }
}
