/*
 * Command-line tool that runs one action on an LP7 signature file, chosen by the first argument.
 * main dispatches on args[0]; each action reads its options with getValue, which scans the whole
 * argument array, so option order after the action does not matter. The signing actions load two
 * PKCS#12 credentials through CertificateManager, a signer and a transaction one, and may build
 * timestamp parameters; then they create or load a document with LP7DocumentFactory, verify it,
 * change it and write getEncoded() to disk. doOpen walks the signature tree depth-first with the
 * stack and push inherited from LP7TreeWalker. Exceptions from every action propagate to main,
 * which reports them.
 */
package com.tordafen.lp7.command;

import com.tordafen.cert.CertificateManager;
import com.tordafen.lp7.cluster.LP7Crypto;
import com.tordafen.lp7.LP7AppellationSignature;
import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.LP7DocumentFactory;
import com.tordafen.lp7.LP7Signature;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7.LP7TimeStampAlgorithms;
import com.tordafen.lp7.LP7TimeStampProtocolParams;
import com.tordafen.lp7.LP7TimeStampToken;
import com.tordafen.lp7.cluster.LP7ContentFileInformation;
import com.tordafen.lp7.cluster.LP7SignerLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * This class is the LP7 command line interface. It allows the different
 * actions to create, etc LP7 signature file.
 */
public class LP7Command extends LP7TreeWalker
{
    /**
     * Command line parameter.
     */
public static final String PARAM_HELP = "-help";

    /**
     * Command line parameter.
     */
public static final String PARAM_VERSION = "-version";

    /**
     * Command line parameter.
     */
public static final String PARAM_SOURCEFILE = "-sourcefile";

    /**
     * Command line parameter.
     */
public static final String PARAM_DESTFILE = "-destfile";

    /**
     * Command line parameter.
     */
public static final String PARAM_SIGNATURE = "-signature";

    /**
     * Command line parameter.
     */
public static final String PARAM_TRANSACTION = "-transaction";

    /**
     * Command line parameter.
     */
public static final String PARAM_LOCATION = "-location";

    /**
     * Command line parameter.
     */
public static final String PARAM_CREATE = "-create";

    /**
     * Command line parameter.
     */
public static final String PARAM_SIGN = "-sign";

    /**
     * Command line parameter.
     */
public static final String PARAM_COUNTERSIGN = "-countersign";

    /**
     * Command line parameter.
     */
public static final String PARAM_TARGETSIGN = "-targetsign";

    /**
     * Command line parameter.
     */
public static final String PARAM_OPEN = "-open";

    /**
     * Command line parameter.
     */
public static final String PARAM_EXTRACTCONTENT = "-extractcontent";

    /**
     * Command line parameter.
     */
public static final String PARAM_PRINTSTACKTRACE = "-printstacktrace";

    /**
     * Command line parameter.
     */
    public static final String PARAM_TIMESTAMP = "-timestamp";

    /**
     * Constant value of the usage string.
     */
    public static final String OUT_USAGE = "Usage: lp7 [-action] [-param] [values...] ...\n" +
	    "    -help : print this help message\n" +
	    "    -version : print product version\n" +
	    "    -sourcefile <filename> : source file\n" +
	    "    -destfile <filename> : destination file\n" +
	    "    -signature <p12 filename> <passowrd> : pkcs12 signature file and password\n" +
	    "    -transaction <p12 filename> <passowrd> : pkcs12 transaction file ans password\n" +
	    "    -location <country,locality,postaladdress1;...;postaladdress6> : locality of the signer\n" +
	    "    -timestamp <tsa_host> <tcp_port>\n" +
	    "    -create : action to create a new LP7 file\n" +
	    "    -sign : action to sign an existing LP7 file\n" +
	    "    -countersign : action to countersign an existing countersign\n" +
	    "    -open : action to open an existing LP7 file\n" +
	    "    -extractcontent : extract the signed content\n" +
	    "    -printstacktrace : print the stack trace for exceptions\n";

