package com.tordafen.pkcs11.provider;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;


/**
 * The Class SunPkcs11Provider
 */
public class SunPkcs11Provider 
{	
	private static final String PKCS11_CONFIG_NAME = "TokenPkcs11";
	private Provider provider;
	
    /**
     * Splits a path-list system property on the platform separator; an unset property yields a
     * single empty element. An empty segment between two separators becomes ".", e.g. "a::b" gives
     * {"a", ".", "b"}.
     */
    private static String[] initializePath(String propname) 
    {
        String ldpath = System.getProperty(propname, "");
        String ps = File.pathSeparator;
        int ldlen = ldpath.length();
        int i, j, n;

        // Count the separators in the path
        i = ldpath.indexOf(ps);
        n = 0;
        while (i >= 0) {
            n++;
            i = ldpath.indexOf(ps, i + 1);
        }

        // allocate the array of paths - n :'s = n + 1 path elements
        String[] paths = new String[n + 1];

        // Fill the array with paths from the ldpath
        n = 0;
        i = 0;
        j = ldpath.indexOf(ps);
        while (j >= 0) {
            if (j - i > 0)
                paths[n++] = ldpath.substring(i, j);
            else if (j - i == 0)
                paths[n++] = ".";
            i = j + 1;
            j = ldpath.indexOf(ps, i);
        }
        // The text after the last separator, or the whole property when there is none, is always
        // the final element.
        paths[n] = ldpath.substring(i, ldlen);
        return paths;
    }	
	
	/**
	 * Instantiates a SunPkcs11Provider. 
	 *
	 * @param pkcs11Library the pkcs11 library the include the whole path and the library name
	 */
	public SunPkcs11Provider(String pkcs11Library) throws FileNotFoundException
	{		
		String libraryPathName = null;
		File libraryFile = new File(pkcs11Library);
		// A path that does not exist as given is cut to its file name and looked up in each
		// java.library.path directory; the first match wins.
		if(!libraryFile.exists()){
			pkcs11Library = libraryFile.getName();
			String[] javaLibraryPaths = initializePath("java.library.path");
			for (int i = 0; i < javaLibraryPaths.length; i++){
				File file = new File(javaLibraryPaths[i], pkcs11Library);
				if(file.exists()){
					libraryPathName = javaLibraryPaths[i] + File.separator + pkcs11Library;
					break;
				}
			}
			if(null== libraryPathName){
				throw new FileNotFoundException(pkcs11Library+ " not found.");	
			}
		}else{
			libraryPathName = pkcs11Library;
		}
		
		
        // The provider reads its configuration as text lines: a name, and either the library path
        // as given or the one found by the search.
        String config = "name = " + PKCS11_CONFIG_NAME;
        config += "\r\n";
        config += "library = " + libraryPathName;  
        
        provider = Security.getProvider("SunPKCS11").configure("--" + config);
		
	    // Registers the provider for the whole JVM; getKeyStore still passes this instance
	    // directly rather than looking it up by name.
	    Security.addProvider(provider);
	}
	
	/**
	 * Gets the key store.
	 *
	 * @return the key store
	 * 
	 * @throws KeyStoreException the key store exception
	 * @throws NoSuchProviderException the no such provider exception
	 */
	public KeyStore getKeyStore() throws KeyStoreException, NoSuchProviderException {
		
		return KeyStore.getInstance("PKCS11", provider);
	}	
	
	/**
	 * Get the provider.
	 *
	 * @return the provider
	 */
	public Provider getProvider()
	{
		return provider;
	}	
	
    public static void main (String[] args)
    {
		try
		{
		    if(args.length < 2){
		        System.out.println("Invalid parameters.");
		        return;
		    }
			SunPkcs11Provider pkcs11 = new SunPkcs11Provider(args[0]);
			KeyStore keyStore = pkcs11.getKeyStore();
			// For a PKCS#11 key store, a null stream with a password logs in to the token, so the
			// second argument acts as the PIN.
			keyStore.load(null, args[1].toCharArray());
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
    }
	
}
