/*
 * Holds a payment request's query parameters as trimmed strings. Each setter validates its input
 * and throws NRCException on rejection, and the amounts are exposed as BigDecimal through ITax.
 * StartUp calls the setters one by one and saves the object only if none of them throws.
 */
package com.ralbelio.NRC.common;

import android.net.Uri;
import android.util.Log;

import java.math.BigDecimal;

import kr.co.gallevel.common.string.StringHelper;
import kr.co.gallevel.common.tax.ITax;

public class ReceivedData implements ITax {
	
	/**
	 * 결제 URL (비어 있으면 안됨)
	 */
	private String paymentURL;	
	/**
	 * 결재이름
	 */
	private String orderName;	

	
	/**
	 * 공급가액 기본
	 */
	private String orderSupply;			
	
	
	/**
	 * 부가세
	 */
	private String orderTax;			
	

	
	/**
	 * 인증데이터 (위변조방지)
	 */
	private String clientKeys;	
	
	/**
	 * 결재가 완료 되었을때 결과를 전달할 URL
	 */
	private String returnURL;	
	
	/**
	 * 부가 정보
	 */
	private String optionInfo;		
	
	/**
	 * 결제 방법
	 */
	private String paymentType;

	public String getPaymentURL() {
		return paymentURL;
	}

	public void setPaymentURL(String nPaymentURL) throws NRCException {
		this.paymentURL = StringHelper.nvl(nPaymentURL, "").trim();
		
		
		// The check is made on the trimmed value, so a URL of only spaces is rejected.
		if (this.paymentURL.equals("")) {
			throw new NRCException("paymentURL is empty");
		}
		
		
	}

	public String getOrderName() {
		return orderName;
	}

	public void setOrderName(String orderName) throws NRCException {
		this.orderName = StringHelper.nvl(orderName, "").trim();
		if (this.orderName.equals("")) {
			throw new NRCException("orderName is empty");
		}
		
		// The emptiness check runs before decoding, so an encoded name such as "%20" passes and is
		// stored as a single space.
		this.orderName = Uri.decode(this.orderName);
	}

	public String getOrderSupply() {
		return orderSupply;
	}

	public void setOrderSupply(String orderSupply) throws NRCException {
		// A missing amount defaults to "0". For example, " 1000 " is stored as "1000", while "abc"
		// is stored and then rejected, so the field keeps the bad text.
		this.orderSupply = StringHelper.nvl(orderSupply, "0").trim();
		
		try {
			Double.parseDouble(this.orderSupply);
		} catch(Exception ex) {
			throw new NRCException("orderSupply is invalid)");
		}
	}

	public String getOrderTax() {
		return orderTax;
	}

	public void setOrderTax(String orderTax) throws NRCException {
		this.orderTax = StringHelper.nvl(orderTax, "0").trim();
		try {
			Double.parseDouble(this.orderTax);
		} catch(Exception ex) {
			throw new NRCException("orderTax is invalid)");
		}
	}

	public String getClientKeys() {
		return clientKeys;
	}
	
	public void setClientKeys(String nClientKeys) throws NRCException {
		this.clientKeys = StringHelper.nvl(nClientKeys, "").trim();
		if (this.clientKeys.equals("")) {
			throw new NRCException("clientKeys is empty");
		}
	}

	public String getReturnURL() {
		return returnURL;
	}

	public void setReturnURL(String nReturnURL)  throws NRCException {
		this.returnURL = StringHelper.nvl(nReturnURL, "").trim();
	}

	public String getOptionInfo() {
		return optionInfo;
	}

	public void setOptionInfo(String nOptionInfo) throws NRCException {
		this.optionInfo = StringHelper.nvl(nOptionInfo, "").trim();
	}
	
	
	public String getPaymentType() {
		return paymentType;
	}

	/**
	 * Unlike the other required fields, paymentType is never validated here; StartUp interprets it
	 * as 1 or 2.
	 */
	public void setPaymentType(String nPaymentType) throws NRCException {
		this.paymentType = StringHelper.nvl(nPaymentType, "").trim();
		
		Log.e("@@", paymentType);
	}

	@Override
	public BigDecimal getSupplyAmount() {
		return new BigDecimal(Double.parseDouble(this.orderSupply));
	}

	@Override
	public BigDecimal getTaxAmount() {
		return new BigDecimal(Double.parseDouble(this.orderTax));
	}

	@Override
	public BigDecimal getTotalAmount() {
		// Each getter reparses the stored strings. For example, "1000" and "100" give a total of
		// 1100. If the setters were never called, the null field makes parseDouble throw.
		return new BigDecimal(Double.parseDouble(this.orderSupply)).add(new BigDecimal(Double.parseDouble(this.orderTax)));
	}
	
	
}
