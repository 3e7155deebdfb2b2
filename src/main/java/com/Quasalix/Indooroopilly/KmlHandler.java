/*
 * Collects points from a KML file into the locations vector by streaming the file through a SAX
 * parser, with this object as the handler. startElement and endElement switch flags for
 * coordinates, Placemark and hAccuracy elements. characters splits coordinate text on whitespace
 * into tuples and buffers a partial tuple in text across calls, and parseCoordinates turns each
 * tuple into a Location. A placemark's hAccuracy value applies only to points parsed after it
 * within that placemark. Locations accumulate across parseFile calls because nothing here clears
 * the vector.
 */
package com.Quasalix.Indooroopilly;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class KmlHandler extends DefaultHandler {
    private boolean inCoordinates = false;
    private boolean inPlacemark = false;
    private boolean inAccuracy = false;
    /**
     * Horizontal accuracy for the current placemark, where 0 means unset; it is reset at each
     * Placemark end and at each hAccuracy start.
     */
    private float accuracy = 0;

    /**
     * Parsed Location objects in document order; callers read this package-visible field after
     * parseFile.
     */
    Vector locations = new Vector();

    /**
     * Holds a coordinate tuple that is split across characters calls until whitespace or the
     * closing coordinates tag completes it.
     */
    private String text = new String();

    public KmlHandler() {
    }

    private void parseCoordinates(String coordinates) {
        if (inCoordinates) {

            // Five or more commas are read as decimal commas. For example, "153,01,-27,5,10,0" has
            // commas at 3, 6, 10, 12 and 15, and replacing the first, third and fifth gives
            // "153.01,-27.5,10.0".
            if (coordinates.matches(".*(,).*(,).*(,).*(,).*(,).*")) {
                int firstCommaPos = coordinates.indexOf(',', 0);
                int thirdCommaPos = coordinates.indexOf(',', coordinates.indexOf(',', firstCommaPos + 1) + 1);
                int fifthCommaPos = coordinates.indexOf(',', coordinates.indexOf(',', thirdCommaPos + 1) + 1);

                coordinates = coordinates.substring(0, firstCommaPos) + "." +
                        coordinates.substring(firstCommaPos + 1, thirdCommaPos) + "." +
                        coordinates.substring(thirdCommaPos + 1, fifthCommaPos) + "." +
                        coordinates.substring(fifthCommaPos + 1);
            }

            // Here '.' matches any character, so this only requires at least two commas with text
            // before, between and after them; a tuple with one comma is logged and skipped.
            if (coordinates.matches(".*(.).*(,).*(.).*(,).*(.).*")) {
                try {
                    int firstSeparatorPos = coordinates.indexOf(',', 0);
                    double longit = Double.parseDouble(coordinates.substring(0, firstSeparatorPos));

                    int secondSeparatorPos = coordinates.indexOf(',', firstSeparatorPos + 1);
                    double latit = Double.parseDouble(coordinates.substring(firstSeparatorPos + 1, secondSeparatorPos));

                    // Altitude ends at the comma of a fourth field if there is one, otherwise at
                    // the end of the tuple.
                    int altitSeparator = coordinates.indexOf(',', secondSeparatorPos + 1);
                    if (altitSeparator < 0) {
                        altitSeparator = coordinates.length();
                    }

                    double altit = Double.parseDouble(coordinates.substring(secondSeparatorPos + 1, altitSeparator));

                    Location newPnt = new Location("KML");
                    newPnt.setLongitude(longit);
                    newPnt.setLatitude(latit);
                    newPnt.setAltitude(altit);
                    // Accuracy is set only when a positive hAccuracy was read earlier in this
                    // placemark.
                    if (accuracy > 0) {
                        newPnt.setAccuracy(accuracy);
                    }

                    locations.add(newPnt);

                } catch (NumberFormatException e) {
                    Log.e(this.getClass().getName(), "coordinates cannot be converted to Double: " + coordinates + "; error: " + e.getMessage());
                }

            } else {
                Log.e(this.getClass().getName(), "Unexpected coordinates format: " + coordinates);
            }

        }
    }

    public final boolean parseFile(String kmlFileName) {
        boolean result = false;

        if (kmlFileName == null) {
            Log.e(this.getClass().getName(), "Error : null file name");

        } else {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness makes the parser fill localName, which the element callbacks
                // compare against.
                factory.setNamespaceAware(true);
                // KML files need no external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();

                // Parsing calls startElement, characters and endElement on this handler
                // synchronously before returning.
                parser.parse(new File(kmlFileName), this);

                // True only means the document parsed; tuples with bad numbers are logged and
                // skipped without changing the result.
                result = true;

            } catch (SAXException e) {
                // An unsupported setFeature call also ends up here, because
                // SAXNotRecognizedException and SAXNotSupportedException extend SAXException.
                Log.e(this.getClass().getName(), "Unable to get a parser instance for KML file or XML structure problem! " + e.getMessage());
            } catch (ParserConfigurationException e) {
                Log.e(this.getClass().getName(), "Unable to get a parser instance for KML file, indeed! " + e.getMessage());
            } catch (FactoryConfigurationError e) {
                Log.e(this.getClass().getName(), "Unable to get an XML parser: " + e.getMessage());
            } catch (IOException e) {
                Log.e(this.getClass().getName(), "Error while reading KML file: " + e.getMessage());
            }
        }

        return result;
    }

    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        // Coordinate text outside a Placemark is ignored.
        if (inPlacemark && inCoordinates) {
            String sub;
            int limSp = start;
            int subStart = start;

            // Tuples are separated by space, CR or LF; tabs are not treated as separators.
            for (; limSp < start + length; ++limSp) {
                if (ch[limSp] == '\r' || ch[limSp] == '\n' || ch[limSp] == ' ') {
                    // Runs of consecutive separators are skipped when nothing is buffered.
                    if (limSp > subStart || text.length() > 0) {
                        if (limSp > subStart) {
                            // The slice includes the separator itself, and the trim below removes
                            // it; for example, "a,b,c " becomes "a,b,c".
                            sub = new String(ch, subStart, limSp - subStart + 1);
                            text = text.concat(sub);
                        }

                        text = text.trim();

                        if (text.length() > 0) {
                            parseCoordinates(text);
                        }

                        text = new String();
                    }

                    subStart = limSp + 1;
                }
            }

            // Trailing characters with no separator yet are buffered, because the next characters
            // call or endElement may complete them.
            if (subStart < start + length) {
                sub = new String(ch, subStart, limSp - subStart);
                text = text.concat(sub);
            }
        } else if (inPlacemark && inAccuracy) {
            // Each chunk is parsed on its own, so a value split across calls is parsed piece by
            // piece and a chunk that fails leaves the previous value.
            String accStr = new String(ch, start, length);
            try {
                accuracy = Float.parseFloat(accStr);
            } catch (NumberFormatException e) {
                Log.w(getClass().getName(), "Cannot read the accuracy for the current placemark");
            }
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        // Flushes a final tuple that had no trailing whitespace before leaving the element.
        if (localName.equalsIgnoreCase("coordinates")) {
            text = text.trim();
            if (text.length() > 0) {
                parseCoordinates(text);
            }
            text = new String();
            inCoordinates = false;
        }

        if (localName.equalsIgnoreCase("Placemark")) {
            inPlacemark = false;
            // Clearing accuracy keeps one placemark's value from applying to the next.
            accuracy = 0;
        }

        if (localName.equalsIgnoreCase("hAccuracy")) {
            inAccuracy = false;
        }
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

        if (localName.equalsIgnoreCase("coordinates")) {
            inCoordinates = true;
        } else if (localName.equalsIgnoreCase("Placemark")) {
            inPlacemark = true;
        } else if (localName.equalsIgnoreCase("hAccuracy")) {
            inAccuracy = true;
            // A new hAccuracy starts from 0, so an unparsable value leaves the following points
            // without accuracy.
            accuracy = 0;
        }
    }
}
