package com.brivivan.common;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.util.X10ProtocolUtil;

import org.apache.log4j.Logger;

/**
 * Defines all the possible attributes that an X10Object may have.
 * 
 * Possible X10Objects are:
 * 
 *  Simple:
 *     XA5  --> A - house code
 *             5 - unit code
 *  Single Command:
 *     XBB$  --> B - house code
 *             B - function code
 *             $ - repeat count
 */
public class X10Object {

    private static final Logger log = Logger.getLogger(X10Object.class);

    /**
     * All four fields stay null unless the code starts with 'x' or 'X'; callers must expect nulls
     * from every getter.
     */
    private Character houseCode;
    private Integer unitCode;
    private String funcCode;
    private Integer repeatCount;

    public X10Object(String objectCode) {
        this.houseCode = null;
        this.unitCode = null;
        this.funcCode = null;
        this.repeatCount = null;

        if (objectCode != null && objectCode.length() > 0) {
            char[] charArray = objectCode.toUpperCase().toCharArray();
            // Only the first character is lowered so the marker test is case-insensitive, while
            // the rest stay upper case for the reverse lookups.
            charArray[0] = Character.toLowerCase(charArray[0]);
            boolean bValidObject = ((charArray[0] == 'x'));
            if (bValidObject) {

                // A code of length 1 such as "X" makes this index throw
                // ArrayIndexOutOfBoundsException; at least two characters are needed.
                Character houseCode = X10ProtocolUtil.revLookupHouseCode(charArray[1]);
                this.setHouseCode(houseCode);

                // The unit and function codes are optional, so curIdx moves only past the parts
                // that matched. "XA5" reads unit 5 at index 2, then tries index 3. A part the code
                // is too short to hold stays null.
                int curIdx = 2;
                Integer unitCode = (curIdx < charArray.length) ? X10ProtocolUtil.revLookupUnitCode(charArray[curIdx]) : null;
                if (unitCode != null) {
                    this.setUnitCode(unitCode);
                    curIdx++;
                }

                String funcCode = (curIdx < charArray.length) ? X10ProtocolUtil.revLookupFuncCode(charArray[curIdx]) : null;
                if (funcCode != null) {
                    this.setFuncCode(funcCode);
                    curIdx++;
                }

                // The repeat count is read at whatever index follows the optional parts. If the
                // code ends there, the repeat count stays null.
                Integer repeatCount = (curIdx < charArray.length) ? convertCharToInteger(charArray[curIdx]) : null;
                this.setRepeatCount(repeatCount);
                log.debug("X10Object created --> " + this.toString());

            } else {
                // Object code did not start with the correct starting character
                log.debug("Invalid code for creation of X10Object");
            }
        }

    }

    /**
     * Returns null and logs an error for any non-digit, so a missing repeat digit leaves
     * repeatCount null rather than 0.
     */
    private Integer convertCharToInteger(char c) {
        Integer value = null;
        String charCode = (new Character(c)).toString();
        try {
            value = new Integer(charCode);
        } catch (NumberFormatException nfe) {
            log.error("Unable to convert ("  + c + ") to Integer");
        }
        return value;
    }
    
    public Character getHouseCode() {
        return houseCode;
    }

    private void setHouseCode(Character houseCode) {
        this.houseCode = houseCode;
    }

    public Integer getUnitCode() {
        return unitCode;
    }

    private void setUnitCode(Integer unitCode) {
        this.unitCode = unitCode;
    }

    public String getFuncCode() {
        return funcCode;
    }

    private void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public Integer getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(Integer repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * returns the X10Object in ascii format.
     * @return
     */
    public String toAscii() {
        StringBuilder buff = new StringBuilder();
        buff.append(getHouseCode());
        if (getUnitCode() != null) {
            buff.append(getUnitCode());
        }
        buff.append(" ");
        if(getFuncCode() != null) {
            buff.append(getFuncCode());
        }
        return buff.toString();
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("X10Object:  "   + BrivivanProperties.LINEFEED)
        .append("    HouseCode:           " + getHouseCode() + BrivivanProperties.LINEFEED)
        .append("     UnitCode:           " + getUnitCode() + BrivivanProperties.LINEFEED)
        .append("     FuncCode:           " + getFuncCode() + BrivivanProperties.LINEFEED)
        .append("  RepeatCount:           " + getRepeatCount())
        ;
        return buff.toString();
    }

}
