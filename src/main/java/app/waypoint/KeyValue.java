/*
 * Holds one name and value string pair, which OverlayItem.addTag builds as tags.
 */
package app.waypoint;

public class KeyValue {
	private String name;
	private String value;

	public void setName( String name ) {
		this.name = name;
	}

	public void setValue( String value ) {
		this.value = value;
	}
}
