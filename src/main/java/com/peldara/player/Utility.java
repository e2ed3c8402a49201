package com.peldara.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;

import oauth.signpost.OAuthConsumer;

import org.apache.http.message.AbstractHttpMessage;

/**
 * General utility class for Ambling BookPlayer with static methods for
 * various functions.  Dangerous methods are wrapped with exception handling.
 */
public class Utility {
	
    /** String for prepending to 'Log' commands. */
    public static final String TAG = "Utility";
    
    /** Value for converting bytes to megabytes (as a long). */
    public static final long MEGA_BYTE_VALUE = 1024 * 1024;
    
    /** Value for converting bytes to tenths of a megabyte (as a long). */
    public static final long TENTHS_OF_MEGABYTE_VALUE = 1024 * 1024 / 10;
    
    /** Additional scale factor for bitmaps. */
    public static final float ADDITONAL_SCALE_FACTOR = 1.3f;
    
	/** HTTP connection timeout in milliseconds. */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	
	/** HTTP data read timeout in milliseconds. */
	private static final int READ_TIMEOUT = 25 * 1000;
	
	/** Download of image attempts when download fails. */
	private static final int IMAGE_DOWNLOAD_RETRY_ATTEMPTS = 5;
	
	/** Retries when opening a connection throws an exception. */
	private static final int CONNECT_RETRY_ATTEMPTS = 8;

    /** Screen width in pixels. */
	private static int sScreenWidthInPixels = 240;
	
    /** Screen height in pixels. */
	private static int sScreenHeightInPixels  = 240;

    /** Scaling factor for the display. MDPI is 1.0 */
	private static float sDensity = 1.0f;

    /** The user's screen tends to be small. */
	private static boolean sSmallScreen = false;
	
    /** The user's screen tends to be large. */
	private static boolean sLargeScreen = false;

    /** The user's screen tends to be long rather than broad in aspect ratio. */
	private static boolean sLongScreen = false;
	
    /** The user's screen orientation tends to be portrait (height greater than width). */
	private static boolean sOrientationPortrait = false;
	
    /** The user's screen orientation tends to be landscape (width greater than height). */
	private static boolean sOrientationLandscape = false;

    /** Initialization of time formatting only once to save initialization time. */
    private static Time sCurrentTime = null;

    /** Current time zone is set once for this device and application. */
    private static String sCurrentTimeZone = null;

    /** Saves the year (4 digits), so it doesn't need to be computed repeatedly. */
    private static int sCurrentYear = 0;

    /** Saves the day in the year (0-365), so it does not need to be recomputed repeatedly. */
    private static int sCurrentYearDay = 0;

    /** Formatting of time with the locale's number system. */
    private static NumberFormat sNumberFormat = NumberFormat.getIntegerInstance();

    /** Formatting of two digit time numbers using the locale's number system. */
    private static NumberFormat sTwoDigitNumberFormat = NumberFormat.getIntegerInstance();
    
    /** Set upon first initialization, the feature controls the one-time initializations. */
    private static boolean sOneTimeInitializationComplete = false;
    
    /**
     * Uses the most recently used activity to initialize the sDensity variables for the device.
     */
	public static void initialize( final Activity activity ) {
		
		//do one-time initialization the first time through
		if ( !sOneTimeInitializationComplete ) {
	    	//to format two digit integers using the locale's number systems
	        sTwoDigitNumberFormat.setMinimumIntegerDigits( 2 ) ;
	        // The two-digit minimum is set once; the time strings depend on it.
	        sOneTimeInitializationComplete = true;
		}
		
		// Metrics are read on every call, so a new activity or a rotation refreshes size and
		// orientation.
		setScreenMetrics( activity );
	}
	
	/**
	 * Returns true for Android version 1.5 vs. 1.6 or later for calling methods that exists in 1.5.
	 *  
	 * @return true for Android 1.5 or false for other versions
	 */
	public static boolean isAndroid_1_5() {
		// This is an exact string comparison, so a release such as "1.5.1" returns false.
		return Build.VERSION.RELEASE.equals("1.5");
	}
	
	/**
	 * Returns the version of Android Software Development Kit used by this device.
	 *  
	 * @return the Android SDK int 
	 */
	public static int getAndroidSdkVersion() {
		// Build.VERSION.SDK is a String; a non-numeric value throws NumberFormatException to the
		// caller.
		return new Integer(android.os.Build.VERSION.SDK);
	}

	/**
	 * Returns the screen width in pixels.
	 * 
	 * @return width in pixels
	 */
	public static int getScreenWidthInPixels() {
		return sScreenWidthInPixels;
	}
	
	/**
	 * Returns the screen height in pixels.
	 * 
	 * @return height in pixels
	 */
	public static int getScreenHeightInPixels() {
		return sScreenHeightInPixels;
	}
	
	/**
	 * Returns the largest screen dimension (width or height).
	 * 
	 * @return dimension in pixels
	 */
	public static int getMaxScreenSizeInPixels() {
		return (( sScreenWidthInPixels > sScreenHeightInPixels ) ? sScreenWidthInPixels : sScreenHeightInPixels );
	}
	
