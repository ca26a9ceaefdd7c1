package eu.fentenex.configuration.api;

import eu.fentenex.configuration.model.EscoUser;

import org.jasypt.util.password.BasicPasswordEncryptor;
import org.jasypt.util.password.PasswordEncryptor;

/**
 * Keeps only a salted digest of a user's password on the user, so the clear password is never
 * stored.
 */
public final class PasswordHelper {

    private static final PasswordEncryptor passwordEncryptor = new BasicPasswordEncryptor();

    private PasswordHelper() {
    }

    public static void updatePassword(EscoUser escoUser, String clearPassword) {
        escoUser.setPassword(passwordEncryptor.encryptPassword(clearPassword));
    }

    public static boolean validatePassword(EscoUser escoUser, String clearPassword) {
        return passwordEncryptor.checkPassword(clearPassword, escoUser.getPassword());
    }

}
