// Stand-in for an Active Directory domain controller: an in-memory LDAP server (UnboundID) on a loopback port that serves one domain's naming context, its login (bound as user@domain), and the OUs and computers given as LDIF.
package com.calvodex.domaincontroller;

import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

public class DomainControllerStandIn
{
	private final InMemoryDirectoryServer server;
	private final String namingContext;

	/** Serves domain (e.g. corp.example.test) on 127.0.0.1:port; login binds as login@domain with password. */
	public DomainControllerStandIn(int port, String domain, String login, String password) throws Exception
	{
		namingContext = "DC=" + String.join(",DC=", domain.split("\\."));
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(namingContext);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), port, null));
		// Directory attributes such as objectCategory and sAMAccountName are not in the standard schema
		config.setSchema(null);
		config.setCustomRootDSEAttributes(List.of(new Attribute("defaultNamingContext", namingContext), new Attribute("dnsHostName", "127.0.0.1")));
		// A user principal name (user@domain) binds as the user's entry under CN=Users
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor()
		{
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException
			{
				SimpleBindRequest bind = request.getRequest();
				String name = bind.getBindDN();
				if(name.toLowerCase().endsWith("@" + domain.toLowerCase()))
				{
					// A user principal name here always maps to CN=<part before @>,CN=Users under
					// the domain, unlike a real domain controller, which binds the user whose
					// userPrincipalName matches wherever that entry sits.
					request.setRequest(new SimpleBindRequest("CN=" + name.substring(0, name.lastIndexOf('@')) + ",CN=Users," + namingContext, bind.getPassword().getValue()));
				}
			}
		});
		server = new InMemoryDirectoryServer(config);
		add(new Entry(namingContext, new Attribute("objectClass", "top", "domain", "domainDNS"), new Attribute("dc", domain.split("\\.")[0])));
		add(new Entry("CN=Users," + namingContext, new Attribute("objectClass", "top", "container"), new Attribute("cn", "Users")));
		add(new Entry("CN=" + login + ",CN=Users," + namingContext, new Attribute("objectClass", "top", "person", "organizationalPerson", "user"), new Attribute("cn", login),
			new Attribute("sAMAccountName", login), new Attribute("userPrincipalName", login + "@" + domain), new Attribute("userPassword", password)));
	}

	/** port domain login password [file.ldif ...]: the entries of each LDIF file are served under the domain. */
	public static void main(String[] args) throws Exception
	{
		DomainControllerStandIn dc = new DomainControllerStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		for(int i = 4; i < args.length; i++)
		{
			dc.addLDIF(Files.newBufferedReader(Paths.get(args[i])));
		}
		dc.start();
		System.out.println("Domain controller of " + dc.namingContext + " on 127.0.0.1:" + args[0]);
	}

	public void addLDIF(String ldif) throws Exception
	{
		addLDIF(new StringReader(ldif));
	}

	/** Each entry gets, as the directory gives them, its distinguishedName and, when not given, the objectCategory of its last objectClass (e.g. computer). */
	public void addLDIF(Reader ldif) throws Exception
	{
		try(LDIFReader reader = new LDIFReader(new java.io.BufferedReader(ldif)))
		{
			for(Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry())
			{
				add(entry);
			}
		}
	}

	private void add(Entry entry) throws LDAPException
	{
		entry.setAttribute("distinguishedName", entry.getDN());
		String[] classes = entry.getObjectClassValues();
		if(!entry.hasAttribute("objectCategory") && classes != null && classes.length > 0)
		{
			// Only the class name is stored (e.g. computer), unlike a real domain controller,
			// where objectCategory holds the DN of the class's schema entry.
			entry.setAttribute("objectCategory", classes[classes.length - 1]);
		}
		server.add(entry);
	}

	public void start() throws LDAPException
	{
		server.startListening();
	}

	public void stop()
	{
		server.shutDown(true);
	}
}
