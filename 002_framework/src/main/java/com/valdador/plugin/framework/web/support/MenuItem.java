package com.valdador.plugin.framework.web.support;

import com.valdador.plugin.framework.support.Condition;
import com.valdador.plugin.framework.support.LocalizedMessage;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.util.Assert;

@Slf4j
public class MenuItem implements Ordered {

    private final LocalizedMessage label;

    private final List<Condition> conditions;

    private final int order;

    public MenuItem(LocalizedMessage label, List<Condition> conditions, int order) {
        Assert.notNull(label, "[Assertion failed] - this argument is required; it must not be null");
        this.label = label;
        this.order = order;
        if (conditions == null) {
            // Null conditions mean the item is always shown.
            conditions = Collections.emptyList();
        }
        this.conditions = conditions;
    }

    public String getLabel() {
        return label.getMessage();
    }

    public LocalizedMessage getLabelMessage() {
        return label;
    }

    public List<Condition> getConditions() {
        // Returns the stored list, which is the caller's own list if one was passed in.
        return conditions;
    }

    /**
     * Evaluates the conditions of this menu item and returns their logical conjunction.
     * In case of failure the exception is suppressed and logged.
     *
     * @return true if all conditions are fulfilled, false otherwise and on failure
     */
    public boolean meetsCondition() {
        // Stops at the first failing condition; an empty list yields true.
        for (Condition condition : conditions) {
            try {
                if (!condition.isFulfilled()) {
                    return false;
                }
            } catch (Exception e) {
                // A throwing condition hides the item instead of breaking menu rendering.
                log.error(String.format("Error on checking condition to render \"%s\" menu icon",
                        label.getMessage()), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Evaluates the conditions of this menu item for given section and returns their logical
     * conjunction. Section conditions are checked against the given section.
     *
     * @return true if all conditions are fulfilled, false otherwise
     */
    public boolean meetsCondition(Section section) {
        Assert.notNull(section, "[Assertion failed] - this argument is required; it must not be null");
        // Unlike meetsCondition(), this overload lets exceptions from conditions reach the caller.
        for (Condition condition : conditions) {
            // Section-aware conditions receive the section; others are evaluated without it.
            if (condition instanceof SectionCondition) {
                if (!((SectionCondition) condition).isFulfilled(section))
                    return false;
            } else {
                if (!condition.isFulfilled())
                    return false;
            }
        }
        return true;
    }

    /**
     * Checks if current {@link MenuItem} meets its {@link Condition}s for the given {@link Section}
     *
     * @param section an instance of {@link Section}
     * @return null if a condition is not met, this instance if all conditions are met
     */
    public MenuItem applyConditions(Section section) {
        // Returns this instance, not a copy; MenuEntryGroup overrides this to build a filtered
        // view.
        if (meetsCondition(section)) {
            return this;
        } else
            return null;
    }

    @Override
    public int getOrder() {
        return order;
    }

}
