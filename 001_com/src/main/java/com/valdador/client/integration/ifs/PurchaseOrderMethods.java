/*
 * Sends a workflow-acceptance call for one purchase order through a generated Axis2 service stub.
 * Before the call, HTTP authentication settings from Tools are copied onto the stub's service
 * client options. Any failure is logged and turns into a null result instead of an exception.
 */
package com.valdador.client.integration.ifs;

import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.log4j.Logger;

public class PurchaseOrderMethods
{
	
	public static Logger log = Logger.getLogger(PurchaseOrderMethods.class);

	/**
	 * Returns the service response, or null when building the stub, authorizing it or making the
	 * call throws, so callers must check for null.
	 */
	public CMpmPurchaseOrderServiceServiceStub.WorkflowAcceptedResponse releaseOrder(String sOrderNo, int acceptanceState){
		
		try
		{
			log.info("******************* invoke releaseOrder********************");
			
			CMpmPurchaseOrderServiceServiceStub client = new CMpmPurchaseOrderServiceServiceStub();
			
	    	authorizeService(client);
	
	    	CMpmPurchaseOrderServiceServiceStub.WorkflowAcceptedE workflowAccepted2 = new CMpmPurchaseOrderServiceServiceStub.WorkflowAcceptedE();
	    	CMpmPurchaseOrderServiceServiceStub.WorkflowAccepted param = new CMpmPurchaseOrderServiceServiceStub.WorkflowAccepted();
	    	param.setOrderno(sOrderNo);
	    	// The int acceptance state is sent as a double; for example, 2 is sent as 2.0.
	    	param.setType(Double.valueOf(acceptanceState));
	    	workflowAccepted2.setWorkflowAccepted(param);
	    	
	    	CMpmPurchaseOrderServiceServiceStub.WorkflowAcceptedResponseE workflowAcceptedResponseE = client.workflowAccepted(workflowAccepted2);
	    	CMpmPurchaseOrderServiceServiceStub.WorkflowAcceptedResponse workflowAcceptedResponse = workflowAcceptedResponseE.getWorkflowAcceptedResponse();
	    	
	    	log.info("******************* releaseOrder finished ok********************");
	    	
	    	return workflowAcceptedResponse;
		}
		catch (AxisFault e)
		{
			log.error(e.getMessage(),e);
		} catch (Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		return null;
	}
	
	public static void authorizeService(CMpmPurchaseOrderServiceServiceStub client)
	{
		// The options are read, changed by Tools and set back, so the credentials apply to calls
		// made through this stub afterwards.
		Options options = client._getServiceClient().getOptions();
		Tools.setAuthorizationOptions(options);
		client._getServiceClient().setOptions(options);
	}
	
}
