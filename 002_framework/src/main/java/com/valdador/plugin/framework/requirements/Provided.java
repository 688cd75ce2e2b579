package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Reference;

import lombok.Value;

/**
 * Mirror of {@link Required}: something this plugin provides to a dependent plugin, given as the
 * dependent and its requirement on this plugin with the resolution that requirement would get.
 */
@Value
public class Provided {

    Reference dependent;
    Required required;

}
