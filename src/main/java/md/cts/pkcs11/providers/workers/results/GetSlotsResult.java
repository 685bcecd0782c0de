/*
 * Holds the slot array a worker produced. The array is stored and returned as is, and stays null
 * when the no-argument constructor is used.
 */
package md.cts.pkcs11.providers.workers.results;

import iaik.pkcs.pkcs11.Slot;

import md.cts.moldsign.transferobjects.models.WorkerResult;

public class GetSlotsResult implements WorkerResult{

    Slot []slots = null;

    public GetSlotsResult(){};

    public GetSlotsResult(Slot []slots){
        this.slots = slots;
    }

    public void setSlots(Slot []slots){
        this.slots = slots;
    }

    public Slot [] getSlots(){
        return this.slots;
    }

}
