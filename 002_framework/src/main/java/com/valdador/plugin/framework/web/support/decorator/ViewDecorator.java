package com.valdador.plugin.framework.web.support.decorator;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/***
 * View Decorator gather another views to modify current view.
 */
public interface ViewDecorator {

	/**
	 * Decorates view.
	 */
	public void decorate(String codeOrCmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
