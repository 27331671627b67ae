package gmin.app.reservations.pht.free;

/**
 * One line of a reservation's contact popup: kind -1 is the customer, 1 the pet's vet and 2 a
 * contact detail of the customer. Phone and e-mail are "" when absent; the row id is not read back.
 */
public class ApptDetailLine {
    private final int kind;
    private final String text;
    private final String phone;
    private final String email;

    public ApptDetailLine(long id, int kind, String text, String phone, String email) {
        this.kind = kind;
        this.text = text;
        this.phone = phone == null ? "" : phone;
        this.email = email == null ? "" : email;
    }

    public int getKind() { return kind; }

    public String getText() { return text; }

    public String getLabel() { return text; }

    public String getPhone() { return phone; }

    public String getValue() { return phone; }

    public String getEmail() { return email; }
}
