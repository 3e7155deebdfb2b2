/*
 * Validates and walks XML as a SAX handler whose behaviour is delegated to a chain of ParseHelper
 * states. Each element start or end is passed to the current helper. That helper checks the tag
 * and may move to a child helper with goNext, which records the current helper as parent, or
 * return to its parent with goUp. A root helper must be set before parsing: startDocument makes it
 * current and endDocument requires control to be back at it. Any non-whitespace text throws, so
 * only elements and attributes are accepted.
 */
package quasalix.common.xml;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.util.StringUtil;

import checkers.nullness.quals.Nullable;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class SAXRDParser extends DefaultHandler {

	@VisibleForTesting
	public abstract class ParseHelper {

		@Nullable protected String currElement;
		@Nullable protected ParseHelper parentHelper;

		void setParentHelper(@Nullable ParseHelper parent) {
			this.parentHelper = parent;
		}

		/**
		 * Go to new state without 'climbing' up the stack
		 */
		public void goNext(@Nullable ParseHelper nextState) {
			goNext(nextState, false);
		}

		/**
		 * Go to new state optionally 'climbing' up - useful for 'closing state'
		 */
		public void goNext(@Nullable ParseHelper nextState, boolean upStack) {
			setNextHandler(nextState, upStack);
		}

		/**
		 * Go back to the parent helper, clearing the current element
		 */
		public void goUp() {
			currElement = null;
			//	 unwind the stack
			goNext(parentHelper, true);
		}

		/**
		 * Returns true and records localName as the open element on a match. It throws when a
		 * matching tag is not allowed, or when a required tag does not match. Otherwise it returns
		 * false, letting callers try another tag: checkTag("a", false, true, "b") gives false,
		 * while checkTag("a", true, true, "b") throws.
		 */
		protected boolean checkTag(final String expectedTag, boolean required, boolean allowed, final String localName)
				throws SAXException {
			boolean matched = false;
			if (expectedTag.equals(localName)) {
				if (!allowed) {
					throw new SAXException( "Tag '" + expectedTag + "' not currently allowed " + allowed);
				}
				matched = true;
				currElement = localName;
			} else {
				if (required) {
					throw new SAXException( "Required tag '" + expectedTag + "' not found ");
				}
			}
			return matched;
		}
		
		public abstract void startElement(String localName, Attributes attr) 
				throws SAXException;
		
		/**
		 * Checks that the closing tag matches the current element and clears it
		 */
		public void endElement(String localName) throws SAXException {
			checkEndTag(localName, currElement);
			currElement = null;
		}

		protected void checkEndTag(String elName, @Nullable String expTag) throws SAXException {
			if (!elName.equals(expTag)) {
				throw new SAXException( "Unexpected endElement - " + elName +  " - was expecting " + expTag );
			}
		}

	}

	/**
	 * Helper for an element whose children are checked inside the helper itself. A closing tag
	 * with no child open must be its own endTag, and it then returns control to the parent.
	 */
	public abstract class LeafHelper extends ParseHelper {
		
		private final String endTag;
		
		protected LeafHelper(String endTag) {
			this.endTag = endTag;
		}
		
		/**
		 * When a child is open, the close must match that child; otherwise it closes this leaf and
		 * unwinds one level.
		 */
		public final void endElement(String elName)	throws SAXException {
			if (currElement != null) {
				super.endElement(elName);
			} else {
				checkEndTag(elName, endTag);
				goUp();
			}
		}
	}

	private ParseHelper docoHandler = null;
	private ParseHelper currHandler = null;
	
	/** set the root handler of the parse */
	protected void setRootHandler(ParseHelper rootHandler) {
		this.docoHandler = rootHandler;
	}
	
	@Override
	public void startDocument() throws SAXException {
		// A helper already current means the start arrived while a document was in progress.
		if (this.currHandler != null) {
			throw new SAXException("Unexpected document start");
		}
		this.currHandler  = this.docoHandler;
	}

	@Override
	public void endDocument() throws SAXException {
		// Any helper other than the root still current means some element's state never unwound.
		if (this.currHandler != this.docoHandler) {
			throw new SAXException("Unexpected document end");
		}
		this.currHandler  = this.docoHandler;
	}

	private void checkHandler() throws SAXException {
		// basic check
		if (this.currHandler == null) {
			throw new SAXException("Unexpected problem");
		}
	}

	/**
	 * Without upStack this pushes: a null next helper is ignored and the current one becomes its
	 * parent. With upStack it pops: the current helper's parent link is cleared and a null target
	 * falls back to the root.
	 */
	public void setNextHandler(@Nullable final ParseHelper nextHandler, boolean upStack) {
		if (!upStack) {
			if (nextHandler != null) {
				nextHandler.setParentHelper(this.currHandler);
				this.currHandler = nextHandler;
			}
		} else {
			this.currHandler.setParentHelper(null);
			if (nextHandler == null) {
				this.currHandler = docoHandler;
			} else {
				this.currHandler = nextHandler;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// only whitespace is allowed between tags
		if (!StringUtil.isAllWhitespace(ch, start, length)) {
			throw new SAXException( "Unexpected characters in tag - expected whitespace " + new String(ch, start, length));
		}
	}

	@Override
	public void startElement(final String namespaceURI, final String localName,
			final String qName, final Attributes attr) throws SAXException {
		checkHandler();
		// Only the local name reaches helpers, so tags are matched without namespace or prefix.
		currHandler.startElement(localName, attr);
	}

	@Override
	public void endElement(final String namespaceURI, final String localName,
			final String qName) throws SAXException {
		checkHandler();
		currHandler.endElement(localName);
	}
	
	public static void parse(final String xml, final SAXRDParser saxHandler) 
			throws SAXException, IOException {
		XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		// do not resolve external entities
		disableFeature(xmlReader, "http://xml.org/sax/features/external-general-entities");
		disableFeature(xmlReader, "http://xml.org/sax/features/external-parameter-entities");
		xmlReader.setContentHandler(saxHandler);
		Reader reader = new StringReader(xml);
		InputSource source = new InputSource(reader);
		xmlReader.parse(source);
	}

	private static void disableFeature(XMLReader xmlReader, String feature) {
		try {
			xmlReader.setFeature(feature, false);
		} catch (SAXException ignored) {
			// feature not supported by this reader
		}
	}
}
