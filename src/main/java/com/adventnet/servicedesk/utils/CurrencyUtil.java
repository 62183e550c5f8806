/*
 * Reads and updates the CurrencyDefinition table through DataAccessUtil. The base currency is
 * found as the row flagged ISBASE, through the shared getBaseCurrencyRow, and toJson builds JSON
 * with prefixed keys. changeBaseCurrency loads every currency row, rewrites each rate against the
 * new base, saves them all in one update, and then records the symbol in the DEFAULT_CURRENCY
 * global config.
 */
package com.adventnet.servicedesk.utils;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The currencies (CurrencyDefinition: name, code, symbol, exchange rate to the base currency, base
 * flag), the base currency and a vendor's currency.
 */
public class CurrencyUtil
{
	private static final Logger LOGGER = Logger.getLogger(CurrencyUtil.class.getName());

	private Row getBaseCurrencyRow() throws Exception
	{
		// Callers treat a null result as "no base currency defined" and answer with null or an
		// empty JSON object.
		return DataAccessUtil.getInstance().get("CurrencyDefinition", new Criteria(Column.getColumn("CurrencyDefinition", "ISBASE"), Boolean.TRUE, QueryConstants.EQUAL)).getFirstRow("CurrencyDefinition");
	}

	private static JSONObject toJson(Row row, String prefix)
	{
		JSONObject json = new JSONObject();
		// The key is the prefix joined to a fixed suffix, so the prefix "baseCurrency" gives
		// baseCurrencyId, baseCurrencyName, baseCurrencyCode and baseCurrencySymbol.
		json.put(prefix + "Id", row.get("CURRENCYID"));
		json.put(prefix + "Name", row.get("CURRENCYNAME"));
		json.put(prefix + "Code", row.get("CURRENCYCODE"));
		json.put(prefix + "Symbol", row.get("CURRENCYSYMBOL"));
		return json;
	}

	public Long getBaseCurrencyID() throws Exception
	{
		Row base = getBaseCurrencyRow();
		return base == null ? null : (Long) base.get("CURRENCYID");
	}

	/** baseCurrencyId, baseCurrencyName, baseCurrencyCode and baseCurrencySymbol. */
	public JSONObject getBaseCurrencyJson() throws Exception
	{
		Row base = getBaseCurrencyRow();
		return base == null ? new JSONObject() : toJson(base, "baseCurrency");
	}

	/** How many units of the currency one unit of the base currency buys; 1 for the base currency. */
	public Double getAssociatedExchangeRate(String currencyCode) throws Exception
	{
		Row row = DataAccessUtil.getInstance().get("CurrencyDefinition", new Criteria(Column.getColumn("CurrencyDefinition", "CURRENCYCODE"), currencyCode, QueryConstants.EQUAL)).getFirstRow("CurrencyDefinition");
		// An unknown code, the base row and a missing rate all give 1.0, so callers can multiply
		// by the result without checking for null.
		if(row == null || Boolean.TRUE.equals(row.get("ISBASE")) || row.get("EXCHANGERATE") == null)
		{
			return 1.0;
		}
		return ((Number) row.get("EXCHANGERATE")).doubleValue();
	}

	public Iterator getAllCurrencyItr() throws Exception
	{
		return DataAccessUtil.getInstance().get("CurrencyDefinition", (Criteria) null).getRows("CurrencyDefinition");
	}

	/** Makes the currency the base one (with the given symbol); the other rates are re-expressed against it. */
	public void changeBaseCurrency(Long currencyId, String symbol) throws Exception
	{
		DataObject all = DataAccessUtil.getInstance().get("CurrencyDefinition", (Criteria) null);
		Row chosen = all.getRow("CurrencyDefinition", new Criteria(Column.getColumn("CurrencyDefinition", "CURRENCYID"), currencyId, QueryConstants.EQUAL));
		if(chosen == null)
		{
			throw new Exception("No currency with id " + currencyId);
		}
		// The old base row counts as 1.0 whatever rate it stores, because stored rates are read as
		// relative to that base.
		double chosenRate = chosen.get("EXCHANGERATE") == null || Boolean.TRUE.equals(chosen.get("ISBASE")) ? 1.0 : ((Number) chosen.get("EXCHANGERATE")).doubleValue();
		Iterator it = all.getRows("CurrencyDefinition");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			double rate = row.get("EXCHANGERATE") == null || Boolean.TRUE.equals(row.get("ISBASE")) ? 1.0 : ((Number) row.get("EXCHANGERATE")).doubleValue();
			boolean isChosen = currencyId.equals(row.get("CURRENCYID"));
			row.set("ISBASE", isChosen);
			// Each rate is divided by the chosen currency's old rate. For example, if the chosen
			// rate is 2.0, a row at 4.0 becomes 2.0 and the old base, at 1.0, becomes 0.5.
			row.set("EXCHANGERATE", isChosen ? 1.0 : rate / chosenRate);
			if(isChosen && symbol != null && !symbol.isEmpty())
			{
				row.set("CURRENCYSYMBOL", symbol);
			}
			// updateRow only marks the row as changed inside the DataObject. Nothing is written
			// until the update call that follows the loop.
			all.updateRow(row);
		}
		DataAccessUtil.getInstance().update(all);
		// If no non-empty symbol was passed, the currency's stored symbol is recorded instead.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DEFAULT_CURRENCY", "Currency", symbol != null && !symbol.isEmpty() ? symbol : (String) chosen.get("CURRENCYSYMBOL"));
	}

	/** The vendor's currency (VendorDefinition.CURRENCYID), else the base currency, with its exchange rate. */
	public JSONObject getVendorCurrencyInfo(Long vendorId) throws Exception
	{
		Row vendor = DataAccessUtil.getInstance().get("VendorDefinition", new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), vendorId, QueryConstants.EQUAL)).getFirstRow("VendorDefinition");
		Row currency = null;
		// A missing vendor, a vendor without CURRENCYID, or an id with no matching currency row
		// all fall back to the base currency.
		if(vendor != null && vendor.get("CURRENCYID") != null)
		{
			currency = DataAccessUtil.getInstance().get("CurrencyDefinition", new Criteria(Column.getColumn("CurrencyDefinition", "CURRENCYID"), vendor.get("CURRENCYID"), QueryConstants.EQUAL)).getFirstRow("CurrencyDefinition");
		}
		if(currency == null)
		{
			currency = getBaseCurrencyRow();
		}
		if(currency == null)
		{
			return new JSONObject();
		}
		// The rate is looked up again by currency code, so the base fallback always reports 1.0.
		return toJson(currency, "currency").put("exchangeRate", getAssociatedExchangeRate((String) currency.get("CURRENCYCODE")));
	}
}
