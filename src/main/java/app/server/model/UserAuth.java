/*
 * Plain holder of the id and token saved after device registration.
 */
package app.server.model;

/**
 * Credentials of the registered device; userId 0 marks an anonymous user.
 */
public class UserAuth {
    public long userId;
    public long userToken;
}