	/**
	 * Returns the smallest screen dimension (width or height).
	 * 
	 * @return dimension in pixels
	 */
	public static int getMinScreenSizeInPixels() {
		return (( sScreenWidthInPixels < sScreenHeightInPixels ) ? sScreenWidthInPixels : sScreenHeightInPixels );
	}
	
	/**
	 * Returns the screen density used for dimension scaling.
	 * 
	 * @return device density
	 */
	public static float getScreenDensity() {
		return sDensity;
	}
	
	/**
	 * Returns true if the device's screen tends to be large.	
	 *  
	 * @return whether screen is large
	 */
	public static boolean isLargeScreen() {
		return sLargeScreen;
	}
		
	/**
	 * Returns true if the device's screen is small.
	 *  
	 * @return whether screen is small
	 */
	public static boolean isSmallScreen() {
		return sSmallScreen;
	}
	
	/**
	 * Returns true if the device's screen tends to be long rather than wide.
	 *  
	 * @return whether screen tends to be long
	 */
	public static boolean isLongScreen() {
		return sLongScreen;
	}
	
	/**
	 * Returns true if the device's screen orientation tends to be portrait (height greater than width).
	 *  
	 * @return whether screen tends to be portrait
	 */
	public static boolean isOrientationPortrait() {
		return sOrientationPortrait;
	}
	
	/**
	 * Returns true if the device's screen orientation tends to be landscape (width greater than height).
	 *  
	 * @return whether screen tends to be landscape
	 */
	public static boolean isOrientationLandscape() {
		return sOrientationLandscape;
	}
	
	/**
	 * Returns whether the SD card is mounted on this device.
	 *  
	 * @return whether the SD card is mounted on the device
	 */
	public static boolean isSdCardMounted() {
		boolean isMounted = false;
		
		try {
			String state = Environment.getExternalStorageState();
			// Only MEDIA_MOUNTED counts; read-only media returns false.
			isMounted = state.equals( Environment.MEDIA_MOUNTED );
		}
		catch( Exception e ) {
			Trap.display( 648, e );
		}
		
		return isMounted;
	}
	
	/**
	 * Create the directory if it does not exist.
	 * 
	 * @param directoryName - the name of the directory
	 * @return true if the directory exists or was created
	 */
	public static boolean createDirectory( final String directoryName  ) {
		boolean success = true;
		
		try {
			File directoryFile = new File( directoryName );
			
			// An existing directory counts as success without calling mkdirs; a plain file at the
			// path makes mkdirs fail and returns false.
			if ( !directoryFile.isDirectory() ) {
				if ( !directoryFile.mkdirs() ) {
					if ( BuildOptions.isDebugBuild() ) {
						Log.e( TAG, "Error creating directory " + directoryName );
					}
					success = false;
				}
			}
		}
		catch( Exception e ) {
			success = false;
			Trap.display( 652, e, "creating directory " + directoryName );
		}
		
		return success;
	}

	/**
	 * Put a .nomedia file in the directory of the specified file unless the Preferences object prevents it.
	 * The .nomedia file will prevent media players from trying to play MP3s from the directory,
	 * but it will also prevent Ambling BookPlayer from playing them.  Therefore, the option 
	 * will only be used if requested.
	 * 
	 * @param fileObject - the file whose directory receives the .nomedia file
	 */
	public static void createNoMediaFileAsPeerFile( final File fileObject ) {
		try {
			if  ( BuildOptions.isDebugBuild() ) {
				Log.v( TAG, "createNoMediaFileAsPeerFile for " + fileObject.getAbsolutePath() );
			}

			createNoMediaFileInDirectory( fileObject.getParent() );
		}
		catch( Exception e ) {
			Trap.display( 1020, e, "creating .nomedia file peer to " + fileObject.getAbsolutePath() );
		}
	}

	/**
	 * Put a .nomedia file in the specified directory unless the Preferences object prevents it.
	 * The .nomedia file will prevent media players from trying to play MP3s from the directory,
	 * but it will also prevent Ambling BookPlayer from playing them.  Therefore, the option 
	 * will only be used if requested.
	 * 
	 * @param directoryName - the name of the directory
	 */
	public static void createNoMediaFileInDirectory( final String directoryName ) {
		try {
			if  ( Preferences.createNoMediaFile() ) {
				if  ( BuildOptions.isDebugBuild() ) {
					Log.v( TAG, "createNoMediaFileAsPeerFile in directory " + directoryName );
				}
				
				File directoryFileObject = new File( directoryName );
				
				// A missing directory is created first; if the path is a plain file, mkdirs fails
				// and nothing more is done.
				if ( !directoryFileObject.isDirectory() ) {
					if ( directoryFileObject.exists() && BuildOptions.isDebugBuild() ) {
						Log.e( TAG, "Error creating .nomedia file because " + directoryName + " is not a directory" );
					}

					if ( !directoryFileObject.mkdirs() ) {
						if ( BuildOptions.isDebugBuild() ) {
							Log.e( TAG, "Error creating directory " + directoryName + " for .nomedia file" );
						}
						return;
					}
				}
				
				File noMediaFileObject = new File( directoryFileObject, ".nomedia" );
				
				// An existing .nomedia file is left as it is.
				if ( !noMediaFileObject.exists() ) {
					if ( !noMediaFileObject.createNewFile() ) {
						if ( BuildOptions.isDebugBuild() ) {
							Log.e( TAG, "Error creating .nomedia file in directory " + directoryName );
						}
					}
				}
			}
		}
		catch( Exception e ) {
			Trap.display( 1021, e, "creating .nomedia file in " + directoryName );
		}
	}
	
