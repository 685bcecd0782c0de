/*
 * Carries a card-presence flag as a worker result. The no-argument constructor leaves it false,
 * the Java default for a boolean field.
 */
package md.cts.pkcs11.providers.workers.results;

import md.cts.moldsign.transferobjects.models.WorkerResult;

public class IsCardPresentResult implements WorkerResult{

    boolean cardPresent;

    public IsCardPresentResult(){}

    public IsCardPresentResult(boolean cardPresent){
        this.cardPresent = cardPresent;
    }

    public boolean isCardPresent() {
        return cardPresent;
    }

    public void setCardPresent(boolean cardPresent) {
        this.cardPresent = cardPresent;
    }

}
