package eu.fentenex.configuration.api;

import org.apache.commons.lang3.EnumUtils;

/**
 * How requests of internal callers are checked, from the setting internal.session.key.method.
 */
public enum InternalSessionKeyMethod {
    /** Every request passes unchecked. */
    disabled,
    /** Internal callers send the configured internal.session.key. */
    configured;

    /**
     * A missing or unknown value gives configured, so the internal check stays on.
     */
    public static InternalSessionKeyMethod getFromConfigurationValue(String value) {
        return EnumUtils.getEnum(InternalSessionKeyMethod.class, value, configured);
    }

}
