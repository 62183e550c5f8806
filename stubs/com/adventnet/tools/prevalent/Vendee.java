// Stand-in for the licence purchaser record: no purchase, the evaluation ends today.
package com.adventnet.tools.prevalent;

public class Vendee
{
	private static final Vendee INSTANCE = new Vendee();

	public static Vendee getInstance()
	{
		return INSTANCE;
	}

	public String getEvaluationExpiryDate()
	{
		return Wield.getInstance().getEvaluationExpiryDate();
	}
}
