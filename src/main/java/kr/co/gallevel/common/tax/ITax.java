package kr.co.gallevel.common.tax;

import java.math.BigDecimal;

/**
 * 부가세 관련 클래스들이 공통으로 가져야할 메소드<br>
 * 공급가액, 부가세, 합계금액을 구할 수 있다.
 *
 */
public interface ITax {

	/**
	 * 공급가액을 반환한다.
	 * 
	 * @return 공급가액
	 */
	public BigDecimal getSupplyAmount();

	/**
	 * 부가세를 반환한다.
	 * 
	 * @return 부가세
	 */
	public BigDecimal getTaxAmount();

	/**
	 * 합계금액을 반환한다.
	 * 
	 * @return 합계금액
	 */
	public BigDecimal getTotalAmount();

}
