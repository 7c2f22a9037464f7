/*
 * Maps a fixed set of integer codes to button names through one static table filled once at class
 * load; lookup returns the name for a code, or null when the code has no entry. Several codes
 * share a name (224 and 198 both give Info, 201 and 139 give Return, 196 and 150 give PiP), so a
 * name cannot be mapped back to a single code.
 */
package com.brivivan.pronto;

import java.util.Hashtable;

public class CCFImageConverter {
    /**
     * Capacity 40 with load factor 0.9 gives a resize threshold of 36, which is above the 34
     * entries put below, so the table is filled without rehashing.
     */
    private static final  Hashtable<Integer, String> lookupTable = new Hashtable<Integer, String>(40, 0.9f);

    static {
        lookupTable.put(new Integer(247), "Advance");
        lookupTable.put(new Integer(240), "Mute");
        lookupTable.put(new Integer(236), "Music");
        lookupTable.put(new Integer(224), "Info");
        lookupTable.put(new Integer(201), "Return");
        lookupTable.put(new Integer(198), "Info");
        lookupTable.put(new Integer(196), "PiP");
        lookupTable.put(new Integer(190), "Frame Reverse");
        lookupTable.put(new Integer(186), "Fast Forward Skip");
        lookupTable.put(new Integer(182), "Step Back");
        lookupTable.put(new Integer(179), "Fast Forward");
        lookupTable.put(new Integer(174), "Step Forward");
        lookupTable.put(new Integer(172), "Up");
        lookupTable.put(new Integer(171), "Eject");
        lookupTable.put(new Integer(170), "Rewind Skip");
        lookupTable.put(new Integer(169), "Record");
        lookupTable.put(new Integer(167), "Down");
        lookupTable.put(new Integer(165), "Power");
        lookupTable.put(new Integer(162), "Frame Advance");
        lookupTable.put(new Integer(160), "Rewind");
        lookupTable.put(new Integer(157), "Light");
        lookupTable.put(new Integer(155), "Volume Up");
        lookupTable.put(new Integer(153), "Volume Down");
        lookupTable.put(new Integer(151), "Right");
        lookupTable.put(new Integer(150), "PiP");
        lookupTable.put(new Integer(149), "Left");
        lookupTable.put(new Integer(143), "Key");
        lookupTable.put(new Integer(139), "Return");
        lookupTable.put(new Integer(137), "Play Backward");
        lookupTable.put(new Integer(135), "Play");
        lookupTable.put(new Integer(134), "Stop");
        lookupTable.put(new Integer(133), "Pause");
        lookupTable.put(new Integer(43), "Plus Sign");
        lookupTable.put(new Integer(42), "Star");

    }

    private CCFImageConverter() {
		super();
	}

	/**
	 * Passing null throws NullPointerException, because Hashtable rejects null keys.
	 */
	public static String lookup(Integer key) {
    	return lookupTable.get(key);
    }

}
