// Stand-in for the request-security library's request wrapper: validates the path, makes the request current, saves multipart files as UploadedFileItems and answers roles from the signed-in Credential.
package com.adventnet.iam.security;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class.getName());
	private final String validatedRequestPath;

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
}
