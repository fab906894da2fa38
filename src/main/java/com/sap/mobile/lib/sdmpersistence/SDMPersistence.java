package com.sap.mobile.lib.sdmpersistence;

import android.app.ActivityManager;
import android.util.Log;

import com.sap.mobile.lib.sdmcache.ISDMCache;
import com.sap.mobile.lib.sdmconfiguration.ISDMPreferenceChangeListener;
import com.sap.mobile.lib.sdmconfiguration.ISDMPreferences;
import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.supportability.ISDMLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * SDMPersistence is responsible to store data on Android devices in persisted area. Data can be stored in secure (encrypted) form.
 * 
 * <code>
 * 		ISDMPersistence persistence = new SDMPersistence(ISDMPreferences, ISDMLogger);
 * 		...
 * 		//object which may be stored should implement interface ISDMPersistable
 * 		persistence.storeObject("mykey", myPersistableObject);
 * </code>
 * 
 * For configuring of persistence correct preference parameters has to be set:
 * <ul>
 * <li><code>SDM_PERSISTENCE_FOLDER_PATH</code>  - (storage location)</li>
 * <li><code>SDM_PERSISTENCE_SECUREMODE</code>  - (flag enabling this mode)</li>
 * <li><code>SDM_PERSISTENCE_BYTE_BUFFER_SIZE</code> - (buffer size used when data byte streams are accessed)</li>
 * <li><code>SDM_PERSISTENCE_CIPHER_TRANSFORMATION</code></li>
 * </ul>
 * 
 * Persistence has support as well for storing of raw data/to file stream:
 * <code>
 * 		//response from server
 * 		InputStream responseStream = ...;
 * 		persistence.storeDataStream("myresponse.xml", responseStream);
 * 
 * 		//reading of the storage raw data
 * 		InputStream myResponseStream = persistence.loadDataStream("myresponse.xml");
 * 		
 * </code>
 * 
 */
@Deprecated
public class SDMPersistence implements ISDMPersistence, ISDMPreferenceChangeListener
{
	/**
	 * Static, so every instance shares one lock. File operations are serialized across all
	 * instances, even ones using different folders.
	 */
	static Object lockObject = new Object();
	/** Prefix used for files storing SDM cache object */
	protected static final String CACHE_KEY = "SDM#Cache";
	/** post fix for files stored in secure mode */
	protected static final String SECURE_POSTFIX = "#S";
	/** default encryption algorithm */
	private static final String DEFAULT_ENCRYPTION_ALGORITHM = "AES";
	/** default encryption algorithm key size in bits */
	private static final int DEFAULT_ENCRYPTION_KEYSIZE = 128;
	/** Tag used for logging */
	protected static final String mLogTag = "SDMPersistence";
	/** Flag indicates if data stored in secured (encrypted) way */
	protected Boolean secureMode;
	/** default folder used for storing data */
	protected File defaultFolder;
	/**
	 * Used by both internalStoreObject and loadObject, so text written by one decodes in the
	 * other.
	 */
	private static final String UTF8 = "UTF-8";
	/** Object used for encryption of data in secure mode */
	protected SDMEncryptDecrypt encDec;
	/** Current log level */
	protected Integer mLogLevel;
	/** Buffer size used for writing and reading byte streams */
	protected int bufferSize;
	/** Logger object. */
	protected ISDMLogger logger;
	/** Cipher mode */
	protected String mCipherTransformation;
	/**
	 * ActivityManager given at construction; not used by this class.
	 */
	protected ActivityManager activityManager;
	
	/**
	 * Generate a random secure symmetric key.
	 * 
	 * @return The generated symmetric key as encoded byte array.
	 * @throws NoSuchAlgorithmException
	 */
	@Deprecated
	public static byte[] generateSecretKey() throws NoSuchAlgorithmException
	{
		// AES with a 128-bit key, returned as the raw key bytes expected by the byte[]
		// constructors and setEncryptionKey.
		KeyGenerator mKeyGen = KeyGenerator.getInstance(DEFAULT_ENCRYPTION_ALGORITHM);
		mKeyGen.init(DEFAULT_ENCRYPTION_KEYSIZE);
		return mKeyGen.generateKey().getEncoded();
	}
	
	@Deprecated
	public static byte[] generateSecretKey(String secretKeyAlgorithm) throws NoSuchAlgorithmException
	{
		// There is no init call, so the key size is the provider's default for this algorithm.
		KeyGenerator keyGen = KeyGenerator.getInstance(secretKeyAlgorithm);
		return keyGen.generateKey().getEncoded();
	}
	
	/**
	 * Constructor of SDMPersistence class.
	 * 
	 * @param preferences
	 *            ISDMPreferences implementation used for obtaining configuration preferences.
	 * @param logger
	 *            Application wide Logger.
	 * @throws SDMPersistenceException
	 *             If initialization of either the framework's or the persistence storage folder did not work.
	 */
	@Deprecated
	public SDMPersistence(ISDMPreferences preferences, ISDMLogger logger) throws SDMPersistenceException
	{
		// No key is given, so encDec stays null and secure mode works only after setEncryptionKey.
		this(preferences, logger, null, null, null);
	}
	
