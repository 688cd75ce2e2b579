package com.valdador.plugin.framework.web.support;

import com.valdador.plugin.framework.support.Condition;

/**
 * A condition that depends on the menu section it is checked for.
 */
public interface SectionCondition extends Condition {

	boolean isFulfilled(Section section);

}
