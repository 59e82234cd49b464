/*
 * Builds a binary request from locally stored diary, plan and profile data, or from a table of
 * account parameters, appends a digest to it, POSTs it to one of two server servlets and turns the
 * digest-checked reply into updates of the local stores plus a status message. run calls
 * performSync, which picks buildDataRequest or buildAccountRequest by useDataServlet and then
 * calls appendChecksum, postRequest, readResponse, splitDigest, digestMatches and parseItems;
 * parseItems hands each reply item to handleDownload and its read methods. The cancelled flag, set
 * by cancel, is checked between steps, and once it is set no result is reported. The builders read
 * arrays from localStore or dataStore right after a call on credentials. requestedIds is filled by
 * buildItemSection and read by buildNamedSection, so in buildDataRequest each item section is
 * built before its named section.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Image;

/**
 * Handles communication with the V-Circles server. Reading and writing of the
 * data using the HTTP Post method are done through this class.
 * The request stops when the user cancels the connection.
 */
 

public final class DataSyncTask implements Runnable {
                                  
	/**
	 * Supplies the server base URL attribute and the version string written at the head of every
	 * request.
	 */
	private AppController app; 
	/**
	 * Receives the final message through onConnectResult, at most once per run and never after a
	 * cancel.
	 */
	private VCircleController resultHandler; 
	/**
	 * Called before each builder reads its arrays, and used to store plans, limits and log items
	 * read from the reply; getCredentials supplies the account strings.
	 */
	private AccountStore credentials;
	/**
	 * Receives member, message, circle and photo data from the reply, and supplies profile fields
	 * and reading rows to the builders.
	 */
	private UserProfile dataStore; 
	/**
	 * Holds the arrays the builders read after each credentials call, such as diary dates, entry
	 * amounts and item parts.
	 */
	private FoodDatabase localStore; 
	private ProgressReporter statusSink; 
	/**
	 * Option passed to buildDataRequest: 0 builds the diary, plan and profile sections, 2 builds
	 * the quantity and marked sections, and any other value sends no sections.
	 */
	private byte requestType; 
	/**
	 * Written as a byte count followed by each string in every data request header.
	 */
	private static final String[] appIdentifiers = { "M&W_calcnuts" };
	/**
	 * Written after appIdentifiers in the same counted form; with one empty string the count sent
	 * is 1.
	 */
	private static final String[] extraTags = { "" }; 

	/**
	 * Short keys gathered while item sections are built; buildNamedSection sends only those names
	 * whose id is a key here.
	 */
	private Hashtable requestedIds; 
	/**
	 * Set only by cancel and read between the steps of performSync and the builders; once true no
	 * result is reported.
	 */
	private boolean cancelled = false; 
	/**
	 * Picks both the servlet path and the request builder; the first constructor leaves it true,
	 * the second sets it false.
	 */
	public boolean useDataServlet = true;  
	/**
	 * Command byte for account requests; parseItems also uses it to decide whether reply items are
	 * unpacked.
	 */
	public byte requestCode; 
	/**
	 * Named arguments for buildAccountRequest; the keys read depend on requestCode, and every
	 * request reads username and password.
	 */
	public Hashtable requestParams; 
	/**
	 * Set from the flag in the reply header by parseItems; public so callers can check it after
	 * run returns.
	 */
	public boolean hasData = false; 
                    
	/**
	 * 
	 * @param app: The application.
	 * @param resultHandler: Receives the result message once the request is done.
	 * @param credentials: Stores the user account information.
	 * @param dataStore: Stores data associated with the current nutrition plan or user.
	 * @param localStore: Stores information from the local food database.
	 * @param statusSink: Reports the current status of the connection.
	 * @param requestType: The scope of the request.
	 */
	public DataSyncTask(AppController app, VCircleController resultHandler, 
		          AccountStore credentials, UserProfile dataStore, 
			      FoodDatabase localStore, ProgressReporter statusSink, 
			      byte requestType) {

		this.app = app; 
		this.resultHandler = resultHandler;
		this.credentials = credentials; 
		this.dataStore = dataStore;
		this.localStore = localStore; 
		this.statusSink = statusSink; 
		this.cancelled = false; 
		this.requestType = requestType; 
	}

	/**
	 * Sets up an account request: useDataServlet becomes false, so performSync uses
	 * buildAccountRequest and the account servlet; this constructor sets no credentials,
	 * localStore or requestType.
	 */
	public DataSyncTask(AppController app, VCircleController resultHandler,
						ProgressReporter statusSink, UserProfile dataStore,
						Hashtable requestParams, byte requestCode) {

		this.app = app; 
		this.resultHandler = resultHandler;
		this.statusSink = statusSink; 
		this.cancelled = false; 
		this.useDataServlet = false; 
		this.dataStore = dataStore; 
		this.requestParams = requestParams; 
		this.requestCode = requestCode; 
	}

	/**
	 * 
	 * Runs the request.
	 */
	public final void run() {
		// Network I/O and the final onConnectResult callback all happen on whichever thread calls
		// run.
		performSync();
	}

	/**
	 * 
	 * Flags the request as cancelled; the running request stops at its next check.
	 */
	public final void cancel() {
		// Only raises the flag; performSync and the builders notice it at their next check and
		// return without calling onConnectResult, and postRequest closes a connection it has just
		// opened.
		cancelled = true; 
	}

