/*
 * Carries one v3 API call from parsing through handling: the entity, id, operation and input, the
 * caller's policy, and the response object the handler fills. Sub requests for referred entities
 * hang off the parent, share its policy, and fall back to its transient values. beginTxn,
 * commitTxn and endTxn must be called in that order around the work, with endTxn reached on every
 * path. Nested calls only count depth; only the outermost commit writes and fires listener events,
 * and an outermost end without a commit rolls back.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * One /api/v3 call (from the servlet or from inside the server): what to do on which entity, with what input,
 * for which user; the handler leaves its outcome in er and result.
 */
public class APIRequest
{
	private static final Logger LOGGER = Logger.getLogger(APIRequest.class.getName());

	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public InputData inputData;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public String reqPath;
	public String firstTokenInPath;
	public Long userId;
	public AuthInfo authInfo;
	public RequestPolicy requestPolicy = new RequestPolicy();
	public EntityOrRelationshipResponse er;
	public APIResult result;
	public List<SubApiRequest> subRequest;
	public List<QEvent> qEvents;
	/**
	 * Holds per-request flags and values that have no field of their own; sub requests fall back
	 * to the parent's map for keys they lack.
	 */
	private final Map<String, Object> transientValues = new HashMap<>();
	/**
	 * Collects events during the transaction; the outermost commitTxn fires and empties it, and
	 * endTxn drops it at depth zero.
	 */
	private final List<EntityEvent> events = new ArrayList<>();
	/**
	 * Counts the open beginTxn calls; commitTxn acts only at depth one or less, and endTxn counts
	 * down.
	 */
	private int txnDepth;
	/** True while this request holds the thread's database transaction, begun at its outermost beginTxn. */
	private boolean ownsTxn;

	/** What the caller allows and asks for. */
	public static class RequestPolicy
	{
		public Boolean skipAuthorization = Boolean.FALSE;
		public Boolean skipBasicValidation = Boolean.FALSE;
		public Boolean fromClient = Boolean.FALSE;
		public Boolean fromReport = Boolean.FALSE;
		public Boolean isImport = Boolean.FALSE;
		public Boolean trackInputKeys = Boolean.FALSE;
		/**
		 * Lists validations to run in addition to the defaults; the EnumSet keeps each type only
		 * once.
		 */
		private final Set<APIRequestValidator.ValidationType> validations = EnumSet.noneOf(APIRequestValidator.ValidationType.class);

		public void includeValidation(APIRequestValidator.ValidationType type) {
			validations.add(type);
		}

		public Set<APIRequestValidator.ValidationType> getValidations() {
			return validations;
		}
	}

	/** A request for a field's referred entity made while its parent request runs (e.g. rows added with the parent). */
	public static class SubApiRequest extends APIRequest
	{
		public Field parentField;
		private final APIRequest parentRequest;

		SubApiRequest(APIRequest parentRequest, Field parentField, InputData input) {
			super(input, null, parentRequest.operation, parentRequest.userId);
			this.parentRequest = parentRequest;
			this.parentField = parentField;
			// The same policy object is shared, so a change made through the sub request also
			// applies to the parent and to its other sub requests.
			this.requestPolicy = parentRequest.requestPolicy;
		}

		public APIRequest getParentRequest() {
			return parentRequest;
		}

		public Object getTransientValue(String key) {
			Object v = super.getTransientValue(key);
			// A sub request never gets the fromWebClient and fromMobileClient defaults, so these
			// lookups reach the parent's values.
			return v != null ? v : parentRequest.getTransientValue(key);
		}
	}

	protected APIRequest(InputData input, NavigationInfo nav, EntityOperation operation, Long userId) {
		this.inputData = input;
		this.entity = input != null ? input.getEntity() : null;
		this.entityId = input != null ? input.getEntityId() : null;
		this.navigationInfo = nav;
		this.operation = operation;
		this.userId = userId;
		// Without a given user, the current login credential supplies one, though the result may
		// still be null.
		if (this.userId == null) {
			Credential cred = AuthUtil.getUserCredential();
			this.userId = cred != null ? cred.getUserId() : null;
		}
		// A GET without an id is a list and answers under the plural name. Example: a GET on
		// request without an id answers under "requests", and with an id under "request".
		this.er = new EntityOrRelationshipResponse(entity == null ? null : (entityId == null && operation == EntityOperation.GET ? entity.getPluralName() : entity.getName()));
		// isSubRequest already sees the subclass inside this constructor, so sub requests skip
		// these defaults.
		if (!isSubRequest()) {
			transientValues.put("fromWebClient", Boolean.FALSE);
			transientValues.put("fromMobileClient", Boolean.FALSE);
		}
	}

	public static APIRequest getInstance(InputData input, NavigationInfo nav, Boolean skipBasicValidation, EntityOperation operation) {
		return getInstance(input, nav, skipBasicValidation, operation, false, null);
	}

	/** A request made from a client (fromClient) or inside the server (an internal call). */
	public static APIRequest getInstance(InputData input, NavigationInfo nav, Boolean skipBasicValidation, EntityOperation operation, boolean fromClient, Long userId) {
		APIRequest req = new APIRequest(input, nav, operation, userId);
		// A null skipBasicValidation counts as false.
		req.requestPolicy.skipBasicValidation = skipBasicValidation != null && skipBasicValidation;
		req.requestPolicy.fromClient = fromClient;
		// Any call that does not come from a client is marked internal.
		req.transientValues.put("isInternalCall", !fromClient);
		return req;
	}

