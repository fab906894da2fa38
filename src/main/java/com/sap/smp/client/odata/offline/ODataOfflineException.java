/*
 * Turns offline-store errors into the ODataException subclasses that callers see. Each static
 * factory first builds an ODataOfflineException holding a numeric code and a message, taken from
 * an ErrorCode template with arguments, from an LODataError's code and reason, or from an
 * OfflineStoreException. Then create reads the ErrorCode's HAPI domain and HAPI code, wraps the
 * offline exception in a parser, network or contract-violation exception, logs it and returns it.
 * Unknown domains or codes trip an assertion and otherwise fall back to a generic error value.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.offline.common.ErrorCode;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.common.OfflineStoreLogger;
import com.sap.smp.client.odata.offline.lodata.LODataError;

/**
 * Exception thrown by the ODataOfflineStore
 */
public class ODataOfflineException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Offline error code, the same number the factories pass to ErrorCode.getByCode to choose the
     * public exception type.
     */
    private int code;
    private String detailedMessage;

    private ODataOfflineException(ErrorCode errorCode, Object... args) {
        // String.format fills the ErrorCode's message template with args: a template holding one
        // %s plus one argument yields the text with that argument inserted. Extra arguments are
        // ignored, and too few throw MissingFormatArgumentException.
        this.detailedMessage = String.format(errorCode.getMessage(), args);
        this.code = errorCode.getCode();
    }

    private ODataOfflineException(LODataError error) {
        this.code = error.getErrorCode();
        this.detailedMessage = error.getReason();
    }

    private ODataOfflineException(int code, String detailedMessage) {
        this.code = code;
        this.detailedMessage = detailedMessage;
    }

    /**
     * Returns the detailed message describing the error.
     */
    @Override
    public String getMessage() {
        // Overridden because none of the constructors passes a message to Exception, so the
        // inherited message would be null.
        return detailedMessage;
    }

    public int getCode() {
        return code;
    }

    /**
     * The assert only runs when assertions are enabled; otherwise a null error fails with
     * NullPointerException when the constructor calls getErrorCode.
     */
    static ODataException createWithError(LODataError error) {
        assert (error != null) : "Null lodata error";

        ODataOfflineException ex = new ODataOfflineException(error);
        // The numeric code is resolved back to an ErrorCode only to choose the domain and HAPI
        // code; the message text still comes from the error's reason.
        return create(ErrorCode.getByCode(error.getErrorCode()), ex);
    }

    /**
     * Both the message template and the mapping come from the same ErrorCode, so the text and the
     * public exception type always match.
     */
    static ODataException createWithCode(ErrorCode errorCode, Object... args) {
        ODataOfflineException ex = new ODataOfflineException(errorCode, args);
        return create(errorCode, ex);
    }

    static ODataException createWithOfflineStoreException(OfflineStoreException oEx) {
        // Only the code and message of the OfflineStoreException carry over; the exception itself
        // is not attached as a cause.
        ODataOfflineException ex = new ODataOfflineException(oEx.getErrorCode(), oEx.getMessage());
        return create(ErrorCode.getByCode(oEx.getErrorCode()), ex);
    }

    private static ODataException create(ErrorCode errorCode, ODataOfflineException ex) {
        ODataException odEx;

        // Domain: 1 = parser, 2 = network, 3 = contract violation
        switch (errorCode.getHAPIDomain()) {
            case 1:
                odEx = new ODataParserException(getParserCode(errorCode.getHAPICode()), ex);
                break;

            case 2:
                odEx = new ODataNetworkException(getNetworkCode(errorCode.getHAPICode()), ex);
                break;

            case 3:
                odEx = new ODataContractViolationException(getContractViolationCode(errorCode.getHAPICode()), ex);
                break;

            // With assertions disabled, an unknown domain still yields a contract-violation
            // exception with UnexpectedError, so create never returns null.
            default:
                assert (false) : "Unknown exception domain";
                odEx = new ODataContractViolationException(ODataContractViolationException.ErrorCode.UnexpectedError, ex);
                break;
        }

        // Every exception built through the three factories is logged here, once, whether or not
        // the caller later throws it.
        OfflineStoreLogger.logError(odEx);
        return odEx;
    }

    /**
     * Maps contract-violation HAPI codes 1 to 17 and 999 to the public enum; for example, 10 gives
     * StoreNotOpen. Codes 4 and 15 both give InvalidInputParameters.
     */
    private static ODataContractViolationException.ErrorCode getContractViolationCode(int errorCode) {
        ODataContractViolationException.ErrorCode code;
        switch (errorCode) {
            case 1:
                code = ODataContractViolationException.ErrorCode.MissingStoreListener;
                break;
            case 2:
                code = ODataContractViolationException.ErrorCode.MissingURL;
                break;
            case 3:
                code = ODataContractViolationException.ErrorCode.MissingResourcePath;
                break;
            case 4:
                code = ODataContractViolationException.ErrorCode.InvalidInputParameters;
                break;
            case 5:
                code = ODataContractViolationException.ErrorCode.InvalidResourcePath;
                break;
            case 6:
                code = ODataContractViolationException.ErrorCode.UnknownPayloadType;
                break;
            case 7:
                code = ODataContractViolationException.ErrorCode.WrongRequestMode;
                break;
            case 8:
                code = ODataContractViolationException.ErrorCode.MissingBatchItems;
                break;
            case 9:
                code = ODataContractViolationException.ErrorCode.WrongResponseType;
                break;
            case 10:
                code = ODataContractViolationException.ErrorCode.StoreNotOpen;
                break;
            case 11:
                code = ODataContractViolationException.ErrorCode.StoreAlreadyOpen;
                break;
            case 12:
                code = ODataContractViolationException.ErrorCode.StoreClosed;
                break;
            case 13:
                code = ODataContractViolationException.ErrorCode.InvalidStoreOptionValue;
                break;
            case 14:
                code = ODataContractViolationException.ErrorCode.MissingStoreOptions;
                break;
            case 15:
                code = ODataContractViolationException.ErrorCode.InvalidInputParameters;
                break;
            case 16:
                code = ODataContractViolationException.ErrorCode.WrongPropertyType;
                break;
            case 17:
                code = ODataContractViolationException.ErrorCode.InvalidPayloadValue;
                break;
            case 999:
                code = ODataContractViolationException.ErrorCode.UnexpectedError;
                break;
            default:
                assert (false) : "Unknown code";
                code = ODataContractViolationException.ErrorCode.UnexpectedError;
                break;
        }

        return code;
    }

    /**
     * Network HAPI codes 1 to 4 map in order to CacheError, InternalError, NetworkError and
     * ResponseError; any other value gives InternalError when assertions are off.
     */
    private static ODataNetworkException.ErrorCode getNetworkCode(int hapiCode) {
        ODataNetworkException.ErrorCode code;
        switch (hapiCode){
            case 1:
                code = ODataNetworkException.ErrorCode.CacheError;
                break;
            case 2:
                code = ODataNetworkException.ErrorCode.InternalError;
                break;
            case 3:
                code = ODataNetworkException.ErrorCode.NetworkError;
                break;
            case 4:
                code = ODataNetworkException.ErrorCode.ResponseError;
                break;
            default:
                assert (false) : "Unknown code";
                code = ODataNetworkException.ErrorCode.InternalError;
                break;
        }

        return code;
    }

    /**
     * Parser HAPI codes 1 to 6 map to the parser enum; for example, 3 gives
     * MetadataDeserializationError, and unknown values give InternalError.
     */
    private static ODataParserException.ErrorCode getParserCode(int hapiCode) {
        ODataParserException.ErrorCode code;
        switch (hapiCode){
            case 1:
                code = ODataParserException.ErrorCode.DataSerializationError;
                break;
            case 2:
                code = ODataParserException.ErrorCode.DataDeserializationError;
                break;
            case 3:
                code = ODataParserException.ErrorCode.MetadataDeserializationError;
                break;
            case 4:
                code = ODataParserException.ErrorCode.ValidationError;
                break;
            case 5:
                code = ODataParserException.ErrorCode.InternalError;
                break;
            case 6:
                code = ODataParserException.ErrorCode.ODataErrorDeserializationError;
                break;
            default:
                assert (false) : "Unknown code";
                code = ODataParserException.ErrorCode.InternalError;
                break;
        }

        return code;
    }
}
