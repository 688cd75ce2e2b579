package com.valdador.plugin.framework.context;

import java.beans.ConstructorProperties;

import org.springframework.context.ApplicationContext;

/**
 * Conditions for advanced bean registration.
 */
@Deprecated
public interface BeanRegistrationCondition {

	/**
	 * Checks if beans should be registered in application context.
	 * 
	 * @param applicationContext Application Context.
	 * @return True if beans should be registered.
	 */
	boolean shouldRegister(ApplicationContext applicationContext);

	/**
	 * Check that no bean with given ID has been registered in application
	 * context.
	 * 
	 * @param beanId ID of the bean to look for.
	 * @return Rule for registering the bean.
	 */
	public static BeanRegistrationCondition beanNotExists(String beanId) {
		return new NotExistsCondition(beanId);
	}

	/**
	 * Checks that a bean is not already registered in application context.
	 */
	public class NotExistsCondition implements BeanRegistrationCondition {

		private final String beanName;

		/**
		 * The name must stay equal to the beanName field so tools that rebuild objects from bean
		 * properties can call this constructor.
		 */
		@ConstructorProperties("beanName")
		public NotExistsCondition(String beanName) {
			this.beanName = beanName;
		}

		@Override
		public boolean shouldRegister(ApplicationContext applicationContext) {
			// containsBean also matches aliases and searches parent contexts, so a bean in any
			// ancestor context blocks registration.
			return !applicationContext.containsBean(beanName);
		}

	}

}
