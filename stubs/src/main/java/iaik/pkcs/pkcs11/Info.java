/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Info: the module's CK_INFO. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_INFO;

public class Info {

    private final CK_INFO info;

    Info(CK_INFO info) {
        this.info = info;
    }

    public Version getLibraryVersion() {
        return new Version(info.libraryVersion);
    }

    public String getLibraryDescription() {
        return new String(info.libraryDescription);
    }

    public Version getCryptokiVersion() {
        return new Version(info.cryptokiVersion);
    }
}
