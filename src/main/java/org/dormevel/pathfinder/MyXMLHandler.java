package org.dormevel.pathfinder;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds one SitesList from SAX events. The state lives in static fields, so every handler
 * instance and every parse share the same list, and a later "result" element replaces it.
 */
public class MyXMLHandler extends DefaultHandler {

	public static SitesList sitesList = null;
	public static List pathX = null;
	public static List pathY = null;
	Boolean currentElement = false;
	String currentValue = null;

	public static SitesList getSitesList() {
		return sitesList;
	}

	public static void setSitesList(SitesList sitesList) {
		MyXMLHandler.sitesList = sitesList;
	}

	/**
	 * Boolean flag is set to true. Indicates that the parser has encountered
	 * one of the Tag and Value pair and need to extract the values from within
	 * the element. Making the flag true allows the characters() method to store
	 * the Value information.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
	        Attributes attributes) throws SAXException {
		this.currentElement = true;
		currentValue = "";

		// Tag names are compared case-insensitively on localName, so any casing of "result" starts
		// a fresh list and drops what was gathered.
		if (localName.equalsIgnoreCase("result")) {
			// create a new instance of the sites list
			sitesList = new SitesList();
		}
	}

	/**
	 * Unset the Boolean flag again when we have extracted the value as
	 * requirement. Resetting is done here. In order to stop the characters()
	 * Identifying the element type. resetting the Boolean flag.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
	        throws SAXException {
		this.currentElement = false;

		/**
		 * set the value to the array list according to the tag name
		 */
		if (localName.equalsIgnoreCase("name"))
			sitesList.setName(currentValue);
		else if (localName.equalsIgnoreCase("bear"))
			sitesList.setBearing(currentValue);
		else if (localName.equalsIgnoreCase("lat"))
			sitesList.setLat(currentValue);
		else if (localName.equalsIgnoreCase("long"))
			sitesList.setLon(currentValue);
		else if (localName.equalsIgnoreCase("dist"))
			sitesList.setDistance(currentValue);
		else if (localName.equalsIgnoreCase("height"))
			sitesList.setHeight(currentValue);
		else if (localName.equalsIgnoreCase("ref"))
			sitesList.setRef(currentValue);
		else if (localName.equalsIgnoreCase("id")) {
			// A closing "id" creates new coordinate lists and hands them to the site list by
			// reference. Every later "x" and "y" is appended to the site whose id came last, until
			// the next id.
			sitesList.setId(currentValue);
			// create new instance of Path
			pathX = new ArrayList<String>();
			pathY = new ArrayList<String>();
			sitesList.setX(pathX);
			sitesList.setY(pathY);
		} else if (localName.equalsIgnoreCase("surface"))
			sitesList.setSurface(currentValue);
		else if (localName.equalsIgnoreCase("x"))
			pathX.add(currentValue);
		else if (localName.equalsIgnoreCase("y"))
			pathY.add(currentValue);
		else if (localName.equalsIgnoreCase("type"))
			sitesList.setType(currentValue);

	}

	/**
	 * This will be called everytime parser encounter a value node
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	        throws SAXException {
		// Text is gathered from every characters() call between a start tag and its end tag, as
		// the parser may hand it over in chunks. Whitespace after an end tag is never added.
		if (currentElement) {
			currentValue = currentValue + new String(ch, start, length);
		}

	}

}
