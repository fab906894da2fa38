package com.sap.mobile.lib.clientHubSLL;

/**
 * Provides an exception class to indicate errors in the usage of the ClientHub
 * SLL.
 */
@Deprecated
public class ClientHubException extends Exception
{
  /**
   * Static error code indicating that the credentials could not be set to the
   * Client Hub.
   */
  public static final int COULD_NOT_SET_CREDENTIALS = 1001;

  /**
   * The credentials id could not be read from the properties file.
   */
  public static final int COULD_NOT_READ_PROPERTIES = 1003;

  /**
   * The user credentials for this device have been set to not be shareable.
   */
  public static final int CREDENTIALS_NOT_SHAREABLE = 1004;

  /**
   * The credentialsId is not valid.
   */
  public static final int UNABLE_TO_GET_CREDENTIALS = 1005;

  /**
   * The ClientHub for credentials shareing is not installed.
   */
  public static final int CLIENTHUB_NOT_INSTALLED = 1011;

  /**
   * The Security Configuration is undefined for the offline application.
   */
  public static final int SECURITY_CONFIG_UNDEFINED = 1012;

  /**
   * The Passcode is not Validated.
   */
  public static final int PASSCODE_NOT_VALIDATED = 1013;

  /**
   * Credentials are not found for the security config.
   */
  public static final int CREDENTIALS_NOT_FOUND_FOR_SECURTITY_CONFIG = 1014;

  /**
   * Stays 0, which matches none of the codes above, only until a constructor runs; both
   * constructors overwrite it.
   */
  private int errorCode = 0;

  /**
   * Constructors are protected, so only this package or subclasses can create the exception;
   * getErrorCode then returns the code passed here.
   */
  protected ClientHubException(int errorCode)
  {
    super();
    this.errorCode = errorCode;
  }

  protected ClientHubException(int errorCode, String detailMessage)
  {
    super(detailMessage);
    this.errorCode = errorCode;
  }

  /**
   * Method to get the error code associated with the exception.
   * 
   * @return The error code.
   */
  public int getErrorCode()
  {
    return errorCode;
  }
}
