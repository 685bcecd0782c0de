/*
 * Loads an XML signature document from a file, or starts an empty one, and lets callers locate,
 * add, list, delete and save XML-DSig Signature elements in it. The parsed Document is cached in
 * the doc field: getDocument builds it once and returns the same object afterwards, so every
 * method reads and edits one shared tree. The constructor parses eagerly, so a bad file fails at
 * construction, and the lookup methods read doc directly on that basis. Signatures are matched by
 * the XML-DSig namespace and local name Signature and by their Id attribute, which loading
 * registers as an XML ID.
 */
package md.cts.pkcs11.providers.workers.signatures;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class SignatureFile
{

    private static final Logger logger = Logger.getLogger(SignatureFile.class.getName());
    /**
     * Source of the document; null means getDocument creates a new empty Document instead of
     * parsing.
     */
    private File signatureFile;
    /**
     * Cached DOM tree, package-private; set on the first successful getDocument call and reused
     * after that.
     */
    Document doc = null;

    /**
     * Sets object information from an existing signature file
     * @param signatureFile
     */
    public SignatureFile(final File signatureFile) throws OperationFailedException
    {
        // The file must be assigned before getDocument runs because parsing reads it; parse and
        // I/O errors surface from the constructor as OperationFailedException.
        this.signatureFile = signatureFile;
        getDocument();
    }

    public SignatureFile() throws OperationFailedException
    {
        // A null file yields an empty Document with no root element, which getContainerNode
        // handles by returning the document itself.
        this(null);
    }

    public Document getDocument() throws OperationFailedException
    {
       
        // Returning the cache lets repeated calls and in-place edits made by other methods all act
        // on the same tree.
        if (doc != null)
        {
            return doc;
        }

        ClassLoader.getSystemResource("xmldsig-core-schema.xsd");

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because signatures are later found with
        // getElementsByTagNameNS on the XML-DSig namespace.
        dbf.setNamespaceAware(true);
        dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);

        // do not resolve external entities or DTDs of the parsed file
        try
        {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (ParserConfigurationException ex)
        {
            // A feature the parser rejects skips the remaining setFeature calls in this block; the
            // failure is only logged and parsing still goes ahead.
            logger.log(Level.WARNING, "Could not disable external entities", ex);
        }
        dbf.setExpandEntityReferences(false);

        FileInputStream fis = null;

        try
        {
            // With a file the tree is parsed from disk; without one a fresh Document is built that
            // has no root element yet.
            if (signatureFile != null)
            {
                fis = new FileInputStream(signatureFile);
                doc = dbf.newDocumentBuilder().parse(fis);
                fis.close();
            }
            else
            {
                doc = dbf.newDocumentBuilder().newDocument();
            }
        }
        catch (SAXException ex)
        {
            // Each failure is turned into OperationFailedException; doc stays null in these cases,
            // so a later getDocument call tries the whole load again.
            logger.log(Level.WARNING, "Error reading file {0}. Problem with XML data", signatureFile);
            throw new OperationFailedException(ex);
        }
        catch (FileNotFoundException ex)
        {
            logger.log(Level.WARNING, "Error reading file {0}. The file doesn't seem to exist", signatureFile);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }
        catch (IOException ex)
        {
            logger.log(Level.WARNING, "Error reading file {0}.", signatureFile);
            throw new OperationFailedException("exception.general.io_exception", ex);
        }
        catch (ParserConfigurationException ex)
        {
            logger.log(Level.WARNING, "Error in XAdES parser configuration");
            throw new OperationFailedException("exception.signature.xades_parsing_exception", ex);
        }
        finally
        {
            // Runs on every path so the input stream is released even when parsing throws; a
            // failure while closing is only logged.
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (Throwable ex)
            {
                Logger.getLogger(SignatureFile.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        // An empty new document has no root element, so ID registration is skipped for it.
        if (doc.getDocumentElement() != null)
        {
            // mark all "Id" attributes as XML IDs so getElementById can find them
            recursiveSetId(doc.getDocumentElement(), "Id");
        }


        return doc;
    }

    /**
     * Depth-first walk that flags the named attribute as an ID on each element carrying it, so
     * doc.getElementById can resolve those values; text, comment and other non-element children
     * are skipped.
     */
    private void recursiveSetId(Element el, String idString)
    {
        if (el.hasAttribute(idString))
        {
            el.setIdAttribute(idString, true);
        }
        NodeList nodeList = el.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Node n = nodeList.item(i);
            if (n instanceof Element)
                recursiveSetId((Element) n, idString);
        }
    }
    
    /**
     * Returns an object implementing the Node interface, 
     * to which a new signature (XAdES-BES, CMS - PKCS#7, etc) can be attached as a sibling,
     * not a child as a SecureVault child signature might already be attached.
     * 
     * We'll need to change the doc a bit, bacause we cannot have two Signature nodes as childen
     * of the document itself. So, we'll wrap the sinature into SignatureHolder node
     * 
     * @return - the object to which an new signature can be attached (as a sibling)
     */
    public Node getContainerNode() throws OperationFailedException
    {
        // Ensures doc is loaded; normally this just returns the cache filled by the constructor.
        getDocument();
        Element docElement = doc.getDocumentElement();
        // With no root element the document node is returned, so the new signature becomes the
        // root.
        if (docElement == null)
        {
            return doc;
        }
        
        // Signatures are scanned in document order at any depth, and the first one that is either
        // the root or a direct child of the root decides the result.
        NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node node = nl.item(i);
            if (node instanceof Element)
            {
                Element signatureElement = (Element) node;
                // A Signature directly under the root means the root can already hold sibling
                // signatures, so it is returned unchanged.
                if (signatureElement.getParentNode().equals(docElement))
                {
                    return docElement;
                }
                else if (signatureElement.getParentNode().equals(doc))
                {
                    // Here the root itself is a Signature; it must be detached before the wrapper
                    // is appended because a document allows only one element child, and the
                    // wrapper becomes the new root returned to the caller.
                    Element newElement = doc.createElement("SignatureHolder");
                    doc.removeChild(signatureElement);
                    newElement.appendChild(signatureElement);
                    doc.appendChild(newElement);
                    
                    return newElement;
                }
            }
        }
        
        // Null when no Signature sits at the top level, for example when a root of another type
        // holds signatures only deeper down.
        return null;
    }

    /**
     * Writes the XML document as file
     * @param f - file where to write the document 
     */
    public void writeToFile(File f) throws OperationFailedException
    {

        OutputStream os = null;
        try
        {
            // Opens the target before serialising; if it cannot be opened,
            // OperationFailedException is thrown and nothing is written.
            os = new FileOutputStream(f);
        }
        catch (FileNotFoundException ex)
        {
            try
            {
                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException ioex)
            {
                Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ioex);
            }
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.io_exception_write", ex);
        }

        // The transformer takes no stylesheet, so the tree is copied to the stream as is with
        // default output properties.
        TransformerFactory tf = TransformerFactory.newInstance();

        try
        {
            Transformer trans = tf.newTransformer();
            // getDocument hands back the cached tree, so edits made through getContainerNode or
            // deleteSignature are what gets saved.
            trans.transform(new DOMSource(getDocument()), new StreamResult(os));
        }
        catch (TransformerConfigurationException ex)
        {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);

        }
        catch (TransformerException ex)
        {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        }
        finally
        {
            // Flushing and closing happen on every path once the stream is open, including when
            // the transform fails; close errors are only logged.
            try
            {
                os.flush();
                os.close();


            }
            catch (IOException ex)
            {
                Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
    
    /**
     * Creating a SignatureInstance for XAdES-BES base structure
     * 
     * @param xSecProvider
     * @return 
     */
    public SignatureInstance createNewSignature(XSecProvider xSecProvider){
        // No parsing happens here; the provider and this SignatureFile are passed straight to the
        // SignatureInstance constructor.
        return new SignatureInstance(xSecProvider, this);
    }
    
    /**
     * Returns the Signature node matching the specified Id (attribute).
     *
     * @param id
     * @return
     */
    public Node getSignatureContainingNode(String id)
    {
        // Every Signature in the XML-DSig namespace is searched at any depth, nested ones
        // included, and the first in document order whose Id equals id wins; a null id never
        // matches, giving null.
        NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node node = nl.item(i);
            if (node instanceof Element)
            {
                Element signatureElement = (Element) node;
                if (signatureElement.getAttribute("Id").equals(id))
                {
                    return signatureElement;
                }
            }
        }
        return null;
    }
    
    
    /**
     * Finds the corresponding Signature node and instatiates a SignatureObject to represent it
     *
     * @param xSecProvider - the xSecProvider instance
     * @param id - the id (attribute) that should match
     * @return - the SignatureInstance object, representing the embedded Signature
     */
    public SignatureInstance getSignatureByID(XSecProvider xSecProvider, final String id) throws OperationFailedException
    {
        // Null is returned rather than thrown when no Signature carries the given Id.
        Node node = getSignatureContainingNode(id);
        if (node == null)
        {
            return null;
        }

        return new SignatureInstance(xSecProvider, node, this);
    }
    
    
    /**
     * Finds all the top level signatures and instantiates
     * SignatureObjects to represent them
     *
     * @param   xSecProvider    xSecProvider instance
     * @return                List with all the top level Signature Objects
     */
    public List<SignatureInstance> getTopLevelSignatures(XSecProvider xSecProvider) throws OperationFailedException
    {
        // Only signatures that are the root element or direct children of the root are collected;
        // deeper ones are skipped, and the list is empty, never null, when none qualify.
        List<SignatureInstance> topLevelSignatures = new ArrayList<SignatureInstance>();
        Element docElement = doc.getDocumentElement();

        NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node node = nl.item(i);
            if (node instanceof Element)
            {
                Element signatureElement = (Element) node;
                if (signatureElement.getParentNode().equals(doc) || signatureElement.getParentNode().equals(docElement))
                {
                    topLevelSignatures.add(new SignatureInstance(xSecProvider, signatureElement, this));
                }
            }
        }
        return topLevelSignatures;

    }

    /**
     * Deletes the signature with the specified ID
     * 
     * @param signatureReference
     * @throws OperationFailedException 
     */
    public void deleteSignature(String signatureReference) throws OperationFailedException
    {
        // The Signature is resolved by its Id attribute in the current tree.
        Node node = getSignatureContainingNode(signatureReference);
        Node parent = node.getParentNode();
        
        // If the parent's name ends with CounterSignature, prefixed or not, the whole wrapper is
        // removed from its own parent, so deleting s2 in CounterSignature/Signature Id=s2 leaves
        // no empty CounterSignature behind.
        if (parent instanceof Element)
        {
            Element parentElement = (Element) parent;
            if (parentElement.getNodeName().endsWith("CounterSignature"))
            {
                parent = parentElement.getParentNode();
                node = parentElement;
            }
        }
        
        try
        {
            // DOM errors raised by the removal are rethrown as OperationFailedException.
            parent.removeChild(node);
        }
        catch (DOMException ex)
        {
            throw new OperationFailedException(ex);
        }
    }

    /**
     * Resolves the element through IDs registered by getDocument, so only Id attributes present
     * when the document was loaded are found; returns the value of the first child node, which is
     * the text for a text child and null for an element child.
     */
    public String getDataForId(String id){
        Element el = doc.getElementById(id);
        return el.getFirstChild().getNodeValue();
    }
}