	/**
	 * 
	 * Initiates the connection to V-Circles and attempts to download data.
	 */
	private void performSync() {

		HttpConnection connection = null;  

		reportStatus("Gathering data"); 

		String message = null; 
		byte[] outgoingData = null; 

		if (useDataServlet)
			outgoingData = buildDataRequest(requestType);
		else
			outgoingData = buildAccountRequest(requestCode); 

		// Returns without a message: a cancelled task never reports a result, here or at any later
		// check.
		if (cancelled)
			return;

		// No account is stored.
		if (outgoingData == null) {
			// buildAccountRequest always returns an array, and a cancelled buildDataRequest was
			// caught by the check above, so null here comes from buildCredentials finding no
			// account.
			resultHandler.onConnectResult("Enter your username and password before connecting.\n");
			return;
		}

		// The digest of the full request bytes goes after them; the reply is split and checked the
		// same way by splitDigest and digestMatches.
		outgoingData = appendChecksum(outgoingData);

		if (cancelled)
			return;
                                                                                               
		try {
			reportStatus("Contacting V-Circles"); 

			// postRequest returns null only when it saw the cancel flag, and it has then already
			// closed the connection.
			connection = postRequest(outgoingData,useDataServlet); 

			if (cancelled)
				return;

			// Request was sent. Wait for response.

			reportStatus("Waiting for response, please be patient...");

			// Stays 0 if no connection was returned, which leads to the error branch reporting
			// code 0.
			int responseCode = 0; 

			// Check the status code of the request. If Okay, response will begin downloading. 
			if (connection!= null)
				responseCode = connection.getResponseCode(); 

			// Only status 200 leads to parsing; any other status, redirects included, gives an
			// error message carrying the code.
			if (responseCode == HttpConnection.HTTP_OK) {
				// data are available, download begins.
					
				reportStatus("V-Circles is working on it. This may take a few moments..."); 
                
				byte[] incomingData = readResponse(connection);

				if (cancelled)
					return;
    
				// The last 16 bytes of the reply are the digest and the rest is the payload; for a
				// reply shorter than 16 bytes both parts are null.
				byte[][] split = splitDigest(incomingData);
				byte[] data = split[0];
				byte[] digest = split[1];               

				// Check the digest appended to the response.
				if (digestMatches(data, digest)) {
					if (cancelled)
						return;

					// parseItems both stores the unpacked items and builds the message shown to
					// the user.
					message = (data == null) ? "Error receiving the data" : parseItems(data);
				} else {
					message = "Error parsing the data";
				}
			}
			else {
				message = "Error uploading data to the server. Code:" + responseCode;
			}
		} catch (IOException ie) {

			message = "Error trying to connect to server:\n"
				+ ie.getMessage();

		} catch (SecurityException se) {
			

			// Connector.open throws SecurityException when the platform denies network access, for
			// example when the user refuses the permission prompt.
			message = "Connection cancelled. Restart application before re-connecting\n";
		} 
		catch (Exception e) {
			// Any other exception, runtime ones raised while parsing included, ends in a generic
			// message so the callback still runs.
			message = "An error occurred. Please try again.\n";
		} finally {
			// The connection is closed however the request ends.
			try {
				// Runs on every path, the early returns inside the try included, so the connection
				// is never left open here.
				if (connection != null)
					connection.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}

		// A cancel that arrives while the exchange is under way still suppresses the callback,
		// even though a message was already built.
		if (cancelled)
			return;

		resultHandler.onConnectResult(message);		
	}

	/**
	 * 
	 * @param params: The message (array of bytes) sent to the server.
	 * @param useDataServlet: Indicates whether to download data in the user profile or a user account.
	 * @return a HttpConnection to the servlet
	 */
	private HttpConnection postRequest(byte[] params, boolean useDataServlet) throws IOException, SecurityException {
		HttpConnection connection = null; 
				
		String URL;

		// The server's base URL is the MIDlet attribute Circles-Server-URL.
		String host = app.getAppProperty("Circles-Server-URL");
		// Falls back to a built-in host when the application attribute is missing.
		if (host == null)
			host = "https://www.server.example";

		// Data requests go to the data servlet and account requests to the account servlet,
		// matching the builder chosen in performSync.
		if (useDataServlet) 
			URL = host + "/servlets/VCirclesDataManager"; 
		else
			URL = host + "/servlets/VCirclesAccountManager"; 


		System.out.println("URL: " + URL);
				 
		// Content-Length comes from the final byte count, digest included, and all headers are set
		// before the output stream is opened, because HttpConnection accepts request properties
		// only in its setup state.
		connection = openPostConnection(Integer.toString(params.length),URL);			
								
		// The connection is closed here and null is returned; performSync then returns at its own
		// cancel check.
		if (cancelled) {
			if (connection != null)
				connection.close();
			return null;
        }
                                                     		

        OutputStream outgoingData = ((OutputConnection) connection).openOutputStream(); 
        outgoingData.write(params) ; 
				
        // The requests
        outgoingData.close(); 

		// The caller reads the status and body from this connection and must close it; performSync
		// does so in its finally block.
		return connection; 
   }

	/**
	 * 
	 * @param connection: The connection to the server.
	 * @return A byte array that contains the data downloaded from the server.
	 */
	private static byte[] readResponse(HttpConnection connection) throws IOException {

		DataInputStream incomingData = null; 
		ByteArrayOutputStream bs = null; 

                                                                             
		// Data is available, the response can be streamed in.
		incomingData = ((InputConnection) connection).openDataInputStream();

		bs = new ByteArrayOutputStream();
		int b = 0;
		// Reads byte by byte until end of stream, with no size limit, so the whole reply is held
		// in memory.
		while ((b = incomingData.read()) != -1) {
			bs.write(b);
		}
		// Only the stream is closed here; the connection stays open until performSync's finally
		// block.
		incomingData.close();
                                                                                               		
		byte data[] = bs.toByteArray();

		return data;
    }
         
	/**
	 * @param rawBytes: The data downloaded from the server.
	 * @return A message indicating if the data were downloaded successfully.
	 */
	private String parseItems(byte[] rawBytes) {
		// Reply layout: a UTF message, a boolean data flag, a byte item count, then for each item
		// a byte id, an int length and that many bytes.
		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(rawBytes));

		String errorMessage = "There was an error processing the download. ";
		String message;

		try {
			// This server text is returned unchanged whenever items are not unpacked.
			message = dis.readUTF();

			hasData = dis.readBoolean(); 

			// Read as a signed byte, so the loop below covers at most 127 items.
			byte numItems = dis.readByte();

			System.out.println("numItems: " + numItems);
					 
			// Items are unpacked only for the listed request codes; with the first constructor
			// requestCode stays 0, so data replies return the server text without reading items.
			if (hasData && (requestCode == 4 ||
							requestCode == 5 ||
							requestCode == 7 ||
							requestCode == 8 ||
							requestCode == 13 ||
							requestCode == 9 ||
							requestCode == 10 ||
							requestCode == 14 ||
							requestCode == 15))	 { 

				// A count of zero or less gives a fixed message in place of the server text.
				if (numItems > 0) {
                    // The result becomes the status lines of all items joined together, for
                    // example two member and message items give two lines.
                    message = ""; 
					for (byte i = 0; i < numItems; i++) {
                                      
						byte itemID = dis.readByte(); 

						System.out.println("ITEM ID: " + itemID);
							
						int itemLength = dis.readInt();
								
						System.out.println("itemLength: " + itemLength);

						byte[] itemBytes = new byte[itemLength]; 

								
						// On a byte-array stream a short read happens only when the data runs out,
						// so a count below itemLength means the reply was cut short.
						int bytesRead = dis.read(itemBytes,0,itemLength);
									
                                              
						// Partial item received.
						if (bytesRead != itemLength) {
							// Items handled before this one stay stored; only the message is
							// replaced.
							return errorMessage;
						}
								
						// An id that handleDownload does not know adds an empty string, so the
						// item is skipped.
						message += handleDownload(itemID,itemBytes);  
					} 
					return message;
				}
				else
					message = "No data to download.";       
			}
		} catch (IOException e) {
			// A reply that ends before its layout does raises EOFException, an IOException, and
			// lands here.
			message = errorMessage + e.getMessage();
					
			e.printStackTrace();
		}       
		return message;
	}

