/*
 * Loads an XML resource from the classpath once, keeps the parsed DOM in a lazily created single
 * instance, and answers lookups against it. readOidsForTabs groups oid texts under each tab
 * element, while readOids builds one CsrCustomObject per oid under the first cert_oids element,
 * filling it through readOidBasicInfo and the two key usage readers. findOidElement matches an oid
 * element by its id attribute, and getDescriptionForOid and isOidValidForOperation build on that
 * match. Every reader goes through getXMLDocument, which returns null until a parse has succeeded.
 */
package md.cts.cryptography.certificates;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the certificate OID configuration from the bundled XML resource
 */
public final class OidsXml {
    /**
     * Operation codes for isOidValidForOperation; they are compared by equality, not as bit flags,
     * and OPERATION_ANY is expanded into the other two codes.
     */
    public static final int OPERATION_SIGNING = 1;
    public static final int OPERATION_ENCRYPTION = 2;
    public static final int OPERATION_ANY = 3;

    /**
     * Cached parse result; stays null until a parse succeeds.
     */
    Document doc;
    private static OidsXml instance = null;

    /**
     * Parses eagerly so the first query on the instance does not pay the load cost; the returned
     * document is ignored here.
     */
    private OidsXml() {
        getXMLDocument();
    }

    /**
     * Created on first call; later calls return the same instance and so share its cached
     * document.
     */
    public static OidsXml get() {
        if (instance == null) {
            instance = new OidsXml();
        }
        return instance;
    }

