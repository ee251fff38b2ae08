/*
 * Turns GPX XML into a GpxDocument and back through the DOM. read parses the stream
 * namespace-aware, checks the root, then walks only direct children with children and text,
 * building every point through readPoint. write builds a new document in the GPX 1.1 namespace
 * through addElement and writePoint and serializes it indented. Both directions use timeFormat, so
 * times are read and written as UTC to the second.
 */
package gpxio;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import gpx.GpxDocument;
import gpx.GpxTrack;
import gpx.GpxWaypoint;
import gpx.Route;

/**
 * Reads and writes GPX 1.1 files: wpt elements become waypoints, trk elements the document's
 * routes (the recorded tracks; the points of all their segments in one list) and rte elements its
 * tracks (the app's planned routes). A file that is not well-formed XML, or whose root is not gpx,
 * makes read throw.
 */
public class GpxWriter {
	/**
	 * Every written element is created in this namespace; reading matches by local name only, so
	 * the namespace of an element does not matter.
	 */
	private static final String NAMESPACE = "http://www.topografix.com/GPX/1/1";

	public GpxDocument read(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// External DTDs and entities resolve to empty text, so a DOCTYPE pointing elsewhere is not
		// fetched and adds no content.
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Element root = builder.parse(in).getDocumentElement();
		if (!"gpx".equals(root.getLocalName())) {
			throw new ParseException("not a GPX file: " + root.getLocalName(), 0);
		}
		GpxDocument doc = new GpxDocument();
		// Waypoints, trk and rte elements are read in three separate passes, so each kind keeps
		// its file order but the order between kinds is lost.
		for (Element e : children(root, "wpt")) {
			doc.addWaypoint(readPoint(e));
		}
		for (Element e : children(root, "trk")) {
			Route route = new Route();
			route.setName(text(e, "name"));
			// The points of every trkseg go into one list in file order, so segment breaks are not
			// kept.
			for (Element segment : children(e, "trkseg")) {
				for (Element p : children(segment, "trkpt")) {
					route.getPoints().add(readPoint(p));
				}
			}
			doc.addRoute(route);
		}
		for (Element e : children(root, "rte")) {
			GpxTrack track = new GpxTrack();
			track.setName(text(e, "name"));
			for (Element p : children(e, "rtept")) {
				track.addWaypoint(readPoint(p));
			}
			doc.addTrack(track);
		}
		return doc;
	}

	public void write(GpxDocument gpx, OutputStream out) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElementNS(NAMESPACE, "gpx");
		root.setAttribute("version", "1.1");
		root.setAttribute("creator", "GpxWriter");
		doc.appendChild(root);
		for (GpxWaypoint p : gpx.getWaypoints()) {
			root.appendChild(writePoint(doc, "wpt", p));
		}
		for (Route route : gpx.getRoutes()) {
			Element trk = addElement(doc, root, "trk", null);
			// A null name still writes an empty name element, because addElement only skips the
			// text.
			addElement(doc, trk, "name", route.getName());
			// Exactly one trkseg is written per route, even when the route has no points.
			Element segment = addElement(doc, trk, "trkseg", null);
			for (GpxWaypoint p : route.getPoints()) {
				segment.appendChild(writePoint(doc, "trkpt", p));
			}
		}
		for (GpxTrack track : gpx.getTracks()) {
			Element rte = addElement(doc, root, "rte", null);
			addElement(doc, rte, "name", track.getName());
			for (GpxWaypoint p : track.getPoints()) {
				rte.appendChild(writePoint(doc, "rtept", p));
			}
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Indentation only adds whitespace, and text trims it away, so read gets the same values
		// back.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(out));
	}

	private static GpxWaypoint readPoint(Element e) throws ParseException {
		// An unnamed point gets an empty name, which the importer turns into a numbered one.
		String name = text(e, "name");
		GpxWaypoint p = new GpxWaypoint(name == null ? "" : name, 0, 0);
		// A missing lat or lon attribute is an empty string here, which makes parseDouble throw
		// NumberFormatException out of read.
		p.setLatitude(Double.parseDouble(e.getAttribute("lat")));
		p.setLongitude(Double.parseDouble(e.getAttribute("lon")));
		p.setDescription(text(e, "desc"));
		// The first 19 characters are exactly yyyy-MM-ddTHH:mm:ss; a time shorter or shaped
		// otherwise makes parse throw ParseException.
		String time = text(e, "time");
		if (time != null) {
			// Fractions of a second and the zone letter are dropped: GPX times are UTC.
			p.setTime(timeFormat().parse(time.length() > 19 ? time.substring(0, 19) : time));
		}
		return p;
	}

	private static Element writePoint(Document doc, String tag, GpxWaypoint p) {
		Element e = doc.createElementNS(NAMESPACE, tag);
		e.setAttribute("lat", String.valueOf(p.getLatitude()));
		e.setAttribute("lon", String.valueOf(p.getLongitude()));
		if (p.getTime() != null) {
			// The format has no zone field, so Z is appended to mark UTC, the letter readPoint
			// cuts off again.
			addElement(doc, e, "time", timeFormat().format(p.getTime()) + "Z");
		}
		if (p.getName() != null) {
			addElement(doc, e, "name", p.getName());
		}
		if (p.getDescription() != null) {
			addElement(doc, e, "desc", p.getDescription());
		}
		return e;
	}

	/** Appends a child element to parent, holding text unless it is null; returns the child. */
	private static Element addElement(Document doc, Element parent, String tag, String text) {
		Element e = doc.createElementNS(NAMESPACE, tag);
		if (text != null) {
			e.setTextContent(text);
		}
		parent.appendChild(e);
		return e;
	}

	/**
	 * Only direct children count, so a name inside a point is never taken as the name of its route
	 * or track.
	 */
	private static ArrayList<Element> children(Element parent, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && name.equals(n.getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static String text(Element parent, String name) {
		ArrayList<Element> list = children(parent, name);
		// Null when the element is absent, an empty string when it is present but empty;
		// surrounding whitespace is trimmed.
		return list.isEmpty() ? null : list.get(0).getTextContent().trim();
	}

	private static SimpleDateFormat timeFormat() {
		// A new formatter on each call, so no instance is shared between threads; Locale.US keeps
		// the digits ASCII whatever the device locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
