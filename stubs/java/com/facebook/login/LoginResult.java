// Stand-in for the Facebook SDK's LoginResult: what a successful sign-in reports (callers read nothing from it).
package com.facebook.login;

/**
 * Empty here; the SDK's result holds the token and the granted permissions.
 */
public class LoginResult {
}
