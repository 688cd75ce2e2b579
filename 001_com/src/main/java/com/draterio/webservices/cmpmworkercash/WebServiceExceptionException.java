/*
 * Checked exception for the worker-cash service that can hold a fault payload of that stub's
 * WebServiceExceptionE type, set after construction and read back with getFaultMessage. It has the
 * same simple name as the purchase-order exception but sits in a different package and wraps a
 * different stub's type.
 */
package com.draterio.webservices.cmpmworkercash;

public class WebServiceExceptionException extends java.lang.Exception{
    
    private static final long serialVersionUID = 1475276180395L;
    
    /**
     * No constructor sets this field, so it reads null until setFaultMessage runs.
     */
    private com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.WebServiceExceptionE faultMessage;
    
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
        

    public void setFaultMessage(com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.WebServiceExceptionE msg){
      faultMessage = msg;
    }
    
    public com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.WebServiceExceptionE getFaultMessage(){
      return faultMessage;
    }
}