	/**
	 * Layout: an int count, then per member a UTF name, int age, byte gender, UTF location, float
	 * weight, float height and boolean photo flag.
	 */
	private void readMembers(byte[] rawBytes) throws IOException {

		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(rawBytes));

		int numItems = dis.readInt();

		String[] userNames = new String[numItems];
		int[] ages = new int[numItems];
		byte[] genders = new byte[numItems];
		String[] locations = new String[numItems];
		float[] weights = new float[numItems]; 
		float[] heights = new float[numItems]; 
		boolean[] hasPhoto = new boolean[numItems]; 

		for (int i = 0; i < numItems; i++) {
			userNames[i] = dis.readUTF();
            System.out.println(userNames[i]); 
			ages[i] = dis.readInt();
			genders[i] = dis.readByte();
			locations[i] = dis.readUTF();
			weights[i] = dis.readFloat();
			heights[i] = dis.readFloat();
			hasPhoto[i] = dis.readBoolean();
		}

		// The arrays are assigned only after every member has been read, so a read failure leaves
		// dataStore's previous member arrays in place.
		dataStore.memberNames = userNames;
		dataStore.memberAges = ages;
		dataStore.memberGenders = genders;
		dataStore.memberLocations = locations;
		dataStore.memberWeights = weights;
		dataStore.memberHeights = heights; 
		dataStore.memberHasPhoto = hasPhoto;

