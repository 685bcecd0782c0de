package md.cts.pkcs11.providers.workers.results;

import iaik.pkcs.pkcs11.Slot;

import md.cts.moldsign.transferobjects.models.WorkerResult;

public class GetSlotsResult implements WorkerResult{

    Slot []readers = null;

    public GetSlotsResult(){};

    public GetSlotsResult(Slot []slots){
        this.readers = slots;
    }

    public void setSlots(Slot []slots){
        this.readers = slots;
    }

    public Slot [] getSlots(){
        return this.readers;
    }

}
