/*
 * Checks PageUtils against the user groups of the test database: a board's acl against group
 * rights in isPermitted, the group a guest or user falls into, and UserDAO's group lookup by name
 * and password digest.
 */
package com.alvero.ejforum.util;

import static com.alvero.ejforum.ForumTestSupport.newUser;
import static com.alvero.ejforum.util.PageUtils.isPermitted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvero.ejforum.ForumTestSupport;
import com.alvero.ejforum.common.CacheManager;
import com.alvero.ejforum.data.BoardDAO.BoardVO;
import com.alvero.ejforum.data.UserDAO;
import com.alvero.ejforum.data.UserDAO.UserInfo;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The groups of users and what they may do on a board, with the groups of the test database.
 */
public class PageUtilsTest {
	private static CacheManager cache;

	@BeforeClass
	public static void setUp() throws Exception {
		ForumTestSupport.setUp();
		cache = CacheManager.getInstance();
	}

	@Test
	public void boardAclDecidesElseGroupRights() {
		BoardVO board = new BoardVO();
		// Each acl entry is a right letter, an underscore and the groups allowed: K for groups 1,
		// 2 and A, A for group 1 only.
		board.acl = "A_1,K_12A,";
		assertTrue(isPermitted(board, cache.getGroup('1'), null, 'K'));
		assertTrue(isPermitted(board, cache.getGroup('A'), null, 'K'));
		assertFalse(isPermitted(board, cache.getGroup('3'), null, 'K'));
		// Group 2 is not in the A entry, so it is refused there.
		assertFalse(isPermitted(board, cache.getGroup('2'), null, 'A'));
		// F has no acl entry, so group 2's own rights decide.
		assertTrue(isPermitted(board, cache.getGroup('2'), null, 'F'));
		assertFalse(isPermitted(board, null, null, 'F'));
		// With no board or group, A is allowed, while N needs a user and is granted to group M.
		assertTrue(isPermitted(null, null, null, 'A'));
		UserInfo user = new UserInfo();
		user.groupID = 'M';
		assertTrue(isPermitted(null, null, user, 'N'));
		assertFalse(isPermitted(null, null, null, 'N'));
	}

	@Test
	public void groupOfGuestsAndLogins() throws Exception {
		// A null user falls into the guest group G.
		assertEquals('G', PageUtils.getGroupVO(null).groupID);
		UserInfo user = new UserInfo();
		user.groupID = '2';
		assertEquals("注册会员", PageUtils.getGroupVO(user).groupName);

		newUser("grpmod", "pw", "M", 0);
		// Created with no group and 150 as fourth argument, grpmember is found in group 2.
		newUser("grpmember", "pw", null, 150);
		UserDAO dao = UserDAO.getInstance();
		assertEquals('M', dao.getUserGroupID("grpmod", AppUtils.digestData("pw")));
		assertEquals('2', dao.getUserGroupID("grpmember", AppUtils.digestData("pw")));
		// A wrong password gives the guest group G.
		assertEquals('G', dao.getUserGroupID("grpmember", AppUtils.digestData("wrong")));
	}
}
