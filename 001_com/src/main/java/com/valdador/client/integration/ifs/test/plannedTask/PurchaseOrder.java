/*
 * Asks an external purchase-order web service, as a scheduled task, to release the order with the
 * given number. A new Axis2 stub is created on each run. Its client options get preemptive HTTP
 * authentication and session handling, and the order number is wrapped in a nested ReleaseOrder
 * request and sent. The reply is not read, and success is logged only when the call returns; any
 * exception is logged and swallowed.
 */
package com.valdador.client.integration.ifs.test.plannedTask;

import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.log4j.Logger;

public class PurchaseOrder extends AbstractAdvancedTask {

	private volatile double progress = 0.0;
	public static Logger log = Logger.getLogger(PurchaseOrder.class);

	/**
	 * Zwolnienie zamówienia w IFS o podanym numerze.
	 * 
	 * @param sOrderNo
	 *            Numer zamówienia.
	 */
	@AdvancedTask(name = "Zwolnienie w IFS zamówienia o podanym numerze.", description = "Zwolnienie w IFS zamówienia o podanym numerze.", cancelable = false)
	public void releaseOrder(@TaskParam(name = "orderNo", description = "Numer zamówienia.") String sOrderNo) {

		taskLog.info("******************* releaseOrder test *********************");
		log.info("******************* releaseOrder test ********************");
		try {

			// A fresh stub per run uses the endpoint built into the generated stub class.
			CMpmPurchaseOrderServiceServiceStub sStub = new CMpmPurchaseOrderServiceServiceStub();

			 HttpTransportProperties.Authenticator auth = new
			 HttpTransportProperties.Authenticator();

			// This same options object is changed below and then set back on the service client,
			// so it must be fetched before the authentication is added.
			Options options = sStub._getServiceClient().getOptions();

			 auth.setUsername("<username>");
			 auth.setPassword("<password>");
			 // Preemptive mode sends the credentials with the first request instead of waiting for
			 // the server to challenge.
			 auth.setPreemptiveAuthentication(true);
		
			 // This key is the property Axis2's HTTP transport reads for authentication; without
			 // it the authenticator object is never used.
			 options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_",
			 auth);

			// Session management keeps session cookies on this client across calls, which matters
			// only if the stub is reused.
			options.setManageSession(true);
			sStub._getServiceClient().setOptions(options);

			// The outer ReleaseOrderE element wraps the inner ReleaseOrder, which carries the
			// order number.
			CMpmPurchaseOrderServiceServiceStub.ReleaseOrderE releaseOrder2 = new CMpmPurchaseOrderServiceServiceStub.ReleaseOrderE();
			CMpmPurchaseOrderServiceServiceStub.ReleaseOrder param = new CMpmPurchaseOrderServiceServiceStub.ReleaseOrder();
			param.setOrderno(sOrderNo);
			releaseOrder2.setReleaseOrder(param);

			// The response returned by the stub is discarded; a fault surfaces only as an
			// exception.
			sStub.releaseOrder(releaseOrder2);
			taskLog.info("******************* releaseOrder test finished ok********************");
			log.info("******************* releaseOrder test finished ok********************");
		} catch (AxisFault e) {
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}

}
