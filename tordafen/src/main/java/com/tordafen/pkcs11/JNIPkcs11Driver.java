package com.tordafen.pkcs11;

/**
 * This class is the JNI driver for PKCS#11 architecture. It is used to communicate with a token(smartcard or usb card).
 */
public final class JNIPkcs11Driver {
	
	/**
	 * <tt>CKU_SO</tt> : SO login
	 * used in @see #Login(int, byte[])
	 */
	public static final int CKU_SO = 0;
	/**
	 * <tt>CKU_USER</tt> : user login
	 * used in @see #Login(int, byte[])
	 */
	public static final int CKU_USER = 1;
	/**
	 * Not a PKCS#11 return value. The native layer reports it as the text of an exception message.
	 * Callers parse that text with Integer.parseInt and compare it with this constant. On a match
	 * they wait for a card to be inserted and then try again.
	 */
	public static final int PKCS11_ERR_ANY_TOKEN                = -5;

	/**
	 * The CKR_ values are the PKCS#11 CK_RV return codes, and the standard fixes their numbers.
	 * Each must stay exactly as written. They are not consecutive, so don't renumber them or fill
	 * the gaps.
	 */
	public static final int CKR_OK                              = 0x00000000;
	public static final int CKR_CANCEL                          = 0x00000001;
	public static final int CKR_HOST_MEMORY                     = 0x00000002;
	public static final int CKR_SLOT_ID_INVALID                 = 0x00000003;
	public static final int CKR_GENERAL_ERROR                   = 0x00000005;
	public static final int CKR_FUNCTION_FAILED                 = 0x00000006;
	public static final int CKR_ARGUMENTS_BAD                   = 0x00000007;
	public static final int CKR_NO_EVENT                        = 0x00000008;

	/**
	 * These two codes come back from library initialization when it cannot honour the locking or
	 * threading arguments.
	 */
	public static final int CKR_NEED_TO_CREATE_THREADS          = 0x00000009;
	public static final int CKR_CANT_LOCK                       = 0x0000000A;

	public static final int CKR_ATTRIBUTE_READ_ONLY             = 0x00000010;
	public static final int CKR_ATTRIBUTE_SENSITIVE             = 0x00000011;
	public static final int CKR_ATTRIBUTE_TYPE_INVALID          = 0x00000012;
	public static final int CKR_ATTRIBUTE_VALUE_INVALID         = 0x00000013;
	public static final int CKR_DATA_INVALID                    = 0x00000020;
	public static final int CKR_DATA_LEN_RANGE                  = 0x00000021;
	public static final int CKR_DEVICE_ERROR                    = 0x00000030;
	public static final int CKR_DEVICE_MEMORY                   = 0x00000031;
	public static final int CKR_DEVICE_REMOVED                  = 0x00000032;
	public static final int CKR_ENCRYPTED_DATA_INVALID          = 0x00000040;
	public static final int CKR_ENCRYPTED_DATA_LEN_RANGE        = 0x00000041;
	public static final int CKR_FUNCTION_CANCELED               = 0x00000050;
	public static final int CKR_FUNCTION_NOT_PARALLEL           = 0x00000051;

	public static final int CKR_FUNCTION_NOT_SUPPORTED          = 0x00000054;

	public static final int CKR_KEY_HANDLE_INVALID              = 0x00000060;

	public static final int CKR_KEY_SIZE_RANGE                  = 0x00000062;
	public static final int CKR_KEY_TYPE_INCONSISTENT           = 0x00000063;

	public static final int CKR_KEY_NOT_NEEDED                  = 0x00000064;
	public static final int CKR_KEY_CHANGED                     = 0x00000065;
	public static final int CKR_KEY_NEEDED                      = 0x00000066;
	public static final int CKR_KEY_INDIGESTIBLE                = 0x00000067;
	public static final int CKR_KEY_FUNCTION_NOT_PERMITTED      = 0x00000068;
	public static final int CKR_KEY_NOT_WRAPPABLE               = 0x00000069;
	public static final int CKR_KEY_UNEXTRACTABLE               = 0x0000006A;

	public static final int CKR_MECHANISM_INVALID               = 0x00000070;
	public static final int CKR_MECHANISM_PARAM_INVALID         = 0x00000071;