    /**
     * Parses only while doc is null, so after a failed load each later call tries the parse again;
     * on failure the exception is logged and null is returned.
     */
    public Document getXMLDocument() {
        if (doc == null) {
            try (InputStream xmlFileStream = getClass().getResourceAsStream("/md/cts/cryptography/certificates/resources/xmlOIDconfig.xml")) {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Both features stop the parser from resolving external entities referenced by the
                // resource while it is parsed.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

                Document internalDoc = dBuilder.parse(xmlFileStream);
                // Merges adjacent text nodes, so the readers below can take item(0) of an
                // element's children as its whole text.
                internalDoc.getDocumentElement().normalize();
                // Assigned only after parsing and normalizing finish, so an incomplete document is
                // never cached.
                doc = internalDoc;
            } catch (SAXException ex) {
                Logger.getLogger(OidsXml.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(OidsXml.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ParserConfigurationException ex) {
                Logger.getLogger(OidsXml.class.getName()).log(Level.SEVERE, null, ex);
            }
        }


        return doc;
    }

    /**
     * Builds one entry per tab element, named by its name attribute and holding the texts of its
     * oid elements in document order.
     */
    public ArrayList<CertificateOidInfo> readOidsForTabs() {
        ArrayList<CertificateOidInfo> arrList = new ArrayList<CertificateOidInfo>();


        NodeList nList = getXMLDocument().getElementsByTagName("tab");


        for (int temp = 0; temp < nList.getLength(); temp++) {

            Node nNode = nList.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                Element eElement = (Element) nNode;
                CertificateOidInfo coi = new CertificateOidInfo(eElement.getAttribute("name").toString());
                
                // Matches oid elements at any depth below the tab, not only direct children.
                NodeList nOidList = eElement.getElementsByTagName("oid");
                List<String> oidList = new ArrayList<String>();

                for (int i = 0; i < nOidList.getLength(); i++) {
                    Node nOidNode = nOidList.item(i);
                    // Precondition: each oid here has a child node; its first child's value is
                    // taken as the oid text.
                    oidList.add(nOidNode.getChildNodes().item(0).getNodeValue());
                }
                coi.setCertOid(oidList);

                arrList.add(coi);
            }
        }
        return arrList;
    }

    /**
     * Precondition: the document has a cert_oids element; only the first one is read.
     */
    public List<CsrCustomObject> readOids() {
        List<CsrCustomObject> csrCustomList = new ArrayList<CsrCustomObject>();

        NodeList certOids = getXMLDocument().getElementsByTagName("cert_oids");
        Node certOidNode = certOids.item(0);
        Element certOid = (Element) certOidNode;

        NodeList nList = certOid.getElementsByTagName("oid");

        for (int i = 0; i < nList.getLength(); i++) {
            CsrCustomObject csrCustomObj = new CsrCustomObject();
            Node oid = nList.item(i);

            if (oid.getNodeType() == Node.ELEMENT_NODE) {
                Element oidEl = (Element) oid;
                readOidBasicInfo(csrCustomObj, oidEl);
                csrCustomObj.setKeyUsages(readKeyUsagesForOid(oidEl));
                csrCustomObj.setExtendedKeyUsages(readExtendedKeyUsagesForOid(oidEl));

            }
            // Added after the element check, so the list has one entry per matched oid node.
            csrCustomList.add(csrCustomObj);
        }

        return csrCustomList;
    }

    /**
     * Copies the id and name attributes, then sets each subject field only when its tag appears
     * somewhere below the element; absent tags leave the object's field untouched.
     */
    public void readOidBasicInfo(CsrCustomObject csrCustomObject, Element elementNode) {
        csrCustomObject.setOid(elementNode.getAttribute("id").toString());
        csrCustomObject.setOidName(elementNode.getAttribute("name").toString());
        if (elementNode.getElementsByTagName("commonName").getLength() > 0) {
            // getTagValue reads the first match, so with repeated tags only the first value is
            // used.
            csrCustomObject.setCommonName(getTagValue("commonName", elementNode));
        }
        if (elementNode.getElementsByTagName("title").getLength() > 0) {
            csrCustomObject.setTitle(getTagValue("title", elementNode));
        }
        if (elementNode.getElementsByTagName("organization").getLength() > 0) {
            csrCustomObject.setOrganization(getTagValue("organization", elementNode));
        }
        if (elementNode.getElementsByTagName("organizationalUnit").getLength() > 0) {
            csrCustomObject.setOrganizationalUnit(getTagValue("organizationalUnit", elementNode));
        }
        if (elementNode.getElementsByTagName("stateOrProvince").getLength() > 0) {
            csrCustomObject.setStateOrProvince(getTagValue("stateOrProvince", elementNode));
        }
        if (elementNode.getElementsByTagName("locality").getLength() > 0) {
            csrCustomObject.setLocality(getTagValue("locality", elementNode));
        }
        if (elementNode.getElementsByTagName("postalCode").getLength() > 0) {
            csrCustomObject.setPostalCode(getTagValue("postalCode", elementNode));
        }
        if (elementNode.getElementsByTagName("country").getLength() > 0) {
            csrCustomObject.setCountry(getTagValue("country", elementNode));
        }
        if (elementNode.getElementsByTagName("streetAddress").getLength() > 0) {
            csrCustomObject.setStreetAddress(getTagValue("streetAddress", elementNode));
        }
        if (elementNode.getElementsByTagName("telephoneNumber").getLength() > 0) {
            csrCustomObject.setTelephoneNumber(getTagValue("telephoneNumber", elementNode));
        }
    }

    /**
     * Collects keyusage texts in document order, skipping elements with no child nodes.
     */
    public List<String> readKeyUsagesForOid(Element elementNode) {
        List<String> keyUsages = new ArrayList<String>();
        NodeList keyUsagesNodeList = elementNode.getElementsByTagName("keyusage");
        for (int i = 0; i < keyUsagesNodeList.getLength(); i++) {
            Node keyUsage = keyUsagesNodeList.item(i);
            Element keyUsageEl = (Element) keyUsage;
            if (keyUsageEl.getChildNodes().getLength() > 0) {
                keyUsages.add(keyUsageEl.getChildNodes().item(0).getNodeValue());
            }
        }
        return keyUsages;
    }

    /**
     * Same pattern as readKeyUsagesForOid, for extendedkeyusage elements.
     */
    public List<String> readExtendedKeyUsagesForOid(Element elementNode) {
        List<String> keyExtUsages = new ArrayList<String>();

        NodeList keyExtUsagesNodeList = elementNode.getElementsByTagName("extendedkeyusage");

        for (int i = 0; i < keyExtUsagesNodeList.getLength(); i++) {
            Node keyExtUsage = keyExtUsagesNodeList.item(i);
            Element keyExtUsageEl = (Element) keyExtUsage;
            if (keyExtUsageEl.getChildNodes().getLength() > 0) {
                keyExtUsages.add(keyExtUsageEl.getChildNodes().item(0).getNodeValue());
            }


        }
        return keyExtUsages;
    }

    /**
     * Falls back to the oid string itself, e.g. an id with no matching element or no name
     * attribute returns that id unchanged.
     */
    public String getDescriptionForOid(String oid) {
        Element oidElement = findOidElement(oid);
        if (oidElement != null) {
            if (oidElement.hasAttribute("name")) {
                return oidElement.getAttribute("name");
            }
        }
        return oid;
    }

    /**
     * Returns the oid element whose id attribute matches the given oid
     * @param oid
     * @return the oid element, or null, if it was not found
     */
    public Element findOidElement(String oid) {
        // Finds the first oid element under the first cert_oids element whose id equals the
        // trimmed argument ignoring case.
        Element oidElement = null;
        // Called before the null check, so the document is loaded even when oid is null.
        Element certOidsElement = findOidsContainer();
        if (oid == null) {
            return null;
        }
        if (certOidsElement == null) {
            return null;
        }


        NodeList oidNodes = certOidsElement.getElementsByTagName("oid");
        for (int i = 0; i < oidNodes.getLength(); i++) {
            if (oidNodes.item(i) instanceof Element) {
                Element oidReadElement = (Element) oidNodes.item(i);


                if (oidReadElement != null) {
                    if (oidReadElement.hasAttribute("id")) {
                        // Only the argument is trimmed: " 1.2.3 " matches id="1.2.3", but an id
                        // attribute with its own spaces does not match.
                        if (oidReadElement.getAttribute("id").equalsIgnoreCase(oid.trim())) {
                            oidElement = oidReadElement;
                            break;
                        }
                    }
                }

            }
        }
        return oidElement;
    }

    /**
     * Returns the Element called "cert_oids", which is a container for the certificate oids
     * @return
     */
    private Element findOidsContainer() {
        //get the cert_oids element by tag name directly
        NodeList nl = getXMLDocument().getElementsByTagName("cert_oids");
        Element certOidsElement = null;
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                certOidsElement = (Element) node;
                break;
            }
        }
        return certOidsElement;
    }

    /**
     * Returns the value of the first child of the first descendant named sTag; callers check that
     * the tag exists before calling.
     */
    private static String getTagValue(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

    /**
     * Checks if the given oid is valid for the given operation
     * @param oid oid to check
     * @param operation operation to check on, see OPERATION_SIGNING, OPERATION_ENCRYPTION, OPERATION_ANY
     * @return true if for the valid operation
     */
    public boolean isOidValidForOperation(String oid, int operation) {
        // Recurses once per concrete operation; e.g. an oid element with only a signing child
        // gives true for SIGNING, false for ENCRYPTION, and true for ANY.
        if (operation == OPERATION_ANY) {
            return isOidValidForOperation(oid, OPERATION_SIGNING) || isOidValidForOperation(oid, OPERATION_ENCRYPTION);
        }
        Element oidElement = findOidElement(oid);
        if (oidElement != null) {
            String operationName = null;
            // Any code other than the three constants leaves operationName null, so the method
            // returns false.
            if (operation == OPERATION_ENCRYPTION) {
                operationName = "encryption";
            }
            if (operation == OPERATION_SIGNING) {
                operationName = "signing";
            }
            if (operationName != null) {
                // Only the presence of a signing or encryption element at any depth below the oid
                // matters; its content is not read.
                NodeList elementByTagName = oidElement.getElementsByTagName(operationName);
                if (elementByTagName.getLength() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