	/**
	 * Constructor of SDMPersistence class.
	 * 
	 * @param preferences
	 *            ISDMPreferences implementation used for obtaining configuration preferences.
	 * @param logger
	 *            Application wide Logger.
	 * @param secretKey
	 * @throws SDMPersistenceException
	 *             If initialization of either the framework's or the persistence storage folder did not work or a problem occurred
	 *             during crypto initialization.
	 */
	@Deprecated
	public SDMPersistence(ISDMPreferences preferences, ISDMLogger logger, byte[] secretKey, String secretKeyAlgorithm) throws SDMPersistenceException
	{
		this(preferences, logger, secretKey, secretKeyAlgorithm, null);
	}
	
	/**
	 * Constructor of SDMPersistence class.
	 * 
	 * @param preferences
	 *            ISDMPreferences implementation used for obtaining configuration preferences.
	 * @param logger
	 *            Application wide Logger.
	 * @throws SDMPersistenceException
	 *             If initialization of either the framework's or the persistence storage folder did not work.
	 */
	protected SDMPersistence(ISDMPreferences preferences, ISDMLogger logger, byte[] secretKey, String secretKeyAlgorithm, ActivityManager activityManager) throws SDMPersistenceException
	{
		// immediately save logger
		if (logger == null)
		{
			// The logger is checked before anything else because every later failure in this
			// constructor is reported through it.
			throw new IllegalArgumentException("Argument 'logger' must not be null");
		}
		
		this.logger = logger;
		
		// set byte buffer size used to create buffered input and output stream for file reading
		if (preferences == null)
		{
			logger.e(mLogTag, "Argument 'preferences' must not be null");
			throw new IllegalArgumentException("Argument 'preferences' must not be null");
		}
		try
		{
			bufferSize = preferences.getIntPreference("SDM_PERSISTENCE_BYTE_BUFFER_SIZE");
		}
		catch (SDMPreferencesException e)
		{
			// Used when the preference cannot be read: 16384 bytes, i.e. 16 KiB for each buffered
			// reader and writer and for the copy buffer.
			bufferSize = 16384;
		}
		// Each listener is registered after the initial read, so onPreferenceChanged keeps these
		// fields current for the life of the instance.
		preferences.registerPreferenceChangeListener("SDM_PERSISTENCE_BYTE_BUFFER_SIZE", this);
		
		// set log level
		try
		{
			mLogLevel = preferences.getIntPreference("SDM_LOG_LEVEL");
		}
		catch (SDMPreferencesException e)
		{
			logger.wtf(mLogTag, "SDM_LOG_LEVEL must be an int value", e);
			// Falls back to ERROR, so debug and timing output stay off.
			mLogLevel = android.util.Log.ERROR;
		}
		preferences.registerPreferenceChangeListener("SDM_LOG_LEVEL", this);
		
		// set folder used for storing of data
		String folderPath = null;
		try
		{
			folderPath = preferences.getStringPreference("SDM_PERSISTENCE_FOLDER_PATH");
		}
		catch (SDMPreferencesException e)
		{
			logger.wtf(mLogTag, "SDM_PERSISTENCE_FOLDER_PATH must be a String value", e);
		}
		
		if (folderPath == null)
		{
			logger.e(mLogTag, "Initialization error: folder path is unknown.");
			throw new SDMPersistenceException(255001, "Initialization error: folder path is unknown.");
		}
		defaultFolder = new File(folderPath);
		if (!defaultFolder.exists())
		{
			try
			{
				// A false result from mkdirs is only logged. Construction continues, and the first
				// file access in the folder fails instead.
				if (defaultFolder.mkdirs() == false)
				{
					logger.e(mLogTag, "Folder for SDMPersistence could not be created");
				}
			}
			catch (Exception e)
			{
				logger.e(mLogTag, "Folder for SDMPersistence could not be created", e);
				throw new SDMPersistenceException(255002, "Folder for SDMPersistence could not be created", e);
			}
		}
		preferences.registerPreferenceChangeListener("SDM_PERSISTENCE_FOLDER_PATH", this);
		//
		// set secure mode and cipher transformation
		try
		{
			secureMode = preferences.getBooleanPreference("SDM_PERSISTENCE_SECUREMODE");
			mCipherTransformation = preferences.getStringPreference("SDM_PERSISTENCE_CIPHER_TRANSFORMATION");
		}
		catch (SDMPreferencesException e)
		{
			logger.wtf(mLogTag, "SDM_PERSISTENCE_SECUREMODE must be a boolean value", e);
			// Reached when either lookup fails. Secure mode is then forced on, and the
			// transformation stays null because the second lookup never ran or did not complete.
			secureMode = true;
		}
		preferences.registerPreferenceChangeListener("SDM_PERSISTENCE_SECUREMODE", this);
		preferences.registerPreferenceChangeListener("SDM_PERSISTENCE_CIPHER_TRANSFORMATION", this);
		//
		// add key
		if (secretKey != null)
		{
			try
			{
				// Without a key, encDec stays null, and secure-mode stores and loads fail until
				// setEncryptionKey is called. With a key, an unknown algorithm, bad padding or
				// invalid key fails construction with code 255003.
				SecretKey sk = new SecretKeySpec(secretKey, secretKeyAlgorithm);
				encDec = new SDMEncryptDecrypt(sk, mCipherTransformation, logger);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new SDMPersistenceException(255003, "Crypto init failed", e);
			}
			catch (NoSuchPaddingException e)
			{
				throw new SDMPersistenceException(255003, "Crypto init failed", e);
			}
			catch (InvalidKeyException e)
			{
				throw new SDMPersistenceException(255003, "Crypto init failed", e);
			}
		}
		
		this.activityManager = activityManager;
	}
	
