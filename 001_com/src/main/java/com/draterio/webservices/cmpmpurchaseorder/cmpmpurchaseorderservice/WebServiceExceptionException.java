/*
 * Checked exception for the purchase-order service that can carry a fault payload of the service
 * stub's WebServiceExceptionE type along with the usual message and cause. The payload is attached
 * after construction through setFaultMessage and read back with getFaultMessage.
 */
package com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice;

public class WebServiceExceptionException extends java.lang.Exception{
    
    private static final long serialVersionUID = 1477754631278L;
    
    /**
     * No constructor fills this field, so it stays null until setFaultMessage is called.
     */
    private com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.WebServiceExceptionE faultMessage;
    
        /**
         * When no message is given, the class name is used as the message text.
         */
        public WebServiceExceptionException() {
            super("WebServiceExceptionException");
        }
           
        public WebServiceExceptionException(java.lang.String s) {
           super(s);
        }
        
        public WebServiceExceptionException(java.lang.String s, java.lang.Throwable ex) {
          super(s, ex);
        }
        
        public WebServiceExceptionException(java.lang.Throwable cause) {
            super(cause);
        }
        

    public void setFaultMessage(com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.WebServiceExceptionE msg){
      faultMessage = msg;
    }
    
    public com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.WebServiceExceptionE getFaultMessage(){
      return faultMessage;
    }
}
