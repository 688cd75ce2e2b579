package com.valdador.plugin.framework.defaultView;

import java.util.List;

/**
 * Interface for providing default views for a specific user.
 * Implementations of this interface should retrieve views based on provider-specific logic.
 */
public interface DefaultViewProvider {

    /**
     * Retrieves all default views for the specified user.
     *
     * @param userId the unique identifier of the user
     * @return list of {@link DefaultView} assigned to a given user
     */
    List<DefaultView> getDefaultViewsForUser(String userId);
}
