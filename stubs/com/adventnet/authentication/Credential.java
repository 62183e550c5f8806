// Stand-in for the sign-in framework's Credential: the signed-in user's user id, login id, login name and roles.
package com.adventnet.authentication;

import java.io.Serializable;
import java.util.List;

public class Credential implements Serializable
{
	private final Long userId;
	private final Long loginId;
	private final String loginName;
	private final List<String> roles;

	public Credential(Long userId, Long loginId, String loginName, List<String> roles)
	{
		this.userId = userId;
		this.loginId = loginId;
		this.loginName = loginName;
		this.roles = roles == null ? List.of() : List.copyOf(roles);
	}

	public Long getUserId()
	{
		return userId;
	}

	public Long getLoginId()
	{
		return loginId;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public List<String> getRoles()
	{
		return roles;
	}
}