    /**
     * Finds the first occurrence of param and returns the nbValue tokens after it, with no check
     * that they are not themselves flags. It returns null when param is absent and an empty array
     * when too few tokens follow, which the callers tell apart to choose between "must be used"
     * and "must contain". Example: args {"-open","-sourcefile","a.lp7"}, param -sourcefile,
     * nbValue 1 gives ii=1, 1+1>=3 is false, so it returns {"a.lp7"}. With nbValue 0 the bound
     * check can never fail, so a present flag yields an empty, non-null array.
     */
    private static String[] getValue(String[] args, String param, int nbValue)
    {
	int ii;
	int jj;
	String[] ret;

	for (ii = 0; ii < args.length; ii++) {
	    if (args[ii].equals(param)) {
		// All nbValue values must lie at indices ii+1 to ii+nbValue, so ii+nbValue must stay below
		// args.length.
		if (ii + nbValue >= args.length) {
		    return new String[0];
		}

		ret = new String[nbValue];
		for (jj = 0; jj < nbValue; jj++) {
		    ret[jj] = args[ii + 1 + jj];
                }
		return ret;
            }
        }
        return null;
    }

    /**
     * Splits a location on ';' into country, locality and up to six postal address lines. Example:
     * "FR;Paris;1 rue;75000" gives country "FR", locality "Paris" and postal lines {"1
     * rue","75000","","","",""}. With no ';' the whole string becomes the country and the locality
     * is "". Text after a seventh separator is dropped because the loop stops after six fields.
     */
    private static LP7SignerLocation getLocation(String location)
    {
	int begin;
	int end;
	String country = null;
	String locality = null;
	String[] postalAddress;
	// Single-entry postal address, used when the input has fewer than three fields.
	String[] emptyString = {""};

	begin = location.indexOf(";");
	if (begin == -1) {
	    return new LP7SignerLocation(location, "", emptyString);
        }
	country = location.substring(0, begin);

	// Searching from begin + 1 skips the separator that ends the country.
	end = location.indexOf(";", begin + 1);
	if (end == -1) {
	    return new LP7SignerLocation(country,
					 location.substring(begin + 1),
					 emptyString);
        }
	locality = location.substring(begin + 1, end);

	// The address fields start just after the separator that ends the locality. For the default
	// "unknow;unknow;" begin equals the string length, so the first field is "" and every postal
	// line stays empty.
	begin = end + 1;
	// Six slots preset to "", so lines not given stay empty rather than null.
	postalAddress = new String[] {"", "", "", "", "", ""};
	// Stops once the last field has been taken (end is -1) or six lines are filled.
	for (int ii = 0; end != -1 && ii < 6; ii++)
	{
	    end = location.indexOf(";", begin);
	    if (end == -1) {
		postalAddress[ii] = location.substring(begin);
            } else {
		postalAddress[ii] = location.substring(begin, end);
		begin = end + 1;
            }
        }

	return new LP7SignerLocation(country, locality, postalAddress);
    }

    /**
     * Follows a path of 1-based child positions down from root to pick the signature to
     * countersign. Example: path {"2","1"} takes the root's second child, then that node's first
     * child. A position beyond the child count returns null. A non-numeric entry, including the
     * {""} that splitting an empty string yields, makes parseInt throw; the exception is printed
     * and null is returned.
     */
    private static LP7SignatureTreeNode
    getSignature2BSigned(final LP7SignatureTreeNode root,
			 final String[] path)
    {
	LP7SignatureTreeNode currentNode = root;
	int index;

	try {
	    for (int ii = 0; ii < path.length; ii++)
	    {
		// Converts the user's 1-based position to the 0-based index that getChildAt takes.
		index = Integer.parseInt(path[ii]) - 1;
		if (currentNode.getChildCount() <= index) {
		    return null;
                }
		currentNode = currentNode.getChildAt(index);
            }
        }
	catch (Exception e) {
	    System.out.println(e);
	    return null;
        }

	return currentNode;
    }

