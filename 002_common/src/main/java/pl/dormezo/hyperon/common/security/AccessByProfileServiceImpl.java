/*
 * Answers read and write checks for a profile from the current user's rights held in the user
 * cache. Both public methods go through rightControl, which picks the write or read right set and
 * grants on the matching PROD_R_ALL or PROD_W_ALL right. Failing that, it looks for the access
 * prefix joined to the profile name.
 */
package pl.dormezo.hyperon.common.security;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.security.cache.UserCacheEntry;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.domain.SystemRights;
import pl.dormezo.hyperon.common.utils.LoginHelper;

@Service
public class AccessByProfileServiceImpl implements AccessByProfileService {

	public static final String READ_ACCESS_PREFIX = "PROD_R_";
	public static final String WRITE_ACCESS_PREFIX = "PROD_W_";
	private final UsersCacheManager userCache;

	@Autowired
	public AccessByProfileServiceImpl(UsersCacheManager userCache) {
		this.userCache = userCache;
	}


	/**
	 * Check if user has no read right
	 *
	 * @param profile
	 */
	@Override
	public boolean isNoReadRight(String profile) {
		return !rightControl(profile, true);
	}
	/**
	 * Check if user has write right
	 *
	 * @param profile
	 */
	@Override
	public boolean isWriteRight(String profile) {
		return rightControl(profile, false);
	}

	/**
	 * Check if user has read or write right
	 *
	 * @param profile
	 * @param read
	 */
	private boolean rightControl(String profile, boolean read){

		// The value is negated because the helper's flag means write: read=true asks for the read
		// set.
		Set<String> myAccessRight = findAllControllingAccessByProfile(!read);

		if (myAccessRight.contains(read ? SystemRights.PROD_R_ALL.name() : SystemRights.PROD_W_ALL.name())) {
			return true;
		}

		if (StringUtils.isNotBlank(profile)) {
			// For example, a read check for profile MOTOR looks for PROD_R_MOTOR, and a write
			// check looks for PROD_W_MOTOR.
			String categoryRight = (read? READ_ACCESS_PREFIX : WRITE_ACCESS_PREFIX) + profile;

			return myAccessRight.contains(categoryRight);
		}

		// A blank profile grants access. A user missing from the cache gets an empty set, so such
		// a user passes only for a blank profile.
		return true;
	}

	private Set<String> findAllControllingAccessByProfile(boolean write) {
		UserCacheEntry cachedData = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
		if (cachedData == null){
			return new HashSet<>();
		}
		if (write){
			return cachedData.getDomainWriteRights();
		}
		return cachedData.getDomainReadRights();
	}
}
