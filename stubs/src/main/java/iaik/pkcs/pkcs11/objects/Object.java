/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.Object: a token object (class, storage attributes) used as
   template for create/find, or read from the token with its attributes. */
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_CERTIFICATE_TYPE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_KEY_TYPE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKC_X_509;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKK_RSA;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.List;

public class Object {

    final List<Attribute> attributes = new ArrayList<>();
    private long handle = -1;
    private final BooleanAttribute token = attribute(new BooleanAttribute(CKA_TOKEN));
    private final BooleanAttribute privateObject = attribute(new BooleanAttribute(CKA_PRIVATE));
    private final CharArrayAttribute label = attribute(new CharArrayAttribute(CKA_LABEL));

    Object(long objectClass) {
        Attribute classAttribute = new Attribute(CKA_CLASS);
        classAttribute.value = objectClass;
        attributes.add(0, classAttribute);
    }

    final <A extends Attribute> A attribute(A attribute) {
        attributes.add(attribute);
        return attribute;
    }

    public BooleanAttribute getToken() {
        return token;
    }

    public BooleanAttribute getPrivate() {
        return privateObject;
    }

    public CharArrayAttribute getLabel() {
        return label;
    }

    public long getObjectHandle() {
        return handle;
    }

    public CK_ATTRIBUTE[] getSetAttributes() {
        return attributes.stream().filter(a -> a.value != null).map(a -> {
            CK_ATTRIBUTE ckAttribute = new CK_ATTRIBUTE();
            ckAttribute.type = a.type;
            ckAttribute.pValue = a.value;
            return ckAttribute;
        }).toArray(CK_ATTRIBUTE[]::new);
    }

    public static Object getInstance(PKCS11 pkcs11, long session, long handle) throws PKCS11Exception {
        long objectClass = (Long) value(pkcs11, session, handle, CKA_CLASS);
        Object object;
        if (objectClass == CKO_CERTIFICATE && (Long) value(pkcs11, session, handle, CKA_CERTIFICATE_TYPE) == CKC_X_509) {
            object = new X509PublicKeyCertificate();
        } else if (objectClass == CKO_PUBLIC_KEY) {
            object = new PublicKey();
        } else if (objectClass == CKO_PRIVATE_KEY) {
            object = (Long) value(pkcs11, session, handle, CKA_KEY_TYPE) == CKK_RSA ? new RSAPrivateKey() : new PrivateKey();
        } else {
            object = new Object(objectClass);
        }
        object.handle = handle;
        for (Attribute attribute : object.attributes) {
            // Unlike the IAIK wrapper, which only marks sensitive or invalid attributes and throws
            // on other errors, this stub turns every failed read into null.
            try {
                attribute.value = value(pkcs11, session, handle, attribute.type);
            } catch (PKCS11Exception e) {
                attribute.value = null; // sensitive, or not an attribute of this object
            }
        }
        return object;
    }

    private static java.lang.Object value(PKCS11 pkcs11, long session, long handle, long type) throws PKCS11Exception {
        CK_ATTRIBUTE[] template = {new CK_ATTRIBUTE()};
        template[0].type = type;
        pkcs11.C_GetAttributeValue(session, handle, template, true);
        return template[0].pValue;
    }
}
