/*
 * Builds a GPX object from a GPX XML stream with a pull parser, filling in the metadata name and
 * description, tracks, segments, and track points with lat, lon and elevation. parseGpxStream
 * drives the pull loop and hands each event to one parser instance. The handlers on that instance
 * share the current track, segment and point, plus a text buffer. Nesting is tracked only through
 * those fields, so a trkpt counts only inside an open trkseg, which in turn needs an open trk.
 */
package net.dorroria.ccps.hardware.location.gpx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.parser.XmlPullParser;
import net.dorroria.ccps.parser.XmlPullParserFactory;

import org.xmlpull.v1.XmlPullParserException;

public class GPXParser {
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Parse and I/O errors are logged rather than thrown, and whatever was built before the error
	 * is returned. A bad number in lat, lon or ele throws NumberFormatException out of this
	 * method, after the finally block has closed the reader.
	 */
	public static GPX parseGpxStream(final InputStream gpxStream) {
		Reader reader = null;
		GPXParser parser = new GPXParser();
		
		try {
			// InputStreamReader uses the platform default charset, and closing this reader in
			// finally also closes gpxStream.
			reader = new BufferedReader(new InputStreamReader(gpxStream));
			XmlPullParser xmlParser = XmlPullParserFactory.getXmlPullParser(reader);
			
			int eventType = xmlParser.getEventType();
			while (true) {
				parser.handleEvent(xmlParser);
				eventType = xmlParser.next();
				// 1 = end of document
				if (eventType == 1) {
					break;
				}
			}
			// The loop breaks before handling the end-document event, so that event is passed on
			// here; handleEvent ignores every event other than start tag, end tag and text.
			parser.handleEvent(xmlParser);//Handle the end document event
			
		} catch (XmlPullParserException|IOException e) {
			LOG.error(GPXParser.class, e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LOG.error(GPXParser.class, e.getMessage(), e);
				}
			}
		}
		return parser.getGPX();
	}

	private GPX gpx;
	/**
	 * Holds the text since the last start or end tag. Both tag handlers clear it, so an end tag
	 * sees only the text directly before it.
	 */
	private StringBuilder sb = new StringBuilder();
	private boolean insideMetadata = false;
	private GPXTrack curTrack = null;
	private GPXTrackSegment curTrackSeg = null;
	private GPXTrackPoint curTrackPoint = null;

	private GPXParser() {
		gpx = new GPX();
	}

	private void handleEvent(final XmlPullParser xmlParser) throws XmlPullParserException {
		int eventType = xmlParser.getEventType();
		// 2 = start tag, 3 = end tag, 4 = text
		if (eventType == 2) {
			handleStartTag(xmlParser);
		} else if (eventType == 3) {
			handleEndTag(xmlParser);
		} else if (eventType == 4) {
			handleText(xmlParser);
		}
	}

	private void handleStartTag(final XmlPullParser xmlParser) throws XmlPullParserException {
		String eName = xmlParser.getName();;

		if ("metadata".equals(eName)) {
			this.insideMetadata = true;
		} else if ("trk".equals(eName)) {
			this.curTrack = new GPXTrack();
			this.gpx.addTrack(this.curTrack);
		} else if (curTrack != null && "trkseg".equals(eName)) {
			this.curTrackSeg = new GPXTrackSegment();
			this.curTrack.addTrackSegments(this.curTrackSeg);
		} else if (curTrackSeg != null && "trkpt".equals(eName)) {
			this.curTrackPoint = new GPXTrackPoint();
			this.curTrackSeg.addTrackPoint(this.curTrackPoint);
			for(int i=0; i<xmlParser.getAttributeCount(); i++) {
				String attName = xmlParser.getAttributeName(i);
				if ("lat".equals(attName)) {
					this.curTrackPoint.setLat(Double.parseDouble(xmlParser.getAttributeValue(i)));
				} else if ("lon".equals(attName)) {
					this.curTrackPoint.setLon(Double.parseDouble(xmlParser.getAttributeValue(i)));
				}
			}
		}
		// Clearing here means text that comes before a child element never joins the parent's
		// text.
		sb.setLength(0);
	}

	private void handleEndTag(final XmlPullParser xmlParser) throws XmlPullParserException {
		String eName = xmlParser.getName();

		// Branch order matters: closing metadata, and name or desc inside metadata, are checked
		// before the track cases. A name or desc inside a trk also goes to the GPX itself.
		if ("metadata".equals(eName)) {
			this.insideMetadata = false;
		} else if (this.insideMetadata && "name".equals(eName)) {
			this.gpx.setName(sb.toString().trim());
		} else if (this.insideMetadata && "desc".equals(eName)) {
			this.gpx.setDescription(sb.toString().trim());
		} else if ("trk".equals(eName)) {
			this.curTrack = null;
		} else if (this.curTrack != null && "name".equals(eName)) {
			this.gpx.setName(sb.toString().trim());
		} else if (this.curTrack != null && "desc".equals(eName)) {
			this.gpx.setDescription(sb.toString().trim());
		} else if (this.curTrack != null && "trkseg".equals(eName)) {
			this.curTrackSeg = null;
		} else if (this.curTrackSeg != null && "trkpt".equals(eName)) {
			this.curTrackPoint = null;
		} else if (this.curTrackPoint != null && "ele".equals(eName)) {
			// Example: <ele> 12.5 </ele> leaves " 12.5 " in sb, which is trimmed to 12.5. An empty
			// ele throws NumberFormatException.
			this.curTrackPoint.setEle(Double.parseDouble(this.sb.toString().trim()));
		}
		sb.setLength(0);
	}

	private void handleText(final XmlPullParser xmlParser) throws XmlPullParserException {
		sb.append(xmlParser.getText());
	}

	private GPX getGPX() {
		return this.gpx;
	}
}
