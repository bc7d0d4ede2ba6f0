/*
 * Adds prefix, platform and license-type rules on top of Decoder's generic serial check. decode
 * first requires decodeSerialNumber to accept the key, then requires a prefix starting with F and
 * R. It maps the third prefix character to a platform and the license code to a CPU count or flag.
 * Last, it copies the upgrade, educational and required values from the product table when the
 * entry's edition and platform match.
 */
package bririria.license;

/**
 * BririRia 1.x product serial number decoder
 *
 */
public class FR1Decoder extends Decoder
{
    public FR1Decoder() {
        super();
        // The table is filled after super() has created it, so lookups in decode find these
        // entries.
        this.initProductTable();
    }
    
    private void initProductTable() 
    {
        // All four entries are standard edition and multiplatform, so only keys with platform
        // letter D can match them in decode.
        addItemExt(105, ProductInfo.EDITION_STD, ProductInfo.PLATFORM_MULTI, false, false, new ProductInfo(false));
    
        addItemExt(462, ProductInfo.EDITION_STD, ProductInfo.PLATFORM_MULTI, false, true, new ProductInfo(false));
    
        addItemExt(343, ProductInfo.EDITION_STD, ProductInfo.PLATFORM_MULTI, false, false, new ProductInfo(false));
    
        addItemExt(705, ProductInfo.EDITION_STD, ProductInfo.PLATFORM_MULTI, false, true, new ProductInfo(false));
    }

    public boolean parse(String strKey) 
    {
        ProductInfo p;
        p = decode( strKey );
        // Discards the decoded details and reports only validity.
        return p.isValid();
    }
    
    public ProductInfo decode( String strKey ) 
    {    
        ProductInfo info = decodeSerialNumber(strKey);
        
        if ( !info.isValid() ) {
            return info;
        }
        
        // This check ignores case, but the switch below accepts only an uppercase R, so a
        // lowercase r is rejected there.
        if ( !info.getPrefix().substring(0,2).equalsIgnoreCase("FR") ) {
            return new ProductInfo(false);
        }
        
        // Parse edition
        int edition = ProductInfo.EDITION_STD;
        int platform;
        
        char ed = info.getPrefix().charAt(1);
        switch (ed)
        {  
            // Standard edition
            case 'R':
            // Edition is set to 0, the value of EDITION_STD.
            edition = 0;
            info.setEdition(edition);
            break;
            
            default:
            return new ProductInfo(false);
        }
        
        // Parse OS Type
        char os = info.getPrefix().charAt(2);
        switch (os)
        {
            // Windows
            case 'W':
            platform = ProductInfo.PLATFORM_WIN;
            break;
        
            // Linux
            case 'L':
            platform = ProductInfo.PLATFORM_LIN;
            break;
      
            // Solaris
            case 'S':    
            platform = ProductInfo.PLATFORM_SOL;
            break;
      
            // HP-UX
            case 'H':
            platform = ProductInfo.PLATFORM_HPUX;
            break;
      
            // Macintosh
            case 'M':    
            platform = ProductInfo.PLATFORM_MAC;
            break;
        
            // Multiplatform
            case 'D':
            platform = ProductInfo.PLATFORM_MULTI;
            break;

            default: 
            return new ProductInfo(false);
        }
        
        info.setPlatform(platform);
        
        // Parse product type
        int type = info.getLicCode();
        // A code with no case keeps the default of one CPU and no flags, and the key stays valid.
        switch (type)
        {
            // Single-CPU
            case 0:
            info.setCPUs(1);
            break;
        
            // Dual-CPU
            case 1: 
            info.setCPUs(2);
            break;
        
            // Quad-CPU
            case 2: 
            info.setCPUs(4);
            break;  
        
            // Extension
            case 6: 
            info.setCPUs(1);
            info.setExtension(true);
            break;
  
            // NFR
            case 7: 
            info.setCPUs(1);
            info.setNFR(true);
            break;
        
            default: 
            break;
        }
        
        // A missing product number, or an edition or platform mismatch, leaves the table-derived
        // fields at their defaults.
        ProductInfo pti = (ProductInfo)getItem(info.getProductNum());
       
        if ((pti != null) && (pti.getEdition() == info.getEdition()) && 
                            (pti.getPlatform() == info.getPlatform())) {
            info.setUpgrade(pti.isUpgrade());
            info.setEducational(pti.isEducational());
            info.setRequired(pti.getRequired());
        }
        
        return info;
    }
}
