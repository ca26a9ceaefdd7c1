/*
 * Keeps in-memory login sessions, one cache entry per username in an expiring Guava cache, plus a
 * map from session id to username that the cache's removal listener prunes. login checks a
 * password first against a salted hash cached with the user's session, falling back to the stored
 * user record. Each accepted login issues a fresh session id and replaces the user's entry, which
 * drops the previous id's mapping. validateSessionId resolves an id to its user's current session.
 * Both count each call in a one-minute window per user and report tooManyRequests above the user's
 * per-minute limit; init must build the cache before either is used.
 */
package eu.fentenex.login.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import eu.fentenex.configuration.api.ConfigurationService;
import eu.fentenex.configuration.api.PasswordHelper;
import eu.fentenex.configuration.model.EscoUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jasypt.util.password.BasicPasswordEncryptor;
import org.jasypt.util.password.PasswordEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EscoUserAccessManagementService {

    private static final Logger log = LoggerFactory.getLogger(EscoUserAccessManagementService.class);

    /**
     * Shared value for every call-count entry; only the distinct keys are counted.
     */
    private static final Object placeHolder = new Object();

    /**
     * Configured minutes are clamped to 5..30 and default to 10: 45 becomes 30, 2 becomes 5, and a
     * missing or non-numeric value gives 10.
     */
    private static final int apiUserSessionMinutesMax = 30;
    private static final int apiUserSessionMinutesMin = 5;
    private static final int apiUserSessionMinutesDefault = 10;

    /**
     * Random per service instance, so cached hashes only match within this instance.
     */
    private final String salt = UUID.randomUUID().toString();
    private final PasswordEncryptor passwordEncryptor = new BasicPasswordEncryptor();

    @Inject
    private ConfigurationService configurationService;

    /**
     * Synchronized because request threads and the cache's removal listener both change it.
     */
    private final Map<String, String> sessionToUser = 
            Collections.synchronizedMap(new HashMap<String, String>());


    /**
     * Volatile so the cache built in init is seen by request threads.
     */
    private volatile Cache<String, SessionInfo> userInfo;

    @PostConstruct
    private void init() {
        int apiUserSessionMinutes;
        try {
            // parseInt throws on null or non-numeric text, which the catch turns into the default.
            apiUserSessionMinutes = Integer.parseInt(configurationService.getKeyValue("api.user.session.minutes"));
            if (apiUserSessionMinutes > apiUserSessionMinutesMax) {
                log.error("Configured '{}' is bigger than maximum setting ('{}' vs '{}')",
                        "api.user.session.minutes", apiUserSessionMinutes, apiUserSessionMinutesMax);
                apiUserSessionMinutes = apiUserSessionMinutesMax;
            } else if (apiUserSessionMinutes < apiUserSessionMinutesMin) {
                log.error("Configured '{}' is smaller than minimum setting ('{}' vs '{}')",
                        "api.user.session.minutes", apiUserSessionMinutes, apiUserSessionMinutesMin);
                apiUserSessionMinutes = apiUserSessionMinutesMin;
            }
        } catch (Exception e) {
            log.error("Failed to get '{}' from configuration (using default value '{}'): {}",
                    "api.user.session.minutes", apiUserSessionMinutesDefault, e.getMessage());
            apiUserSessionMinutes = apiUserSessionMinutesDefault;
        }

        // drop the session id mapping whenever a cached session expires or is replaced
        RemovalListener<String, SessionInfo> removalListener =
        		new RemovalListener<String, SessionInfo>() {
            public void onRemoval(@Nonnull RemovalNotification<String, SessionInfo> notification) {
                SessionInfo value = notification.getValue();
                if (null != value) {
                	sessionToUser.remove(value.sessionId);
                }
            }
        };
        // Expiry counts from the last put, that is the last login or password reset; reads in
        // validateSessionId do not extend it. With 10 minutes, a session from a login at minute 0
        // ends at minute 10 however many calls it serves.
        userInfo = CacheBuilder.newBuilder()
                .expireAfterWrite(apiUserSessionMinutes, TimeUnit.MINUTES).removalListener(removalListener).build();
    }

    /**
     * Inner class so it can use the service's salt and passwordEncryptor.
     */
    private class SessionInfo
    {
        private final String sessionId;
        // one entry per call, each kept for one minute
        private final Cache<Object, Object> callCount;
        private final EscoUser escoUser;
        private final String hashedPassword;

        /**
         * Reusing the existing call-count cache keeps the rate window across logins, so logging in
         * again does not reset the count.
         */
        private SessionInfo(EscoUser escoUser, String clearPassword, SessionInfo existingSessionInfo) {
            this.sessionId = UUID.randomUUID().toString();
            this.escoUser = escoUser;
            // The instance salt is prepended before hashing; checkPassword prepends it the same
            // way.
            this.hashedPassword = passwordEncryptor.encryptPassword(salt + clearPassword);
            this.callCount = (null != existingSessionInfo) 
                    ? existingSessionInfo.callCount
                    : CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
        }

        public boolean checkPassword(String clearPassword)
        {
            return passwordEncryptor.checkPassword(salt + clearPassword, hashedPassword);
        }

    }

    /**
     * Does nothing for users without a cached session and returns null. Otherwise it issues and
     * returns a new session id, so the caller's previous X-SESSION-ID stops resolving.
     */
    public String passwordResetDone(EscoUser escoUser, String clearTextPassword)
    {
        // Only a user with a cached session gets a new one; the new entry carries the new
        // password's hash and the old call count.
        SessionInfo existingSessionInfo = userInfo.getIfPresent(escoUser.getUsername());
        if (null == existingSessionInfo) {
            return null;
        }
        SessionInfo sessionInfo = new SessionInfo(escoUser, clearTextPassword, existingSessionInfo);
        userInfo.put(escoUser.getUsername(), sessionInfo);
        sessionToUser.put(sessionInfo.sessionId, escoUser.getUsername());
        return sessionInfo.sessionId;
    }

    /**
     * 
     * @param username
     * @param password
     * @return the access result and the session ID, or null as session ID if the login was not valid
     */
    public Pair<AccessResult, String> login(String username, String password)
    {
        SessionInfo existingSessionInfo = userInfo.getIfPresent(username);

        log.info("Login for user '{}' and has a session: {}",
                username, (null == existingSessionInfo) ? "NO" : "YES");
        
        EscoUser escoUser;
        // Without a session, the full check runs against the stored user: found, enabled, not
        // expired, password valid.
        if (null == existingSessionInfo) {
            escoUser = configurationService.loadUser(username);

            log.info("Loaded user '{}': {}", username, (null == escoUser) ? "NOT FOUND" : "OK");
            
            if (null == escoUser || false == isValidUser(escoUser, password)) {
                return new ImmutablePair<AccessResult, String>(AccessResult.rejected, null);
            }
        } else {
            log.info("Check local cached password for '{}'...", username);
            
            // On a cached-hash mismatch the password is accepted only if the stored password
            // changed since the session was cached and validates in full, as after a change made
            // elsewhere; with the stored password unchanged, the attempt is refused without
            // checking it again. A matching cached hash skips isValidUser, so enabled and expiry
            // state come from the earlier full check.
            if (false == existingSessionInfo.checkPassword(password)) {
                EscoUser reloadedUser = configurationService.loadUser(username);
                if (null == reloadedUser) {
                    return new ImmutablePair<AccessResult, String>(AccessResult.rejected, null);
                }
                if (false == reloadedUser.getPassword().equals(existingSessionInfo.escoUser.getPassword())
                        && isValidUser(reloadedUser, password)) {
                    existingSessionInfo = new SessionInfo(reloadedUser, password, existingSessionInfo);
                } else {
                    return new ImmutablePair<AccessResult, String>(AccessResult.rejected, null);
                }
            }
            escoUser = existingSessionInfo.escoUser;
        }
        // The session built above is replaced here, keeping its call count; only this newer id is
        // stored and returned.
        SessionInfo sessionInfo = new SessionInfo(escoUser, password, existingSessionInfo);
        userInfo.put(escoUser.getUsername(), sessionInfo);
        sessionToUser.put(sessionInfo.sessionId, escoUser.getUsername());
        // The login itself counts as a call; over the limit the new session is still stored, but
        // its id is not returned.
        AccessResult accessResult = validateSessionInfo(sessionInfo); 
        return (accessResult == AccessResult.valid)
                ? new ImmutablePair<AccessResult, String>(AccessResult.valid, sessionInfo.sessionId)
                        : new ImmutablePair<AccessResult, String>(accessResult, null);
    }
    
    private boolean isValidUser(EscoUser escoUser, String password)
    {
        // An expire date in the past, or exactly now, makes the user invalid.
        return (null != escoUser)
                && escoUser.isEnabled()
                && (null == escoUser.getExpireDate() || escoUser.getExpireDate().getTime() > System.currentTimeMillis())
                && PasswordHelper.validatePassword(escoUser, password);
    }

    private AccessResult validateSessionInfo(SessionInfo sessionInfo)
    {
        // Each new Object is a distinct key, so each call adds one entry that lives one minute.
        // With a limit of 3, calls one to three in a minute are valid and the fourth is
        // tooManyRequests; refused calls are counted too.
        sessionInfo.callCount.put(new Object(), placeHolder);
        return (sessionInfo.callCount.size() > sessionInfo.escoUser.getMaxCallsPerMinute()) 
                ? AccessResult.tooManyRequests : AccessResult.valid;
    }

    public AccessResult validateSessionId(String sessionId)
    {
        // An unknown id, including one whose session was replaced or pruned, is rejected.
        String username = sessionToUser.get(sessionId);
        if (null == username) {
            return AccessResult.rejected;
        }

        // A known username whose session has expired from the cache is rejected.
        SessionInfo sessionInfo = userInfo.getIfPresent(username);
        return (null == sessionInfo) ? AccessResult.rejected : validateSessionInfo(sessionInfo); 
    }

}
