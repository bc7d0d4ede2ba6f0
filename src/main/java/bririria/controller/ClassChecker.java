/*
 * Decides whether a Java class may be created, using allow patterns from a comma-separated list.
 * The constructor parses the list once into matcher objects, or into a single allow-all switch,
 * then registers itself as the shared instance that getInstance returns. isAllowed accepts a class
 * when any matcher accepts its name or package, and logs a debug message on refusal. Each new
 * checker replaces the shared instance.
 */
package bririria.controller;

import bririria.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Determines if the BririRia is allowed to instantiate a given Java class.
 * This approach is used to prevent an AMF client from instantiating
 * arbitrary Java classes.
 *
 */
public class ClassChecker {
    
    /**
     * Stays the immutable empty list when the pattern is blank, so isAllowed loops over nothing.
     */
    private List<Match> filters = Collections.emptyList();
    
    private boolean allowAll = false;
    
    private static ClassChecker instance;
    
    private Logger logger;
    
    /**
     * Create a class checker from a comma-separated list of class patterns and
     * register it as the shared instance.
     * @param pattern
     * @param logger
     */
    ClassChecker(String pattern, Logger logger) {
        this.logger = logger;
        
        // A blank pattern leaves the filter list empty, so no class is allowed.
        if ( pattern != null && !(pattern = pattern.trim()).isEmpty() ) {
            filters = new ArrayList<Match>();
            
            // Example: "com.acme.*, org.x.**, Foo*, java.util.Date" yields a package match on
            // com.acme, a name-prefix match on "org.x.", a prefix match on "Foo" and an exact
            // match on java.util.Date.
            String[] patterns = pattern.split(",");
            for(String p : patterns) {
                p = p.trim();
                if(p.equals("*")) {
                    // A lone star allows every class, so parsing stops and later entries are never
                    // added.
                    allowAll = true;
                    break;
                } else if(p.endsWith(".*")) {
                    String pkg = p.substring(0, p.length() - 2);
                    if(!pkg.isEmpty()) {
                        filters.add(new PackageMatch(pkg));
                    }
                } else if(p.endsWith(".**")) {
                    // Only two characters are cut, so the prefix keeps its dot: "org.x.**" gives
                    // "org.x.", matching org.x.Y and org.x.sub.Z but not org.xy.Z.
                    String pkg = p.substring(0, p.length() - 2);
                    if(!pkg.isEmpty()) {
                        filters.add(new SubPackageMatch(pkg));
                    }
                } else if(p.endsWith("*")) {
                    // Any other trailing star becomes a plain name prefix with no dot rule, so
                    // "Foo*" matches every class name starting with Foo.
                    filters.add(new ClassPrefixMatch(p.substring(0, p.length()-1)));
                } else {
                    filters.add(new ClassMatch(p.trim()));
                }
            }
        }
        instance = this;
    }
    
    public static ClassChecker getInstance() {
        return instance;
    }
    
    public boolean isAllowed(Class<?> cls) {
        
        if(allowAll) {
            return true;
        }
        
        // The first matching filter wins, so filter order affects only how soon a match is found.
        for(Match match : filters) {  
            if(match.apply(cls)) {     
                return true;
            }
        }
        
        if (logger.isDebug()) {
            logger.logDebug("Java Class " + cls + " creation is not allowed.");
        }
        return false;
    }
    
    private interface Match {
        boolean apply(Class<?> cls);
    }
    
    private class ClassPrefixMatch implements Match {
        
        private final String prefix;
        
        public ClassPrefixMatch(String prefix) {
            this.prefix = prefix;
        }
        
        @Override
        public boolean apply(Class<?> cls) {
            return cls.getName().startsWith(prefix);
        }
    }
    
    private class ClassMatch implements Match {
        
        private final String className;
        
        public ClassMatch(String className) {
            this.className = className;
        }
        
        @Override
        public boolean apply(Class<?> cls) {
            return cls.getName().equals(className);
        }
    }
    
    private class PackageMatch implements Match {
        
        private final String packageName;
        
        public PackageMatch(String packageName) {
            this.packageName = packageName;
        }
        
        @Override
        public boolean apply(Class<?> cls) {
            return cls.getPackage().getName().equals(packageName);
        }
    }
    
    private class SubPackageMatch implements Match {
        
        private final String parentPackage;
        
        public SubPackageMatch(String parentPackage) {
            this.parentPackage = parentPackage;
        }
        
        @Override
        public boolean apply(Class<?> cls) {
            return cls.getName().startsWith(parentPackage);
        }
    }
    

}
