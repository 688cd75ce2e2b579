package com.draterio.webservices.cmpmworkercash;

/**
 *  CMpmWorkerCashServiceCallbackHandler Callback class,
 *  Users can extend this class and implement their own receiveResult and the receiveError methods.
 */
public abstract class CMpmWorkerCashServiceCallbackHandler {

   
     protected Object clientData;

   
    public CMpmWorkerCashServiceCallbackHandler(Object clientData) {

        this.clientData = clientData;
    }

    public CMpmWorkerCashServiceCallbackHandler() {
        this.clientData = null;
    }     

    /**
     * Get the client data
     */
    public Object getClientData() {
        return clientData;
    }

     /**
     * Auto generated method signature for Asynchronous Invocations
     */
    public void receiveResultimportMixPayment(
         CMpmWorkerCashServiceStub.ImportMixPaymentResponse0 result
            ) {
    }

     /**
      * Auto generated method signature for Asynchronous Invocations
      */
    public void receiveErrorimportMixPayment(Exception e) {
    }
                


}
