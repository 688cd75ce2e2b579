package com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice;

/**
 *  CMpmPurchaseOrderServiceServiceCallbackHandler Callback class,
 *  Users can extend this class and implement their own receiveResult and the receiveError methods.
 */
public abstract class CMpmPurchaseOrderServiceServiceCallbackHandler {

   
     protected Object clientData;

   
    public CMpmPurchaseOrderServiceServiceCallbackHandler(Object clientData) {

        this.clientData = clientData;
    }

    public CMpmPurchaseOrderServiceServiceCallbackHandler() {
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
    public void receiveResultimportPurInvoices(
         CMpmPurchaseOrderServiceServiceStub.ImportPurInvoicesResponse0 result
            ) {
    }

     /**
      * Auto generated method signature for Asynchronous Invocations
      */
    public void receiveErrorimportPurInvoices(Exception e) {
    }
                
     /**
     * Auto generated method signature for Asynchronous Invocations
     */
    public void receiveResultworkflowAccepted(
         CMpmPurchaseOrderServiceServiceStub.WorkflowAcceptedResponseE result
            ) {
    }

     /**
      * Auto generated method signature for Asynchronous Invocations
      */
    public void receiveErrorworkflowAccepted(Exception e) {
    }
                
     /**
     * Auto generated method signature for Asynchronous Invocations
     */
    public void receiveResultreleaseOrder(
         CMpmPurchaseOrderServiceServiceStub.ReleaseOrderResponseE result
            ) {
    }

     /**
      * Auto generated method signature for Asynchronous Invocations
      */
    public void receiveErrorreleaseOrder(Exception e) {
    }
                
     /**
     * Auto generated method signature for Asynchronous Invocations
     */
    public void receiveResultcreateNewReceipt(
         CMpmPurchaseOrderServiceServiceStub.CreateNewReceiptResponseE result
            ) {
    }

     /**
      * Auto generated method signature for Asynchronous Invocations
      */
    public void receiveErrorcreateNewReceipt(Exception e) {
    }
                
     /**
     * Auto generated method signature for Asynchronous Invocations
     */
    public void receiveResultsendPdfReport(
         CMpmPurchaseOrderServiceServiceStub.SendPdfReportResponseE result
            ) {
    }

     /**
      * Auto generated method signature for Asynchronous Invocations
      */
    public void receiveErrorsendPdfReport(Exception e) {
    }
                
     /**
     * Auto generated method signature for Asynchronous Invocations
     */
    public void receiveResultsendPdfReportStr(
         CMpmPurchaseOrderServiceServiceStub.SendPdfReportStrResponseE result
            ) {
    }

     /**
      * Auto generated method signature for Asynchronous Invocations
      */
    public void receiveErrorsendPdfReportStr(Exception e) {
    }
                
     /**
     * Auto generated method signature for Asynchronous Invocations
     */
    public void receiveResultpackedArrival(
         CMpmPurchaseOrderServiceServiceStub.PackedArrivalResponseE result
            ) {
    }

     /**
      * Auto generated method signature for Asynchronous Invocations
      */
    public void receiveErrorpackedArrival(Exception e) {
    }
                


}