	public static final int CKR_OBJECT_HANDLE_INVALID           = 0x00000082;
	public static final int CKR_OPERATION_ACTIVE                = 0x00000090;
	public static final int CKR_OPERATION_NOT_INITIALIZED       = 0x00000091;
	public static final int CKR_PIN_INCORRECT                   = 0x000000A0;
	public static final int CKR_PIN_INVALID                     = 0x000000A1;
	public static final int CKR_PIN_LEN_RANGE                   = 0x000000A2;
	public static final int CKR_PIN_EXPIRED                     = 0x000000A3;
	public static final int CKR_PIN_LOCKED                      = 0x000000A4;
	public static final int CKR_SESSION_CLOSED                  = 0x000000B0;
	public static final int CKR_SESSION_COUNT                   = 0x000000B1;
	public static final int CKR_SESSION_HANDLE_INVALID          = 0x000000B3;
	public static final int CKR_SESSION_PARALLEL_NOT_SUPPORTED  = 0x000000B4;
	public static final int CKR_SESSION_READ_ONLY               = 0x000000B5;
	public static final int CKR_SESSION_EXISTS                  = 0x000000B6;
	public static final int CKR_SESSION_READ_ONLY_EXISTS        = 0x000000B7;
	public static final int CKR_SESSION_READ_WRITE_SO_EXISTS    = 0x000000B8;
	public static final int CKR_SIGNATURE_INVALID               = 0x000000C0;
	public static final int CKR_SIGNATURE_LEN_RANGE             = 0x000000C1;
	public static final int CKR_TEMPLATE_INCOMPLET              = 0x000000D0;
	public static final int CKR_TEMPLATE_INCONSISTENT           = 0x000000D1;
	public static final int CKR_TOKEN_NOT_PRESENT               = 0x000000E0;
	public static final int CKR_TOKEN_NOT_RECOGNIZED            = 0x000000E1;
	public static final int CKR_TOKEN_WRITE_PROTECTED           = 0x000000E2;
	public static final int CKR_UNWRAPPING_KEY_HANDLE_INVALID   = 0x000000F0;
	public static final int CKR_UNWRAPPING_KEY_SIZE_RANGE       = 0x000000F1;
	public static final int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT    = 0x000000F2;
	public static final int CKR_USER_ALREADY_LOGGED_IN          = 0x00000100;
	public static final int CKR_USER_NOT_LOGGED_IN              = 0x00000101;
	public static final int CKR_USER_PIN_NOT_INITIALIZED        = 0x00000102;
	public static final int CKR_USER_TYPE_INVALID               = 0x00000103;

	public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN  = 0x00000104;
	public static final int CKR_USER_TOO_MANY_TYPES             = 0x00000105;

	public static final int CKR_WRAPPED_KEY_INVALID             = 0x00000110;

	public static final int CKR_WRAPPED_KEY_LEN_RANGE           = 0x00000112;
	public static final int CKR_WRAPPING_KEY_HANDLE_INVALID     = 0x00000113;
	public static final int CKR_WRAPPING_KEY_SIZE_RANGE         = 0x00000114;
	public static final int CKR_WRAPPING_KEY_TYPE_INCONSISTENT  = 0x00000115;
	public static final int CKR_RANDOM_SEED_NOT_SUPPORTED       = 0x00000120;
	public static final int CKR_RANDOM_NO_RNG                   = 0x00000121;
	public static final int CKR_DOMAIN_PARAMS_INVALID           = 0x00000130;
	public static final int CKR_BUFFER_TOO_SMALL                = 0x00000150;
	public static final int CKR_SAVED_STATE_INVALID             = 0x00000160;
	public static final int CKR_INFORMATION_SENSITIVE           = 0x00000170;
	public static final int CKR_STATE_UNSAVEABLE                = 0x00000180;

