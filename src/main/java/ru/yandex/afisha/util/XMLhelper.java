/*
 * Turns a DOM node into a string with a default identity Transformer, leaving out the XML
 * declaration so only the node's markup is returned. Transform failures are rethrown unchecked.
 */
package ru.yandex.afisha.util;

import org.w3c.dom.Node;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public final class XMLhelper {

    private XMLhelper() {
    }

    /**
     * Serializes a DOM node (a whole document too) to its XML text.
     */
    public static String getStringFromNode(Node node) {
        try {
            // A new Transformer is made on each call; JAXP Transformer instances are not
            // thread-safe, so none is shared between callers.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException("can't serialize the node", e);
        }
    }
}
