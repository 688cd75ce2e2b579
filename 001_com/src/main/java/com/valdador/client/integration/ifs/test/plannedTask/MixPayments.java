/*
 * Sends the settlement or advance record of one process activity to an external web service, as a
 * scheduled task, and logs the reply. The method builds a map of process variables from the
 * process and activity ids and turns that map into a MixPayment request. It invokes the service
 * and writes the four result fields to both the task log and the class logger. Every exception, an
 * AxisFault from the call included, is logged and swallowed, so the method always returns
 * normally.
 */
package com.valdador.client.integration.ifs.test.plannedTask;

import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.client.integration.ifs.MixPaymentsMethods;

import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;

public class MixPayments extends AbstractAdvancedTask {
	private volatile double progress = 0.0;
	public static Logger log = Logger.getLogger(MixPayments.class);

	/**
	 * Przesłanie wniosku do IFS.
	 * 
	 * @param sProcessId
	 *            Id procesu
	 * @param sActivityId
	 *            Id zadania
	 */
	@AdvancedTask(name = "Zapisanie w IFS informacji o delegazji/zaliczki.", description = "Zapisanie w IFS informacji o delegazji/zaliczki.", cancelable = false)
	public void exportProposal(
			@TaskParam(name = "processId", description = "Id procesu.") String sProcessId,
			@TaskParam(name = "activityId", description = "Id zadania.") String sActivityId) {
		// Each message goes both to taskLog, inherited from the base task class, and to the static
		// log4j logger, so a run can be followed in either log.
		taskLog.info("******************* exportProposal test ********************");
		log.info("******************* exportProposal test ********************");
		try {
			// Mapa ze zmiennymi procesu
			Map<String, Object> pMapa = MixPaymentsMethods.prepareProcessData(sProcessId, sActivityId);
			// Ustawienie parametrów i wywołanie zewnętrznej usługi
			CMpmWorkerCashServiceStub.MixPayment mixPayment = MixPaymentsMethods.ustawienieParametrowDlaRozliczenIFS(pMapa);
			// The request must be built from the map before it is sent. If invokeService returned
			// null, the first getter below would throw, and the generic catch would log that.
			CMpmWorkerCashServiceStub.ImportMixPaymentResponseE importMixPaymentResponseE = MixPaymentsMethods.invokeService(mixPayment);

			// Kod błędu
			taskLog.info("Result Error:" + importMixPaymentResponseE.getLoadErrMsgInfo());

			taskLog.info("Result Status info:" + importMixPaymentResponseE.getLoadStatusInfo());

			taskLog.info("Result Voucher info:" + importMixPaymentResponseE.getVoucherInfo());

			// The value of getProcResult is logged under the label LoadId.
			taskLog.info("Result LoadId:" + importMixPaymentResponseE.getProcResult());

			// Kod błędu
			log.info("Result Error:" + importMixPaymentResponseE.getLoadErrMsgInfo());

			log.info("Result Status info:" + importMixPaymentResponseE.getLoadStatusInfo());

			log.info("Result Voucher info:" + importMixPaymentResponseE.getVoucherInfo());

			log.info("Result LoadId:" + importMixPaymentResponseE.getProcResult());
			
			taskLog.info("******************* exportProposal test finished ok********************");
			log.info("******************* exportProposal test finished ok********************");
		} catch (AxisFault e) {
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}
}
