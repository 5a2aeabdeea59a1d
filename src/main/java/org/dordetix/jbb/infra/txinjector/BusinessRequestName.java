/*
 * Lists the business transaction kinds. Each has a short label and a readable long name, and some
 * also have a property key ending in ".percent". The label comes first in both constructors, and
 * the key exists only for constants built with three arguments. getPropName exposes that key with
 * a fixed prefix, or null when there is no key.
 */
package org.dordetix.jbb.infra.txinjector;

/**
 * Transaction set definition
 */
public enum BusinessRequestName {
		/**
		 * Eight of the seventeen constants use the two-argument form, so they have no property
		 * key.
		 */
		DUMMY("Dummy", "Dummy"),
		INSTORE_PURCHASE("InStorePurchase", "In-store Purchase", "storepurchase.percent"),
		ONLINE_PURCHASE("OnlinePurchase", "Online Purchase", "onlinepurchase.percent"),
		INSTALLMENT_PURCHASE("InstPurchase", "Installment Purchase", "installmentpurchase.percent"),
		INSTALLMENT_PAYMENT("InstPayment", "Installment Payment"),
		INSTALLMENT_VOID("InstVoid", "Installment Void"),
		ASSOC_OF_CATEGORY("AssocOfCat", "Associativity of Category", "associativity_of_category.percent"),
		ASSOC_OF_PRODUCT("AssocOfProduct", "Associativity of Product", "associativity_of_product.percent"),
		BUSINESS_REPORT("BusinessReport", "Business Report", "business_report.percent"),
		CUSTOMER_BUYING_BEHAVIOR("CustBuyBeh", "Customer Buying Behavior", "customer_buying_behavior.percent"),
		INVENTORY_VALUE("InventoryValue", "Inventory Value", "inventory_value.percent"),
		PRODUCT_RETURN("ProductReturn", "Product Return", "product.return.percent"),
		PROCESSHQINVOICES("ProcessInvoices", "Process HQ Invoices"),
		ADVERTISEMENTS("Advertisements", "Advertisements"),
		DISCOUNTS("Discount", "Discounts"),
		INSTORE_PICKUP("InStorePickup", "In-store Pickup"),
		SHIPPING_ORDER("ShipOrder", "Shipping Order");

		/**
		 * The fields are declared with longName first, but both constructors take the label first
		 * and the long name second.
		 */
		private final String longName;
		private final String label;
		private final String propName;

		/**
		 * Delegates with a null property name, which getPropName turns into a null result.
		 */
		private BusinessRequestName(String label, String longName) {
			this(label, longName,null);
		}

		private BusinessRequestName(String label, String longName, String propName) {
			this.longName = longName;
			this.label = label;
			this.propName = propName;
		}

		/**
		 * Returns the full name of this transaction
		 * 
		 * @return the long name
		 */
		public String getLongName() {
			return longName;
		}

		/**
		 * Returns the label of this transaction
		 * 
		 * @return the label
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * Returns the property name of this transaction
		 * 
		 * @return the property name
		 */
		public String getPropName() {
			// Prepends the prefix to the stored key. For example, INSTORE_PURCHASE yields
			// "specjbb.storepurchase.percent", while DISCOUNTS returns null.
			return propName != null ? ("specjbb." + propName) : null;
		}
}
