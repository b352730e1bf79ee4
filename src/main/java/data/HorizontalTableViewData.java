/*
 * Holds a label and a value as JavaFX string properties so table columns can bind to either; only
 * the value has a setter, and the test reads both back to compare tables row by row.
 */
package data;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of a two-column table: a label and its value.
 */
public class HorizontalTableViewData {

	private final StringProperty label;
	private final StringProperty value;

	public HorizontalTableViewData(String label, String value) {
		this.label = new SimpleStringProperty(label);
		this.value = new SimpleStringProperty(value);
	}

	public String getLabel() {
		return label.get();
	}

	public StringProperty labelProperty() {
		return label;
	}

	public String getValue() {
		return value.get();
	}

	public void setValue(String value) {
		this.value.set(value);
	}

	public StringProperty valueProperty() {
		return value;
	}
}