	public static final int CKR_CRYPTOKI_NOT_INITIALIZED        = 0x00000190;
	public static final int CKR_CRYPTOKI_ALREADY_INITIALIZED    = 0x00000191;
	public static final int CKR_MUTEX_BAD                       = 0x000001A0;
	public static final int CKR_MUTEX_NOT_LOCKED                = 0x000001A1;
	public static final int CKR_FUNCTION_REJECTED               = 0x00000200;
	/**
	 * As a Java int, 0x80000000 is -2147483648 (Integer.MIN_VALUE). Vendor codes lie at or above
	 * it only when read as unsigned 32-bit values. As signed ints they are negative, so every int
	 * compares >= this constant.
	 */
	public static final int CKR_VENDOR_DEFINED                  = 0x80000000;

	/**
	 * constructor, load the dll file for JNI call.
	 */
	public JNIPkcs11Driver() {
		// Resolves the platform file name (LpPkcs11.dll on Windows, libLpPkcs11.so on Linux) on
		// java.library.path, and throws UnsatisfiedLinkError if the file is absent. Every instance
		// makes this call. Repeated loads of the same name in one class loader are ignored, so
		// creating several drivers is allowed.
		System.loadLibrary("LpPkcs11");
	}

	/**
	 * Initialize the PKCS#11 architecture. 
	 * 
	 * @param	pkcs11LibraryName Name of the PKCS#11 dll. 
	 * Depending of which application is installed on the computer, the name of the dll of the smartcard will be different.
	 * Example : slbck.dll or aetpkss1.dll)
	 * @throws Exception	if <tt>pkcs11LibraryName</tt> is null or if this dll has not been found
	 */
	public native final void Initialize(String pkcs11LibraryName) throws Exception;

	/**
	 * Open a session. Needed to perform most operation on the PKCS#11 token. 
	 * @throws Exception	if the session cannot be opened
	 */
	public native final void OpenSession() throws Exception;

	/**
	 * Close a session. 
	 */
	public native final void CloseSession();

	/**
	 * Login the PKCS#11 token. 
	 * @param	userType : CKU_SO (security officer) : CKU_USER (simple user). 
	 * @param	pin PIN of the PKCS#11 token. 
	 * @throws Exception 
	 */
	public native final void Login(int userType, byte pin[]) throws Exception;

	/**
	 * Logout the PKCS#11 token. 
	 */
	public native final void Logout();

	/**
	 * Init a PKCS#11 token with the specified <tt>pinSO</tt> and <tt>pinUser</tt> for SO and user respectively.
	 * The initialisation will create a new PKCS#11 label. 
	 * @param	pinSO PIN for Security Officer. 
	 * @param	pinUser PIN for User. 
	 * @throws Exception if unauthorized to login or if the card is not supported
	 */
	public native final void InitToken(byte pinSO[], byte pinUser[]) throws Exception;

	/**
	 * Unlock the PKCS#11 token with the specified security officier password
	 * @param	pinSO Password of the security Officer
	 * @param	pinUser 
	 * @throws Exception	User cannot login
	 */
	public native final void Unlock(byte pinSO[], byte pinUser[]) throws Exception;

	/**
	 * Change the password of the PKCS#11 token
	 * @param	oldPassword Old password
	 * @param	newPassword new password to set
	 * @throws Exception	if the old password is wrong, or if <tt>newPassword</tt> does not match the password complexity
	 */
	public native final void ChangePassword(byte oldPassword[], byte newPassword[]) throws Exception;

	/**
	 * Store certicate in the token with the alias and the key identifier specified.
	 * @param 	tokenAlias Alias of the token
	 * @param 	tokenKeyIdentifier 
	 * @param	DERCertificate Certificate, in DER endoding. Will be stored in the token.
	 * @param	publicKeyModulus Modulus of the RSA public key embedded in the certificate
	 * @throws Exception	If unable to store the certificates
	 */
	public native final void StoreUserCertificate(String tokenAlias, int tokenKeyIdentifier,
			byte DERCertificate[], byte publicKeyModulus[]) throws Exception;

	/**
	 * Get the user's certificate (DER encoding) from the specified token alias and the key identifier. Returns NULL if alias was not found
	 * @param 	tokenAlias Alias of the token
	 * @param 	tokenKeyIdentifier 
	 * @throws Exception	If can't not get the certificate
	 */
	public native final byte[] GetUserCertificate(String tokenAlias, int tokenKeyIdentifier) throws Exception;
	
