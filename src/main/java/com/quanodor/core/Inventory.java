/*
 * Holds what queryInventoryAsync found: purchases and product details, each in its own map keyed
 * by SKU, filled through the add methods and read through copies.
 */
package com.quanodor.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Products and owned purchases, each kept by SKU.
 */
public class Inventory {
	/**
	 * LinkedHashMap keeps the order of first insertion; adding a second entry for a SKU replaces
	 * its value but keeps its position.
	 */
	private final Map<String, SkuDetails> products = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	public List<SkuDetails> getAllProducts() {
		// Returns a new list, so callers can change it without touching the maps.
		return new ArrayList<SkuDetails>(products.values());
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases.values());
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public void erasePurchase(String sku) {
		purchases.remove(sku);
	}

	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		products.put(details.getSku(), details);
	}
}