    /**
     * Builds a new LP7 document from a raw content file. -sourcefile, -signature and -transaction
     * are required. -destfile, -location and -timestamp are optional.
     */
    private static void doCreate(String[] args) throws Exception
    {
	String[] sourcefile = getValue(args, PARAM_SOURCEFILE, 1);
	String[] destfile = getValue(args, PARAM_DESTFILE, 1);
	String[] signature = getValue(args, PARAM_SIGNATURE, 2);
	String[] transaction = getValue(args, PARAM_TRANSACTION, 2);
	String[] location = getValue(args, PARAM_LOCATION, 1);
	String[] timestamp = getValue(args, PARAM_TIMESTAMP, 2);

	CertificateManager appellationSignature;
	CertificateManager transactionSignature;
	LP7TimeStampProtocolParams tspParams;
	File file;

	byte[] content;

	// null means the flag is absent. A non-null array of the wrong length means the flag was given
	// as the last token without its values.
	if (sourcefile == null) {
	    System.out.println(PARAM_SOURCEFILE + " must be used");
	    return;
	}
	else if (sourcefile.length != 1) {
	    System.out.println(PARAM_SOURCEFILE + " must contain a filename");
	    return;
	}

	if (signature == null) {
	    System.out.println(PARAM_SIGNATURE + " must be used");
	    return;
	}
	else if (signature.length != 2) {
	    System.out.println(PARAM_SIGNATURE + " must contain the p12 signature file and its password");
	    return;
	}

	if (transaction == null) {
	    System.out.println(PARAM_TRANSACTION + " must be used");
	    return;
	}
	else if (transaction.length != 2) {
	    System.out.println("-transacxtion must contain the p12 transaction file and its password");
	    return;
	}

	// Default output name appends the document extension to the source name, e.g. "report.pdf"
	// becomes "report.pdf." + DEFAULT_EXTENSION. It also covers "-destfile" given as the last
	// token.
	if (destfile == null || destfile.length == 0) {
	    destfile = new String[1];
	    destfile[0] = sourcefile[0] + "." + LP7Document.DEFAULT_EXTENSION;
        }
	if (location == null || location.length == 0) {
	    location = new String[1];
	    // getLocation turns this default into country and locality "unknow" with six empty postal
	    // lines.
	    location[0] = "unknow;unknow;";
        }

	appellationSignature = new CertificateManager();
	// The failure is reported with which credential failed, then rethrown so main still prints the
	// exception and nothing is written.
	try {
	    appellationSignature
		.loadFromPkcs12File(signature[0], signature[1].toCharArray());
        }
	catch (Exception e) {
	    System.out.println("Can't load appellation certificate !");
	    throw e;
        }

	transactionSignature = new CertificateManager();
	try {
	    transactionSignature
		.loadFromPkcs12File(transaction[0],
				    transaction[1].toCharArray());
        }
	catch (Exception e) {
	    System.out.println("Can't load transaction certificate !");
	    throw e;
        }

	LP7SignerLocation signerLocation = getLocation(location[0]);

	// A timestamp is requested only when both values follow -timestamp; otherwise null is passed
	// and the document gets none.
	if (timestamp == null || timestamp.length != 2) {
	    tspParams = null;
        }
	else {
	    // "https" is tested before "http" because an https URL also starts with "http". Both URL
	    // modes use fixed ports 443 and 80 and ignore the second value. Only TCP mode reads it,
	    // and a non-numeric port throws NumberFormatException, which reaches main. The https mode
	    // names "truststore.jks", resolved against the working directory.
	    if (timestamp[0].startsWith("https")) {
		tspParams = new LP7TimeStampProtocolParams(timestamp[0], 443,
							   LP7TimeStampAlgorithms.SHA1,
							   "truststore.jks",
							   null, null,
							   null, null);
            } else if (timestamp[0].startsWith("http")) {
		tspParams = new LP7TimeStampProtocolParams(LP7TimeStampProtocolParams.HTTP_MODE,
							   timestamp[0], 80,
							   LP7TimeStampAlgorithms.SHA1);
            } else {
		tspParams = new LP7TimeStampProtocolParams(LP7TimeStampProtocolParams.TCP_MODE,
							   timestamp[0],
							   Integer.parseInt(timestamp[1]),
							   LP7TimeStampAlgorithms.SHA1);
            }
        }

	// Reads the whole source file into a buffer sized from its length.
	file = new File(sourcefile[0]); 
	FileInputStream fileInputStream = 
	    new FileInputStream(file);
	content = new byte[(int) file.length()]; 
	fileInputStream.read(content);
	fileInputStream.close();
    
	// Each step is timed with wall-clock milliseconds and reported on success.
	long start = System.currentTimeMillis();
	// The appellation credential signs with SHA-256 and the transaction credential with RIPE256.
	// The content file information has every field null, and tspParams may be null.
	LP7Document lp7Document =
	    LP7DocumentFactory
	    .createInstance(content,
			    appellationSignature.getPrivateKey(),
			    appellationSignature.getAllCertificates(),
			    new String[]{LP7Crypto.DIGEST_SHA256},
			    transactionSignature.getPrivateKey(),
			    transactionSignature.getAllCertificates(),
			    new String[]{LP7Crypto.DIGEST_RIPE256},
			    signerLocation,
			    new LP7ContentFileInformation(null, null,
							  null, null),
			    tspParams);
	long elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Create action sucessfully in " + elapsed + " ms.");
    
	start = System.currentTimeMillis();
	// FileOutputStream replaces any existing file at the destination.
	file = new File(destfile[0]);
	FileOutputStream fileOutputStream =
	    new FileOutputStream(file);
	fileOutputStream.write(lp7Document.getEncoded());
	fileOutputStream.flush();
	fileOutputStream.close();
	elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Save action sucessfully in " + elapsed + " ms.");
    }

