package galvenix;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the text of one element out of an XML message.
 */
public class GrepElementTag {

	/**
	 * Returns the text of the index-th (from 0) element named tagName, or null when the message
	 * is not XML or has no such element.
	 */
	public String gettagvalue(String message, String tagName, int index) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(message.getBytes("UTF-8")));
			Node node = doc.getElementsByTagName(tagName).item(index);
			return node == null ? null : node.getTextContent();
		} catch (Exception e) {
			System.out.println("No " + tagName + " in message: " + e.getMessage());
			return null;
		}
	}
}
