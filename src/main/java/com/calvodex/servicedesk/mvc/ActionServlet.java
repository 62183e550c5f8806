/*
 * Dispatches *.do requests. init parses the mapping XML once into entries keyed by path. service
 * looks up the servlet path, creates the action object on first use, and builds and fills a new
 * form for every request. It then invokes the action's execute by reflection and forwards or
 * redirects to the returned ActionForward. Action objects are shared by all requests and by every
 * mapping naming the same class.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The *.do dispatcher: reads the mapping file, fills the action's form from the request parameters,
 * calls the action's execute and goes to the forward it returns (nothing when it returns null).
 */
public class ActionServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(ActionServlet.class.getName());

	/** One mapping file entry: the mapping with its forwards, the action object and the form class. */
	private static class Entry
	{
		ActionMapping mapping;
		/**
		 * type is the action class name; form holds the form class name, or an empty string when
		 * the attribute is absent.
		 */
		String type;
		String form;
		Object action;
		/**
		 * Set before action in loadAction, so an entry whose action is non-null always has its
		 * method.
		 */
		Method execute;
	}

	private final Map<String, Entry> entries = new HashMap<String, Entry>();

	@Override
	public void init() throws ServletException
	{
		String config = getInitParameter("config");
		if (config == null) {
			config = "/WEB-INF/mvc-config.xml";
		}
		try (InputStream in = getServletContext().getResourceAsStream(config)) {
			if (in == null) {
				throw new ServletException("MVC mapping file not found: " + config);
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			Map<String, ActionForward> globals = new HashMap<String, ActionForward>();
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				// Only direct children of the root named forward are global; forwards nested in an
				// action are read below.
				if (nodes.item(i) instanceof Element && "forward".equals(nodes.item(i).getNodeName())) {
					ActionForward fwd = toForward((Element) nodes.item(i));
					globals.put(fwd.getName(), fwd);
				}
			}
			NodeList actions = root.getElementsByTagName("action");
			for (int i = 0; i < actions.getLength(); i++) {
				Element el = (Element) actions.item(i);
				Entry entry = new Entry();
				// Every mapping starts with the globals, then its own forwards replace those of
				// the same name; a later action with the same path replaces an earlier entry.
				entry.mapping = new ActionMapping(el.getAttribute("path"), globals);
				NodeList fwds = el.getElementsByTagName("forward");
				for (int j = 0; j < fwds.getLength(); j++) {
					entry.mapping.addForward(toForward((Element) fwds.item(j)));
				}
				entry.type = el.getAttribute("type");
				entry.form = el.getAttribute("form");
				entries.put(entry.mapping.getPath(), entry);
			}
			LOGGER.log(Level.INFO, "MVC mappings loaded from {0}: {1}", new Object[] { config, entries.keySet() });
		}
		catch (ServletException e) {
			// Rethrown as is so the not-found message is not wrapped again below.
			throw e;
		}
		catch (Exception e) {
			throw new ServletException("Cannot load MVC mapping file " + config, e);
		}
	}

	private static ActionForward toForward(Element el)
	{
		return new ActionForward(el.getAttribute("name"), el.getAttribute("path"), "true".equals(el.getAttribute("redirect")));
	}

	/** Creates the action object on first use; mappings that name the same class share one object. */
	private synchronized void loadAction(Entry entry) throws ReflectiveOperationException
	{
		if (entry.action != null) {
			return;
		}
		// Reuses the instance of any loaded entry with the same class, so each class is created at
		// most once. The method is synchronized so two first requests cannot both create it.
		for (Entry other : entries.values()) {
			if (other.action != null && other.type.equals(entry.type)) {
				entry.action = other.action;
				entry.execute = other.execute;
				return;
			}
		}
		Object action = Class.forName(entry.type).getDeclaredConstructor().newInstance();
		// The action needs a public execute(ActionMapping, ActionForm, HttpServletRequest,
		// HttpServletResponse); without it this throws, and the request fails with a
		// ServletException.
		entry.execute = action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
		entry.action = action;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (request.getCharacterEncoding() == null) {
			// Must run before any parameter is read, or parameters would be decoded with the
			// container default.
			request.setCharacterEncoding("UTF-8");
		}
		String path = request.getServletPath();
		Entry entry = entries.get(path);
		if (entry == null) {
			LOGGER.log(Level.WARNING, "No MVC mapping for {0}", path);
			response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}
		ActionForm form = null;
		ActionForward forward;
		try {
			loadAction(entry);
			// Without a form attribute the action receives a null form; otherwise a fresh instance
			// is filled and stored as a request attribute under its simple class name.
			if (!entry.form.isEmpty()) {
				form = (ActionForm) Class.forName(entry.form).getDeclaredConstructor().newInstance();
				populate(form, request);
				request.setAttribute(form.getClass().getSimpleName(), form);
			}
			forward = (ActionForward) entry.execute.invoke(entry.action, entry.mapping, form, request, response);
		}
		catch (InvocationTargetException e) {
			// Exceptions from execute are unwrapped and logged; IOException and ServletException
			// pass through unchanged, and anything else is wrapped.
			Throwable cause = e.getCause();
			LOGGER.log(Level.SEVERE, "Action for " + path + " failed", cause);
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			if (cause instanceof ServletException) {
				throw (ServletException) cause;
			}
			throw new ServletException(cause);
		}
		catch (ReflectiveOperationException e) {
			throw new ServletException("Cannot create the action or form for " + path, e);
		}
		if (forward == null) {
			return;
		}
		LOGGER.log(Level.FINE, "{0} -> {1}", new Object[] { path, forward.getPath() });
		if (forward.getRedirect()) {
			// Redirect paths get the context path prefixed; forwards use the path as given.
			response.sendRedirect(request.getContextPath() + forward.getPath());
		}
		else {
			request.getRequestDispatcher(forward.getPath()).forward(request, response);
		}
	}

	/** Sets each request parameter that has a one-argument setter on the form, converted to the setter's type. */
	private static void populate(ActionForm form, HttpServletRequest request)
	{
		Map<String, Method> setters = new HashMap<String, Method>();
		for (Method m : form.getClass().getMethods()) {
			// Among overloads of one setter name the String one wins; among the others the first
			// one met is kept.
			if (m.getName().startsWith("set") && m.getParameterCount() == 1 && (!setters.containsKey(m.getName()) || m.getParameterTypes()[0] == String.class)) {
				setters.put(m.getName(), m);
			}
		}
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			if (name.isEmpty()) {
				continue;
			}
			// The parameter's first letter is capitalised to find its setter, so ticketId maps to
			// setTicketId.
			Method setter = setters.get("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
			if (setter == null) {
				continue;
			}
			String[] values = request.getParameterValues(name);
			try {
				Object value = convert(setter.getParameterTypes()[0], values);
				// A null cannot be passed to a primitive setter, so blank values leave such
				// properties at their defaults; conversion or setter failures skip only that
				// parameter.
				if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
					setter.invoke(form, value);
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.FINE, "Parameter " + name + " not set on " + form.getClass().getSimpleName(), e);
			}
		}
	}

	private static Object convert(Class<?> type, String[] values)
	{
		if (type == String[].class) {
			// A String[] setter gets every value of the parameter; other types use only the first.
			return values;
		}
		String value = values[0];
		if (type == String.class) {
			return value;
		}
		// Blank text for non-String types gives null; otherwise the text is trimmed, so " 42 " for
		// an int setter becomes 42.
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		value = value.trim();
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		}
		if (type == boolean.class || type == Boolean.class) {
			// true, on, yes (any case) and 1 mean true; any other text is false.
			return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
		}
		// Other property types throw, and populate logs and skips them.
		throw new IllegalArgumentException("Unsupported form property type " + type.getName());
	}
}
