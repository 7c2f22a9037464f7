package com.brivivan.util;

import java.util.HashMap;

public class X10ProtocolUtil {
	private static final String PRESET_LOW  = "PRESETDIMLOW";
	private static final String PRESET_HIGH = "PRESETDIMHIGH";

	public static final Character EMPTY = '\u0000';
	public static final String INIT = "" + '\u0002' + 'c';
	public static final Character CR = '\r';
	public static final Character ACK = '\u0006';
	public static final Character NACK = '\u0015';

	private static final HashMap<Character,Character> HOUSE_CODE;
	private static final HashMap<Integer,Character> UNIT_CODE;
	private static final HashMap<String,Character> FUNC_CODE;

	private static final HashMap<Character,Character> HOUSE_CODE_REV;
	private static final HashMap<Character,Integer> UNIT_CODE_REV;
	private static final HashMap<Character,String> FUNC_CODE_REV;

	static {
		// Setup House Code mapping
		HOUSE_CODE = new HashMap<Character,Character>(16, 1.0f);
		HOUSE_CODE.put('A', 'F');
		HOUSE_CODE.put('B', 'N');
		HOUSE_CODE.put('C', 'B');
		HOUSE_CODE.put('D', 'J');
		HOUSE_CODE.put('E', 'A');
		HOUSE_CODE.put('F', 'I');
		HOUSE_CODE.put('G', 'E');
		HOUSE_CODE.put('H', 'M');
		HOUSE_CODE.put('I', 'G');
		HOUSE_CODE.put('J', 'O');
		HOUSE_CODE.put('K', 'C');
		HOUSE_CODE.put('L', 'K');
		HOUSE_CODE.put('M', '@');
		HOUSE_CODE.put('N', 'H');
		HOUSE_CODE.put('O', 'D');
		HOUSE_CODE.put('P', 'L');

		HOUSE_CODE_REV = new HashMap<Character,Character>(16, 1.0f);
		HOUSE_CODE_REV.put('F', 'A');
		HOUSE_CODE_REV.put('N', 'B');
		HOUSE_CODE_REV.put('B', 'C');
		HOUSE_CODE_REV.put('J', 'D');
		HOUSE_CODE_REV.put('A', 'E');
		HOUSE_CODE_REV.put('I', 'F');
		HOUSE_CODE_REV.put('E', 'G');
		HOUSE_CODE_REV.put('M', 'H');
		HOUSE_CODE_REV.put('G', 'I');
		HOUSE_CODE_REV.put('O', 'J');
		HOUSE_CODE_REV.put('C', 'K');
		HOUSE_CODE_REV.put('K', 'L');
		HOUSE_CODE_REV.put('@', 'M');
		HOUSE_CODE_REV.put('H', 'N');
		HOUSE_CODE_REV.put('D', 'O');
		HOUSE_CODE_REV.put('L', 'P');

		// Setup Unit Code mapping
		UNIT_CODE = new HashMap<Integer,Character>(16, 1.0f);
		UNIT_CODE_REV = new HashMap<Character,Integer>(16, 1.0f);
		char[] units = {'L','\\','D','T','B','R','J','Z','N','^','F','V','@','P','H','X'};
		for (int i = 1; i <= 16; i++) {
			UNIT_CODE.put(new Integer(i), units[i-1]);
			UNIT_CODE_REV.put(units[i-1], new Integer(i));
		}

		// Setup Function Code mapping
		FUNC_CODE = new HashMap<String,Character>(16, 1.0f);
		FUNC_CODE.put("ALLUNITSOFF", 'A');
		FUNC_CODE.put("ALLLIGHTSON", 'C');
		FUNC_CODE.put("ON", 'E');
		FUNC_CODE.put("OFF", 'G');
		FUNC_CODE.put("DIM", 'I');
		FUNC_CODE.put("BRIGHT", 'K');
		FUNC_CODE.put("ALLLIGHTSOFF", 'M');
		FUNC_CODE.put("EXTENDEDCODE", 'O');
		FUNC_CODE.put("HAILREQUEST", 'Q');
		FUNC_CODE.put(PRESET_HIGH, 'W');
		FUNC_CODE.put(PRESET_LOW, 'U');
		FUNC_CODE.put("EXTENDEDDATA", 'Y');
		FUNC_CODE.put("STATUSON", '[');
		FUNC_CODE.put("STATUSOFF", ']');
		FUNC_CODE.put("STATUSREQUEST", '_');

		FUNC_CODE_REV = new HashMap<Character,String>(16, 1.0f);
		FUNC_CODE_REV.put('A', "ALLUNITSOFF");
		FUNC_CODE_REV.put('C', "ALLLIGHTSON");
		FUNC_CODE_REV.put('E', "ON");
		FUNC_CODE_REV.put('G', "OFF");
		FUNC_CODE_REV.put('I', "DIM");
		FUNC_CODE_REV.put('K', "BRIGHT");
		FUNC_CODE_REV.put('M', "ALLLIGHTSOFF");
		FUNC_CODE_REV.put('O', "EXTENDEDCODE");
		FUNC_CODE_REV.put('Q', "HAILREQUEST");
		FUNC_CODE_REV.put('W', PRESET_HIGH);
		FUNC_CODE_REV.put('U', PRESET_LOW);
		FUNC_CODE_REV.put('Y', "EXTENDEDDATA");
		FUNC_CODE_REV.put('[', "STATUSON");
		FUNC_CODE_REV.put(']', "STATUSOFF");
		FUNC_CODE_REV.put('_', "STATUSREQUEST");
	}

