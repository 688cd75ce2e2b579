/*
 * Scheduled task that walks the workflow activities assigned to a buffer user read from the engine
 * properties. For each activity whose definition id equals the given one, ignoring case, it opens
 * the activity and accepts it with the given action. All work happens in one pass over the list
 * returned by findActivitiesAssignedToUser, and the volatile progress field written in that loop
 * is the only state shared with getProgress. A failure on one activity is logged and the loop
 * moves on, while a failure outside the loop ends the run with a log entry only.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur.plannedTask;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class CheckPzTasks extends AbstractAdvancedTask
{
  // Wykorzystywane w celu określenia postępu działania zadania planowego
  private volatile double progress = 0.0;
  public static Logger log = Logger.getLogger(CheckPzTasks.class);

  /**
   * Marked not cancelable; the loop below never checks for a stop request, so once started it runs
   * through the whole list.
   */
  @AdvancedTask(
      name = "Przesłanie procesu do zadania automatycznego parującego dokumenty PZ.",
      description = "Przesłanie procesu do zadania automatycznego parującego dokumenty PZ.",
      cancelable = false,
      translator = AdvancedTask.Translator.I18N)
  public void closeAndExecuteTaskAction(
      @TaskParam(name = "ActivityDefId", description = "Identyfikator zadania które ma zostać zatwoerdzone.") String sActivityDefId,
      @TaskParam(name = "Action", description = "Identyfikator przycisku który ma zostać wywołany.") String sAction)
  {
    taskLog.info("******************* closeAndExecuteTaskAction ********************");
    log.info("******************* closeAndExecuteTaskAction ********************");
    try {
      taskLog.info("sActivityDefId:" + sActivityDefId + ",sAction:" + sAction);
      log.info("sActivityDefId:" + sActivityDefId + ",sAction:" + sAction);
      ActivityFinder activityFinder = FinderFactory.getActivityFinder();
      ActivityService activityService = ServiceFactory.getActivityService();

      // The login whose tasks are processed comes from the workflow engine's properties under
      // Bufor.username and Bufor.password, and the same login both opens and accepts each
      // activity.
      String userName = Shark.getInstance().getProperties().getProperty("Bufor.username");
      String userPwd = Shark.getInstance().getProperties().getProperty("Bufor.password");
      List<Activity> activities = activityFinder
          .findActivitiesAssignedToUser(userName, new String[] { "process" });
      log.info("Quantity of task for user:" + userName + " is:" + activities.size());
      taskLog.info("Quantity of task for user:" + userName + " is:" + activities.size());
      int counter = 0;

      for (Activity activity : activities) {
        // Ustawienie wartości progressu wykonania zadania
        progress = (double) counter / activities.size();
        counter++;
        taskLog.info("counter:" + counter + "/" + activities.size());
        log.info("counter:" + counter + "/" + activities.size());
        // Only activities of the requested definition are handled; all others are skipped without
        // any log entry.
        if (activity.getActivityDefinitionId().compareToIgnoreCase(sActivityDefId) == 0) {
          String activityId = activity.getActivityId();
          String processId = activity.getProcessId();
          try {
            // The activity is opened as the same user before the acceptance is sent.
            activityService.openActivity(userName, userPwd, processId, activityId);
            taskLog.info("Akceptuje zadanie o id:" + activityId);
            log.info("Akceptuje zadanie o id:" + activityId);
            // An empty context map is attached, so the acceptance carries only the process,
            // activity, user and action ids.
            Map<String, Object> map = new HashMap<String, Object>();

            AcceptationDefinition acceptation = new AcceptationDefinition(
                processId,
                activityId, userName, sAction);
            acceptation.setContextMap(map);
            activityService.acceptActivity(acceptation);

            taskLog.info("Zaakceptowano zadanie o id:" + activityId);
            log.info("Zaakceptowano zadanie o id:" + activityId);
          }
          catch (UserIsNotAssignedToActivityException e1) {
            taskLog.warn("Zadanie o id:" + activityId
                + " nie moze zostac zaakceptowane gdyz nie znajduje sie u uzytkownika:"
                + userName);
            log.warn("Zadanie o id:" + activityId
                + " nie moze zostac zaakceptowane gdyz nie znajduje sie u uzytkownika:"
                + userName);

          }
          catch (Exception e2) {
            taskLog.error(
                "Zadanie o id:" + activityId + " nie moze zostac zaakceptowane z powodu:"
                    + e2.getMessage(),
                e2);
            log.error(
                "Zadanie o id:" + activityId + " nie moze zostac zaakceptowane z powodu:"
                    + e2.getMessage(),
                e2);
          }
        }

      }
    }
    catch (Exception ex) {
      // Reached when the finder, the service or the property lookup fails outside the per-activity
      // handling; the run ends with a log entry only, and no exception reaches the caller.
      log.error("Error in plannedTask:" + ex.getLocalizedMessage(), ex);
      taskLog.error("Error in plannedTask:" + ex.getLocalizedMessage(), ex);
    }
  }

  public Double getProgress()
  {
    return progress;
  }

}
