/*
 * Works with translation holder fields, whose referenced entity holds one field per language
 * besides its identifier. getTranslationFields lists those language fields; addTranslationColumns
 * adds their columns to a select query for every holder field of an entity.
 * getTranslatedValueFormBean reads a bean value under a FIELD_LANGUAGE key and falls back to the
 * plain value. canPerformTranslation gates the feature on the global setting and on the entity
 * having holder fields, and handleOutDatedTranslations upserts one status row per entity.
 */
package com.calvodex.servicedesk.translation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Translations of configuration values (site names, pick list options, ...). An entity's translation holder
 * field refers to the entity of its translation fields, one per language, named FIELD_LANGUAGE and stored
 * in the same table as the value. Translation is on with the setting TRANSLATION_ENABLED (category
 * LOCALIZATION). Entities whose source values changed after translating are marked outdated
 * (TranslationStatus).
 */
public class TranslationUtil
{
	private static final Logger logger = Logger.getLogger(TranslationUtil.class.getName());
	private static final TranslationUtil INSTANCE = new TranslationUtil();

	public static TranslationUtil getInstance()
	{
		return INSTANCE;
	}

	/** The translation fields of a translation holder field by name. */
	public Map<String, Field> getTranslationFields(Field holderField)
	{
		// Keeps the referenced entity's field order; a holder without a referenced entity yields
		// an empty map.
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		Entity translations = holderField.getRefEntity();
		if (translations != null) {
			Field identifier = translations.getIdentifierField();
			for (Field field : translations.getFields()) {
				// Compared by identity, so the identifier is skipped only when getFields returns
				// that same Field object.
				if (field != identifier) {
					fields.put(field.getName(), field);
				}
			}
		}
		return fields;
	}

	/** Adds the entity's translation columns to the query (with all, also those of internal fields). */
	public void addTranslationColumns(SelectQuery query, Entity entity, boolean all)
	{
		for (Field holder : EntityFields.getTranslationHolderFields(entity)) {
			for (Field field : getTranslationFields(holder).values()) {
				// Internal language fields are added only when all is set.
				if (all || !field.isInternal()) {
					query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
				}
			}
		}
	}

	public boolean canPerformTranslation(String baseEntity, String entityName)
	{
		try {
			Entity entity = Entity.getByName(entityName);
			// Gives true only when the setting reads true in any case, the entity name resolves,
			// and the entity has at least one holder field; any exception from these lookups is
			// logged and gives false.
			return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("TRANSLATION_ENABLED", "LOCALIZATION")) && entity != null && !EntityFields.getTranslationHolderFields(entity).isEmpty();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read the translation setting", e);
			return false;
		}
	}

	/** The field's value in the server's language when the bean holds a translation for it, else the value itself. */
	public Object getTranslatedValueFormBean(String language, EntityBeanObject bean, Field field)
	{
		// Example: field name with a null language on a JVM whose default locale language is de
		// reads key name_de; a missing or empty translation falls back to bean.opt("name").
		String lang = language != null ? language : Locale.getDefault().getLanguage();
		String translated = bean.optString(field.getName() + "_" + lang, null);
		return translated != null && !translated.isEmpty() ? translated : bean.opt(field.getName());
	}

	/** The entity's translations no longer match its values. */
	public void handleOutDatedTranslations(String entityName) throws Exception
	{
		// MERGE with KEY (ENTITY) inserts a row for a new entity and overwrites the existing one
		// otherwise, so repeated calls keep one row per entity with the latest time.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("MERGE INTO TranslationStatus (ENTITY, IS_OUTDATED, UPDATED_TIME) KEY (ENTITY) VALUES (?, ?, ?)")) {
			ps.setString(1, entityName);
			ps.setBoolean(2, true);
			ps.setLong(3, System.currentTimeMillis());
			ps.executeUpdate();
		}
		logger.log(Level.INFO, "Translations of {0} marked outdated", entityName);
	}
}
