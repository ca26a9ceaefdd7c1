package eu.fentenex.login.filter;

import eu.fentenex.configuration.api.ConfigurationService;
import eu.fentenex.configuration.api.InternalSessionKeyMethod;
import eu.fentenex.configuration.api.PasswordHelper;
import eu.fentenex.configuration.model.EscoUser;
import eu.fentenex.login.service.AccessResult;
import eu.fentenex.login.service.EscoUserAccessManagementService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Admits a request when it carries a valid internal session id, an X-SESSION-ID issued by an
 * earlier login, or HTTP Basic credentials. It also serves /changePassword itself.
 */
public class LoginFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(LoginFilter.class);

    private static final String sessionIdHeaderName = "X-SESSION-ID";

    private boolean allowUserLogin;

    private InternalSessionKeyMethod internalSessionKeyMethod;

    @Inject
    private ConfigurationService configurationService;

    @Inject
    private EscoUserAccessManagementService escoUserAccessManagementService;
    
    
    @Override
    protected void initFilterBean() throws ServletException {
        
        // A missing init parameter, or any value other than "true" in any case, leaves user login
        // off.
        String allowUserLogin = getServletContext().getFilterRegistration(getFilterName())
                .getInitParameter("allowUserLogin");
        this.allowUserLogin = Boolean.valueOf(allowUserLogin);
        
        internalSessionKeyMethod = 
                InternalSessionKeyMethod.getFromConfigurationValue(
                        configurationService.getKeyValue("internal.session.key.method"));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, final HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException
    {
        // When user login is off, this path gets no special handling and is checked like any other
        // request.
        if (allowUserLogin && request.getServletPath().equalsIgnoreCase("/changePassword")) {
            changePassword(request, response);
            return;
        }

        AccessResult accessResult = checkRequest(request, response);
        if (accessResult == AccessResult.valid) {
            filterChain.doFilter(request, response);
            return;
        }
        sendFailedResponse(response, accessResult);
    }

    private void sendFailedResponse(HttpServletResponse response, AccessResult accessResult) throws IOException {
        HttpStatus httpStatus;
        // The rate limit answer takes precedence over the login challenge.
        if (accessResult == AccessResult.tooManyRequests) {
            httpStatus = HttpStatus.TOO_MANY_REQUESTS;
        } else if (allowUserLogin) {
            // The challenge header makes clients offer Basic credentials. It is only sent when
            // Basic login can succeed.
            httpStatus = HttpStatus.UNAUTHORIZED;
            response.setHeader("WWW-Authenticate", "Basic realm=\"ESCO user\"");
        } else {
            httpStatus = HttpStatus.FORBIDDEN;
        }
        sendResponse(response, httpStatus);
    }

    private void sendResponse(HttpServletResponse response, HttpStatus httpStatus) throws IOException {
        sendResponse(response, httpStatus, httpStatus.getReasonPhrase());
    }

    private void sendResponse(HttpServletResponse response, HttpStatus httpStatus, String text) throws IOException {
        response.setStatus(httpStatus.value());
        ServletOutputStream outputStream = response.getOutputStream();
        outputStream.write(text.getBytes());
        outputStream.flush();
    }

    /**
     * Blank header values are dropped, so a header holding only blanks counts as absent.
     */
    private List<String> toList(final Enumeration<String> values)
    {
        if (null == values) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        while (values.hasMoreElements()) {
            String value = values.nextElement();
            if (StringUtils.isNotBlank(value)) {
                result.add(value);
            }
        }
        return result;
    }

    private AccessResult checkRequest(HttpServletRequest request, HttpServletResponse response) {
        
        // Preflight requests carry no credentials, so they reach the chain unchecked.
        if (HttpMethod.OPTIONS.name().equals(request.getMethod())) {
            return AccessResult.valid;
        }
        
        if (internalSessionKeyMethod == InternalSessionKeyMethod.disabled) {
            return AccessResult.valid;
        }
        
        // check internal session id
        List<String> internalSessionIds = toList(request.getHeaders("X-INTERNAL-SESSION-ID"));
        // An internal session id, once present, decides alone. A rejected one does not fall back
        // to the user session or Basic login.
        if (!internalSessionIds.isEmpty()) {
            log.info("Login with internalSessionId");
            return configurationService.isInternalSessionIdValid(internalSessionIds) 
                    ? AccessResult.valid : AccessResult.rejected;
        } else if (!allowUserLogin) {
            return AccessResult.rejected;
        }
        
        // check esco_user session id
        String sessionId = request.getHeader(sessionIdHeaderName);
        // A present but unknown or expired session id is rejected without trying the Authorization
        // header.
        if (StringUtils.isNotBlank(sessionId)) {
            log.info("Login with sessionId");
            return escoUserAccessManagementService.validateSessionId(sessionId);
        }
        
        return validateUserLogin(request, response).getLeft();
    }

    /**
     * Returns the result paired with the username taken from the credentials, even when the
     * service refuses it. The username is null when the credentials could not be parsed.
     */
    private Pair<AccessResult, String> validateUserLogin(HttpServletRequest request, HttpServletResponse response) {
        // check HTTP BASIC Authorization
        if (!allowUserLogin) {
            return new ImmutablePair<AccessResult, String>(AccessResult.rejected, null);
        }
        String authorization = request.getHeader("Authorization");
        // The scheme prefix is matched case-sensitively.
        if (StringUtils.isBlank(authorization) || false == authorization.startsWith("Basic ")) {
            return new ImmutablePair<AccessResult, String>(AccessResult.rejected, null);
        }
        authorization = authorization.substring("Basic ".length());
        if (false == Base64.isBase64(authorization.getBytes())) {
            return new ImmutablePair<AccessResult, String>(AccessResult.rejected, null);
        }
        log.info("Login with Authorization");
        // Decoded as ISO-8859-1, so every byte maps to one character.
        String clearText = new String(Base64.decodeBase64(authorization), StandardCharsets.ISO_8859_1);
        // Splits at the first colon, so the password may itself contain colons, also leading ones.
        // Without a colon there is one part, which is rejected.
        String[] split = StringUtils.splitPreserveAllTokens(clearText, ":", 2);
        if (split.length != 2) {
            return new ImmutablePair<AccessResult, String>(AccessResult.rejected, null);
        }
        
        Pair<AccessResult, String> login = escoUserAccessManagementService
                .login(split[0], split[1]);
        if (login.getLeft() != AccessResult.valid) {
            return new ImmutablePair<AccessResult, String>(login.getLeft(), split[0]);
        }
        // Clients can send this id in X-SESSION-ID on later calls instead of Basic credentials.
        response.setHeader(sessionIdHeaderName, login.getRight());
        return new ImmutablePair<AccessResult, String>(AccessResult.valid, split[0]);
    }

    /**
     * Credentials are checked before the method, so an unauthenticated non-POST call gets 401
     * rather than 405.
     */
    private void changePassword(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // authentication via HTTP BASIC Authorization
        Pair<AccessResult, String> validateUserLogin = validateUserLogin(request, response);
        if (validateUserLogin.getLeft() != AccessResult.valid) {
            sendFailedResponse(response, validateUserLogin.getLeft());
            return;
        }
        if (false == HttpMethod.POST.name().equals(request.getMethod())) {
            response.setHeader("Allow", HttpMethod.POST.name());
            sendResponse(response, HttpStatus.METHOD_NOT_ALLOWED);
            return;
        }
        // body must be the new password as plain text
        String newPassword = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
        if (StringUtils.isBlank(newPassword)) {
            sendResponse(response, HttpStatus.BAD_REQUEST, "Password cannot be empty");
            return;
        }
        
        EscoUser escoUser = configurationService.loadUser(validateUserLogin.getRight());
        PasswordHelper.updatePassword(escoUser, newPassword);
        configurationService.saveUser(escoUser);
        
        // Refreshes the cached hash so the new password passes the cached check at the next login.
        // The session is renewed, so the response carries the new session id.
        response.setHeader(sessionIdHeaderName,
                escoUserAccessManagementService.passwordResetDone(escoUser, newPassword));
        
        sendResponse(response, HttpStatus.OK);
    }


}
