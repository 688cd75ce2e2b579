/*
 * Stand-in of the host platform's base class of scheduled ("advanced") tasks
 * (com.talrarex.util.scheduledTasks.AbstractAdvancedTask): gives the task its run log.
 */
package com.talrarex.util.scheduledTasks;

import org.apache.log4j.Logger;

public abstract class AbstractAdvancedTask {

    /** The log of the task's runs. */
    protected Logger taskLog = Logger.getLogger("task." + getClass().getName());

    public AbstractAdvancedTask() {
    }
}