    /**
     * Adds an original signature to an existing LP7 file. It takes the same options as doCreate,
     * but the source must already be an encoded LP7 document. With the default destination the
     * result goes to a new file next to the source, not over it.
     */
    private static void doSign(String[] args) throws Exception
    {
	String[] sourcefile = getValue(args, PARAM_SOURCEFILE, 1);
	String[] destfile = getValue(args, PARAM_DESTFILE, 1);
	String[] signature = getValue(args, PARAM_SIGNATURE, 2);
	String[] transaction = getValue(args, PARAM_TRANSACTION, 2);
	String[] location = getValue(args, PARAM_LOCATION, 1);
	String[] timestamp = getValue(args, PARAM_TIMESTAMP, 2);

	CertificateManager originalSignature;
	CertificateManager transactionSignature;
	LP7TimeStampProtocolParams tspParams;
	File file;

	byte[] content;

	if (sourcefile == null) {
	    System.out.println(PARAM_SOURCEFILE + " must be used");
	    return;
	}
	else if (sourcefile.length != 1) {
	    System.out.println(PARAM_SOURCEFILE + " must contain a filename");
	    return;
	}

	if (signature == null) {
	    System.out.println(PARAM_SIGNATURE + " must be used");
	    return;
	}
	else if (signature.length != 2) {
	    System.out.println(PARAM_SIGNATURE + " must contain the p12 signature file and its password");
	    return;
	}

	if (transaction == null) {
	    System.out.println(PARAM_TRANSACTION + " must be used");
	    return;
	}
	else if (transaction.length != 2) {
	    System.out.println("-transacxtion must contain the p12 transaction file and its password");
	    return;
	}

	if (destfile == null || destfile.length == 0) {
	    destfile = new String[1];
	    destfile[0] = sourcefile[0] + "." + LP7Document.DEFAULT_EXTENSION;
        }
	if (location == null || location.length == 0) {
	    location = new String[1];
	    location[0] = "unknow;unknow;";
        }

	originalSignature = new CertificateManager();
	try {
	    originalSignature
		.loadFromPkcs12File(signature[0], signature[1].toCharArray());
        }
	catch (Exception e) {
	    System.out.println("Can't load signer certificate !");
	    throw e;
        }

	transactionSignature = new CertificateManager();
	try {
	    transactionSignature
		.loadFromPkcs12File(transaction[0],
				    transaction[1].toCharArray());
        }
	catch (Exception e) {
	    System.out.println("Can't load transaction certificate !");
	    throw e;
        }

	LP7SignerLocation signerLocation = getLocation(location[0]);

	if (timestamp == null || timestamp.length != 2) {
	    tspParams = null;
        }
	else {
	    if (timestamp[0].startsWith("https")) {
		tspParams = new LP7TimeStampProtocolParams(timestamp[0], 443,
							   LP7TimeStampAlgorithms.SHA1,
							   "truststore.jks",
							   null, null,
							   null, null);
            } else if (timestamp[0].startsWith("http")) {
		tspParams = new LP7TimeStampProtocolParams(LP7TimeStampProtocolParams.HTTP_MODE,
							   timestamp[0], 80,
							   LP7TimeStampAlgorithms.SHA1);
            } else {
		tspParams = new LP7TimeStampProtocolParams(LP7TimeStampProtocolParams.TCP_MODE,
							   timestamp[0],
							   Integer.parseInt(timestamp[1]),
							   LP7TimeStampAlgorithms.SHA1);
            }
        }

	file = new File(sourcefile[0]); 
	FileInputStream fileInputStream = 
	    new FileInputStream(file);
	content = new byte[(int) file.length()]; 
	fileInputStream.read(content);
	fileInputStream.close();
    
	long start = System.currentTimeMillis();
	LP7Document lp7Document =
	    LP7DocumentFactory.getInstance(content);
	long elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Load action sucessfully in " + elapsed + " ms.");
    
	start = System.currentTimeMillis();
	// Verification runs before the document is changed. An exception from verify stops the action
	// before anything is signed or saved.
	lp7Document.verify();
	elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Verify action sucessfully in " + elapsed + " ms.");

	start = System.currentTimeMillis();
	// Both the signer and the transaction digests are SHA-256 here. The null fills the position
	// that doCreate uses for content file information.
	lp7Document.addOriginalSignature(originalSignature.getPrivateKey(),
					 originalSignature
					 .getAllCertificates(),
					 new String[]{LP7Crypto.DIGEST_SHA256},
					 transactionSignature.getPrivateKey(),
					 transactionSignature
					 .getAllCertificates(),
					 new String[]{LP7Crypto.DIGEST_SHA256},
					 signerLocation,
					 null,
					 tspParams);
	elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Sign action sucessfully in " + elapsed + " ms.");
    
	start = System.currentTimeMillis();
	file = new File(destfile[0]);
	FileOutputStream fileOutputStream =
	    new FileOutputStream(file);
	fileOutputStream.write(lp7Document.getEncoded());
	fileOutputStream.flush();
	fileOutputStream.close();
	elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Save action sucessfully in " + elapsed + " ms.");
    }

