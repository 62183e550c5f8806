// Stand-in for the directory framework's native AD reader: searches the domain controller over LDAP (JNDI) with the domain's stored login.
package com.calvodex.ads.fw.jni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class ADSNativeHandler
{
	/**
	 * Every object under baseDN that matches the filter, each as Properties from attribute name to
	 * the ArrayList of its values. domainDetails gives SERVER_NAME, DOMAIN_NAME, USER_NAME, PASSWORD.
	 */
	public static ArrayList getObjectsWithOutListener(Properties domainDetails, String baseDN, ArrayList<String> attributes, String filter) throws Exception
	{
		Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + domainDetails.getProperty("SERVER_NAME") + ":389");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, domainDetails.getProperty("USER_NAME", "") + "@" + domainDetails.getProperty("DOMAIN_NAME"));
		env.put(Context.SECURITY_CREDENTIALS, domainDetails.getProperty("PASSWORD", ""));
		env.put("java.naming.ldap.attributes.binary", "objectGUID");
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		InitialLdapContext ctx = new InitialLdapContext(env, null);
		ArrayList<Properties> objects = new ArrayList<>();
		try
		{
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(attributes.toArray(new String[0]));
			NamingEnumeration<SearchResult> results = ctx.search(baseDN, filter, controls);
			while(results.hasMore())
			{
				Properties object = new Properties();
				NamingEnumeration<? extends Attribute> attrs = results.next().getAttributes().getAll();
				while(attrs.hasMore())
				{
					Attribute attr = attrs.next();
					object.put(attr.getID(), new ArrayList<>(Collections.list(attr.getAll())));
				}
				objects.add(object);
			}
		}
		finally
		{
			ctx.close();
		}
		return objects;
	}
}
