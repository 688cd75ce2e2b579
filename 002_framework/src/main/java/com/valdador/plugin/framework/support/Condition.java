package com.valdador.plugin.framework.support;

import java.util.Map;

public interface Condition {

    void init(Map<String, String> parameters);

    boolean isFulfilled();

    String getParameter(String name);

    Map<String, String> getParameters();

}