    /**
     * Adds a countersignature to one existing signature in an LP7 file, chosen with -targetsign.
     * The signer digest is SHA-512 and the transaction digest SHA-256.
     */
    private static void doCounterSign(String[] args) throws Exception
    {
	String[] sourcefile = getValue(args, PARAM_SOURCEFILE, 1);
	String[] destfile = getValue(args, PARAM_DESTFILE, 1);
	String[] signature = getValue(args, PARAM_SIGNATURE, 2);
	String[] transaction = getValue(args, PARAM_TRANSACTION, 2);
	String[] location = getValue(args, PARAM_LOCATION, 1);
	String[] targetsign = getValue(args, PARAM_TARGETSIGN, 1);
	String[] timestamp = getValue(args, PARAM_TIMESTAMP, 2);

	CertificateManager originalSignature;
	CertificateManager transactionSignature;
	LP7TimeStampProtocolParams tspParams;
	LP7SignatureTreeNode signature2BSigned;
	File file;

	byte[] content;

	if (sourcefile == null) {
	    System.out.println(PARAM_SOURCEFILE + " must be used");
	    return;
	}
	else if (sourcefile.length != 1) {
	    System.out.println(PARAM_SOURCEFILE + " must contain a filename");
	    return;
	}

	if (targetsign == null) {
	    System.out.println(PARAM_TARGETSIGN + " must be used");
	    return;
	}
	else if (targetsign.length != 1) {
	    System.out.println(PARAM_TARGETSIGN + " must contain a filename");
	    return;
	}

	if (signature == null) {
	    System.out.println(PARAM_SIGNATURE + " must be used");
	    return;
	}
	else if (signature.length != 2) {
	    System.out.println(PARAM_SIGNATURE + " must contain the p12 signature file and its password");
	    return;
	}

	if (transaction == null) {
	    System.out.println(PARAM_TRANSACTION + " must be used");
	    return;
	}
	else if (transaction.length != 2) {
	    System.out.println("-transacxtion must contain the p12 transaction file and its password");
	    return;
	}

	if (destfile == null || destfile.length == 0) {
	    destfile = new String[1];
	    destfile[0] = sourcefile[0] + "." + LP7Document.DEFAULT_EXTENSION;
        }
	if (location == null || location.length == 0) {
	    location = new String[1];
	    location[0] = "unknow;unknow;";
        }

	originalSignature = new CertificateManager();
	try {
	    originalSignature
		.loadFromPkcs12File(signature[0], signature[1].toCharArray());
        }
	catch (Exception e) {
	    System.out.println("Can't load signer certificate !");
	    throw e;
        }

	transactionSignature = new CertificateManager();
	try {
	    transactionSignature
		.loadFromPkcs12File(transaction[0],
				    transaction[1].toCharArray());
        }
	catch (Exception e) {
	    System.out.println("Can't load transaction certificate !");
	    throw e;
        }

	LP7SignerLocation signerLocation = getLocation(location[0]);

	if (timestamp == null || timestamp.length != 2) {
	    tspParams = null;
        }
	else {
	    if (timestamp[0].startsWith("https")) {
		tspParams = new LP7TimeStampProtocolParams(timestamp[0], 443,
							   LP7TimeStampAlgorithms.SHA1,
							   "truststore.jks",
							   null, null,
							   null, null);
            } else if (timestamp[0].startsWith("http")) {
		tspParams = new LP7TimeStampProtocolParams(LP7TimeStampProtocolParams.HTTP_MODE,
							   timestamp[0], 80,
							   LP7TimeStampAlgorithms.SHA1);
            } else {
		tspParams = new LP7TimeStampProtocolParams(LP7TimeStampProtocolParams.TCP_MODE,
							   timestamp[0],
							   Integer.parseInt(timestamp[1]),
							   LP7TimeStampAlgorithms.SHA1);
            }
        }

	file = new File(sourcefile[0]); 
	FileInputStream fileInputStream = 
	    new FileInputStream(file);
	content = new byte[(int) file.length()]; 
	fileInputStream.read(content);
	fileInputStream.close();
    
	long start = System.currentTimeMillis();
	LP7Document lp7Document =
	    LP7DocumentFactory.getInstance(content);
	long elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Load action sucessfully in " + elapsed + " ms.");
    
	start = System.currentTimeMillis();
	lp7Document.verify();
	elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Verify action sucessfully in " + elapsed + " ms.");

	// The target is a comma-separated list of 1-based positions. "1,2" selects the root's first
	// child and then that child's second child.
	String[] targetSignPath = targetsign[0].split(",");
	signature2BSigned =
	    getSignature2BSigned(lp7Document.getRootSignature(), targetSignPath);
	// An unresolvable path ends the action before any change, so no output file is written.
	if (signature2BSigned == null) {
	    System.out.println("Signature to be countersigned doesn't exist.");
	    return;
        }

	start = System.currentTimeMillis();
	lp7Document
	    .addCounterSignature(originalSignature.getPrivateKey(),
				 originalSignature
				 .getAllCertificates(),
				 new String[]{LP7Crypto.DIGEST_SHA512},
				 transactionSignature.getPrivateKey(),
				 transactionSignature
				 .getAllCertificates(),
				 new String[]{LP7Crypto.DIGEST_SHA256},
				 signerLocation,
				 signature2BSigned,
				 null,
				 tspParams);
	elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Countersign action sucessfully in " + elapsed + " ms.");
    
	start = System.currentTimeMillis();
	file = new File(destfile[0]);
	FileOutputStream fileOutputStream =
	    new FileOutputStream(file);
	fileOutputStream.write(lp7Document.getEncoded());
	fileOutputStream.flush();
	fileOutputStream.close();
	elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Save action sucessfully in " + elapsed + " ms.");
    }

