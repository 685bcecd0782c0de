/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.TokenException: the message is the CKR name of the failed Cryptoki call. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class TokenException extends Exception {

    TokenException(PKCS11Exception cause) {
        super(cause.getMessage(), cause);
    }

    interface Call<T> {
        T run() throws PKCS11Exception;
    }

    interface Action {
        void run() throws PKCS11Exception;
    }

    static void run(Action action) throws TokenException {
        call(() -> {
            action.run();
            return null;
        });
    }

    static <T> T call(Call<T> call) throws TokenException {
        try {
            return call.run();
        } catch (PKCS11Exception e) {
            throw new TokenException(e);
        }
    }
}
