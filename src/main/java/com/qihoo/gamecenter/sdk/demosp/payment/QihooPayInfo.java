/*
 * Holds one payment order as twelve string fields, each set by its own setter. Every field starts
 * null, and no setter checks, trims or converts its value, so numbers such as the amount and rate
 * keep whatever text the caller passed.
 */
package com.qihoo.gamecenter.sdk.demosp.payment;

/**
 * 支付参数
 */
public class QihooPayInfo {
	private String qihooUserId;
	/**
	 * Kept as text and never parsed here, so a malformed amount is not caught by this class.
	 */
	private String moneyAmount;
	private String exchangeRate;
	private String productName;
	private String productId;
	private String notifyUri;
	private String appName;
	private String appUserName;
	private String appUserId;
	private String appExt1;
	private String appExt2;
	private String appOrderId;

	/**
	 * Each setter only assigns: calling it again replaces the earlier value, and null is accepted.
	 */
	public void setQihooUserId(String qihooUserId) {
		this.qihooUserId = qihooUserId;
	}

	public void setMoneyAmount(String moneyAmount) {
		this.moneyAmount = moneyAmount;
	}

	public void setExchangeRate(String exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setNotifyUri(String notifyUri) {
		this.notifyUri = notifyUri;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppUserName(String appUserName) {
		this.appUserName = appUserName;
	}

	public void setAppUserId(String appUserId) {
		this.appUserId = appUserId;
	}

	public void setAppExt1(String appExt1) {
		this.appExt1 = appExt1;
	}

	public void setAppExt2(String appExt2) {
		this.appExt2 = appExt2;
	}

	public void setAppOrderId(String appOrderId) {
		this.appOrderId = appOrderId;
	}
}