    /**
     * Loads and verifies an LP7 file and renders its signature tree as text. The text goes to
     * -destfile when exactly one name is given, and to the console otherwise.
     */
    private static void doOpen(String[] args) throws Exception
    {
	String[] sourcefile = getValue(args, PARAM_SOURCEFILE, 1);
	String[] destfile = getValue(args, PARAM_DESTFILE, 1);

	LP7TimeStampToken timeStampToken;
	LP7Signature lp7Signature;
	File file;

	int ii = 0;

	byte[] content;

	if (sourcefile == null) {
	    System.out.println(PARAM_SOURCEFILE + " must be used");
	    return;
	}
	else if (sourcefile.length != 1) {
	    System.out.println(PARAM_SOURCEFILE + " must contain a filename");
	    return;
	}

	file = new File(sourcefile[0]); 
	FileInputStream fileInputStream = 
	    new FileInputStream(file);
	content = new byte[(int) file.length()]; 
	fileInputStream.read(content);
	fileInputStream.close();
    
	long start = System.currentTimeMillis();
	LP7Document lp7Document =
	    LP7DocumentFactory.getInstance(content);
	long elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Load action sucessfully in " + elapsed + " ms.");
    
	start = System.currentTimeMillis();
	lp7Document.verify();
	elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Verify action sucessfully in " + elapsed + " ms.");

	LP7SignatureTreeNode root = lp7Document.getRootSignature();

	// The cast expects the root to hold an appellation signature. Any other type raises
	// ClassCastException, which main reports.
	LP7AppellationSignature lp7AppellationSignature =
	    (LP7AppellationSignature) root.getSignature();

	// display the signature tree
	String displaySignatureTree = new String();
	displaySignatureTree += "--------------------\n";
	displaySignatureTree +=
	    " Version : " +
	    lp7AppellationSignature.getSignatureVersion() +
	    "\n";
	displaySignatureTree +=
	    " Index : " +
	    lp7AppellationSignature.getSignatureIndex() +
	    "\n";
	displaySignatureTree +=
	    " Original number : " +
	    lp7AppellationSignature.getOriginalNumberHex() +
	    "\n";
	String indent = "";

	// Splitting with limit -1 keeps trailing empty parts. The parts are then rejoined with single
	// spaces, so "CN=A, O=B" prints as " CN=A  O=B".
	String[] subjectDN = lp7AppellationSignature
	    .getCertificate().getSubjectDN().getName()
	    .split(",", -1);
	displaySignatureTree += " Created by";
	for (ii = 0; ii < subjectDN.length; ii ++) {
	    displaySignatureTree += " " + subjectDN[ii];
        }
	displaySignatureTree += "\n";
	displaySignatureTree +=
	    " SigningTime : " +
	    lp7AppellationSignature.getSigningTime() +
	    "\n";
	displaySignatureTree += "--------------------\n";

	// The timestamp section appears only when the signature carries a token.
	timeStampToken = lp7AppellationSignature.getTimeStampToken();
	if (timeStampToken != null) {
	    subjectDN = timeStampToken
		.getCertificate().getSubjectDN().getName()
		.split(",", -1);
	    displaySignatureTree += " Timestamped by";
	    for (ii = 0; ii < subjectDN.length; ii ++) {
		displaySignatureTree += " " + subjectDN[ii];
            }
	    displaySignatureTree += "\n";
	    displaySignatureTree += 
		" Time : " + timeStampToken.getGenTime() + "\n";
	    displaySignatureTree += "--------------------\n";
        }

	subjectDN = lp7AppellationSignature
	    .getTransactionToken().getCertificate().getSubjectDN().getName()
	    .split(",", -1);
	displaySignatureTree += " Transaction sign by";
	for (ii = 0; ii < subjectDN.length; ii ++) {
	    displaySignatureTree += " " + subjectDN[ii];
        }
	displaySignatureTree += "\n";
	displaySignatureTree += "--------------------\n";

	displaySignatureTree += "\n";

	LP7SignatureTreeNode signatureTreeNode;
	LP7TreeWalker.Frame frame;

	// Pre-order depth-first walk: each frame holds a node and the indent pushed with it. The loop
	// peeks the top frame, pops it once its children are exhausted, otherwise prints the next
	// child and pushes that child. A child's subtree is therefore printed before its next sibling.
	push(root, indent);
	while (! stack.isEmpty())
	{
	    frame = (LP7TreeWalker.Frame) stack.peek();

	    if (! frame.hasNextChild())
	    {
		stack.pop();
		continue;
            }

	    signatureTreeNode = (LP7SignatureTreeNode) frame.nextChild();
	    lp7Signature = signatureTreeNode.getSignature();

	    // Each level adds four spaces to the parent's indent: root children get 4, their children
	    // 8, and so on.
	    indent = frame.getObject() + "    ";

	    displaySignatureTree += indent + "--------------------\n";

	    displaySignatureTree +=
		indent + " Version : " +
		lp7Signature.getSignatureVersion() +
		"\n";
	    displaySignatureTree +=
		indent + " Index : " +
		lp7Signature.getSignatureIndex() +
		"\n";

	    subjectDN = lp7Signature
		.getCertificate().getSubjectDN().getName()
		.split(",", -1);
	    // A stack size of 1 means only the root frame is on the stack, so the node is a direct
	    // child of the root and is shown as "Signed by". Deeper nodes are countersignatures.
	    if (stack.size() == 1) {
		displaySignatureTree += indent + " Signed by";
            }
	    else {
		displaySignatureTree += indent + " Countersigned by";
            }
	    for (ii = 0; ii < subjectDN.length; ii ++) {
		displaySignatureTree += " " + subjectDN[ii];
            }
	    displaySignatureTree += "\n";
	    displaySignatureTree +=
		indent + " SigningTime : " +
		lp7Signature.getSigningTime() +
		"\n";
	    displaySignatureTree += indent + "--------------------\n";

	    timeStampToken = lp7Signature.getTimeStampToken();
	    if (timeStampToken != null) {
		subjectDN = timeStampToken
		    .getCertificate().getSubjectDN().getName()
		    .split(",", -1);
		displaySignatureTree += indent + " Timestamp by";
		for (ii = 0; ii < subjectDN.length; ii ++) {
		    displaySignatureTree += " " + subjectDN[ii];
                }
		displaySignatureTree += "\n";
		displaySignatureTree += indent +
		    " Time : " + timeStampToken.getGenTime() + "\n";
		displaySignatureTree += indent + "--------------------\n";
            }

	    subjectDN = lp7Signature
		.getTransactionToken().getCertificate().getSubjectDN().getName()
		.split(",", -1);
	    displaySignatureTree += indent + " Transaction sign by";
	    for (ii = 0; ii < subjectDN.length; ii ++) {
		displaySignatureTree += " " + subjectDN[ii];
            }
	    displaySignatureTree += "\n";
	    displaySignatureTree += indent + "--------------------\n";

	    displaySignatureTree += "\n";
        
	    // Pushed after printing so the node's own children follow it directly.
	    push(signatureTreeNode, indent);
        }

	if (destfile == null || destfile.length != 1) {
	    System.out.println(displaySignatureTree);
        }
	else {
	    file = new File(destfile[0]);
	    FileOutputStream fileOutputStream = 
		new FileOutputStream(file);
	    // getBytes() encodes with the platform default charset.
	    fileOutputStream.write(displaySignatureTree.getBytes());
	    fileOutputStream.flush();
	    fileOutputStream.close();
	    System.out.println("[LP7Server]: SignatureTree write sucessfully in " + destfile[0] + ".");
        }
    }
    
