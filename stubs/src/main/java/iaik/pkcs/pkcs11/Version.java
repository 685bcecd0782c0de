/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Version: a CK_VERSION printed as "major.minor". */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_VERSION;

public class Version {

    private final CK_VERSION version;

    Version(CK_VERSION version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return (version.major & 0xFF) + "." + (version.minor & 0xFF);
    }
}
