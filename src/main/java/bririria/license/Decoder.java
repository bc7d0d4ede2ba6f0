/*
 * Checks a 24-character serial key and decodes it into a ProductInfo, and keeps a table of product
 * entries keyed by product number that subclasses fill and look up. decodeSerialNumber checks the
 * length and dash positions, gathers characters from fixed positions into serial, product and
 * check numbers, and reads the version and license code. It accepts the key only when checkSum of
 * the raw numbers equals the check number and each offset value is in range. Each rejection
 * returns an invalid ProductInfo instead of throwing, though a null key fails at length().
 */
package bririria.license;

import java.util.HashMap;

/**
 * Base class for serial number decoders
 *
 */

public class Decoder
{
    /**
     * Maps an Integer product number to a ProductInfo; filled through addItemExt and read through
     * getItem.
     */
    private HashMap productCodes = null;
    
    protected Decoder()
    {
        if ( productCodes == null ) {
            productCodes = new HashMap();
        }
    }

    
    /**
     * Adding the same product number twice replaces the earlier entry.
     */
    protected void addItemExt( int  pc, int ed, int  pf, boolean upg, boolean edu, ProductInfo req)
    {
        productCodes.put( new Integer(pc), new ProductInfo(pc, ed, pf, upg, edu, req));
    }
    
    /**
     * Returns null when no entry exists for the number.
     */
    protected ProductInfo getItem(int i)
    {
        Integer ikey = new Integer(i);
        Object obj = productCodes.get(ikey);
        
        ProductInfo pi = null;
        
        if (obj != null) {
            pi = (ProductInfo)obj;
        }
        
        return pi;
    }
    
    public ProductInfo decodeSerialNumber(String strKey)
    {
        
        // Key length must be 24
        if( strKey.length() != 24 ) {
            return new ProductInfo(false);
        }
        
        // Verify dashes
        for (int i = 6; i < 19; i += 6) {
            // Dashes must sit at zero-based indexes 6, 12 and 18, splitting the key into four
            // groups of six characters.
            String dash = strKey.substring(i,i+1);
            if ( !dash.equalsIgnoreCase("-") ) {
                return new ProductInfo(false);
            }
        }
        
        // Map Master Serial Number numbers
        int[] MSNLocMapping = {7, 16, 15, 22, 21, 24, 20, 23};
        
        // Map Master Product Number numbers
        int[] MPNLocMapping = {3, 11, 18, 17};
        
        // Map Master Check Number numbers
        int[] CNLocMapping = {4, 9, 10, 12, 14};
        
        // The mapping arrays hold one-based positions and the loops read entries from index 1 on,
        // so serial characters come from positions 16, 15, 22, 21, 24, 20 and 23, product
        // characters from 11, 18 and 17, and check characters from 9, 10, 12 and 14.
        char[] MSN = new char[7];
        char[] MPN = new char[3];
        char[] CN = new char[4];

        // Collect Master Serial Numbers
        for (int i = 1; i <= 7; i++) {
            MSN[i - 1] = strKey.charAt(MSNLocMapping[i] - 1);
        }
        
       // Collect Master Product Numbers
        for (int i = 1; i <= 3; i++) {
            MPN[i - 1] = strKey.charAt(MPNLocMapping[i] - 1);
        }
        
       // Collect Master Check Numbers
        for (int i = 1; i <= 4; i++) {
            CN[i - 1] = strKey.charAt(CNLocMapping[i] - 1);
        }

        int serialNum = 0;
        int prodNum = 0;
        int checkNum = 0; 
        int version = 0; 
        int liccode = 0;
        
        try 
        {
            serialNum = Integer.parseInt( new String(MSN));
            prodNum = Integer.parseInt( new String(MPN));
            checkNum = Integer.parseInt( new String(CN));
            // Version is the three characters after the three-character prefix, and the license
            // code is the single character right after the first dash; any non-numeric group makes
            // parseInt throw, and the key is rejected.
            version = Integer.parseInt( strKey.substring(3, 6));
            liccode = Integer.parseInt( strKey.substring(7, 8)); 
        } 
        catch (Exception e) 
        {
            return new ProductInfo(false);
        }

        // The checksum uses the values as parsed, before the offsets below are subtracted, so the
        // subtraction must stay after this call.
        long cs = this.checkSum(serialNum, liccode, prodNum, version);
        serialNum -= 739612;
        prodNum -= 27;

        // Range checks run on the offset values; for example, a parsed serial below 739612 turns
        // negative and is rejected.
        if (liccode < 0) { return new ProductInfo(false); }
        if (liccode > 9) { return new ProductInfo(false); }
        if (version < 0) { return new ProductInfo(false); }
        if (version > 999) { return new ProductInfo(false); }
        if (serialNum < 0) { return new ProductInfo(false); }
        if (serialNum > 9000000) { return new ProductInfo(false); }
        if (prodNum < 0) { return new ProductInfo(false); }
        if (prodNum > 900) { return new ProductInfo(false); }
        // The four check characters parse to an int in 0..9999, which is compared with the long
        // checksum.
        if (cs != checkNum) { return new ProductInfo(false); }

        // Stores the offset serial and product numbers; the prefix is the first three characters.
        ProductInfo pi = new ProductInfo(strKey, strKey.substring(0, 3), version, liccode, serialNum, prodNum);

        return pi;
    }
    