	public static synchronized Character lookupHouseCode(char code) {
		return lookupHouseCode(Character.valueOf(code));
	}

	public static synchronized Character lookupHouseCode(Character code) {
		return HOUSE_CODE.get(code);
	}

	public static synchronized Character lookupUnitCode(Integer code) {
		return UNIT_CODE.get(code);
	}

	public static synchronized Character lookupFuncCode(String code) {
		return FUNC_CODE.get(code);
	}

	public static synchronized Character revLookupHouseCode(char code) {
		return revLookupHouseCode(Character.valueOf(code));
	}

	public static synchronized Character revLookupHouseCode(Character code) {
		return HOUSE_CODE_REV.get(code);
	}

	public static synchronized Integer revLookupUnitCode(char code) {
		return revLookupUnitCode(Character.valueOf(code));
	}

	public static synchronized Integer revLookupUnitCode(Character code) {
		return UNIT_CODE_REV.get(code);
	}

	public static synchronized String revLookupFuncCode(char code) {
		return revLookupFuncCode(Character.valueOf(code));
	}

	public static synchronized String revLookupFuncCode(Character code) {
		return FUNC_CODE_REV.get(code);
	}

	public static synchronized String buildPresetDimCode(int presetValue) {
		StringBuilder sb = new StringBuilder(INIT);
		if (presetValue < 3)		sb.append('@');	// A: 00
		else if (presetValue < 6) 	sb.append('H'); // A: 01
		else if (presetValue < 10) 	sb.append('D'); // A: 02
		else if (presetValue < 13) 	sb.append('L'); // A: 03
		else if (presetValue < 16) 	sb.append('B'); // A: 04
		else if (presetValue < 19) 	sb.append('J'); // A: 05
		else if (presetValue < 23) 	sb.append('F'); // A: 06
		else if (presetValue < 26) 	sb.append('N');	// A: 07

		else if (presetValue < 29) 	sb.append('A'); // B: 00
		else if (presetValue < 32) 	sb.append('I'); // B: 01
		else if (presetValue < 35)	sb.append('E');	// B: 02
		else if (presetValue < 38) 	sb.append('M'); // B: 03
		else if (presetValue < 42) 	sb.append('C'); // B: 04
		else if (presetValue < 45) 	sb.append('K'); // B: 05
		else if (presetValue < 48) 	sb.append('G'); // B: 06
		else if (presetValue < 52) 	sb.append('O'); // B: 07

		else if (presetValue < 55) 	sb.append('@'); // C: 00
		else if (presetValue < 58) 	sb.append('H'); // C: 01
		else if (presetValue < 61) 	sb.append('D'); // C: 02
		else if (presetValue < 65) 	sb.append('L'); // C: 03
		else if (presetValue < 68) 	sb.append('B'); // C: 04
		else if (presetValue < 71) 	sb.append('J'); // C: 05
		else if (presetValue < 74) 	sb.append('F'); // C: 06
		else if (presetValue < 77) 	sb.append('N');	// C: 07

		else if (presetValue < 81) 	sb.append('A'); // D: 00
		else if (presetValue < 84) 	sb.append('I'); // D: 01
		else if (presetValue < 87)	sb.append('E');	// D: 02
		else if (presetValue < 90) 	sb.append('M'); // D: 03
		else if (presetValue < 94) 	sb.append('C'); // D: 04
		else if (presetValue < 97) 	sb.append('K'); // D: 05
		else if (presetValue < 100) sb.append('G'); // D: 06
		else 						sb.append('O'); // D: 07

		if (presetValue < 52) {
			sb.append(X10ProtocolUtil.lookupFuncCode(PRESET_LOW));
		} else {
			sb.append(X10ProtocolUtil.lookupFuncCode(PRESET_HIGH));
		}

		sb.append(EMPTY)
		  .append("A");

		return sb.toString();
	}
}