	@Override
	@Deprecated
	public void clear()
	{
		synchronized (lockObject)
		{
			// 1 is below android.util.Log.VERBOSE (2), so timing output through logger.p appears
			// only when the level is set lower than any standard level.
			if (mLogLevel <= 1)
				logger.p(mLogTag, "Persistence storage clear started");
			
			// get files from defined folder
			File files[] = defaultFolder.listFiles();
			
			// delete all files
			if (files != null)
			for (File f : files)
			{
				// Removes every file in the folder, plain and secure, cache entries included. The
				// results of delete are not checked.
				f.delete();
			}
			
			if (mLogLevel <= 1)
				logger.p(mLogTag, "Persistence storage clear ended");
		}
		logger.i(mLogTag, "Persistence files were deleted successfully");
	}
	
	protected void deleteFiles(final boolean secureMode)
	{
		synchronized (lockObject)
		{
			FilenameFilter filter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					// Accepts the files that do not belong to the given mode, and these are the
					// ones deleted. With secureMode true, "a" is deleted and "a#S" is kept; with
					// false, the reverse.
					if (filename.endsWith(SECURE_POSTFIX))
						return !secureMode;
					else
						return secureMode;
				}
			};
			
			File files[] = defaultFolder.listFiles(filter);
			for (File f : files)
			{
				f.delete();
			}
		}
		logger.i(mLogTag, "Persistence files were deleted successfully");
		
	}
	
	/**
	 * Clears an object in the persistence storage file defined by the given <code>key</code>.
	 * 
	 * @param key
	 *            The key of the object which shall be removed. Must not be null.
	 * @return true if the file was deleted, false if it does not exist
	 * @throws IllegalArgumentException
	 *             If the <code>key</code> is <code>null</code>.
	 * @throws SDMPersistenceException
	 *             If it has not been possible to clear the object.
	 */
	@Override
	@Deprecated
	public boolean removeData(String key) throws SDMPersistenceException
	{
		// check the parameters
		if (key == null)
		{
			logger.e(mLogTag, "Argument 'key' must not be null");
			throw new IllegalArgumentException("Argument 'key' must not be null");
		}
		try
		{
			synchronized (lockObject)
			{
				if (mLogLevel <= 1)
					logger.p(mLogTag, "Data removing with key '" + key + "' in " + (secureMode ? "" : "in-") + "secure mode started");
				// calculate the file name
				String fileName = key + (secureMode ? SECURE_POSTFIX : "");
				
				File f = new File(defaultFolder, fileName);
				// Only the file for the current mode is removed; the other mode's file under the
				// same key stays.
				if (f.exists())
				{
					f.delete();
					logger.i(mLogTag, "File successfully deleted");
					if (mLogLevel <= Log.DEBUG)
					{
						// get file path
						String path = String.valueOf(f.toURL());
						logger.d(mLogTag, "File:" + key + " path:" + path + " deleted successfully.");
					}
					if (mLogLevel <= 1)
					{
						logger.p(mLogTag, "Data remove ended");
					}
					return true;
				}
				logger.w(mLogTag, "File does not exists");
				return false;
			}
		}
		catch (Exception ex)
		{
			logger.e(mLogTag, "Removing data has failed", ex);
			throw new SDMPersistenceException(255004, "Removing data has failed", ex);
		}
	}
	
	/**
	 * Removes the <code>SDMCache</code> object in the persistence storage file defined by <code>CACHE_KEY</code> only.
	 * 
	 * @return true if the data was removed, otherwise false.
	 * @throws SDMPersistenceException
	 *             If it has not been possible to clear the object.
	 */
	@Override
	@Deprecated
	public boolean removeSDMCache() throws SDMPersistenceException
	{
		return removeData(CACHE_KEY);
	}
	
	/**
	 * Removes a <code>SDMCache</code> object specified by <code>key</code> from the persistence storage.
	 * 
	 * @param key
	 *            The key of the cache which shall be removed. Must not be <code>null</code>.
	 * @return true if the data was removed, otherwise false.
	 * @throws IllegalArgumentException
	 *             If the <code>key</code> is <code>null</code>.
	 * @throws SDMPersistenceException
	 *             If it has not been possible to clear the object.
	 */
	@Override
	@Deprecated
	public boolean removeSDMCache(String key) throws SDMPersistenceException
	{
		// check the parameters
		if (key == null)
		{
			logger.e(mLogTag, "Argument 'key' must not be null");
			throw new IllegalArgumentException("Argument 'key' must not be null");
		}
		// Builds the same name as storeSDMCache(String); the key is not passed through isValidKey
		// here.
		return removeData(CACHE_KEY + key);
	}
	
	/**
	 * Stores an object in the persistence storage. If the persistence shall be performed in secure mode a key must have been given in constructor.
	 * 
	 * @param key
	 *            The key belonging to this <code>object</code> used for storing. Key must contain only letters, numbers and the following
	 *            characters: '_', '-', ',' and '.'.
	 * @param object
	 *            The object to store. Must not be <code>null</code>.
	 * @throws IllegalArgumentException
	 *             If the <code>key</code> or <code>object</code> is invalid.
	 * @throws SDMPersistenceException
	 *             If it has not been possible to store the object.
	 */
	@Override
	@Deprecated
	public void storeObject(String key, ISDMPersistable object) throws SDMPersistenceException
	{
		// check the parameters
		if (key == null)
		{
			logger.e(mLogTag, "Argument 'key' must not be null");
			throw new IllegalArgumentException("Argument 'key' must not be null");
		}
		
		if (object == null)
		{
			logger.e(mLogTag, "Argument 'object' must not be null");
			throw new IllegalArgumentException("Argument 'object' must not be null");
		}
		
		if (!isValidKey(key))
		{
			logger.e(mLogTag, "Argument 'key' must contain only letters, numbers and the following characters: '_', '-', ',', '.'");
			throw new IllegalArgumentException("Argument 'key' must contain only letters, numbers and the following characters: '_', '-', ',', '.'");
		}
		
		internalStoreObject(key, object);
		
	}
	
	private void internalStoreObject(String key, ISDMPersistable object) throws SDMPersistenceException
	{
		File f = null;
		OutputStream fos = null;
		OutputStreamWriter fwriter = null;
		
		BufferedWriter writer = null;
		
		try
		{
			synchronized (lockObject)
			{
				long start = -1;
				if (mLogLevel <= 1)
					start = System.currentTimeMillis();
				
				if (secureMode)
				{
					if (encDec == null)
					{
						logger.e(mLogTag, "Secret Key for encryption is not initialized");
						throw new SDMPersistenceException("Secret Key for encryption is not initialized");
					}
					else
					{
						// Secure entries use key + "#S" and plain ones use key, so the same key
						// can have one file of each kind. Each call reads or writes only the one
						// for the current mode.
						f = new File(defaultFolder, key + SECURE_POSTFIX);
						if (f.exists())
						{
							// The old content is deleted before the new file is opened. A store
							// that then fails leaves no entry for this key, not the previous one.
							f.delete();
							logger.w(mLogTag, "File already exists, therefore it was deleted");
							if (mLogLevel <= Log.DEBUG)
							{
								logger.d(mLogTag, "File:" + f.getName() + " path:" + f.toURL() + "was already existed therefor it was deleted.");
							}
						}
					}
				}
				else
				{
					// create new file handle
					f = new File(defaultFolder, key);
					if (f.exists())
					{
						f.delete();
						logger.w(mLogTag, "File already exists, therefore it was deleted");
						if (mLogLevel <= Log.DEBUG)
						{
							logger.d(mLogTag, "File:" + f.getName() + " path:" + f.toURL() + "was already existed therefor it was deleted.");
						}
					}
				}
				// initialize output stream and writer
				fos = new FileOutputStream(f);
				if (secureMode)
				{
					fos = encDec.encryptStream(fos);
				}
				fwriter = new OutputStreamWriter(fos, UTF8);
				writer = new BufferedWriter(fwriter, bufferSize);
				
				object.write(writer);
				// Pushes the buffered characters down to the file stream before the finally block
				// runs, since that block closes the inner writer first.
				writer.flush();
				// start stays -1 when timing was off at entry. The log level is changed without
				// taking lockObject, so a level lowered during the call does not produce a
				// duration without a start time.
				if (mLogLevel <= 1 && start > -1)
				{
					long end = System.currentTimeMillis() - start;
					logger.p(mLogTag, "Object storing ended in: " + Long.toString(end));
				}
				logger.i(mLogTag, "Object was stored successfuly");
				if (mLogLevel <= Log.DEBUG)
				{
					logger.d(mLogTag, "File:" + f.getName() + " to path:" + f.toURL() + " with buffersize:" + bufferSize + " was stored sucessfuly");
				}
			}
		}
		catch (Exception e)
		{
			// f is still null when the key check failed in secure mode, so nothing is deleted
			// then; otherwise the partly written file is removed. Every failure, including the
			// missing key, is reported with code 255006.
			if (f != null)
			{
				// remove the file
				f.delete();
			}
			throw new SDMPersistenceException(255006, "Saving object has failed", e);
		}
		// close writer and output stream
		finally
		{
			if (fwriter != null)
			{
				try
				{
					fwriter.close();
				}
				catch (IOException e)
				{
					logger.e(mLogTag, "Filewriter could not be closed", e);
				}
			}
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
					logger.e(mLogTag, "Writer could not be closed", e);
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					logger.e(mLogTag, "File stream could not be closed", e);
				}
			}
		}
	}
	
	/**
	 * Loads an object from the persistence storage.
	 * 
	 * @param key
	 *            The key of the object which shall be loaded. Key should be the same as which was used to store the data.
	 * @param object
	 *            The object to fill with the read persistence data.
	 * @return true at success otherwise false.
	 * @throws IllegalArgumentException
	 *             If the <code>key</code> or <code>object</code> is <code>null</code>.
	 * @throws SDMPersistenceException
	 *             If it has not been possible to load the object.
	 */
	@Override
	@Deprecated
	public <T extends ISDMPersistable> boolean loadObject(String key, T object) throws SDMPersistenceException
	{
		// check the parameters
		if (key == null)
		{
			logger.e(mLogTag, "Argument 'key' must not be null");
			throw new IllegalArgumentException("Argument 'key' must not be null");
		}
		if (object == null)
		{
			logger.e(mLogTag, "Argument 'object' must not be null");
			throw new IllegalArgumentException("Argument 'object' must not be null");
		}
		
		// calculate the file name
		String fileName = key;
		String fileNameSecure = key + SECURE_POSTFIX;
		
		InputStream fileStream = null;
		InputStreamReader streamReader = null;
		BufferedReader reader = null;
		// Never changes. false comes only from the early returns for a missing file, and all other
		// failures throw 255007.
		boolean result = true;
		
		try
		{
			synchronized (lockObject)
			{
				File file = null;
				long start = -1;
				if (mLogLevel <= 1)
					start = System.currentTimeMillis();
				if (secureMode)
				{
					file = new File(defaultFolder, fileNameSecure);
					// In secure mode only the "#S" file is looked at; a plain file under the same
					// key is reported as missing.
					if (file.exists())
					{
						// The key is needed only when there is something to decrypt, so a missing
						// file returns false even without a key.
						if (encDec == null)
						{
							logger.e(mLogTag, "Secret Key for encryption is not initialized");
							throw new SDMPersistenceException(255005,
									"Secret Key for encryption is not initialized");
						}
					}
					else
					{
						logger.w(mLogTag, "File does not exist");
						if (mLogLevel <= Log.DEBUG)
						{
							logger.d(mLogTag, "File:" + file.getName() + " path:" + file.toURL() + "does not exist.");
						}
						return false;
					}
				}
				else
				{
					// get file handle
					file = new File(defaultFolder, fileName);
					if (!file.exists())
					{
						logger.w(mLogTag, "File does not exist");
						if (mLogLevel <= Log.DEBUG)
						{
							logger.d(mLogTag, "File:" + file.getName() + " path:" + file.toURL() + "does not exist.");
						}
						return false;
					}
				}
				
				fileStream = new FileInputStream(file);
				if (secureMode)
				{
					fileStream = encDec.decryptStream(fileStream);
				}
				streamReader = new InputStreamReader(fileStream, UTF8);
				reader = new BufferedReader(streamReader, bufferSize);
				
				object.read(reader);
				// Closed here and again in finally; closing a BufferedReader twice has no effect.
				reader.close();
				
				if (mLogLevel <= 1 && start > -1)
				{
					long end = System.currentTimeMillis() - start;
					logger.p(mLogTag, "Object loading ended in: " + Long.toString(end));
				}
				
				logger.i(mLogTag, "Object was loaded successfuly");
				if (mLogLevel <= Log.DEBUG)
				{
					logger.d(mLogTag, "File:" + file.getName() + " to path:" + file.toURL() + " with buffersize:" + bufferSize + " was loaded sucessfuly");
				}
			}
		}
		catch (Exception ex)
		{
			logger.e(mLogTag, "Loading object has failed", ex);
			throw new SDMPersistenceException(255007, "Loading object has failed", ex);
		}
		// close reader
		finally
		{
			if (streamReader != null)
			{
				try
				{
					streamReader.close();
				}
				catch (IOException e)
				{
					logger.e(mLogTag, "FileReader could not be closed", e);
				}
			}
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					logger.e(mLogTag, "Reader could not be closed", e);
				}
			}
			if (fileStream != null)
			{
				try
				{
					fileStream.close();
				}
				catch (IOException e)
				{
					logger.e(mLogTag, "File Inputstream could not be closed", e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Stores raw data in the persistence storage
	 * 
	 * @param key
	 *            The key of the object which shall be stored. Must not be null.
	 * @param data
	 *            The data to store. Must not be <code>null</code>.
	 * @throws SDMPersistenceException
	 *             If it has not been possible to store the data.
	 */
	@Override
	@Deprecated
	public void storeRawData(String key, byte[] data) throws SDMPersistenceException
	{
		// check the parameters
		if (data == null)
		{
			logger.e(mLogTag, "Argument 'data' must not be null");
			throw new IllegalArgumentException("Argument 'data' must not be null");
		}
		// prepare the stream
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		try
		{
			// call the storeDataStream
			storeDataStream(key, bis);
			logger.i(mLogTag, "Raw data was stored successfuly");
		}
		finally // close the stream
		{
			try
			{
				bis.close();
			}
			catch (IOException e)
			{
				// ignored
			}
		}
	}
	
	/**
	 * Loads raw data from the persistence storage.
	 * 
	 * @param key
	 *            The key of the object which shall be loaded. Must not be null.
	 * @return The loaded raw data.
	 * @throws IllegalArgumentException
	 *             If the <code>key</code> is <code>null</code>.
	 * @throws SDMPersistenceException
	 *             If it has not been possible to load the data.
	 */
	@Override
	@Deprecated
	public byte[] loadRawData(String key) throws SDMPersistenceException
	{
		// check the parameters
		if (key == null)
		{
			logger.e(mLogTag, "Argument 'key' must not be null");
			throw new IllegalArgumentException("Argument 'key' must not be null");
		}
		InputStream is = null;
		byte[] buf = null;
		ByteArrayOutputStream baos = null;
		try
		{
			// load data stream
			is = loadDataStream(key);
			baos = new ByteArrayOutputStream();
			int current = 0;
			// Reads one byte at a time into memory; an empty file gives an empty array. An
			// IOException here is rewrapped without an error code.
			while ((current = is.read()) != -1)
			{
				baos.write(current);
			}
			buf = baos.toByteArray();
		}
		catch (IOException e)
		{
			throw new SDMPersistenceException(e.getMessage());
		}
		finally
		{
			// close the streams
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					logger.e(mLogTag, "Inputstream cannot be closed", e);
				}
			}
			
			if (baos != null)
			{
				try
				{
					baos.close();
				}
				catch (IOException e)
				{
					logger.e(mLogTag, "ByteArrayOutputStream cannot be closed", e);
				}
			}
		}
		return buf;
	}
	
	/**
	 * Stores an input stream to a file in the persistence storage.
	 * 
	 * @param key
	 *            The key of the object which shall be stored. Must not be null.
	 * @param inputStream
	 *            The stream which have to be stored in a file.
	 * @throws IllegalArgumentException
	 *             If the <code>key</code> or <code>inputStream</code> is <code>null</code>.
	 * @throws SDMPersistenceException
	 *             If it has not been possible to store the data.
	 * @see {@link SDMPersistence#loadDataStream(String)}
	 */
	@Override
	@Deprecated
	public void storeDataStream(String key, InputStream inputStream) throws SDMPersistenceException
	{
		// check the parameters
		if (key == null)
		{
			logger.e(mLogTag, "Argument 'key' must not be null");
			throw new IllegalArgumentException("Argument 'key' must not be null");
		}
		
		if (inputStream == null)
		{
			logger.e(mLogTag, "Argument 'stream' must not be null");
			throw new IllegalArgumentException("Argument 'stream' must not be null");
		}
		
		if (!isValidKey(key))
		{
			logger.e(mLogTag, "Argument 'key' must contain only letters, numbers and the following characters: '_', '-', ',', '.'");
			throw new IllegalArgumentException("Argument 'key' must contain only letters, numbers and the following characters: '_', '-', ',', '.'");
		}
		
		File f = null;
		OutputStream fos = null;
		try
		{
			synchronized (lockObject)
			{
				if (mLogLevel <= 1)
					logger.p(mLogTag, "Stream storing with key '" + key + "' in " + (secureMode ? "" : "in-") + "secure mode started");
				if (secureMode)
				{
					if (encDec == null)
					{
						logger.e(mLogTag, "Secret Key for encryption is not initialized");
						throw new SDMPersistenceException(255005,
								"Secret Key for encryption is not initialized");
					}
					else
					{
						// create new file handle
						f = new File(defaultFolder, key + SECURE_POSTFIX);
					}
				}
				else
				{
					f = new File(defaultFolder, key);
				}
				if (f.exists())
				{
					f.delete();
				}
				f.createNewFile();
				
				fos = new FileOutputStream(f);
				if (secureMode)
				{
					fos = encDec.encryptStream(fos);
				}
				
				int n_read = 0;
				
				byte[] b = new byte[bufferSize];
				
				// Copies until read returns -1. With a buffer size of 0 the first read returns 0,
				// so an empty file is written. A negative size fails the array allocation and is
				// reported as 255012.
				while ((n_read = inputStream.read(b, 0, bufferSize)) > 0)
				{
					fos.write(b, 0, n_read);
				}
				if (mLogLevel <= 1)
					logger.p(mLogTag, "Stream storing ended");
			}
		}
		catch (Exception e)
		{
			// Removes the partial file so a failed copy leaves no entry. The previous content was
			// already deleted above.
			if (f != null && f.exists())
			{
				// remove the file
				f.delete();
			}
			logger.e(mLogTag, "Storing stream has failed.", e);
			throw new SDMPersistenceException(255012, "Storing stream has failed.", e);
		}
		finally
		{
			try
			{
				if (fos != null)
					fos.close();
				// The caller's stream is closed here on success and on failure, so it cannot be
				// reused after this call.
				if (inputStream != null)
					inputStream.close();
			}
			catch (IOException e)
			{
				logger.e(mLogTag, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Loads input stream from a file in the persistence storage specified by <code>key</code>.
	 * 
	 * @param key
	 *            The key to the stream object which must be loaded. Must not be null.
	 * @return InputStream for file
	 * @throws IllegalArgumentException
	 *             If the <code>key</code> is <code>null</code>.
	 * @throws SDMPersistenceException
	 *             If it has not been possible to load the data stream.
	 * @see {@link SDMPersistence#storeDataStream(String, InputStream)}
	 */
	@Override
	@Deprecated
	public InputStream loadDataStream(String key) throws SDMPersistenceException
	{
		// check the parameters
		if (key == null)
		{
			logger.e(mLogTag, "Argument 'key' must not be null");
			throw new IllegalArgumentException("Argument 'key' must not be null");
		}
		
		FileInputStream fis = null;
		InputStream inputStream = null;
		
		try
		{
			synchronized (lockObject)
			{
				if (mLogLevel <= 1)
					logger.p(mLogTag, "Stream loading with key '" + key + "' in " + (secureMode ? "" : "in-") + "secure mode started");
				
				File file = null;
				if (secureMode)
				{
					if (encDec == null)
					{
						logger.e(mLogTag, "Secret Key for decryption is not initialized");
						throw new SDMPersistenceException(255008,
								"Secret Key for decryption is not initialized");
					}
					else
					{
						file = new File(defaultFolder, key + SECURE_POSTFIX);
					}
				}
				else
				{
					file = new File(defaultFolder, key);
				}
				if (secureMode == false)
				{
					if (mLogLevel <= 1)
						logger.p(mLogTag, "Stream loading in in-secure mode ended");
					// The file is not checked beforehand. A missing one raises
					// FileNotFoundException, reported as 255013. The returned stream is open and
					// the caller must close it.
					inputStream = new FileInputStream(file);
				}
				else
				{
					if (mLogLevel <= 1)
						logger.p(mLogTag, "Stream loading in secure mode ended");
					
					fis = new FileInputStream(file);
					inputStream = encDec.decryptStream(fis);
				}
			}
		}
		catch (Exception e)
		{
			logger.e(mLogTag, "Loading stream has failed.", e);
			throw new SDMPersistenceException(255013, "Loading stream has failed.", e);
		}
		finally
		{
			try
			{
				// fis is assigned only in secure mode; in plain mode the returned stream is not
				// closed here.
				if (fis != null)
					fis.close();
			}
			catch (IOException e)
			{
				logger.e(mLogTag, "Closing stream has failed.", e);
			}
		}
		return inputStream;
	}
	
	/**
	 * Loads the <code>SDMCache</code> object in the persistence storage file specified by <code>CACHE_KEY</code> only.
	 * 
	 * @param cache
	 *            the SDMCache object to load
	 * @return true in case of success
	 * @throws SDMPersistenceException
	 * @throws IllegalArgumentException
	 *             If the <code>cache</code> is <code>null</code>.
	 */
	@Override
	@Deprecated
	public boolean loadSDMCache(ISDMCache cache) throws SDMPersistenceException
	{
		// check the parameters
		if (cache == null)
		{
			logger.e(mLogTag, "Argument 'cache' must not be null");
			throw new IllegalArgumentException("Argument 'cache' must not be null");
		}
		// Uses the fixed cache key, so this entry is separate from every keyed cache entry.
		return loadObject(CACHE_KEY, cache);
	}
	
	/**
	 * Loads the <code>SDMCache</code> object specified by <code>key</code> from the persistence storage.
	 * 
	 * @param key
	 *            The key to the stream object which must be loaded.
	 * @param cache
	 *            Object used for storing loaded data.
	 * @return true at success, false if <code>key</code> was not found in the persistence storage.
	 * @throws IllegalArgumentException
	 *             If <code>key</code> or <code>cache</code> is <code>null</code>.
	 * @throws SDMPersistenceException
	 *             If it has not been possible to load the data stream.
	 */
	@Override
	@Deprecated
	public boolean loadSDMCache(String key, ISDMCache cache) throws SDMPersistenceException
	{
		// check the parameters
		if (key == null)
		{
			logger.e(mLogTag, "Argument 'key' must not be null");
			throw new IllegalArgumentException("Argument 'key' must not be null");
		}
		if (cache == null)
		{
			logger.e(mLogTag, "Argument 'cache' must not be null");
			throw new IllegalArgumentException("Argument 'cache' must not be null");
		}
		// Example: key "users" reads "SDM#Cacheusers", or "SDM#Cacheusers#S" in secure mode. On
		// load the key gets only a null check, not isValidKey.
		return loadObject(CACHE_KEY + key, cache);
		
	}
	
	/**
	 * Stores the <code>SDMCache</code> object in the persistence storage file specified by <code>CACHE_KEY</code> only.
	 * 
	 * @param cache
	 *            the cache object to store
	 * @throws IllegalArgumentException
	 *             If the <code>cache</code> is <code>null</code>.
	 * @throws SDMPersistenceException
	 */
	@Override
	@Deprecated
	public void storeSDMCache(ISDMCache cache) throws SDMPersistenceException
	{
		// check the parameters
		if (cache == null)
		{
			logger.e(mLogTag, "Argument 'cache' must not be null");
			throw new IllegalArgumentException("Argument 'cache' must not be null");
		}
		internalStoreObject(CACHE_KEY, cache);
	}
	
	/**
	 * Stores the <code>SDMCache</code> object with <code>key</code> in the persistence storage.
	 * 
	 * @param cache
	 *            the cache object to store
	 * @throws IllegalArgumentException
	 *             If <code>key</code> or <code>cache</code> is <code>null</code>.
	 * @throws SDMPersistenceException
	 */
	@Override
	@Deprecated
	public void storeSDMCache(String key, ISDMCache cache) throws SDMPersistenceException
	{
		// check the parameters
		if (cache == null)
		{
			logger.e(mLogTag, "Argument 'cache' must not be null");
			throw new IllegalArgumentException("Argument 'cache' must not be null");
		}
		
		if (key == null)
		{
			logger.e(mLogTag, "Argument 'key' must not be null");
			throw new IllegalArgumentException("Argument 'key' must not be null");
		}
		
		// '#' and '/' fail this check. So a caller's key can never end in "#S" or start with
		// "SDM#Cache", and it always names a file directly inside the storage folder.
		if (!isValidKey(key))
		{
			logger.e(mLogTag, "Argument 'key' must contain only letters, numbers and the following characters: '_', '-', ',', '.'");
			throw new IllegalArgumentException("Argument 'key' must contain only letters, numbers and the following characters: '_', '-', ',', '.'");
		}
		
		// The cache prefix contains '#', which isValidKey rejects. Cache entries therefore go
		// straight to internalStoreObject, and only the caller's part of the key is checked.
		// Example: key "users" is stored as "SDM#Cacheusers", or as "SDM#Cacheusers#S" in secure
		// mode.
		internalStoreObject(CACHE_KEY + key, cache);
	}
	
	/**
	 * Checks if <code>key</code> is not <code>null</code> and contains only Latin letters (English alphabet), digits,
	 * underscore, dot, comma, dash and space.
	 * 
	 * @param key
	 *            key which needs checking
	 * @return true - if <code>key</code> contains only Latin letters (English alphabet), digits,
	 *         underscore, dot, comma, dash and space, otherwise false.
	 */
	protected boolean isValidKey(String key)
	{
		if (key != null)
		{
			if (mLogLevel <= 1)
				logger.p(mLogTag, "Persistence key check started.");
			char keyChar[] = key.toCharArray();
			for (char chr : keyChar)
			{
				// Only ASCII letters, digits, '_', '-', ' ', ',' and '.' pass. An empty key has no
				// characters to reject and passes.
				if (!(chr == '_' || chr == '-' || chr == ' ' || chr == ',' || chr == '.' || (chr >= '0' && chr <= '9')
						|| (chr >= 'A' && chr <= 'Z') || (chr >= 'a' && chr <= 'z')))
					return false;
			}
			if (mLogLevel <= 1)
				logger.p(mLogTag, "Persistence key check ended.");
			return true;
		}
		// null returns false instead of throwing.
		return false;
	}
	
	/**
	 * Event for addressing if ISDMPreference has changed an its value.
	 * 
	 * @param key
	 *            key of preference which has changed value
	 * @param value
	 *            new value of preference
	 */
	@Override
	@Deprecated
	public void onPreferenceChanged(String key, Object value)
	{
		if ("SDM_PERSISTENCE_SECUREMODE".equals(key))
		{
			synchronized (lockObject)
			{
				// Switching the mode deletes every file written under the other mode. Turning
				// secure mode on removes all plain files, and turning it off removes all "#S"
				// files. Data is not converted between the two forms.
				secureMode = (Boolean) value;
				// delete files for not applicable secure mode values
				deleteFiles(secureMode);
			}
		}
		else if ("SDM_PERSISTENCE_FOLDER_PATH".equals(key))
		{
			synchronized (lockObject)
			{
				File dest = new File((String) value);
				// A directory rename, so stored files move with it. If the rename fails, the
				// exception is thrown and defaultFolder keeps its old value.
				if (!defaultFolder.renameTo(dest))
				{
					throw new IllegalStateException("Folder for SDMPersistence could not be created");
				}
				defaultFolder = dest;
			}
		}
		else if ("SDM_LOG_LEVEL".equals(key))
		{
			// Log level, buffer size and transformation are updated without taking lockObject; a
			// store or load already running may see the new value part way through.
			mLogLevel = (Integer) value;
		}
		else if ("SDM_PERSISTENCE_BYTE_BUFFER_SIZE".equals(key))
		{
			bufferSize = (Integer) value;
		}
		else if ("SDM_PERSISTENCE_CIPHER_TRANSFORMATION".equals(key))
		{
			// Only recorded here. The existing encDec keeps its transformation until
			// setEncryptionKey, or a new instance, builds one with this value.
			this.mCipherTransformation = (String) value;
		}
	}
	
	/**
	 * Securely set key for persistence storage (encryption). Although is recommended to supply encryption key within constructor.
	 * 
	 * @param secretKey
	 *            key to use for securely persisted data
	 * @param secretKeyAlgorithm
	 *            algorithm of the key
	 * @throws SDMPersistenceException
	 *             if setting key was not successful
	 */
	@Override
	@Deprecated
	public void setEncryptionKey(byte[] secretKey, String secretKeyAlgorithm) throws SDMPersistenceException
	{
		try
		{
			SecretKey sk = new SecretKeySpec(secretKey, secretKeyAlgorithm);
			// Replaces the cipher helper for all later calls and uses the transformation current
			// at this moment. Files written with an earlier key keep their names and are then read
			// with this key. A null secretKey makes SecretKeySpec throw IllegalArgumentException,
			// which none of the catches below handle, so it reaches the caller unwrapped.
			encDec = new SDMEncryptDecrypt(sk, mCipherTransformation, logger);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new SDMPersistenceException(255014, "Crypto error", e);
		}
		catch (NoSuchPaddingException e)
		{
			throw new SDMPersistenceException(255014, "Crypto error", e);
		}
		catch (InvalidKeyException e)
		{
			throw new SDMPersistenceException(255014, "Crypto error", e);
		}
	}
	
	/**
	 * Check if there exist a file in the persistence storage defined by the given <code>key</code>.
	 * 
	 * @param key
	 *            The key of the file which shall be checked. Must not be null.
	 * @return true if a file exist with <code>key</code>
	 */
	@Override
	@Deprecated
	public boolean isDataPersisted(String key)
	{
		try
		{
			// calculate the file name
			String fileName = key;
			String fileNameSecure = key + SECURE_POSTFIX;
			File file;
			if (secureMode)
			{
				// get file handle
				file = new File(defaultFolder, fileNameSecure);
				// Not taken under lockObject, so the answer can be stale by the time the caller
				// acts on it.
				if (!file.exists())
				{
					logger.w(mLogTag, "File does not exist");
					if (mLogLevel <= Log.DEBUG)
					{
						logger.d(mLogTag, "File:" + file.getName() + " path:" + file.toURL() + "does not exist.");
					}
					return false;
				}
			}
			else
			{
				// get file handle
				file = new File(defaultFolder, fileName);
				if (!file.exists())
				{
					logger.w(mLogTag, "File does not exist");
					if (mLogLevel <= Log.DEBUG)
					{
						logger.d(mLogTag, "File:" + file.getName() + " path:" + file.toURL() + "does not exist.");
					}
					return false;
				}
			}
			return true;
		}
		catch (MalformedURLException e)
		{
			// do nothing
		}
		// toURL is reached only on the missing-file path, so the MalformedURLException catch still
		// ends in false.
		return false;
	}
}
