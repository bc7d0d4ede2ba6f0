/*
 * Holds the result of decoding a key and also serves as a product-table entry. _valid starts true,
 * so only the boolean constructor can create an invalid instance, and Decoder uses that form for
 * each rejection. The constructor taking the key string records the parsed values and derives the
 * numeric version. The table constructor records the product number, edition, platform, upgrade,
 * educational and required values that FR1Decoder copies onto a decoded key.
 */
package bririria.license;

/**
 * BririRia product descriptor structure
 *
 */
public class ProductInfo
{
    public static final int EDITION_STD = 0;
    public static final int EDITION_PRO = 1;
    public static final int EDITION_ENT = 2;
    
    public static final int PLATFORM_WIN = 1;
    public static final int PLATFORM_LIN = 2;
    public static final int PLATFORM_SOL = 3;
    public static final int PLATFORM_HPUX = 4;
    public static final int PLATFORM_MAC = 5;
    public static final int PLATFORM_MULTI = 6;
    
    public static final int VERSION_1 = 1;
    public static final int VERSION_4 = 4;
    public static final int VERSION_5 = 5;
    public static final int VERSION_6 = 6;
        
    private boolean _valid = true;
    private String _key;
    private String _prefix;
    private int _version;
    private int _licCode;
    /**
     * Serial number after Decoder subtracts its offset; returned by getSN.
     */
    private int _rsn;
    private int _prodNum;
    private int _platform = 0;
    private int _cpus = 1;
    private int _edition = 0;
    /**
     * Stays 0 unless a constructor sets it.
     */
    private int _nversion = 0;
    private boolean _upgrade = false;
    private boolean _extension = false;
    private boolean _nfr = false;
    private boolean _educational = false;
    /**
     * Product entry this one requires; the table entries in FR1Decoder pass an invalid ProductInfo
     * here.
     */
    private ProductInfo _required;

    ProductInfo(boolean b) 
    {
        _valid = b;
    }
    
    /**
     * Creates a valid instance with only the numeric version and edition set; the other fields
     * keep their defaults.
     */
    ProductInfo(int ver, int ed) 
    {
        // Valid instance of product info with version and edition
        _valid = true;
        _nversion = ver;
        _edition = ed;
    }
    
    ProductInfo(int pn, int edt, int pf, boolean upd, boolean edu, ProductInfo req) 
    {
        _prodNum = pn;
        _edition = edt;
        _platform = pf;
        _upgrade = upd;
        _educational = edu;
        _required = req;
    }

    ProductInfo(String strKey, String prefix, int ver, int code, int rsn, int pn) 
    {
        _key = strKey;
        _prefix = prefix;
        _version = ver;
        _licCode = code;
        _rsn = rsn;
        _prodNum = pn;
        // Integer division drops the last two digits; for example, version 150 gives 1 and 99
        // gives 0.
        _nversion = _version/100;
    }

    /**
     * Compares only product number and platform, ignoring edition, version and validity; p must
     * not be null.
     */
    public boolean isEqual(ProductInfo p) 
    {
        return ((_prodNum == p.getProductNum()) &&
               (_platform == p.getPlatform()));
    }

    public void setUpgrade(boolean b) 
    {
        _upgrade = b;
    }

    public boolean isUpgrade() 
    {
        return _upgrade;
    }

    public boolean isValid() 
    {
        return _valid;
    }

    public boolean isNFR() 
    {
        return _nfr;
    }
    
    public void setNFR(boolean nfr) 
    {
        _nfr = nfr;
    }

    public boolean isExtension() 
    {
        return _extension;
    }
    
    public void setExtension(boolean ext) 
    {
        _extension = ext;
    }

    public String getPrefix() 
    {
        return _prefix;
    }

    public void setPlatform(int p) 
    {
        _platform = p;
    }

    public int getPlatform() 
    {
        return _platform;
    }

    public int getVersion() 
    {
        return _version;
    }

    public int getLicCode() 
    {
        return _licCode;
    }

    public int getSN() 
    {
        return _rsn;
    }

    public int getProductNum() 
    {
        return _prodNum;
    }

    public int getNumVersion() 
    {
        return _nversion;
    }

    public void setRequired(ProductInfo req) 
    {
        _required = req;
    }

    public ProductInfo getRequired() 
    {
        return _required;
    }

    public void setEdition(int e) 
    {
        _edition = e;
    }
    
    public int getEdition() 
    {
        return _edition;
    }

    public int getCPUs() 
    {
        return _cpus;
    }
    
    public void setCPUs(int cpu) 
    {
        _cpus = cpu;
    }

    public void setEducational(boolean b) 
    {
        _educational = b;
    }
    
    public boolean isEducational() 
    {
        return _educational;
    }
    
    public String toString() 
    {
        String str;
        // Joins the valid flag and the key with a bar; for example, a rejected key gives
        // false|null.
        str = (new StringBuffer()).append(_valid).append("|").append(_key).toString();
        return str;
    }
}