	/**
	 * Simple way to rename a file.
	 * 
	 * @param fileName - the name of the file to be renamed
	 * @param newFileName - the name to be used for the file
	 */
	public static void renameFile( final String fileName, final String newFileName ) {
		try {
			File fileObject = new File( fileName );
			File newFileObject = new File( newFileName );
			
			// renameTo reports failure by returning false, not by throwing, so the catch sees only
			// other errors.
			fileObject.renameTo( newFileObject );
		}
		catch( Exception e ) {
			Trap.display( 1045, e, "renaming file in " + fileName );
		}
	}

	/**
	 * Returns the extension of a file name.	Note that the file extension is case insensitive, so the returned 
	 * value is lower case.  A period in the directory path is not taken as an extension.
	 * 
	 * @param fileName - the name of the file
	 * @return the lower case extension without the period, or an empty String
	 */
	public static String getFileExtension( final String fileName ) { 
		String result = null;
		String fileExtension = "";
		
		if ( fileName == null ) {
			result = "";
		}
		else {
			try {
				// "/a/Song.MP3" gives "mp3". "/dir.v2/song" gives "" because the last slash
				// follows the last period. "name." gives "". Null gives "".
				int extensionStartPosition = fileName.lastIndexOf(".");
				//protect against a '.' in the file path
				int slashPosition = fileName.lastIndexOf("/");
				
				if ( slashPosition > extensionStartPosition ) {
					extensionStartPosition = -1;
				}

				if (extensionStartPosition != -1) {
					fileExtension = fileName.substring( extensionStartPosition + 1 );
					fileExtension = fileExtension.toLowerCase();		
				}
				
				result = fileExtension;
			}
			catch( Exception e ) {
				Trap.display( 376, e );
				result = "";
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the filename without the file extension.
	 * 
	 * @param fileName - the file
	 * @return the file name without the extension 
	 */
	public static String removeFileExtension( final String fileName ) {
		String result = null;
		
		try {
			String extension = null;
			String filePart = fileName;
			
			// "book.mp3.ab" gives "book", as do "book.ab" and "book.mp3". The ".ab" test is
			// case-sensitive. A null name is caught and gives "".
			int startPosition = filePart.lastIndexOf(".");

			if ( startPosition != -1 ) {
				//the last extension may be the '.ab' extension, so check for a deeper one
				extension = filePart.substring(startPosition);	
				
				if ( extension.equals( ".ab" ) ) {
					//remove this extension and check for a deeper one
					filePart = filePart.substring( 0, startPosition );
					
					startPosition = filePart.lastIndexOf( "." );
					
					if ( startPosition != -1 ) {
						filePart = filePart.substring( 0, startPosition );
					}
				}
				else {
					filePart = fileName.substring( 0, startPosition );
				}
			}
			
			result = filePart;
		}
		catch( Exception e ) {
			Trap.display( 663, e );
			result = "";
		}
		
		return result;
	}

	/**
	 * Removes the given extension from the fileName, starting at its last occurrence.
	 * 
	 * @param fileName - the file
	 * @param extension - including the period, the extension to remove
	 * 
	 * @return the file name without the extension 
	 */
	public static String removeExtension( final String fileName, final String extension ) {
		String result = null;
		
		try {
			String filePart = fileName;
			
			// The cut is at the last occurrence anywhere in the name, not only at its end:
			// removing ".mp3" from "a.mp3.bak" gives "a".
			int startPosition = filePart.lastIndexOf( extension );
			
			if ( startPosition != -1 ) {
				filePart = fileName.substring( 0, startPosition );
			}
			
			result = filePart;
		}
		catch( Exception e ) {
			Trap.display( 987, e );
			result = "";
		}
		
		return result;
	}
	
	/**
	 * For audio files that play when renamed with an 'ab' extension, rename them if they are not already.
	 * 
	 * @param file - the object for the file being played
	 * @return the object used for file access subsequent to this method call
	 */
	public static File addAudioBookFileNameExtension( final File file ) {
		File result = file;
		String savedAbsolutePath = file.getAbsolutePath();
		
		if  ( BuildOptions.isDebugBuild() ) {
			Log.d( TAG, "addAudioBookFileNameExtension calling getFileExtension for " + savedAbsolutePath );
		}

		String fileExtension = getFileExtension( savedAbsolutePath );
		
		// Names already ending in "ab", in any case, are left alone so the suffix is never
		// doubled.
		if ( !fileExtension.equalsIgnoreCase( "ab" ) ) {
			if ( audioFilePlaysWithRenamedExtension( fileExtension ) ) {
				// The suffix is appended after the existing extension, so "ch1.mp3" becomes
				// "ch1.mp3.ab", and dropping three characters restores the original name.
				File newFileObject = new File( savedAbsolutePath + ".ab" );
				if ( file.renameTo( newFileObject ) ) {
					result = newFileObject;
				}
			}
		}
		
		return result;
	}

	/**
	 * Removes the 'ab' extension from a file name if it has one, renaming the file.
	 * 
	 * @param file - the object for the file being played
	 * @return the object used for file access subsequent to this method call
	 */
	public static File removeAudioBookFileNameExtension( final File file ) {
		File result = file;
		String savedAbsolutePath = file.getAbsolutePath();
		
		if  ( BuildOptions.isDebugBuild() ) {
			Log.d( TAG, "removeAudioBookFileNameExtension calling getFileExtension for " + savedAbsolutePath );
		}

		String fileExtension = getFileExtension( savedAbsolutePath );
		
		if ( fileExtension.equalsIgnoreCase( "ab" ) ) {
			// The three characters removed are ".ab"; because the match ignores case, ".AB" is
			// stripped as well.
			File newFileObject = new File( savedAbsolutePath.substring( 0, savedAbsolutePath.length() - 3 ) );
			file.renameTo( newFileObject );
			result = newFileObject;
		}
		
		return result;
	}
	
	/**
	 * Returns true for those files that play with a modification of their extension.
	 * 
	 * @param extension - the extension WITHOUT the period
	 * @return true for those files that play with an extension of 'ab'
	 */
	public static boolean audioFilePlaysWithRenamedExtension( final String extension ) {
		boolean result = false;
		
		// Only mp3, mp4 and 3gp qualify, compared without regard to case; the extension must not
		// be null.
		if ( extension.equalsIgnoreCase( "mp3" ) || extension.equalsIgnoreCase( "mp4" ) || extension.equalsIgnoreCase( "3gp" ) ) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Removes all characters that are not letters or numbers from the incoming name String.  Every
	 * portion of a word begins with an upper case character (to provide some formatting for UI presentation).
	 * The remaining characters keep their case.
	 * 
	 * @param name to be used for a book name, node name, or key word for access into a database
	 * @return just the letters and digits with a capital letter at the beginning of each word
	 */
	public static String removeSpacesAndSymbols( final String name ) {
		String result = "";
		
		try {
			
			int length = name.length();
			// The output is never longer than the input, so a buffer of the input length suffices;
			// the unused tail is cut off below.
			char[] newName = new char[length];
			boolean upperCase = true;
			char character;
			int newIndex = 0;
			
			// "the cat's hat-2go" gives "TheCatSHat2go". A digit that starts a word uses up the
			// capital, so the letters after it keep their case. Null input gives "".
			for( int originalIndex = 0; originalIndex < length; originalIndex++ ) {
				character = name.charAt( originalIndex );
				
				if ( Character.isDigit( character ) || Character.isLetter( character ) ) {
					if ( upperCase ) {
						newName[newIndex] = Character.toUpperCase( character );
						upperCase = false;
					}
					else {
						newName[newIndex] = character;
					}
					newIndex++;
				}
				else {
					upperCase = true;
				}
			}
			
			result = new String( newName );
			result = result.substring( 0, newIndex );
		}
		catch( Exception e ) {
			Trap.display( 664, e );
		}
		
		return result;
	}
	
	/**
	 * Downloads the image at the specified URL.	
	 * 
	 * @param urlString is the URL for the image file
	 * @return the downloaded bitmap, or null if all attempts failed
	 */
	public static Bitmap downloadImage( final String urlString ) throws Exception {
		
		// Open a connection to the server
		URL url = new URL( urlString );
		
		//if the download fails, try again
		Bitmap bitmap = null;
		// At most IMAGE_DOWNLOAD_RETRY_ATTEMPTS (5) passes. A non-200 status, a missing or zero
		// Content-Length, a short read or undecodable data each use one pass. The loop ends early
		// once a bitmap decodes.
		int retryCount = 0;

		do {
			// connectWithRetry throws a RuntimeException after its own retries, which leaves this
			// method at once, whatever passes remain.
			HttpURLConnection urlConnection = connectWithRetry( url, false );		
			int responseCode = urlConnection.getResponseCode();

			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				if  ( BuildOptions.isDebugBuild() ) {
					Log.e( TAG, "Server returned unexpected response status " + responseCode );
				}
				
				//try again
				urlConnection.disconnect();
			}
			else {
				//read until the full content length is received
				int contentLength = urlConnection.getContentLength();

				// Content-Length is -1 when the server does not send it, so such responses count
				// as failures; the whole body must fit the announced length.
				if ( contentLength > 0 ) {
					InputStream inputStream = null;

					byte[] buffer = new byte[contentLength];

					int length;
					int offset = 0;
					try {
					inputStream = urlConnection.getInputStream();
					do {
						int remainingLength = contentLength - offset;
						
						// read returns -1 at end of stream; a body shorter than Content-Length
						// stops here and the partial buffer is not decoded.
						length = inputStream.read( buffer, offset, remainingLength );
						
						if ( length <= 0 ) {
							//stop processing the buffer
							break;
						}

						offset += length;			
					} while ( offset < contentLength );
					}
					finally {
						if ( inputStream != null ) {
							inputStream.close();
						}
						urlConnection.disconnect();
					}

					//decode only a complete download
					if ( offset == contentLength ) {
						// decodeByteArray returns null for data that is not an image, which also
						// leads to another pass.
						bitmap = BitmapFactory.decodeByteArray( buffer, 0, offset );
					}
					
					buffer = null;
					if  ( BuildOptions.isDebugBuild() ) {
						if ( bitmap == null ) {
							Log.e( TAG, "downloadImage failed to download " + urlString + " retry count is " + retryCount );
						}
						else {
							Log.d( TAG, "downloadImage bitmap is good" );
						}
					}
				}
				else {
					if  ( BuildOptions.isDebugBuild() ) {
						Log.e( TAG, "Server returned unexpected content length " + contentLength );
					}
					
					//try again
					urlConnection.disconnect();
				}
			}
				
		}  while ( ( bitmap == null ) && ( ++retryCount < IMAGE_DOWNLOAD_RETRY_ATTEMPTS ) );
		
		return bitmap;
	}

	/**
	 * Resizes the given image to the requested dimensions in pixels regardless of the device's screen density.
	 * If not, then the density scale factor is used to compute the required sample size.
	 * 
	 * @param fileName - the path to the image file
	 * @param width - the width in pixels
	 * @param height - the height in pixels
	 * @param forceDimensions - if true resize to the provided width and height; otherwise scale by the device's screen density
	 * @return the resized image
	 */
	public static Bitmap getScaledBitmap( final String fileName, final int width, final int height, final boolean forceDimensions ) { 
	    if  ( BuildOptions.isDebugBuild() ) {
	    	Log.v( TAG, "scale bitmap to " + width + " wide " + height + " high" );
	    }

	    Bitmap bitmap = null;
	    
		if ( !forceDimensions ) {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // This first decode only fills outWidth and outHeight without allocating pixels, so
	        // the flag must be cleared again before the real decode.
	        options.inJustDecodeBounds = true;
	        // If the file cannot be decoded, the bounds are -1, both ratios stay below 1, no
	        // sample size is set and the second decode returns null.
	        BitmapFactory.decodeFile( fileName, options );
	      
	        //Set width/height of recreated image
	    
	        int heightRatio = (int)Math.ceil( options.outHeight * getScreenDensity() / height );
	        // Both ratios scale the file's size by the density. For an 800x600 file at density 1.5
	        // and a 200x200 target, height gives ceil(4.5) = 5 and width gives ceil(6.0) = 6, so
	        // the sample size is 6. BitmapFactory rounds that down to the power of two 4, giving a
	        // 200x150 result.
	        int widthRatio = (int)Math.ceil( options.outWidth * getScreenDensity() / width );

	        if ( BuildOptions.isDebugBuild() ) {
	        	Log.v( "WIDGET", "scale width ratio " + widthRatio + " height ration " + heightRatio );
	        }
	        
	        //use the larger ratio as the sample size
	        if ( heightRatio > 1 || widthRatio > 1 ) {
	        	 // Downsampling happens only when a ratio exceeds 1; the larger ratio wins so both
	        	 // dimensions come out within the target.
	        	 if ( heightRatio > widthRatio) {  
	                 options.inSampleSize = heightRatio;
	             }
	             else {    
	                 options.inSampleSize = widthRatio;
	             }  
	        }

	        options.inJustDecodeBounds = false;
	        bitmap = BitmapFactory.decodeFile( fileName, options );
		}
		else {
			//simply resize to the dimensions requested without crediting for the screen density
			Bitmap originalBitmap = BitmapFactory.decodeFile( fileName );
			
			if ( originalBitmap == null ) {
				bitmap = null;
			}
			else {	
				// The aspect ratio is not kept; the image is stretched to exactly width by height.
				bitmap = Bitmap.createScaledBitmap( originalBitmap, width, height, true );	    
			}
		}
		
	    return bitmap;
	}

	
	/**
	 * Returns an HTTP connection with many retries. 
	 * 
	 * @param url - the URL parameter to the HTTP connection
	 * @param setAcceptEncodingGzip - if true set the 'Accept-Encoding' property. 
	 * @return an open connection
	 */
	public static HttpURLConnection connectWithRetry (URL url, boolean setAcceptEncodingGzip ) {	
		
		HttpURLConnection urlConnection = null;
		// At most CONNECT_RETRY_ATTEMPTS + 1 (9) tries, with no pause between them. The method
		// either returns a connected object or throws a RuntimeException carrying the last
		// message, so it never returns null.
		int attemptCount = 0;

		do {
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				
				// The local cache is turned off here only in debug builds, and only when the
				// preference asks for it.
				if ( BuildOptions.isDebugBuild() ) {
					if ( Preferences.disableLocalCache() ) {
						urlConnection.setUseCaches(false);						
					}
				}
				
				if ( setAcceptEncodingGzip ) {
					//the caller knows whether or not the GZIP compression is disabled
					urlConnection.setRequestProperty("Accept-Encoding", "gzip");
				}
				
				// Request properties, the OAuth signature and the timeouts must all be set before
				// connect(); HttpURLConnection rejects property changes once connected.
				addUserAgentAndAuthenticationHeaders( urlConnection );
				
				urlConnection.setConnectTimeout( CONNECT_TIMEOUT );
				urlConnection.setReadTimeout( READ_TIMEOUT );
				
				urlConnection.connect();
				
				//now that we have a connection, break out and return it
				break;
			}
			catch( Exception e ) {
				if  ( BuildOptions.isDebugBuild() ) {
					Log.e( TAG, e.getMessage() );
				}
			
				if ( ++attemptCount > CONNECT_RETRY_ATTEMPTS ) {
					throw new RuntimeException( e.getMessage() );
				}
			}
		} while ( ( attemptCount > 0 ) && ( attemptCount <= CONNECT_RETRY_ATTEMPTS ) );
		
		return urlConnection;
	}

	/**
	 * Posts information over an HTTP connection with retries. 
	 * 
	 * @param url - the URL parameter to the HTTP connection
	 * @param postInformation - the information for the post
	 * @return an HTTP response code, or 503 when all attempts failed
	 */
	public static int connectAndPostWithRetry( final URL url, final String postInformation ) {	
		
		// 503 is returned only when no attempt gets a response. Any status the server does send,
		// including an error status, ends the loop without a retry.
		int responseCode = 503;
	    HttpURLConnection	httpConnection = null;
	    DataOutputStream	printout = null;

	    // Up to 5 attempts; the counter is checked after each failure and stops after the fifth.
	    int attemptCount = 0;

		do {
		    try {
				httpConnection = (HttpURLConnection) url.openConnection();

				if ( BuildOptions.isDebugBuild() ) {
					if ( Preferences.disableLocalCache() ) {
						httpConnection.setUseCaches(false);				
					}
				}
				
				httpConnection.setRequestMethod( "POST" );
			    httpConnection.setRequestProperty( "Content-Type", "text/xml" );
			    // The UTF-8 byte count of postInformation is the number of bytes sent and matches
			    // this header.
			    httpConnection.setRequestProperty( "Content-Length", "" + Integer.toString( postInformation.getBytes( "UTF-8" ).length ) );
			    
		        httpConnection.setRequestProperty( "Content-Language", "en-US" );
				
				// All headers, including the signature, must be in place before getOutputStream,
				// which opens the connection.
				addUserAgentAndAuthenticationHeaders( httpConnection );
		        
			    // Caching is always off for the post, whatever the debug preference above did.
			    httpConnection.setUseCaches ( false );
			    httpConnection.setDoInput( true );
			    httpConnection.setDoOutput( true );
				
			    //this is the actual post
			    printout = new DataOutputStream ( httpConnection.getOutputStream() );
			    printout.write( postInformation.getBytes( "UTF-8" ) );
			    printout.flush ();
			    printout.close ();
				
				responseCode = httpConnection.getResponseCode();
				httpConnection.disconnect();
				break;	
			}
			catch( Exception e ) {
				if  ( BuildOptions.isDebugBuild() ) {
					Log.e( TAG, e.getMessage() );
				}
			
				if ( printout != null ) {
					try {
						printout.close();
					}
					catch( Exception closeException ) {
						//the stream is abandoned either way
					}
					printout = null;
				}
				
				if ( httpConnection != null ) {
					httpConnection.disconnect();
					httpConnection = null;
				}
			
				if ( ++attemptCount > 4 ) {
					break;
				}
			}

		} while ( attemptCount  <= 4 );
		
		return responseCode;
	}

	/**
	 * Adds a User-Agent Header and the OAuth signature to the specified connection.
	 *
	 * @param connection - the connection to receive the headers
	 */
	public static void addUserAgentAndAuthenticationHeaders( final HttpURLConnection connection ) {
		// Failures are reported and swallowed, so the request still goes out, possibly without a
		// User-Agent or signature.
		try {	
			addUserAgentHeader( connection );		
			
			//add the consumer and token credentials to the request
			OAuthConsumer consumer = OAuthSupport.getOAuthConsumer();
			
			// With no consumer, the request is sent unsigned.
			if ( consumer != null ) {
				consumer.sign( connection );
			}
		}
		catch( Exception e ) {
			Trap.display( 880, e );
		}
	}
	
	/**
	 * Adds a User-Agent Header to the specified connection.
	 *
	 * @param connection - the connection to receive the header
	 */
	public static void addUserAgentHeader( final HttpURLConnection connection ) {
		// The same User-Agent text, "Ambling BookPlayer <edition>/<version> (Android <release>)",
		// is built in the AbstractHttpMessage overload; keep both in step.
		try {	
			if  ( BuildOptions.isDebugBuild() ) {
				Log.d( TAG, "User-Agent header value is: " + "Ambling BookPlayer " + BuildOptions.getEditionString() + "/" + BuildOptions.getVersionString() + " (Android " + Build.VERSION.RELEASE + ")" );
			}				

			//the edition, version and Android release identify the client to the server
			connection.addRequestProperty( "User-Agent", "Ambling BookPlayer " + BuildOptions.getEditionString() + "/" + BuildOptions.getVersionString() + " (Android " + Build.VERSION.RELEASE + ")" );
		}
		catch( Exception e ) {
			Trap.display( 899, e );
		}
	}
	
	/**
	 * Adds a User-Agent Header to the specified request.
	 *
	 * @param request - the AbstractHttpMessage receiving the header
	 */
	public static void addUserAgentHeader( final AbstractHttpMessage request ) {
		try {	
			request.addHeader( "User-Agent", "Ambling BookPlayer " + BuildOptions.getEditionString() + "/" + BuildOptions.getVersionString() + " (Android " + Build.VERSION.RELEASE + ")" );
		}
		catch( Exception e ) {
			Trap.display( 906, e );
		}
	}
	
	/**
	 * Creates the time formatter based on the current time. Set the time zone separate from the 
	 * time in order to manipulate times in a variety of time zones.
	 */
	public static void initializeTimeFormatting() {
		try {
			// This must run before formatDateAndTimeString, which relies on the zone, year and
			// year day saved here; run it again to move "today" forward.
			sCurrentTime = new Time();
			sCurrentTime.setToNow();
			
			sCurrentTimeZone = Time.getCurrentTimezone();
			sCurrentTime.switchTimezone( sCurrentTimeZone );
			
			//the year and the year day are frequently used for time computations
			sCurrentYear = sCurrentTime.year;
			sCurrentYearDay = sCurrentTime.yearDay;
		}
		catch( Exception e ) {
			Trap.display( 785, e );
		}
	}
	
	/**
	 * Releases the time formatting objects.
	 */
	public static void releaseTimeFormatting() {
		try {
			// sCurrentYear and sCurrentYearDay keep their values; only the Time object and the
			// zone are cleared.
			sCurrentTime = null;
			sCurrentTimeZone = null;
		}
		catch( Exception e ) {
			Trap.display( 786, e );
		}
	}
	
	/**
	 * Returns a String formatted with the date and time.  The date is "today", "yesterday", the
	 * day of week within the last week, or the month and day (and year for older times).
	 * 
	 * @param timeToConvert is the time to be converted
	 * @return date and time formatted for display
	 */
	public static String formatDateAndTimeString( final Time timeToConvert ) {
		String result = "";

		try {
			// switchTimezone changes the caller's Time object in place, so the caller sees it in
			// the current zone afterwards.
			timeToConvert.switchTimezone(sCurrentTimeZone);
			
			//compute the current year day and the year day (within the current year) for the input time
			int timeToConvertYear = timeToConvert.year;
			int timeToConvertYearDay = timeToConvert.yearDay;
			// sCurrentYear and sCurrentYearDay are captured by initializeTimeFormatting, so
			// "today" means the day of that call, not of this one, until it runs again.
			int currentYearDayForTimeToConvert = sCurrentYearDay;

			// Any year other than the current or previous one adds 730 days. The gap is then at
			// least 730 - 365 = 365, so such times always take the format with the year.
			if ( timeToConvertYear != sCurrentYear ) {
				if ( ( timeToConvertYear + 1 ) == sCurrentYear ) {
					//the year day of the last day of the input time is the full year, so get it
					Time lastDayOfTime = new Time( timeToConvert );
					// Months are zero-based here, so 11 is December; normalize(false) then fills
					// in yearDay for that date.
					lastDayOfTime.set( 31, 11, timeToConvert.year );
					lastDayOfTime.normalize( false );
					
					// The previous year's length (yearDay of 31 December plus one, so 365 or 366)
					// moves today onto the input's day scale. For example, on 3 January (yearDay
					// 2), an input of 31 December in a 365-day year (yearDay 364) compares 367
					// with 364. That is a gap of 3, so it shows as a weekday.
					currentYearDayForTimeToConvert += ( lastDayOfTime.yearDay + 1 );
				}
				else {
					//two or more years back
					currentYearDayForTimeToConvert += ( 2 * 365 );
				}
			}
							
			String dateString = null;
			
			if ( timeToConvertYearDay == currentYearDayForTimeToConvert ) {
				dateString = "today";
			}
			else if ( ( timeToConvertYearDay + 1 ) == currentYearDayForTimeToConvert ) {
				dateString = "yesterday";
			}
			else if ( ( currentYearDayForTimeToConvert - timeToConvertYearDay ) < 7 ) {
				dateString = timeToConvert.format("%a");
			}
			else if ( ( currentYearDayForTimeToConvert - timeToConvertYearDay ) < 180 ) {
				dateString = timeToConvert.format("%b %d %a");
			}
			else {
				dateString = timeToConvert.format("%b %d, %Y %a");
			}

			//include the time, formatted to the locale
			String timeString = timeToConvert.format( "%l:%M%P" );
			
			// %l pads a one-digit hour with a leading space, so the separating space is added only
			// when the hour has two digits.
			if ( timeString.startsWith( " " ) ) {
				//the string already pads
				result = dateString + timeString;
			}
			else {
				result = dateString + " " + timeString;
			}
		}
		catch( Exception e ) {
			Trap.display( 787, e );
			result = "";
		}
		
		return result;
	}
	

	/**
	 * Converts milliseconds to time String.
	 * 
	 * @param milliseconds
	 */
	public static String convertToTimeString( int milliseconds ) {
		
		String result = "";

		try {
			// 3725000 ms is 3725 s, which is 62 minutes and 5 seconds, so it prints "1:02:05";
			// 125000 ms prints "2:05". Fractions of a second are dropped.
			int seconds = milliseconds / 1000;
			int minutes = seconds / 60;
			int hours = 0;

			seconds = seconds - ( minutes * 60 );

			if ( minutes < 60 ) {
				// The two-digit padding exists only after initialize has run; before that, 2
				// minutes 5 seconds prints as "2:5".
				result = sNumberFormat.format( minutes ) + ":" + sTwoDigitNumberFormat.format( seconds );
			}
			else {
				hours = minutes / 60;
				minutes = minutes - ( hours * 60 );
				result = sNumberFormat.format( hours ) + ":" + sTwoDigitNumberFormat.format( minutes ) + ":" + sTwoDigitNumberFormat.format( seconds );
			}
		}
		catch( Exception e ) {
			Trap.display( 825, e );
			result = "";
		}
		
		return result;
	}
	
	/**
	 * Converts milliseconds to time String with minimal formatting without seconds.
	 * 
	 * @param milliseconds
	 */
	public static String convertToTimeStringWithoutSeconds( int milliseconds ) {
		
		String result = "";

		try {
			// 61000 ms is one full minute with 1 second over, so it rounds up to "2m". Sub-second
			// remainders are dropped by the integer division, so 500 ms gives "0m".
			int seconds = milliseconds / 1000;
			
			int minutes = seconds / 60;
			
			//round up if there is any resolution left
			if ( ( seconds - ( minutes * 60 ) ) > 0 ) {
				++minutes; 
			}
			
			int hours = 0;

			// Rounding happens before this test, so 3599000 ms (59 min 59 s) becomes 60 minutes
			// and prints "1h:00m".
			if ( minutes < 60 ) {
				result = sNumberFormat.format( minutes ) + "m";
			}
			else {
				hours = minutes / 60;
				minutes = minutes - ( hours * 60 );
				result = sNumberFormat.format( hours ) + "h:" + sTwoDigitNumberFormat.format( minutes ) + "m";
			}
		}
		catch( Exception e ) {
			Trap.display( 825, e );
			result = "";
		}
		
		return result;
	}
	
	/**
	 * Converts a byte count to a megabyte String format.
	 * 
	 * @param bytes
	 */
	public static String getMegaByteString( long bytes ) {
			
		// Tenths are truncated, not rounded. TENTHS_OF_MEGABYTE_VALUE is 104857 because integer
		// division drops the .6. So 1572864 bytes gives 1 MB with 524288 left, and 524288 / 104857
		// is 5, for "1.5 MB".
		long megaBytes = ( bytes / MEGA_BYTE_VALUE );
		bytes -= ( megaBytes * MEGA_BYTE_VALUE );        
		long tenthsOfMegabyte = ( bytes / TENTHS_OF_MEGABYTE_VALUE );

		String humanReadableSize = megaBytes + "." + tenthsOfMegabyte + " MB";
		
		return humanReadableSize;
	}

	
	/**
	 * Utility method to record an HTTP response Body for later viewing.  WARNING:  This method 
	 * creates a new file on the device and overwrites it with every call.
	 * 
	 * @param inputStream is the HTTP response Body
	 * 
	 * Example invocation of this method: Utility.logResponseBody( connection.getInputStream() );
	 */
	public static void logResponseBody( final InputStream inputStream ) {	
		try {
	  	    //log file
			String mHttpResponseLogFileString = "/sdcard/HttpResponse.log";
			FileOutputStream	mLogOutputStream;
			
			File logFile = new File( mHttpResponseLogFileString );
					
			if ( !logFile.exists() ) {
				if ( !logFile.createNewFile() ) {					
					throw new RuntimeException( "Unable to create file " + mHttpResponseLogFileString );						
				}
			}
			
			// Opening without append truncates any earlier log.
			mLogOutputStream = new FileOutputStream( logFile, false );
			try {

			//header
			String stringBuffer = "---Response Body Start---\r\n";
			mLogOutputStream.write( stringBuffer.getBytes() );

			byte[] buffer = new byte[2048];
			int length;
			
			while ( ( length = inputStream.read( buffer ) ) > 0 ) {  
				// Append buffer to the file
				mLogOutputStream.write(buffer, 0, length);  			
			}	  
			
			// The caller's stream is closed here once fully read.
			inputStream.close();
	
			//trailer
			stringBuffer = "\r\n---Response Body End---\r\n\r\n";
			mLogOutputStream.write( stringBuffer.getBytes() );

			}
			finally {
				mLogOutputStream.close();
			}
		}
		catch( Exception e ) {
			Trap.display( 926, e );
		}
	}
	
    /** 
     * Uses the most recently used activity to initialize the sDensity variables for the device.
     */
	private static void setScreenMetrics( final Activity activity ) {
		
		// If reading the metrics fails, the earlier sizes and density remain (240x240 at 1.0
		// before any success).
		try {
			//
			// Determine the size of the screen being used.
			//

			sOrientationPortrait = false;
			// Both flags are reset first so a stale orientation never survives; a square screen
			// leaves both false.
			sOrientationLandscape = false;
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
			
			//the requested metrics are in pixels
			sScreenWidthInPixels = displayMetrics.widthPixels;
			sScreenHeightInPixels = displayMetrics.heightPixels;
			
			//the display density (not resolution or size)
			sDensity  = displayMetrics.density;
			
			if  ( BuildOptions.isDebugBuild() ) {
				Log.i( TAG, "Screen density is " + sDensity );
			}
			
			//and the orientation
			if ( sScreenWidthInPixels > sScreenHeightInPixels ) {
				sOrientationLandscape = true;
			}
			else if ( sScreenHeightInPixels > sScreenWidthInPixels ) {
				sOrientationPortrait = true;
			}			
		}
		catch( Exception e ) {
			Trap.display( 831, e );
		}
	}	
}