    /**
     * Builds four digits, each the sum of integer quotients of the inputs by powers of ten
     * multiplied by weights of 1, 3, 7 or 9 and taken mod 10. The digits are then packed as
     * thousands, hundreds, tens and units, so for non-negative input the result lies in 0..9999.
     */
    private long checkSum(long serialVal, long licCode, long prodNumVal, long versNum)
    {
        long checkDig1 = ((serialVal / 1000000) +
                    ((serialVal / 100000) * 9) +
                    (serialVal / 10000) +
                    ((serialVal / 1000) * 7) +
                    ((serialVal / 100) * 3) +
                    ((serialVal / 10) * 3) +
                     (serialVal / 1) +
                    ((licCode / 1) * 9) +
                    ((prodNumVal / 100) +
                    ((prodNumVal / 10) * 9) +
                     (prodNumVal / 1 * 7)) +
                    ((versNum / 100) +
                    (versNum / 10)
                    )) % 10;

        long checkDig2 = (((serialVal / 1000000) * 3) +
                     (serialVal / 100000) +
                     (serialVal / 10000) +
                    ((serialVal / 1000) * 3) +
                     (serialVal / 100) +
                     (serialVal / 10 * 7) +
                     (serialVal / 1) +
                     (licCode / 1) +
                      (prodNumVal / 100) +
                     ((prodNumVal / 10) * 3) +
                    ((prodNumVal / 1) * 9) +
                     (versNum / 100) +
                     (versNum / 10)
                    ) % 10;

        long checkDig3 = (((serialVal / 1000000) * 7) + 
                      (serialVal / 100000) +	
                      (serialVal / 10000) +	
                     ((serialVal / 1000) * 7) +
                     ((serialVal / 100) * 3) +	
                      (serialVal / 10) +	
                      (serialVal / 1) +	
                      (licCode / 1) +
                     ((prodNumVal / 100) * 3) +			
                     ((prodNumVal / 10) * 9) +
                      (prodNumVal / 1) +
                      (versNum / 100) +
                     ((versNum / 10) * 3)
                     ) % 10;

        long checkDig4 = (((serialVal / 1000000) * 3) +
                      (serialVal / 100000) +
                     ((serialVal / 10000) * 3) +
                      (serialVal / 1000) +
                     ((serialVal / 100) * 7) +
                     ((serialVal / 10) * 3) +
                     ((serialVal / 1) * 9) +
                      (licCode / 1) +
                      (prodNumVal / 100) +
                     ((prodNumVal / 10) * 7) +
                      (prodNumVal / 1) +
                     ((versNum / 100) * 7) +
                     ((versNum / 10) * 9))
                     % 10;

        long checkSum = (checkDig1 * 1000) +
                 (checkDig2 * 100) +
                 (checkDig3 * 10) +
                 (checkDig4 * 1);

        return checkSum;
    }
}
