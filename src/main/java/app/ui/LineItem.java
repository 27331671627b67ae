/*
 * Immutable holder for one receipt line: name, display text, amount, count and id, set once in the
 * constructor. ReceiptBuilder also uses it for the closing total line.
 */
package app.ui;

public class LineItem {
    private String name;
    private String text;

    private double amount;
    private int count;
    private long id;

    public LineItem(String name, String text, double amount, long id, int count) {
        this.name = name;
        this.text = text;
        this.amount = amount;
        this.id = id;
        this.count = count;
    }

    public double getAmount() {
        return amount;
    }

    public int getCount() {
        return count;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }
}
