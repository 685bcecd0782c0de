/* Stand-in for the common base of IAIK XSECT's XAdES 1.3.2 property classes: each property is backed by its DOM
   element (built by QualifyingPropertiesFactory or read from a signature) and marshals, as a Santuario DOMStructure,
   by importing that element, so DOMXMLObject can carry QualifyingProperties in a ds:Object. */
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javax.xml.XMLConstants;
import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XAdESStructure extends DOMStructure {
    static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

    Element el;

    XAdESStructure(Element el) {
        this.el = el;
    }

    // Imports the element under parent, declares the prefixes it uses and registers its Id attributes
    @Override
    public void marshal(Node parent, String dsPrefix, DOMCryptoContext context) {
        el = (Element) parent.appendChild(parent.getOwnerDocument().importNode(el, true));
        if (!XADES.equals(parent.lookupNamespaceURI("xades"))) {
            el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XADES);
        }
        if (!XMLSignature.XMLNS.equals(parent.lookupNamespaceURI("ds"))) {
            el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", XMLSignature.XMLNS);
        }
        NodeList all = el.getElementsByTagNameNS("*", "*");
        for (int i = -1; i < all.getLength(); i++) {
            Element e = i < 0 ? el : (Element) all.item(i);
            if (e.hasAttributeNS(null, "Id")) {
                e.setIdAttributeNS(null, "Id", true);
            }
        }
    }

    record Attribute(String name, String value) {
    }

    // Builds prefix:name ("ds:" or "xades:"); kids are attributes (skipped when the value is null),
    // elements, structures, lists of them, or text
    static Element x(Document doc, String name, Object... kids) {
        Element e = doc.createElementNS(name.startsWith("ds:") ? XMLSignature.XMLNS : XADES, name);
        for (Object k : kids) {
            add(e, k);
        }
        return e;
    }

    private static void add(Element e, Object k) {
        if (k instanceof Attribute a) {
            if (a.value() != null) {
                e.setAttributeNS(null, a.name(), a.value());
            }
        } else if (k instanceof List<?> l) {
            l.forEach(i -> add(e, i));
        } else if (k instanceof XAdESStructure s) {
            e.appendChild(s.el);
        } else if (k instanceof Node n) {
            e.appendChild(n);
        } else if (k != null) {
            e.appendChild(e.getOwnerDocument().createTextNode(k.toString()));
        }
    }

    static Attribute at(String name, String value) {
        return new Attribute(name, value);
    }

    static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    <T> T get(String localName, Function<Element, T> wrap) {
        Element c = child(el, localName);
        return c == null ? null : wrap.apply(c);
    }

    static <T> List<T> all(Element parent, String localName, Function<Element, T> wrap) {
        List<T> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                list.add(wrap.apply((Element) n));
            }
        }
        return list;
    }

    static String text(Element parent, String localName) {
        Element c = child(parent, localName);
        return c == null ? null : c.getTextContent().trim();
    }

    static byte[] base64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    static Date date(String xmlDateTime) {
        return DatatypeConverter.parseDateTime(xmlDateTime).getTime();
    }
}
