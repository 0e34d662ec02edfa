package com.tordafen.pkcs11;

/**
 * This class send a signal each time a smart card is plugged in or un-plugged in the computer.
 */
public abstract class JNIPkcs11EventController {
	private Thread thread;
	private volatile boolean isRunning;
	private volatile boolean tokenIsConnected;
	
    /**
	 * Constructor 
	 * @param token		This class need a @see com.tordafen.pkcs11.JNIPkcs11Driver.
	 * @param pkcs11LibraryName	Name of the PKCS#11 library to watch.
	 */
    public JNIPkcs11EventController(final JNIPkcs11Driver token, final String pkcs11LibraryName) {    	
    	
    	// The thread is only built here, and start() runs it. A Thread can be started once, so
    	// calling start() again after stop() throws IllegalThreadStateException.
    	thread = new Thread(new Runnable() {
			public void run() {
				 // Checked only between iterations, so stop() takes effect after the current
				 // native wait returns.
				 while(isRunning){
				      try {
				    	token.Initialize(pkcs11LibraryName);
				    	tokenIsConnected = true;
				    	actionTokenConnect();
				      	token.WaitForEventCard(pkcs11LibraryName, true);
				      	tokenIsConnected = false;
				      	actionTokenDisconnect();
				      	
				      } catch (Exception e) {
				    	  
				    	// The message must be a decimal integer. Otherwise NumberFormatException
				    	// escapes run() and the thread ends.
				    	if(Integer.parseInt(e.getMessage()) == JNIPkcs11Driver.PKCS11_ERR_ANY_TOKEN){
				    	  tokenIsConnected = false;
				    	  actionTokenDisconnect();
						  try {
							  // No token is present, so wait for an insertion; the loop then calls
							  // Initialize again.
							  token.WaitForEventCard(pkcs11LibraryName, true);
						  } catch (Exception e2) {
							  isRunning = false;
						  }
				    	} else {
				    		isRunning = false;
				    	}
				      }
				 }
			}
		});	
	}
    
    /**
     * Actions to call when a token is connected.
     * This function must be implemented when the object is created, and will be called each time a smart card is plugged in. 
     */
    public abstract void actionTokenConnect();
    
    /**
     * Actions to call when a token is disconnected.
     * This function must be implemented when the object is created, and will be called each time a smart card is un-plugged in. 
     */
    public abstract void actionTokenDisconnect();

    /**
     * Start the event controller. 
     */
    public void start() {
    	// Set before the thread starts so that the loop's first check sees true.
    	isRunning = true;
    	thread.start();
    }
    
    /**
     * Stop the event controller.
     */
    public void stop() {
	    isRunning = false;
    }
    
    /**
     * Informs if a PKCS#11 token is connected to the computer
     * @return	true is a token is connected : false otherwise.
     */
    public boolean tokenIsConnected() {
    	return tokenIsConnected;
    }
    
    /**
     * Is the controller running ?
     * @return	true is running : false otherwise.
     */
    public boolean isRunning() {
    	return isRunning;
    }
}
