package com.brivivan.common;

import com.brivivan.admin.BrivivanProperties;

/**
 * simple bean for mfgId, categoryId, and parserClass.
 *
 */
public class MfgBean implements Comparable<MfgBean> {

	private String mfgId;

	private int categoryId;

	private String parserClass;

	/**
	 * @return the mfgId
	 */
	public String getMfgId() {
		return mfgId;
	}

	/**
	 * @param mfgId
	 *            the mfgId to set
	 */
	public void setMfgId(String mfgId) {
		this.mfgId = mfgId;
	}

	/**
	 * @return the categoryId
	 */
	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * @param categoryId
	 *            the categoryId to set
	 */
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * @return the parserClass
	 */
	public String getParserClass() {
		return parserClass;
	}

	/**
	 * @param parserClass
	 *            the parserClass to set
	 */
	public void setParserClass(String parserClass) {
		this.parserClass = parserClass;
	}

	public int compareTo(MfgBean m) {
		String p1 = this.getParserClass();
		String p2 = m.getParserClass();
		if (p1 == null)
			p1 = "";
		if (p2 == null)
			p2 = "";
		return p1.compareTo(p2);
	}

	@Override
	public String toString() {
	    StringBuilder out = new StringBuilder();
	    
	    out.append("MfgBean:").append(BrivivanProperties.LINEFEED);
	    out.append("           mfgId: ").append(this.getMfgId()).append(BrivivanProperties.LINEFEED);
	    out.append("      categoryId: ").append(this.getCategoryId()).append(BrivivanProperties.LINEFEED);
	    out.append("     parserClass: ").append(this.getParserClass());
	    
	    return out.toString();
	}
}
