/*
 * Outcome of an access check: pass, refuse, or per-minute limit exceeded.
 */
package eu.fentenex.login.service;

public enum AccessResult
{
    valid,
    rejected,
    tooManyRequests;
    
}
