package cz.dorvezo.shop;

import java.util.List;

/**
 * Receives the steps of Shop.hasBought: the local check, then the server check, then the result.
 * ok tells whether the application itself is bought; the lists split the asked products.
 */
public interface ShopListener {
	public void onLocalCheckStart();

	public void onLocalResult(boolean ok, List<String> boughtProducts, List<String> unboughtProducts);

	public void onServerCheckStart();

	/**
	 * Without an answer from the shop, ok is false and both lists are null.
	 */
	public void onServerResult(boolean ok, List<String> boughtProducts, List<String> unboughtProducts);

	public void onResult(boolean ok);
}
