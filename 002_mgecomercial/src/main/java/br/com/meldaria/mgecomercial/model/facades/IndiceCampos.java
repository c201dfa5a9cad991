/*
 * Cuts a fixed-width field out of a text line and returns it trimmed, either as a string or as a
 * BigDecimal.
 */
package br.com.meldaria.mgecomercial.model.facades;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

class IndiceCampos {
	private int beginIndex;
	private int endIndex;
	
	/**
	 * Takes 1-based inclusive positions. Begin is shifted to 0-based, and end is kept as is
	 * because it already serves as substring's exclusive end. For example, (3,5) on "ABCDEFG"
	 * gives "CDE".
	 */
	public IndiceCampos(int begin, int end) {
		this.beginIndex = begin - 1;
		this.endIndex = end;
	}

	public int getBeginIndex() {
		return beginIndex;
	}
	
	public int getEndIndex() {
		return endIndex;
	}
	
	/**
	 * A null source throws NullPointerException, and a line shorter than endIndex throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getValue(String source) {
		return StringUtils.getNullAsEmpty(source.substring(this.getBeginIndex(), this.getEndIndex())).trim(); 
	}	
	
	/**
	 * A blank or non-numeric field makes the BigDecimal constructor throw NumberFormatException.
	 */
	public BigDecimal asBigDecimal(String source) {
		return new BigDecimal(this.getValue(source));
	}
	
	/**
	 * columnPosition shifts both ends by the same amount, so one field layout can be read at
	 * several offsets along the line.
	 */
	public String getValue(String source, int columnPosition) {
		return StringUtils.getNullAsEmpty(source.substring(this.getBeginIndex() + columnPosition, this.getEndIndex() + columnPosition)).trim(); 
	}	
	
	public BigDecimal asBigDecimal(String source, int columnPosition) {
		return new BigDecimal(this.getValue(source, columnPosition));
	}
	
	/**
	 * The raw field is treated as having three implied decimals. For example, "001500" becomes
	 * 1500 divided by 1000, which is 1.5. Dividing by a power of ten always terminates, so the
	 * unscaled divide never throws ArithmeticException.
	 */
	public BigDecimal getValueQtd(String source, int columnPosition) {
		String strValue = this.getValue(source, columnPosition);
		return new BigDecimal(strValue).divide(BigDecimal.valueOf(1000));
	}	
	

}