    /**
     * Writes the signed content of a verified LP7 file to -destfile. Unlike the other actions, the
     * destination has no default and is required.
     */
    private static void doExtractContent(String[] args) throws Exception
    {
	String[] sourcefile = getValue(args, PARAM_SOURCEFILE, 1);
	String[] destfile = getValue(args, PARAM_DESTFILE, 1);

	File file;

	byte[] content;

	if (sourcefile == null) {
	    System.out.println(PARAM_SOURCEFILE + " must be used");
	    return;
	}
	else if (sourcefile.length != 1) {
	    System.out.println(PARAM_SOURCEFILE + " must contain a filename");
	    return;
	}

	if (destfile == null) {
	    System.out.println(PARAM_DESTFILE + " must be used");
	    return;
	}
	else if (destfile.length != 1) {
	    System.out.println(PARAM_DESTFILE + " must contain a filename");
	    return;
	}

	file = new File(sourcefile[0]); 
	FileInputStream fileInputStream = 
	    new FileInputStream(file);
	content = new byte[(int) file.length()]; 
	fileInputStream.read(content);
	fileInputStream.close();
    
	long start = System.currentTimeMillis();
	LP7Document lp7Document =
	    LP7DocumentFactory.getInstance(content);
	long elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Load action sucessfully in " + elapsed + " ms.");
    
	start = System.currentTimeMillis();
	lp7Document.verify();
	elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Verify action sucessfully in " + elapsed + " ms.");

	start = System.currentTimeMillis();
	// Reached only after verify returned, so content is extracted only from a document that passed
	// verification.
	byte[] signedContent = lp7Document.getSignedContent();
	elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Get signed content action sucessfully in " + elapsed + " ms.");

	start = System.currentTimeMillis();
	file = new File(destfile[0]);
	FileOutputStream fileOutputStream =
	    new FileOutputStream(file);
	fileOutputStream.write(signedContent);
	fileOutputStream.flush();
	fileOutputStream.close();
	elapsed = System.currentTimeMillis() - start;
	System.out.println("[LP7Server]: Save signed content action sucessfully in " + elapsed + " ms.");
    }

