package eu.fentenex.configuration.api;

import eu.fentenex.configuration.model.EscoUser;

import java.util.List;

/**
 * The settings and users of the configuration store.
 */
public interface ConfigurationService {

    /**
     * @return the setting's value, or null when it is absent
     */
    String getKeyValue(String key);

    /**
     * @return true when one of the ids is the configured internal session key
     */
    boolean isInternalSessionIdValid(List<String> internalSessionIds);

    /**
     * @return the stored user, or null for an unknown user
     */
    EscoUser loadUser(String username);

    /**
     * Stores the user's entries, so they hold after a restart.
     */
    void saveUser(EscoUser escoUser);

}
