package model;

/**
 * One "id:quantity:price" entry of a reservation's services list. A price of -1 means the
 * service's catalogue price.
 */
public class PricedItem {
    private final long id;
    private int quantity;
    private double price;

    public PricedItem(long id, int quantity, double price) {
        this.id = id;
        this.quantity = quantity;
        this.price = price;
    }

    public long getServiceId() { return id; }

    public long getItemId() { return id; }

    public long getNoteId() { return id; }

    public int getQuantity() { return quantity; }

    public void setQuantity(int quantity) { this.quantity = quantity; }

    public double getPrice() { return price; }

    public void setPrice(double price) { this.price = price; }
}
