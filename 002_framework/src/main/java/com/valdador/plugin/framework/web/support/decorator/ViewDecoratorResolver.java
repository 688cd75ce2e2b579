package com.valdador.plugin.framework.web.support.decorator;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Chooses which view decorator applies to a given request.
 */
public interface ViewDecoratorResolver {

	public static final String VIEW_DECORATOR_RESOLVER_BEAN = "decoratorResolver";

	/**
	 * Finds view decorator for the given request.
	 */
	public ViewDecorator getDecorator(HttpServletRequest request);
	
}
