/*
 * Form bean holding twenty-four extra field values as plain strings, in four groups of numbered
 * slots with one getter and one setter each. Nothing is parsed, checked or converted here: a
 * number, date or cost leaves exactly as the text that was set. Every slot starts as null until
 * its setter runs. The class adds no behaviour to ActionForm beyond these accessors.
 */
package com.adventnet.servicedesk;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The additional (user-defined) fields of a form: 12 text, 4 number, 4 date and 4 cost fields,
 * read and written by name (setUDF_CHAR1 ...) when the form's additional fields are loaded or saved.
 */
public class UDFForm extends ActionForm
{
	/**
	 * Text slots 1 to 12 each hold whatever string was set, including null or an empty string, and
	 * no length limit is enforced here.
	 */
	private String UDF_CHAR1;
	private String UDF_CHAR2;
	private String UDF_CHAR3;
	private String UDF_CHAR4;
	private String UDF_CHAR5;
	private String UDF_CHAR6;
	private String UDF_CHAR7;
	private String UDF_CHAR8;
	private String UDF_CHAR9;
	private String UDF_CHAR10;
	private String UDF_CHAR11;
	private String UDF_CHAR12;
	/**
	 * Number slots 1 to 4 are kept as text, so a value such as "42", or an invalid "4x", is stored
	 * unchanged; converting it to a number is left to the code that reads it.
	 */
	private String UDF_LONG1;
	private String UDF_LONG2;
	private String UDF_LONG3;
	private String UDF_LONG4;
	/**
	 * Date slots 1 to 4 are text too, in whatever format the setter received; no date pattern is
	 * applied here.
	 */
	private String UDF_DATE1;
	private String UDF_DATE2;
	private String UDF_DATE3;
	private String UDF_DATE4;
	/**
	 * Cost slots 1 to 4 are text as well, so "12.50" and "12,50" are both stored as given.
	 */
	private String UDF_COST1;
	private String UDF_COST2;
	private String UDF_COST3;
	private String UDF_COST4;

	/**
	 * Every accessor pair is named after its field, getUDF_CHAR1 and setUDF_CHAR1 for UDF_CHAR1,
	 * so prefixing a slot name with get or set gives its accessor name. Renaming a field without
	 * its pair breaks that match.
	 */
	public String getUDF_CHAR1()
	{
		return UDF_CHAR1;
	}

	public void setUDF_CHAR1(String UDF_CHAR1)
	{
		this.UDF_CHAR1 = UDF_CHAR1;
	}

	public String getUDF_CHAR2()
	{
		return UDF_CHAR2;
	}

	public void setUDF_CHAR2(String UDF_CHAR2)
	{
		this.UDF_CHAR2 = UDF_CHAR2;
	}

	public String getUDF_CHAR3()
	{
		return UDF_CHAR3;
	}

	public void setUDF_CHAR3(String UDF_CHAR3)
	{
		this.UDF_CHAR3 = UDF_CHAR3;
	}

	public String getUDF_CHAR4()
	{
		return UDF_CHAR4;
	}

	public void setUDF_CHAR4(String UDF_CHAR4)
	{
		this.UDF_CHAR4 = UDF_CHAR4;
	}

	public String getUDF_CHAR5()
	{
		return UDF_CHAR5;
	}

	public void setUDF_CHAR5(String UDF_CHAR5)
	{
		this.UDF_CHAR5 = UDF_CHAR5;
	}

	public String getUDF_CHAR6()
	{
		return UDF_CHAR6;
	}

	public void setUDF_CHAR6(String UDF_CHAR6)
	{
		this.UDF_CHAR6 = UDF_CHAR6;
	}

	public String getUDF_CHAR7()
	{
		return UDF_CHAR7;
	}

	public void setUDF_CHAR7(String UDF_CHAR7)
	{
		this.UDF_CHAR7 = UDF_CHAR7;
	}

	public String getUDF_CHAR8()
	{
		return UDF_CHAR8;
	}

	public void setUDF_CHAR8(String UDF_CHAR8)
	{
		this.UDF_CHAR8 = UDF_CHAR8;
	}

	public String getUDF_CHAR9()
	{
		return UDF_CHAR9;
	}

	public void setUDF_CHAR9(String UDF_CHAR9)
	{
		this.UDF_CHAR9 = UDF_CHAR9;
	}

	public String getUDF_CHAR10()
	{
		return UDF_CHAR10;
	}

	public void setUDF_CHAR10(String UDF_CHAR10)
	{
		this.UDF_CHAR10 = UDF_CHAR10;
	}

	public String getUDF_CHAR11()
	{
		return UDF_CHAR11;
	}

	public void setUDF_CHAR11(String UDF_CHAR11)
	{
		this.UDF_CHAR11 = UDF_CHAR11;
	}

	public String getUDF_CHAR12()
	{
		return UDF_CHAR12;
	}

	public void setUDF_CHAR12(String UDF_CHAR12)
	{
		this.UDF_CHAR12 = UDF_CHAR12;
	}

	public String getUDF_LONG1()
	{
		return UDF_LONG1;
	}

	public void setUDF_LONG1(String UDF_LONG1)
	{
		this.UDF_LONG1 = UDF_LONG1;
	}

	public String getUDF_LONG2()
	{
		return UDF_LONG2;
	}

	public void setUDF_LONG2(String UDF_LONG2)
	{
		this.UDF_LONG2 = UDF_LONG2;
	}

	public String getUDF_LONG3()
	{
		return UDF_LONG3;
	}

	public void setUDF_LONG3(String UDF_LONG3)
	{
		this.UDF_LONG3 = UDF_LONG3;
	}

	public String getUDF_LONG4()
	{
		return UDF_LONG4;
	}

	public void setUDF_LONG4(String UDF_LONG4)
	{
		this.UDF_LONG4 = UDF_LONG4;
	}

	public String getUDF_DATE1()
	{
		return UDF_DATE1;
	}

	public void setUDF_DATE1(String UDF_DATE1)
	{
		this.UDF_DATE1 = UDF_DATE1;
	}

	public String getUDF_DATE2()
	{
		return UDF_DATE2;
	}

	public void setUDF_DATE2(String UDF_DATE2)
	{
		this.UDF_DATE2 = UDF_DATE2;
	}

	public String getUDF_DATE3()
	{
		return UDF_DATE3;
	}

	public void setUDF_DATE3(String UDF_DATE3)
	{
		this.UDF_DATE3 = UDF_DATE3;
	}

	public String getUDF_DATE4()
	{
		return UDF_DATE4;
	}

	public void setUDF_DATE4(String UDF_DATE4)
	{
		this.UDF_DATE4 = UDF_DATE4;
	}

	public String getUDF_COST1()
	{
		return UDF_COST1;
	}

	public void setUDF_COST1(String UDF_COST1)
	{
		this.UDF_COST1 = UDF_COST1;
	}

	public String getUDF_COST2()
	{
		return UDF_COST2;
	}

	public void setUDF_COST2(String UDF_COST2)
	{
		this.UDF_COST2 = UDF_COST2;
	}

	public String getUDF_COST3()
	{
		return UDF_COST3;
	}

	public void setUDF_COST3(String UDF_COST3)
	{
		this.UDF_COST3 = UDF_COST3;
	}

	public String getUDF_COST4()
	{
		return UDF_COST4;
	}

	public void setUDF_COST4(String UDF_COST4)
	{
		this.UDF_COST4 = UDF_COST4;
	}

}