    /**
     * This is the main function for the LP7 command line interface.
     *
     * @param args     arguments for the command line interface.
     */
    public static void main(String[] args)
    {
	// Only args[0] selects the action; the remaining flags may appear in any order.
	String action = null;
    
	try {
	    if (args.length == 0) {
		System.out.println(OUT_USAGE);
		return;
            }

	    action = args[0];
    
	    if (action.equals(PARAM_CREATE)) {
		doCreate(args);
	    } else if (action.equals(PARAM_SIGN)) {
		doSign(args);
	    } else if (action.equals(PARAM_COUNTERSIGN)) {
		doCounterSign(args);
	    } else if (action.equals(PARAM_OPEN)) {
		doOpen(args);
	    } else if (action.equals(PARAM_EXTRACTCONTENT)) {
		doExtractContent(args);
	    } else if (action.equals(PARAM_HELP)) {
		System.out.println(OUT_USAGE);
	    } else if (action.equals(PARAM_VERSION)) {
		System.out.println("LP7 v1.0 beta");
	    }
	    else {
		System.out.println("Unrecognized action: " + action);
		System.out.println("Use " + PARAM_HELP + " for print the help");
            }
        }
	catch (Exception e) {
	    // check for -printstacktrace param
	    if (getValue(args, PARAM_PRINTSTACKTRACE, 0) == null) {
		System.out.println(e);
            }
	    else {
		e.printStackTrace();
            }
        }
    }
}