	/**
	 * Get the user's certificate (DER encoding) from the token.
	 * @throws Exception	If can't not get the certificate
	 */
	public native final byte[] GetUserCertificate() throws Exception;

	/**
	 * Generate a RSA key pair 
	 * @param tokenAlias Alias of the token
	 * @param tokenKeyIdentifier Key identifier to give to the keypair to generate.
	 * @param modulusBits Length of the RSA modulus. 
	 * @param publicExponent Exponent of the RSA modulus.
	 * @throws Exception if the key already exists or if a RSA key pair cannot be generate
	 */
	public native final void GenerateRSAKeyPair(String tokenAlias, int tokenKeyIdentifier,
			int modulusBits, int publicExponent) throws Exception;

	/**
	 * Sign a raw data with the specified RSA key.
	 * This method does not compute the hash
	 * @param 	tokenAlias Alias of the token
	 * @param 	tokenKeyIdentifier 
	 * @param	pDigest Buffer containing the raw data.
	 * @return	The result of the signature. 
	 * @throws Exception if the PKCS#11 token does not support RSA signature on raw data or if the signature fails.
	 */
	public native final byte[] SignWithRSA(String tokenAlias, int tokenKeyIdentifier, byte pDigest[]) throws Exception;

	/**
	 * Sign a raw data with the specified RSA key.
	 * This method does not compute the hash
	 * @param	pDigest Buffer containing the raw data.
	 * @return	The result of the signature. 
	 * @throws Exception if the PKCS#11 token does not support RSA signature on raw data or if the signature fails.
	 */
	public native final byte[] SignWithRSA(byte pDigest[]) throws Exception;
	
	/**
	 * Get the public key of the RSA key pair having the key identifier specified in the smart card with this alias.
	 *
	 * @param tokenAlias Alias of the token
	 * @param tokenKeyIdentifier 
	 * @return the modulus of the RSA public key.
	 * @throws Exception if an error occurs.
	 */
	public native final byte[] GetPublicKey(String tokenAlias,int tokenKeyIdentifier) throws Exception;
	
	/**
	 * Get the public key of the RSA key pair having the key identifier specified in the smart card with this alias.
	 *
	 * @param tokenAlias Alias of the token
	 * @param tokenKeyIdentifier 
	 * @return the exponent of the RSA public key.
	 * @throws Exception if an error occurs.
	 */
	public native final byte[] GetPublicExponent(String tokenAlias,int tokenKeyIdentifier) throws Exception;

	/**
	* Funtion which will wait for any event concerning a token
	* Note: this function will return ONLY in following cases:
	* -- error occured
	* -- the next token event happened (insertion/deletion)
	*    depending on the bWaitForeverOnTokenRemove parameter
	* Note: if the pkcs11LibraryName is "" or NULL, the Initiliaze function
	* must be called before this funtion
	*/
	public native final void WaitForEventCard(String pkcs11LibraryName, boolean bWaitForeverOnTokenRemove) throws Exception;


	/***********************************************************************
	 Main  used for testing
	/**********************************************************************/
    public static void main(String[] args) {
		
		// Created before the argument check, so the native library is loaded even when the call is
		// then rejected.
		JNIPkcs11Driver token = new JNIPkcs11Driver();
		
		// args[0] is the user PIN. Without it, nothing on the token is touched.
		if(args.length==0)
		{
			System.out.println("Invalid parameter.");
			return;
		}
		
		try
		{
			// The PKCS#11 module name is fixed here. Initialize throws if the module cannot be
			// found.
			token.Initialize("slbCk.dll");
			token.OpenSession();
			// getBytes uses the platform default charset, so a non-ASCII PIN may reach the token
			// as different bytes on different machines.
			token.Login(JNIPkcs11Driver.CKU_USER,args[0].getBytes());			
		}
		catch(Exception e)
		{
			// Only the message is printed. For errors from the native layer this may be a bare
			// numeric code, such as PKCS11_ERR_ANY_TOKEN.
			System.out.println("Error : "+e.getMessage());
		}
		finally
		{
			// Runs whether or not OpenSession succeeded, so CloseSession must cope with having no
			// open session. Any exception it throws is discarded, so the message printed above is
			// the one the user sees.
			try { token.CloseSession(); } catch (Exception ignored) { }
		}

	}

}
