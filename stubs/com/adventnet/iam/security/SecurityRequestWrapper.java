// Stand-in for the request-security library's request wrapper: validates the path, makes the request current, saves multipart files as UploadedFileItems and answers roles from the signed-in Credential.
package com.adventnet.iam.security;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class.getName());
	private final String validatedRequestPath;
	/** Whether the body was parsed as form fields; the body can then be read no more. */
	private boolean formRead;

	/**
	 * Wraps the request and makes it the thread's current request. A multipart request's file parts
	 * are saved to temporary files and listed in the request attribute MULTIPART_FORM_REQUEST.
	 */
	public SecurityRequestWrapper(HttpServletRequest request)
	{
		super(request);
		validatedRequestPath = SecurityUtil.getRequestPath(request);
		SecurityUtil.setCurrentRequest(this);
		String type = request.getContentType();
		if(type != null && type.toLowerCase().startsWith("multipart/form-data"))
		{
			ArrayList<UploadedFileItem> items = new ArrayList<>();
			try
			{
				for(Part part : request.getParts())
				{
					if(part.getSubmittedFileName() == null)
					{
						continue;
					}
					String name = new File(part.getSubmittedFileName()).getName();
					File file = Files.createTempDirectory("upload").resolve(name).toFile();
					try(InputStream in = part.getInputStream())
					{
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					file.deleteOnExit();
					items.add(new UploadedFileItem(part.getName(), file, part.getContentType(), null));
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "Multipart request not read", e);
			}
			request.setAttribute("MULTIPART_FORM_REQUEST", items);
		}
	}

	public String getValidatedRequestPath()
	{
		return validatedRequestPath;
	}

	/** Whether the signed-in user's Credential holds the role. */
	@Override
	public boolean isUserInRole(String role)
	{
		Credential cred = AuthUtil.getUserCredential();
		return cred != null && cred.getRoles().contains(role);
	}

	@Override
	public String getParameter(String name)
	{
		markForm();
		return super.getParameter(name);
	}

	@Override
	public Map<String, String[]> getParameterMap()
	{
		markForm();
		return super.getParameterMap();
	}

	@Override
	public Enumeration<String> getParameterNames()
	{
		markForm();
		return super.getParameterNames();
	}

	@Override
	public String[] getParameterValues(String name)
	{
		markForm();
		return super.getParameterValues(name);
	}

	private void markForm()
	{
		String type = getContentType();
		formRead = formRead || (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded"));
	}

	/** Once the form was read from the body, the body answers empty, as servlet containers commonly do. */
	@Override
	public BufferedReader getReader() throws IOException
	{
		return formRead ? new BufferedReader(new StringReader("")) : super.getReader();
	}

	@Override
	public ServletInputStream getInputStream() throws IOException
	{
		if(!formRead)
		{
			return super.getInputStream();
		}
		return new ServletInputStream()
		{
			public int read()
			{
				return -1;
			}

			public boolean isFinished()
			{
				return true;
			}

			public boolean isReady()
			{
				return true;
			}

			public void setReadListener(ReadListener listener)
			{
			}
		};
	}
}
