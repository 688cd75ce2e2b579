package com.valdador.plugin.framework.web.support;

/**
 * Link target of a menu entry.
 */
public interface WebLink {

	String getPath();

}
