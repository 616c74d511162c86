/*
 * Declares a class with no fields or methods.
 */
package com.zallazo.app.data;

public class WalletMarketData {
}
