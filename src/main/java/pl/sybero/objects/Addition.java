package pl.sybero.objects;

/**
 * One chosen addition of a reservation: its type ("package", "equipment" or "options") and how
 * many units of it.
 */
public class Addition {
	private final String type;
	private final int quantity;

	public Addition(String type, int quantity) {
		this.type = type;
		this.quantity = quantity;
	}

	public String getType() {
		return type;
	}

	public int getQuantity() {
		return quantity;
	}
}
