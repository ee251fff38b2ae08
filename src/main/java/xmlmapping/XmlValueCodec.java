/*
 * Contract for a GPX XML codec. Four write methods each write one GPX model type into a DOM node,
 * with doc available for building nodes. Four read methods turn a node back into a value, and
 * getId names the codec.
 */
package xmlmapping;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import gpx.GpxDocument;
import gpx.GpxTrack;
import gpx.GpxWaypoint;
import gpx.Route;

/**
 * Handles XML tags of a certain type.
 */
public interface XmlValueCodec {
	void writeObject(Node node, GpxTrack object, Document doc);
	void writeArray(Node node, GpxWaypoint object, Document doc);
	void writeMap(Node node, GpxDocument object, Document doc);
	void writeValue(Node node, Route object, Document doc);

	Object readPrimitive(Node node);
	Object readObjectValue(Node node);
	Object readArray(Node node);
	Object readMap(Node node);

	String getId();
}
