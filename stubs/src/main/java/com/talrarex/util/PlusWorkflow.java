/*
 * Stand-in of the host platform's global settings holder (com.talrarex.util.PlusWorkflow):
 * the configured decimal separator (shark.properties, DecimalSeparator).
 */
package com.talrarex.util;

import org.enhydra.shark.Shark;

public class PlusWorkflow {

    public static char decimalSeparator = Shark.getInstance().getProperties().getProperty("DecimalSeparator", ",").charAt(0);
}
