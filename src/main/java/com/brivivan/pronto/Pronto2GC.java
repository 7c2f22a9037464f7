package com.brivivan.pronto;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class Pronto2GC{
	
	private static final Logger log = Logger.getLogger( Pronto2GC.class );
	
	/**
	 * Length bounds of the code string. Only the minimum is checked; the maximum is not used.
	 */
	private final static int CCF_MAXLEN = 1299;
	private final static int CCF_MINLEN = 29;
	private final static int FREQ_LOC = 1;
	private final static int PREAMBLE_LOC = 2;
	private final static int REPEAT_DEFAULT = 3;
	
	
	private List<String> hexList;
	private int freq;
	private int preamble;
	
	public Pronto2GC(){}

	/**
	 * CCF code that is in the format "xxxx xxxx xxxx ...".
	 * @param ccf_code to parse
	 * @throws IllegalArgumentException if input does not match spec.
	 */
	public void setCCFCode(String ccf_code) throws IllegalArgumentException{
		// Tokens are split on whitespace, so the format check below is needed to enforce single
		// spaces between 4-character groups.
		hexList = parseCCF(ccf_code);
		calculateFrequency();
		log.debug("setCCFCode() - frequency = " + getFrequency());
		// A frequency word of 0 gives a frequency of 0, which skips both the format check and the
		// preamble calculation without an error.
		if(getFrequency() > 0){
			if( isCCFValidFormat(ccf_code) ){
				calculatePreamble();
				log.debug("setCCFCode() - preamble = " + getPreambleValue());
			}
			else{
                throw new IllegalArgumentException("Invalid format. " +
                "Should be 'xxxx xxxx xxxx xxxx ...' and be at least "+ (CCF_MINLEN + 1) + " chars in length");                 	
			}
		}
	}
	
	/**
	 * Get the frequency that was determined in calculateFrequency() method.
	 * @return int value which represents the Frequency in Hz.
	 */
	public int getFrequency(){
		return this.freq;
	}
	
	private void calculateFrequency() throws IllegalArgumentException{
		log.debug("calculateFrequency()- Enter");
		
		freq = -1;
		try{
			// With fewer than two tokens, get throws, and this becomes an
			// IllegalArgumentException. A non-hex token gives -1, which makes the frequency
			// negative.
			int freqVal = HexToDec(hexList.get(FREQ_LOC));
			log.debug("Hex val: " + hexList.get(FREQ_LOC));
			log.debug("freqVal = " + freqVal);
			if(freqVal != 0){
				// Integer division happens before the multiply. For example a word of 0x006D (109)
				// gives 4145/109 = 38, then 38000 Hz, so the result is always a whole number of
				// kHz.
				freq = (4145 / freqVal) * 1000;		
			}
			else{
				freq = 0;
			}
			
		}
        catch( Exception e ){
            throw new IllegalArgumentException("Unable to calculate frequency on " +
                                                    ". " + hexList.get(FREQ_LOC) + " - reason " +  e.getMessage());
        }
		
		log.debug("calculateFrequency()- Exit");
	}
	
	/**
	 * Get the preamble which tells a device if they are to ignore the 1st hex value
	 * @return integer value of length of preamble
	 */
	public int getPreambleValue(){
		return this.preamble;
	}
	
	private void calculatePreamble(){
		log.debug("calculatePreamble()- Enter");

		preamble = -1;
		try{				
			// Doubles the count word and adds one. For example a word of 0x0005 gives 11.
			preamble = 2 * HexToDec(hexList.get(PREAMBLE_LOC)) + 1;			
		}
        catch( Exception e ){
            throw new IllegalArgumentException("Unable to calculate preamble. " + e.getMessage());
        }
        log.debug("calculatePreamble()- Exit");
	}
	
	/**
	 * Converts Pronto hex code that has been parsed down into a Global Cache SendIR command.
	 * @param address Module Address to use for command.
	 * @param repeat Number of IR command repeats
	 * @return Global Cache SendIR string.
	 */
	public String getGCCommand(int address, int repeat){
				
		// A repeat count below 1, including the loader's default of -1, becomes 3.
		if (repeat < 1) {
			repeat = REPEAT_DEFAULT;
		}
			
		StringBuilder GC_Command = new StringBuilder("sendir,{0}," + address  + ",");
		if(!hexList.isEmpty()){
			GC_Command.append(getFrequency() + ",");
			// The offset is where repeats start: the preamble, just past the once bursts, or the
			// first burst for a code without repeat bursts.
			GC_Command.append(repeat + "," + (hexList.size() > PREAMBLE_LOC + 1 && HexToDec(hexList.get(PREAMBLE_LOC + 1)) > 0 ? getPreambleValue() : 1));
			// Starts at index 4, skipping the four header words, so only the on/off timing values
			// follow. A non-hex token is written as -1.
			for(int x = PREAMBLE_LOC + 2; x < hexList.size(); x++){
				GC_Command.append("," + HexToDec(hexList.get(x)));
			}	
			GC_Command.append('\r');
		}
		
		return GC_Command.toString();		
	}
	
	private boolean isCCFValidFormat(String ccf_code){
		
		log.debug("isCCFValid - Enter()");	
				
		int len = ccf_code.length();
		log.debug("CCF length = " + len);
		if(len < CCF_MINLEN){
			return false;			
		}
		// Checks that every fifth character (index 4, 9, 14, ...) is a space, so each group is
		// exactly four characters.
		for(int x = 4; x < len; x+=5){
			if( ! Character.isSpaceChar(ccf_code.charAt(x)) ){
				return false;
			}			
		}
		
		log.debug("ccf is Valid!");
		log.debug("isCCFValid - Exit()");
		return true;
	}

	private List<String> parseCCF(String ccf_code){
		List<String> list = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(ccf_code.trim());
		while(st.hasMoreTokens()){
			list.add(st.nextToken());
		}		
		log.debug("HexList size = " + list.size());
		return list;
	}
	
	private int HexToDec(String str){
		int decVal = -1;
		try{
			decVal = Integer.parseInt(str, 16);
				
		}
		catch( NumberFormatException e ){
			// not a base 16 number; -1 is returned
		}		
		
		return decVal;
	}
	
    private boolean isHex(String str) {
        for (int ii = 0; ii < str.length(); ii++) {
            if (!isHex(str.charAt(ii))) {
                return false;
            }
        }
        return true;
    }
    
    private boolean isHex(char letter) {
        if (Character.digit(letter, 16) == -1)
            return false;
        return true;
    }
}
