/*
 * Groups the custom field types into EnumSets by the kind of value they hold. It also fills two
 * lookup maps once, in the static block, when the class is first loaded. The block must stay after
 * the map declarations, because static fields are set in textual order.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The groups of additional (user defined) field types and the fixed names that AdditionalFieldUtil works with.
 */
public class AdditionalFieldConstants
{
	/**
	 * Types that hold numbers; an EnumSet iterates in the enum's declaration order.
	 */
	public static final Set<CustomFieldType> NUMERIC_FIELD_TYPES = EnumSet.of(CustomFieldType.NUMERIC, CustomFieldType.DECIMAL, CustomFieldType.CURRENCY, CustomFieldType.PERCENTAGE);
	/**
	 * Single-line text types; multi-line text is kept apart in LARGE_TEXT_FIELD_TYPES.
	 */
	public static final Set<CustomFieldType> TEXT_FIELD_TYPES = EnumSet.of(CustomFieldType.SINGLE_LINE, CustomFieldType.EMAIL, CustomFieldType.PHONE, CustomFieldType.URL);
	public static final Set<CustomFieldType> LARGE_TEXT_FIELD_TYPES = EnumSet.of(CustomFieldType.MULTI_LINE);
	/**
	 * Date-only and date-with-time types.
	 */
	public static final Set<CustomFieldType> DATE_FIELD_TYPES = EnumSet.of(CustomFieldType.DATE, CustomFieldType.DATE_TIME);
	// No attachment type is among the additional field types.
	public static final Set<CustomFieldType> ATTACHMENT_FIELD_TYPES = EnumSet.noneOf(CustomFieldType.class);
	public static final Set<CustomFieldType> BOOLEAN_FIELD_TYPES = EnumSet.of(CustomFieldType.BOOLEAN);
	/**
	 * Types with options where one option is chosen; MULTI_SELECT_FIELD_TYPES holds the types
	 * where several may be chosen.
	 */
	public static final Set<CustomFieldType> SINGLE_SELECT_FIELD_TYPES = EnumSet.of(CustomFieldType.PICK_LIST, CustomFieldType.RADIO_BUTTON);
	public static final Set<CustomFieldType> MULTI_SELECT_FIELD_TYPES = EnumSet.of(CustomFieldType.CHECK_BOX, CustomFieldType.MULTI_SELECT);

	/** The ColumnAliases.FIELD_TYPE texts of the types with options. */
	public static final List<String> SELECTABLE_FIELD_TYPES = Arrays.stream(CustomFieldType.values()).filter(CustomFieldType::isSelectable).map(CustomFieldType::getFieldType).collect(Collectors.toList());

	/**
	 * Field type to a type it may be changed to (and back): types kept in the same kind of column
	 * (the same udf api name), so the stored values stay valid.
	 */
	public static final Map<String, String> CHANGEABLE_FIELDS_MAP = new HashMap<>();

	/** Constraint names of the field types that the v3 framework knows under another name. */
	public static final Map<String, String> PROPERTY_NAME_VS_FW_NAME = new HashMap<>();

	/** Prefix of the names given to additional fields without a category ("<udf api name>_<id>"). */
	public static final List<String> RESERVED_STARTS_FOR_API_NAME = List.of("udf_");

	/** HTML additional fields whose attributes allow inline images. */
	public static final Predicate<Field> INLINE_IMAGE_SUPPORTED_HTML_FIELDS = field -> field instanceof DynamicField && field.getFieldType() == FieldType.HTML
			&& AdditionalFieldUtil.isInlineImageSupportForField((DynamicField) field);

	static {
		// Each key maps to exactly one target, so the entries run from the narrower type to the
		// wider: check box to multi select, currency and percentage to decimal, date to date time,
		// and email, phone and URL to single line. A type with no entry, such as single line
		// itself, gives null from get.
		CHANGEABLE_FIELDS_MAP.put(CustomFieldType.CHECK_BOX.getFieldType(), CustomFieldType.MULTI_SELECT.getFieldType());
		CHANGEABLE_FIELDS_MAP.put(CustomFieldType.CURRENCY.getFieldType(), CustomFieldType.DECIMAL.getFieldType());
		CHANGEABLE_FIELDS_MAP.put(CustomFieldType.PERCENTAGE.getFieldType(), CustomFieldType.DECIMAL.getFieldType());
		CHANGEABLE_FIELDS_MAP.put(CustomFieldType.DATE.getFieldType(), CustomFieldType.DATE_TIME.getFieldType());
		CHANGEABLE_FIELDS_MAP.put(CustomFieldType.EMAIL.getFieldType(), CustomFieldType.SINGLE_LINE.getFieldType());
		CHANGEABLE_FIELDS_MAP.put(CustomFieldType.PHONE.getFieldType(), CustomFieldType.SINGLE_LINE.getFieldType());
		CHANGEABLE_FIELDS_MAP.put(CustomFieldType.URL.getFieldType(), CustomFieldType.SINGLE_LINE.getFieldType());

		// This is the only renamed constraint: a type's max_options is called max_count by the
		// framework.
		PROPERTY_NAME_VS_FW_NAME.put("max_options", "max_count");
	}
}
