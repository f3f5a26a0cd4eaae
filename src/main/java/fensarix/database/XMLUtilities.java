package fensarix.database;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the XML settings document: the file named by the system property XMLUtilities.settings,
 * else settings.xml in the working directory.
 */
public final class XMLUtilities
{
	public static Document parseXMLDocument() throws ParserConfigurationException, SAXException, IOException
	{
		// A relative path resolves against the working directory, and so does the default.
		File file = new File(System.getProperty("XMLUtilities.settings", "settings.xml"));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	/**
	 * @return the trimmed text of the first element of that name below parent, or null
	 */
	public static String lookupElementText(String name, Element parent)
	{
		// getElementsByTagName searches all descendants in document order, so a nested element of
		// that name can match.
		NodeList nodes = parent.getElementsByTagName(name);
		if (nodes.getLength() == 0) return null;
		// Trimming lets " true " and " 2 " read like "true" and "2".
		return nodes.item(0).getTextContent().trim();
	}

	/**
	 * @return true only for the text "true", ignoring case
	 */
	public static boolean getBooleanElement(String name, Element parent)
	{
		return "true".equalsIgnoreCase(lookupElementText(name, parent));
	}

	/**
	 * @return the element's number; 0 when it is absent or empty
	 */
	public static int getIntegerElement(String name, Element parent)
	{
		String text = lookupElementText(name, parent);
		// Text that is not a whole number, such as "2.5", makes parseInt throw
		// NumberFormatException.
		return (text == null || text.length() == 0) ? 0 : Integer.parseInt(text);
	}
}
