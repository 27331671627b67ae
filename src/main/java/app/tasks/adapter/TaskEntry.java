package app.tasks.adapter;

/**
 * One row of the task list: the task, its time and its reservation (-1 for none).
 */
public class TaskEntry {
    public final long taskId;
    public final long startTime;
    public final long reservationId;
    private boolean expanded = false;

    public TaskEntry(long taskId, long startTime, long reservationId) {
        this.taskId = taskId;
        this.startTime = startTime;
        this.reservationId = reservationId;
    }

    public boolean isExpanded() { return expanded; }

    public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
