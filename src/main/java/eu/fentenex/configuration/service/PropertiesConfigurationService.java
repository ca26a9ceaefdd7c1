/*
 * Serves settings and users from one properties map that is loaded once at startup, and writes
 * that map back on saveUser. loadUser and saveUser use the same user.NAME entries, so a saved user
 * loads unchanged. Both work on the shared in-memory map, so a save is seen by later reads without
 * reloading the file, while edits made to the file after startup are not read.
 */
package eu.fentenex.configuration.service;

import eu.fentenex.configuration.api.ConfigurationService;
import eu.fentenex.configuration.model.EscoUser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Service;

/**
 * The configuration store: settings and users in one properties file. A user's entries are
 * user.NAME.password (the digest), user.NAME.enabled, user.NAME.expireDate (yyyy-MM-dd, absent =
 * never expires) and user.NAME.maxCallsPerMinute. The file's location is the setting
 * esco.configuration.file (a system property, e.g. file:/path/esco.properties).
 */
@Service
public class PropertiesConfigurationService implements ConfigurationService {

    /**
     * Without the system property, the file is esco.properties on the class path. saveUser writes
     * through file.getFile(), which resolves the resource to a file on disk.
     */
    @Value("${esco.configuration.file:classpath:esco.properties}")
    private Resource file;

    private Properties properties;

    @PostConstruct
    private void init() throws IOException {
        properties = PropertiesLoaderUtils.loadProperties(file);
    }

    @Override
    public String getKeyValue(String key) {
        return properties.getProperty(key);
    }

    @Override
    public boolean isInternalSessionIdValid(List<String> internalSessionIds) {
        String internalSessionKey = getKeyValue("internal.session.key");
        // A missing key gives false for any list, so an absent setting never matches. For example,
        // key k with ids [a, k] gives true.
        return null != internalSessionKey && internalSessionIds.contains(internalSessionKey);
    }

    @Override
    public EscoUser loadUser(String username) {
        String prefix = "user." + username + ".";
        String password = getKeyValue(prefix + "password");
        // Only the password entry decides whether the user exists; the other entries are read
        // after it is found.
        if (null == password) {
            return null;
        }
        EscoUser escoUser = new EscoUser();
        escoUser.setUsername(username);
        escoUser.setPassword(password);
        // An absent enabled entry parses as false, so such a user loads disabled.
        escoUser.setEnabled(Boolean.parseBoolean(getKeyValue(prefix + "enabled")));
        String expireDate = getKeyValue(prefix + "expireDate");
        if (null != expireDate) {
            // For example, 2000-01-01 becomes midnight of that day in the default time zone.
            // saveUser converts back in the same zone, so the day is kept.
            escoUser.setExpireDate(Date.from(LocalDate.parse(expireDate).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        }
        escoUser.setMaxCallsPerMinute(Integer.parseInt(getKeyValue(prefix + "maxCallsPerMinute")));
        return escoUser;
    }

    /**
     * Writes the whole file, so a changed password still holds after a restart.
     */
    @Override
    public synchronized void saveUser(EscoUser escoUser) {
        String prefix = "user." + escoUser.getUsername() + ".";
        properties.setProperty(prefix + "password", escoUser.getPassword());
        properties.setProperty(prefix + "enabled", String.valueOf(escoUser.isEnabled()));
        // Removing the entry makes a user without an expiry load again with a null date, instead
        // of keeping an earlier one.
        if (null == escoUser.getExpireDate()) {
            properties.remove(prefix + "expireDate");
        } else {
            properties.setProperty(prefix + "expireDate",
                    LocalDate.ofInstant(escoUser.getExpireDate().toInstant(), ZoneId.systemDefault()).toString());
        }
        properties.setProperty(prefix + "maxCallsPerMinute", String.valueOf(escoUser.getMaxCallsPerMinute()));
        // synchronized keeps two saves from writing the file at once. store writes every entry of
        // the map, settings included, in place of the file's former content.
        try (OutputStream outputStream = Files.newOutputStream(file.getFile().toPath())) {
            properties.store(outputStream, "ESCO login settings and users");
        } catch (IOException e) {
            throw new IllegalStateException("Failed to store " + file, e);
        }
    }

}