	/** Queues a request for field's referred entity that runs once this request's own row is written. */
	public APIRequest addSubRequest(Field field, InputData input, boolean isInternalCall) {
		SubApiRequest sub = new SubApiRequest(this, field, input);
		// The flag is set on the sub request's own map, because isInternalCall does not fall back
		// to the parent.
		sub.setTransientValue("isInternalCall", isInternalCall);
		if (subRequest == null) {
			subRequest = new ArrayList<>();
		}
		subRequest.add(sub);
		return sub;
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public boolean isSubRequest() {
		return this instanceof SubApiRequest;
	}

	public boolean isBulkOperation() {
		return inputData != null && inputData.isBulk();
	}

	public boolean isInternalCall() {
		return Boolean.TRUE.equals(transientValues.get("isInternalCall"));
	}

	public boolean isFromWebClient() {
		return Boolean.TRUE.equals(getTransientValue("fromWebClient"));
	}

	public boolean isFromMobileClient() {
		return Boolean.TRUE.equals(getTransientValue("fromMobileClient"));
	}

	public boolean isUserInRole(String role) {
		try {
			// ServiceDeskUtil makes the check, not this request's userId. Any failure is logged
			// and treated as the user not being in the role.
			return ServiceDeskUtil.getInstance().isUserContainsRole(role);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Role check failed for " + role, e);
			return false;
		}
	}

	/** Listeners' afterDBEvent runs for these events when the outermost transaction commits. */
	public void appendEvent(EntityEvent event) {
		if (event != null) {
			events.add(event);
		}
	}

	public void beginTxn() {
		TransactionManager tm = ResourcesUtil.getInstance().getUserTransaction();
		try {
			// Only the outermost begin starts a transaction, and only when none is already open on
			// the thread. Otherwise this request joins the open one and ownsTxn stays false, so
			// whoever began it commits or rolls back the writes.
			if (txnDepth == 0 && tm.getStatus() == Status.STATUS_NO_TRANSACTION) {
				tm.begin();
				ownsTxn = true;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The depth rises even when no transaction was begun, so each beginTxn needs its endTxn. A
		// failure to begin throws before the depth changes.
		txnDepth++;
	}

	/** Commits the writes of the outermost transaction, then tells the listeners of its events. */
	public void commitTxn() throws Exception {
		// Inner commits do nothing. Example: begin, begin, then commit returns at depth 2; end
		// brings the depth to 1, and the next commit writes and fires.
		if (txnDepth > 1) {
			return;
		}
		// A joined transaction is not committed here, but its events are still fired below.
		if (ownsTxn) {
			ownsTxn = false;
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
		// The list is copied and emptied before firing, so events that listeners append are not
		// fired in this pass. A listener that throws stops the pass after the commit has already
		// happened.
		List<EntityEvent> toFire = new ArrayList<>(events);
		events.clear();
		for (EntityEvent ev : toFire) {
			for (EntityListener l : ev.getEntity().getListeners()) {
				l.afterDBEvent(ev);
			}
			EntityEvent stored = asStored(ev);
			// kept for work after the request (a scan runs the sync rules of its events once the scan commits)
			if (qEvents == null) {
				qEvents = new ArrayList<>();
			}
			// The queued event carries the re-read record as its new bean, together with the
			// original old bean.
			qEvents.add(new QEvent(ev.getEntity(), stored.old_ro_beanobj, stored.new_beanobj));
			try {
				// A sync-rule failure is only logged, so the remaining events still fire.
				if (isSyncRuleModule(ev.getEntity())) {
					DataSyncUtil.getInstance().handleModuleCRUDListener(stored);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Sync rules of " + ev.getEntity() + " not queued", e);
			}
		}
	}

	/** The event with the record as it is stored after the change, as a GET of it answers (the old record of an update or delete is read so before the change). */
	private static EntityEvent asStored(EntityEvent ev) {
		APIHandler handler = ev.getEntity().getHandlerInstance();
		// Events without a new record or id, or whose entity lacks the default handler, are
		// returned unchanged.
		if (ev.new_beanobj == null || ev.new_beanobj.getId() == null || !(handler instanceof DefaultEntityHandler)) {
			return ev;
		}
		try {
			return EntityListenerUtil.getEntityEvent(ev.request, ev.old_ro_beanobj, ((DefaultEntityHandler) handler).get(ev.new_beanobj.getId()), ev.differingValues, ev.messages);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Stored record of " + ev.getEntity() + " not read", e);
			return ev;
		}
	}

	/** The modules whose add, update and delete the sync rules follow: getAllowedEntites and any asset or CMDB module. */
	private static boolean isSyncRuleModule(Entity entity) throws Exception {
		// orguser and technician are looked up as the user module, and a name without module
		// details never counts.
		String name = "orguser".equals(entity.getName()) || "technician".equals(entity.getName()) ? "user" : entity.getName();
		SDModule module = SDModuleUtil.getModuleDetails(name);
		return module != null && (DataSyncUtil.getInstance().getAllowedEntites().contains(name)
				|| "asset".equals(module.getCategoryName()) || "cmdb".equals(module.getCategoryName()));
	}

	public void endTxn() {
		if (txnDepth > 0) {
			txnDepth--;
		}
		// At depth zero the pending events are dropped, whether or not commitTxn fired them.
		if (txnDepth == 0) {
			events.clear();
			if (ownsTxn) {
				// Ended without commitTxn: the writes of the failed operation are undone.
				ownsTxn = false;
				// A failed rollback is logged and not thrown, so endTxn can run in a finally block
				// without hiding the first error.
				try {
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Rollback failed", e);
				}
			}
		}
	}
}
