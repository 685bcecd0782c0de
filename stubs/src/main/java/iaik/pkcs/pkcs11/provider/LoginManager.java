/* Stand-in for IAIK PKCS#11 Provider iaik.pkcs.pkcs11.provider.LoginManager: the hook the provider calls to log the user in. */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;

public interface LoginManager {

    void loginUser(TokenManager tokenManager, Session session, char[] pin);

    void setUserPIN(TokenManager tokenManager, Session session, char[] oldPin, char[] newPin);

    void logout(TokenManager tokenManager, Session session);
}