		dis.close();
	}

   /**
    * Layout: an int count, then per message a UTF sender name, UTF text, int time and UTF circle
    * name; dataStore is updated only after all are read.
    */
   private void readMessages(byte[] rawBytes) throws IOException {

		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(rawBytes));

		int numItems = dis.readInt();

		String[] names = new String[numItems]; 
		String[] messages = new String[numItems]; 
		int[] times = new int[numItems]; 
		String[] circles = new String[numItems]; 

		System.out.println("aaaa");
		for (int i = 0; i < numItems; i++) {
			names[i] = dis.readUTF();
			messages[i] = dis.readUTF();
			times[i] = dis.readInt();
            circles[i] = dis.readUTF();
            System.out.println(names[i]);
		}

		dataStore.messageUsers = names;
		dataStore.messageTexts = messages;
		dataStore.messageTimes = times;
		dataStore.messageCircles = circles; 

		dis.close();
	}


    /**
     * Layout: an int count, then per circle a UTF name, int member count and UTF region, stored
     * together after the loop.
     */
    private void readCircles(byte[] rawBytes) throws IOException {

		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(rawBytes));

		int numItems = dis.readInt();

		String[] names = new String[numItems]; 
		int[] memberCounts = new int[numItems]; 
		String[] regions = new String[numItems];

		for (int i = 0; i < numItems; i++) {
			names[i] = dis.readUTF();
            System.out.print(new StringBuffer().append("names:").append(names[i]).toString()); 
			memberCounts[i] = dis.readInt();
			regions[i] = dis.readUTF();
		}

		dataStore.circleNames = names;
		dataStore.circleMemberCounts = memberCounts;
		dataStore.circleRegions = regions;

		dis.close();
	}

    /**
     * Image.createImage decodes the encoded image bytes and throws IllegalArgumentException when
     * it cannot, which performSync's generic catch turns into an error message.
     */
    private void readPhoto(byte[] rawBytes) throws IOException {
		
		Image photo = Image.createImage(rawBytes,0,rawBytes.length); 

		dataStore.memberPhoto = photo;
	}

	/**
	 * Layout: an int count, then pairs of UTF code and UTF name; the results go into static fields
	 * of VCircleController, so every instance sees them.
	 */
	private void readCommunities(byte[] rawBytes) throws IOException {

		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(rawBytes));

		int numItems = dis.readInt();

		String[] groupCodes = new String[numItems]; 
		String[] groupNames = new String[numItems]; 
	
		for (int i = 0; i < numItems; i++) {
			groupCodes[i] = dis.readUTF(); 
			groupNames[i] = dis.readUTF();	
		}

		VCircleController.groupCodes = groupCodes;
		VCircleController.circleGroups = groupNames;

		dis.close();
	}

	/**
	 * Only opens and configures the connection; nothing is sent until postRequest writes the body.
	 */
	private static HttpConnection openPostConnection(String dataSize,String URL)
			throws IOException, SecurityException {
		HttpConnection connection = null; 

		connection = (HttpConnection) Connector
				.open(URL);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("User-Agent",
				"Profile/MIDP-2.0 Configuration/CLDC-1.1");
		connection.setRequestProperty("Content-Language", "en-US");
		connection.setRequestProperty("Accept", "application/octet-stream");
		// Asks the server to close the connection after its reply, so readResponse reads until end
		// of stream.
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Content-Length", dataSize);

		return connection;
	}

	/**
	 *
	 * @param command: The ID of the transfer category.
	 * @return A byte array that stores information to be sent to the server.
	 */
    private byte[] buildAccountRequest(byte command) {
                                              
		// Layout: version UTF, two fixed UTF strings, a section count byte that is always 1, then
		// one section whose header is the command byte and whose body holds username, password and
		// the command's arguments.
		int numComponents = 0; 

		ByteArrayOutputStream o = new ByteArrayOutputStream(); 
		DataOutputStream dos = new DataOutputStream(o); 
	 
		ByteArrayOutputStream o_component = new ByteArrayOutputStream(); 
		DataOutputStream dos_component = new DataOutputStream(o_component); 
 
		String username = null; 
		String password = null; 
                                                
		try {
			// Shared arguments
			username = (String) requestParams.get("username"); 
			password = (String) requestParams.get("password");

			// DataOutputStream.writeUTF throws NullPointerException for a missing string, which
			// escapes this method's catch and reaches performSync's generic catch.
			dos_component.writeUTF(username);
			dos_component.writeUTF(password);

			// Commands without a case here send only username and password.
			switch (command) {

				case 1:
					dos_component.writeUTF((String)requestParams.get("circle"));
					dos_component.writeUTF((String)requestParams.get("circleAdminUsername"));
					dos_component.writeUTF((String)requestParams.get("countryCode"));
					// Boolean arguments must be stored as Boolean objects; a missing key throws
					// NullPointerException when it is unwrapped.
					dos_component.writeBoolean(((Boolean)requestParams.get("isPublic")).booleanValue());
					dos_component.writeBoolean(((Boolean)requestParams.get("allowExternalMsgs")).booleanValue()); 
					break;
				case 2:
					dos_component.writeUTF((String)requestParams.get("circle"));
					dos_component.writeUTF((String)requestParams.get("code")); 
					break;
				case 4:
					dos_component.writeUTF((String)requestParams.get("circle"));
					break;
				case 5:
					dos_component.writeUTF((String)requestParams.get("circle"));
					break;
				case 6:
					dos_component.writeUTF((String)requestParams.get("toUsername"));
					dos_component.writeUTF((String)requestParams.get("message"));
					break;
				case 9:
					dos_component.writeUTF((String)requestParams.get("countryCode"));
					dos_component.writeUTF((String)requestParams.get("groupName"));
					break;
				case 10:
					dos_component.writeUTF((String)requestParams.get("memberUsername"));
					break;
				case 11:
					dos_component.writeUTF((String)requestParams.get("file_type"));
					// The photo goes out as an int byte count followed by the raw bytes, so the
					// server can find where it ends.
					byte[] photo_bytes = (byte[]) requestParams.get("photo_bytes"); 
					dos_component.writeInt(photo_bytes.length);
					dos_component.write(photo_bytes); 
					break;
				case 12:
					dos_component.writeUTF((String)requestParams.get("message"));
					break; 
				default:
					break;
			}

			dos.writeUTF(app.getVersion());

			dos.writeUTF("weight"); // weight unit

			dos.writeUTF("en_uk"); // country

			// Always ends at 1, since exactly one section follows.
			numComponents++; 

			dos.writeByte(numComponents);

			// DataOutputStream has no buffer of its own, so o_component already holds every byte
			// written before it is closed.
			writeSection(o_component.toByteArray(), dos, command); 

			dos_component.close();
			o_component.close();
                                         
		} catch (IOException ex) {
			// writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
			// encoded bytes; the bytes written so far are then returned.
			ex.printStackTrace();
		}

		return o.toByteArray();
	}

	/**
	 * Layout: version UTF, identifier list, tag list, the two account strings, a fixed UTF string,
	 * the option byte, a section count byte, then the sections; sections are built first in
	 * o_component because their count must come before them.
	 */
	private byte[] buildDataRequest(byte option) {

		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(o);

		byte numComponents = 0; 

		try {

			ByteArrayOutputStream o_component = new ByteArrayOutputStream(); 
			DataOutputStream dos_component = new DataOutputStream(o_component); 

			byte[] writtenData = null; 

			// Section headers 1, 2, 3, 5, 6, 7, 9 and 17 are written in that order; a builder that
			// returns null is skipped and not counted.
			if (option == 0) {

				writtenData = buildTrackedData((byte)0,true,0);
 
                // Setting 1 is the same as incrementing from the starting 0.
                if (writeSection(writtenData,dos_component,(byte)1))
					numComponents = 1; 
                  
				writtenData = buildItemSection((byte)0,0);
				if (writeSection(writtenData,dos_component,(byte)2))
					numComponents++; 

                writtenData = buildTrackedData((byte)2,false,0);
                if (writeSection(writtenData,dos_component,(byte)3))
					numComponents++; 

				// Returning null here makes performSync stop at its cancel check before the null
				// check.
				if (cancelled)
					return null;

                writtenData = buildNamedSection((byte)0); 
				if (writeSection(writtenData,dos_component,(byte)5))
					numComponents++; 

                // buildItemSection makes a fresh requestedIds, so the named section built next is
                // filtered by the type 1 ids only, just as the one at header 5 used the type 0
                // ids.
                writtenData = buildItemSection((byte)1,0); 
           		if (writeSection(writtenData,dos_component,(byte)6))
					numComponents++; 

                writtenData = buildTrackedData((byte)3,false,0);
				if (writeSection(writtenData,dos_component,(byte)7))
					numComponents++; 

                writtenData = buildNamedSection((byte)1); 
				if (writeSection(writtenData,dos_component,(byte)9))
					numComponents++; 

				writtenData = buildUserData(); 

                if (writeSection(writtenData,dos_component,(byte)17))
					numComponents++;                
			}
			else if (option == 2) {

				// Option 2 sends at most two sections, with headers 10 and 11.
				writtenData = buildQuantitySection(); 

                    
                if (writeSection(writtenData,dos_component,(byte)10))
                      numComponents++;    

				writtenData = buildMarkedSection(); 
					
				if (writeSection(writtenData,dos_component,(byte)11))
					numComponents++; 
                                          
            }							

			dos.writeUTF(app.getVersion());


			// The length is sent as one byte, so each list holds at most 127 strings.
			byte dbType = (byte) appIdentifiers.length; 
			dos.writeByte(dbType);
			for (short i = 0; i < dbType; i++) { 
				dos.writeUTF(appIdentifiers[i]); 
			}

			// Optional tags (if any)
			dbType = (byte) extraTags.length; 
			dos.writeByte(dbType);
			for (short i = 0; i < dbType; i++) { 
				dos.writeUTF(extraTags[i]); 
			}

			// Append the account credentials.
			byte[] credentials = buildCredentials();

			// The sections have already been built by now; a missing account still discards them
			// and makes performSync ask for a username and password.
			if (credentials == null)
				return null;

			dos.write(credentials, 0, credentials.length);
                    
			dos.writeUTF("en_uk");

			dos.writeByte(option);

			if (cancelled)
				return null; 

			// The count is written only after the header, right before the section bytes it
			// describes.
			dos.writeByte(numComponents);

			byte[] b1 = o_component.toByteArray(); 
			dos.write(b1, 0, b1.length);

            dos_component.close();
			o_component.close();
		} catch (IOException ex) {
			ex.printStackTrace();                      
		}

		return o.toByteArray();
	}

	/**
	 * Writes a byte header, an int length and the bytes; a null array writes nothing and returns
	 * false so callers count only sections that were written, while an empty array is still sent
	 * with length 0.
	 */
	private static boolean writeSection(byte[] component_byte, DataOutputStream dos, byte header)  throws IOException{

		boolean ret = false; 

		if (component_byte != null) {
			dos.writeByte(header);
			int componentSize = component_byte.length; 
			dos.writeInt(componentSize);  // data size  
			dos.write(component_byte, 0, componentSize);
			ret = true; 
		}                 

		return ret; 

	}
	                                                     
	/**
	 * Writes the first two strings from getCredentials as UTF; returns null when there is no
	 * stored account.
	 */
	private byte[] buildCredentials() throws IOException {
		byte[] ret = null; 

		String[] account = credentials.getCredentials(); 

		if (account != null) {
			ByteArrayOutputStream o = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(o); 

			dos.writeUTF(account[0]); 
			dos.writeUTF(account[1]); 

			ret = o.toByteArray(); 
		}

		return ret; 

	}
	                                                     
	private byte[] buildTrackedData(byte type, boolean haveDB, int trackingType)
				throws IOException {

		// Both stores are cleared before prepareTracked, so only data loaded by that call is read
		// below.
		localStore.clear();
		dataStore.reset();

		credentials.prepareTracked(type,haveDB,trackingType);
                                              
		int[] days = null; 
		float[][] values = null; 
                                                    
		byte[] ret = null;
                                              
		// haveDB picks the arrays: dataStore reading rows when true, localStore tracked totals
		// when false.
		if (haveDB) {
			days = dataStore.readingDays; 
			values = dataStore.readingRows;
		}
		else {
			days = localStore.trackedDays; 
			values = localStore.trackedTotals; 
		}
                                                    
    
		if (days != null && values != null) { 
			// Layout: a byte day count, then per day an int day value, a byte value count and that
			// many floats; two days of three values make 1 + 2 × (4 + 1 + 12) = 35 bytes.
			byte numIDs = (byte)days.length;

            ByteArrayOutputStream o = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(o); 
                                              
			dos.writeByte(numIDs); 

			// Every row is written with the width of the first row.
			byte numIDs2 = (byte)values[0].length;
                    
            // Write the values for each day
            for (byte i = 0; i < numIDs; i++) {
				dos.writeInt(days[i]);

                dos.writeByte(numIDs2); 

				for (byte j = 0; j < numIDs2; j++) {                      
					dos.writeFloat(values[i][j]);
			    }  
			}

			ret = o.toByteArray(); 
		}                                              

		return ret; 
	}

	private byte[] buildItemSection(byte type, int option)
			throws IOException {

		// Clears localStore before loadDiaryDays so the diary arrays read below come only from
		// this call.
		localStore.clear(); 

		// A new table on every call, so ids from an earlier item section are dropped.
		requestedIds = new Hashtable(); 

		byte[] ret = null; 

		credentials.loadDiaryDays(type,option);

		int[] groupIds = localStore.diaryDates;
		short[] codes = localStore.diaryItemCounts;

		// Layout: a byte group count, then per group an int date and a short entry count, then per
		// entry float amount, float quantity, float distance for type 1 only, int time, short id
		// and a byte 1; an entry is 15 bytes for type 0 and 19 for type 1.
		if (groupIds != null && codes != null) { 
			// data ready to transmit
			byte numIDs = (byte)groupIds.length;

            ByteArrayOutputStream o = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(o); 

			dos.writeByte(numIDs); 

			for (byte i = 0; i < numIDs; i++) {

				if (type == 0)
					credentials.loadDiaryEntries(i,(byte)0,requestedIds);
				else
					credentials.loadDiaryEntries(i,type,requestedIds);
				short code = (short)localStore.entryAmounts.length;
				dos.writeInt(groupIds[i]);
				dos.writeShort(code);
				for (short j = 0; j < code; j++) {
					dos.writeFloat(localStore.entryAmounts[j]);					
					dos.writeFloat(localStore.entryQuantities[j]);
					if (type == 1)
						dos.writeFloat(localStore.entryDistances[j]); 
					dos.writeInt(localStore.entryTimes[j]);
					dos.writeShort(localStore.entryIds[j]);
					dos.writeByte(1); // checked
				}
                    
				// Taken after each group from the growing buffer, so the last assignment holds
				// every group; with no groups ret stays null and the section is skipped.
				ret = o.toByteArray(); 
			}
		}

		Enumeration keys = requestedIds.keys();

		Object o = null; 
		short key = 0; 
		
		while (keys.hasMoreElements()) {
			o = keys.nextElement();
			key = ((Short)o).shortValue();
		}

		return ret; 
	}

	private byte[] buildNamedSection(byte type) throws IOException {
		byte[] ret = null; 

		// Called before labels and keys are read, so the name arrays reflect this type.
		credentials.saveEntry("",0,type,false,false,true); 

		String[] names = localStore.labels; 
		short[] ids = localStore.keys; 

		// Layout: a byte name count, then per name the id widened to an int and a UTF name; only
		// ids also present in requestedIds are kept.
		if (names != null && names.length != 0) {

			short code = 0;  

			// Hashtable order is unspecified, so names are sent in no fixed order, and a repeated
			// id keeps only its last name.
			Hashtable finalNames = new Hashtable();

			for (byte i = 0; i < ids.length; i++) {
			
				Short key = new Short(ids[i]); 

				if (requestedIds.get(key) != null) 
					finalNames.put(key,names[i]); 
			}

			// With no matching ids the count is 0 and the method returns null, leaving the section
			// out.
			code = (short) finalNames.size();  

			if (code > 0) {

				ByteArrayOutputStream o = new ByteArrayOutputStream(); 
				DataOutputStream dos = new DataOutputStream(o); 

				dos.writeByte((byte)code); 

				for (Enumeration e = finalNames.keys(); e.hasMoreElements();) {
					Object aKey = e.nextElement(); 

					dos.writeInt(((Short)aKey).shortValue()); 
					dos.writeUTF((String)finalNames.get(aKey)); 
				}

				ret = o.toByteArray(); 
			}
		}

		return ret; 
	}

	private byte[] buildQuantitySection() throws IOException {
		byte[] ret = null;
		short code = 0; 
		
		// Loads the list of stored items, which is copied into local arrays before the per-item
		// calls below so the loop works on a fixed list.
		credentials.queryItems("",(byte)0,null,null,null,0,false,true,false,false);

		if (localStore.entryIds != null)
			code = (short)localStore.entryIds.length;

		String[] names = new String[code];
        short[] ids = new short[code];
        byte[] types = new byte[code];

		for (short i = 0; i < code; i++) {
			names[i] = localStore.entryNames[i];
			ids[i] = localStore.entryIds[i];
			types[i] = localStore.entryTypes[i];

		}         
                                                         
		if (code > 0) {
			ByteArrayOutputStream o = new ByteArrayOutputStream(); 		
			DataOutputStream dos = new DataOutputStream(o); 

			// Layout: a short item count, then per item a UTF name, byte type and short part
			// count, then per part a short food id, short portion code and float weight.
			dos.writeShort(code); 

			for (byte i = 0; i < code; i++) {

				// Loads the parts of one item by id; the part arrays read below belong to this
				// item.
				credentials.queryItems("",(byte)0,null,null,null,ids[i],true,false,false,false);

				short code2 = (short)localStore.partFoodIds.length; 

				dos.writeUTF(names[i]); 
				dos.writeByte(types[i]);
				dos.writeShort(code2);

				for (byte j = 0; j < code2; j++) {
					dos.writeShort(localStore.partFoodIds[j]);
					dos.writeShort(localStore.partPortionCodes[j]);
					float theQuantity = localStore.partWeights[j];
					System.out.println(names[i] + "  QUANTITY: " + theQuantity); 
					dos.writeFloat(theQuantity);
				}
			}
                         
			ret = o.toByteArray(); 
		}

		return ret; 
	}

	private byte[] buildMarkedSection() throws IOException {
		byte[] ret = null; 

   		// Loads the saved items whose ids, sub ids and meal groups are read below.
   		credentials.loadFoods((byte)0);

		short code = 0; 

		if (localStore.savedItemIds != null)
			code = (short)localStore.savedItemIds.length;

		if (code > 0) {

			short temp = 0; 
			// Only entries with a positive count are sent.
			for (byte i = 0; i < code; i++) { 
				if (localStore.savedSubIds[i] > 0)
					temp++; 
			}
                                                        
			// The count is found in a first pass because it must be written before the entries;
			// sub ids {0, 3, 2} give a count of 2 and send only the second and third entries, 5
			// bytes each.
			if (temp > 0) {

				ByteArrayOutputStream o = new ByteArrayOutputStream(); 
				DataOutputStream dos = new DataOutputStream(o); 

				dos.writeShort(temp); 

				for (byte i = 0; i < code; i++) {
					if (localStore.savedSubIds[i] > 0) { 
						dos.writeShort(localStore.savedItemIds[i]); 
						dos.writeShort(localStore.savedSubIds[i]); 
						dos.writeByte(localStore.savedMealGroups[i]); 
					}

					// Reassigned after each index from the growing buffer, so the final value
					// holds every entry written.
					ret = o.toByteArray();
				}
			}
		}
                                              
                                              
		return ret; 
	}
                                                     
	private byte[] buildUserData() throws IOException {
		byte[] ret = null; 

		// refresh returns true when there is no profile, and then the section is left out.
		boolean noProfile = credentials.refresh();

		if (!noProfile) {
                          
			ByteArrayOutputStream o = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(o); 
                          
			System.out.println("user.usersDateSaved: " + dataStore.savedTime); 
			// Layout: int saved time, int birth time, byte gender, byte hair colour, UTF town, UTF
			// country name, UTF mobile, UTF email and boolean hidden flag.
			dos.writeInt(dataStore.savedTime); 
                          
			dos.writeInt(dataStore.birthTime); 
			dos.writeByte(dataStore.gender);
			dos.writeByte(dataStore.hairColour);
                          
			dos.writeUTF(dataStore.town); 
			// The country is sent as its name, looked up in localStore by the stored index.
			dos.writeUTF(localStore.countryNames[dataStore.countryIndex]);
			dos.writeUTF(dataStore.mobile); 

			dos.writeUTF(dataStore.email); 
			dos.writeBoolean(dataStore.contactDetailsHidden);

			ret = o.toByteArray(); 
			// The profile is cleared from dataStore once it has been serialized.
			dataStore.reset();  
                                             
		}

		return ret; 
	}

	// Download the data
	private String handleDownload(byte itemCode, byte[] data) throws IOException {
		// Maps item codes to readers: 1 and 2 read a plan header, 3 to 6 read limit rows capped at
		// 10, 3, 5 and 5, 7 reads the food log with room for 50 entries, and 51 to 55 read social
		// data; any other code returns an empty string.
		String status = ""; 

		switch (itemCode) {

			case 1: 
				readPlanHeader(data,(byte)0);
					status = "Food Plan downloaded. \n";  
					break; 
			case 2: 
				readPlanHeader(data,(byte)1);
					status = "Activity Plan downloaded. \n"; 
					break; 
			case 3:
				readPlanItems(data,(byte)2,(byte)10); 
					status = "Nutrient Limits downloaded. \n"; 
					break; 
			case 4: 
					readPlanItems(data,(byte)3,(byte)3); 
					status = "Activity Totals Limits downloaded. \n"; 
					break; 
                             
			case 5:
				readPlanItems(data,(byte)0,(byte)5); 
					status = "Tracked Food Limits downloaded. \n"; 
					break; 
			case 6: 
				readPlanItems(data,(byte)1,(byte)5); 
					status = "Tracked Activity Limits downloaded. \n";
					break; 
			case 7:
					readFoodLog(data,(byte)50);  
					status = "User Food Data Updated. \n";
					break; 
			case 51:
					readMembers(data);
					status = "V-Circle Members Downloaded. \n";
					break; 
			case 52:
					readMessages(data);   
					status = "Messages Downloaded. \n";
					break; 
			case 53:
					readCircles(data);
					status = "Choose a V-Circle. \n";
					break; 
			case 54:
					readPhoto(data);
					status = "Photo downloaded. \n";
					break; 
			case 55:
					readCommunities(data);
					status = "V-Circles Mobile Communities Downloaded. \n";																			
					break; 
			default:
					break;
		}

		return status; 
	}

	/**** READ FUNCTIONS                                            ***/
  
	private void readPlanHeader(byte[] rawBytes, byte count) throws IOException {
		// Layout: UTF name, int elapsed, int total, int selected index, a byte attribute count and
		// that many UTF attributes, each trimmed before the plan is stored with count as its last
		// argument.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rawBytes)); 

		String name = dis.readUTF(); 

		int elapsed = dis.readInt();
		int total = dis.readInt();
		int selectedIndex = dis.readInt(); 
				
		byte numAttributes = dis.readByte(); 

		String[] descriptions = new String[numAttributes]; 

		for (byte i = 0; i < numAttributes; i++) { 
			descriptions[i] = (dis.readUTF()).trim();
		}
                                                                                                 	

		credentials.addFoodPlan(name,descriptions,elapsed,total,selectedIndex,count);
               
		dis.close(); 
	}

	/**
	 * Layout: an int count, then per row int id, int id, three floats and a flag byte whose
	 * nonzero value sets the body-tracking argument.
	 */
	private void readPlanItems(byte[] rawBytes, byte dataType, byte maxItems)  throws IOException {
		DataInputStream dis = new DataInputStream(
			new ByteArrayInputStream(rawBytes));

		// A reply of 12 rows with maxItems 10 stores the first 10; the other rows stay unread, and
		// nothing else in the item follows them.
		int count = dis.readInt();

		// Read at most maxItems entries.
		if (count > maxItems)
			count = maxItems;

		for (int i = 0; i < count; i++) {
			int id2 = dis.readInt(); 
			int id3 = dis.readInt(); 
                    
			// For data types 2 and 3 the first id is lowered by one before saving.
			if (dataType == 2 || dataType == 3)
				id2--; 
                    
			float value1 = dis.readFloat(); 
			float value2 = dis.readFloat();
			float value3 = dis.readFloat(); 
			boolean isBodyTracking = false; 
			byte tracked=  dis.readByte();
			if (tracked != 0) 
				isBodyTracking = true; 

			credentials.saveLimit(id2,(short)id3,value1,value2,value3,isBodyTracking,false,dataType);
                        
		}

		dis.close(); 
	}

	/**
	 * Layout: a short item count, then per item a UTF name, byte type, short part count and per
	 * part short id, short size and two floats whose product is the quantity; numEntries is how
	 * many stored items the log may hold.
	 */
	private void readFoodLog(byte[] rawBytes, byte numEntries) throws IOException {

		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(rawBytes));

		short count = dis.readShort();

		short code = 0; 

		// Loads the stored item list that incoming names are compared against.
		credentials.queryItems("",(byte)0,null,null,null,0,false,true,false,false);

		if (localStore.entryIds != null) 
			code = (short)localStore.entryIds.length; 
                                                         
		String[] names = new String[code];
        short[] ids = new short[code];
        byte[] types = new byte[code];

		for (short i = 0; i < code; i++) {
			names[i] = localStore.entryNames[i];
			ids[i] = localStore.entryIds[i];
			types[i] = localStore.entryTypes[i];
		}                  

		Vector toRecord = new Vector(); 

		// An item is queued when no stored item has its name, or when one of its parts matches no
		// part of any stored item with that name.
		for (short i = 0; i < count; i++) {
			String itemName = dis.readUTF(); 
			byte itemType = dis.readByte();
			short numParts = dis.readShort(); 

			boolean editedDB = false; 
			boolean foundDB = false; 

			Vector usedIDs = new Vector(); 

			for (short j = 0; j < code; j++) {
				if (itemName.equals(names[j])) {
					usedIDs.addElement(new Short(ids[j])); 
					foundDB = true; 
				}
			}                       

			Vector aPartID = new Vector(); 
			Vector aPartSize = new Vector(); 
			Vector aPartQuantity = new Vector();
                                                         
			for (short j = 0; j < numParts; j++) {
				short partID = dis.readShort(); 
				short partSize = dis.readShort(); 
				float partQuantity = dis.readFloat() * dis.readFloat(); 

				if (foundDB) {
					boolean partFound = false;
					for (byte k = 0; k < usedIDs.size(); k++) {
						credentials.queryItems("",(byte)0,null,null,null,((Short)usedIDs.elementAt(k)).shortValue(),true,false,false,false);

						short dbParts = (short)localStore.partFoodIds.length; 
						for (byte l = 0; l < dbParts; l++) {

							// Quantities must be exactly equal floats to count as the same part.
							if (partID == localStore.partFoodIds[l] && partSize == localStore.partPortionCodes[l] && partQuantity == localStore.partWeights[l]) {
								partFound = true;
								}
						}
					}
					// A part that no stored food of the same name has marks the item as edited.
					if (!partFound)
						editedDB = true;
				}	 
                                                    
				aPartID.addElement(new Short(partID)); 
				aPartSize.addElement(new Short(partSize));
				aPartQuantity.addElement(new Float(partQuantity));

			}

			if (!foundDB || editedDB) 
				toRecord.addElement(new Object[]{itemName,new Byte(itemType),aPartID,aPartSize,aPartQuantity});

		}

		count = (short)toRecord.size(); 
                          
		short max = 0; 
		// Max is the number of items to be recorded in the Log.
		if (count > 0) {
	        // toShow is the number of free slots; with 50 allowed and 45 stored it is 5.
	        short toShow = (short)(numEntries - code);
                                                                                 
			// Strictly more free slots than new items lets all of them in; when they are equal the
			// else branch needs no removals and also gives count.
			if (toShow > count) 
				max = count; 
			else {
				short tempVal = (short)(count - toShow); 

				short tempVal2 = 0; 
                    
				// Removes stored entries that isSaved reports as unsaved, stopping once enough
				// slots are free; with 5 free and 8 new it tries to remove 3, and 2 removals give
				// max 7.
				for (short k = 0; (k < localStore.entryIds.length && tempVal > tempVal2); k++) {
					if (!credentials.isSaved(localStore.entryIds[k],(byte)0)) {
						credentials.removeEntry(localStore.entryIds[k],(byte)0,true);
						tempVal2++; 
					}   
				}
                                              
				if (tempVal2 >= tempVal) 
					max = count; 
				else 
					max = (short)(toShow + tempVal2);                                     
			}

			// Items are recorded in reply order, so any that do not fit are the last ones in the
			// reply.
			for (short k = 0; k < max && k < count; k++) {
				Object[] entryObject = (Object[])toRecord.elementAt(k); 
                         
				String name2 = (String)entryObject[0]; 
				byte aType = ((Byte)entryObject[1]).byteValue(); 
				Vector id2 = (Vector)entryObject[2]; 
				Vector size2 = (Vector)entryObject[3]; 
				Vector quantity2 = (Vector)entryObject[4]; 
		
				// Each chosen item is passed to queryItems with its name, type and the three part
				// vectors.
				credentials.queryItems(name2,aType,id2,size2,quantity2,0,false,false,false,false); 
			}
		}
                                                                                                       
		dis.close();                          
	}

	/**
	 * Copies the message and then its digest into one array; a 100-byte request with a 16-byte
	 * digest gives 116 bytes, the digest at indexes 100 to 115.
	 */
	private byte[] appendChecksum(byte[] message) {
		// Extract digest of the bytes to send and append at the end of the data

		byte[] digest = computeDigest(message);     

		byte[] data = new byte[message.length + digest.length];

		int i = 0;
		int j = 0;

		while (i < message.length) {
			data[i] = message[i];
			i++;
		}                   

		while (j < digest.length) {
			data[i] = digest[j];
			i++;
			j++;
		}                   
                                                    
		return data; 
                                              
    }                  

	/**
	 * A new DigestUtil is made on each call; the sending side and the reply check both go through
	 * here, so they use the same digest.
	 */
	private static byte[] computeDigest(byte[] message) {
		byte[] digest =  null;

		DigestUtil digestgen = new DigestUtil();

		digest = digestgen.digest(message);

		return digest;
	}

	/**
	 * Takes the last 16 bytes as the digest: a 40-byte reply gives a 24-byte payload and the
	 * digest from bytes 24 to 39, and exactly 16 bytes gives an empty payload.
	 */
	private static byte[][] splitDigest(byte[] data) {
		byte[] message = null;
		byte[] digest = null;

		int dataLength = data.length;

		if (dataLength >= 16) {
			int msgLength = dataLength - 16;

			digest = new byte[16];
			message = new byte[msgLength];

			int i = 0;
			int j = 0;

			// Extract the digest at the end of the array of bytes
			// and copy it in the appropriate arrays.
			while (i < msgLength) {
				message[i] = data[i];
				i++;
			}

			while (j < 16) {
				digest[j] = data[i];
				i++;
				j++; 

			}

		}

		// The zero-length rows are replaced right away, so null parts reach the caller when the
		// reply was too short.
		byte[][] result = new byte[2][0];

		result[0] = message;
		result[1] = digest;

		return result; 
	}

	/**
	 * Both digests must be 16 bytes long; the byte comparison stops at the first difference.
	 */
	private boolean digestMatches(byte[] message, byte[] digest) {
		boolean match = true;

		byte[] computedDigest = computeDigest(message);

		if (computedDigest.length != 16 || digest.length != 16) {
			match = false; 
		}
		else  {
			for (byte i = 0; i < 16; i++) {
				if (computedDigest[i] != digest[i]) {
					match = false;
					break;
				}
			}
		}
                                                    
		return match; 
													
	}

	/**
	 * Logs the status and forwards it to statusSink on the thread running the task, before each
	 * network step and during the build.
	 */
	private void reportStatus(String status) {

		System.out.println(status);

		statusSink.setStatus(status);
	}
}
