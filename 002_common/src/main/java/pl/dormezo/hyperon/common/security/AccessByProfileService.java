/*
 * Contract for checking the current user's read and write rights on a named profile.
 */
package pl.dormezo.hyperon.common.security;

public interface AccessByProfileService {

	boolean isNoReadRight(String profile);

	boolean isWriteRight(String profile);

}
