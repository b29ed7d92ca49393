/*
 * Holds shared keys for Intent extras, broadcast action names and integer request/response codes
 * used between components. The nested classes group the keys and codes for each service.
 */
package com.ralravo.trackgps.trackgps_comun;

public class CommonExtras {
    /**
     * The top-level keys carry the full package prefix, so they stay distinct from the short keys
     * in the nested classes.
     */
    public static final String EXTRA_PROVIDER = "org.ralravo.es.trackgps.EXTRA_PROVIDER";
    public static final String EXTRA_ACCURACY = "org.ralravo.es.trackgps.EXTRA_ACCURACY";
    public static final String EXTRA_SATELLITES = "org.ralravo.es.trackgps.EXTRA_SATELLITES";
	public static final String EXTRA_TIMEOUT = "org.ralravo.es.trackgps.EXTRA_TIMEOUT";
    public static final String EXTRA_CONFIGURATION = "org.ralravo.es.trackgps.EXTRA_CONFIGURATION";
    public static final String EXTRA_INTENT = "org.ralravo.es.trackgps.EXTRA_INTENT";

    public static final class Configuration{
        public static final String ACTION_CONFIG_CHANGED = "org.ralravo.es.trackgps.Configuration.changed";
    }
    
    public static final class LocatedMessageProcessorService{
    	/**
    	 * This class and the two service classes below all use the key "req", so the key alone
    	 * does not tell which service an extra targets.
    	 */
    	public static final String EXTRA_REQUEST = "req";
    	public static final String EXTRA_MESSAGE_ID = "m_id";
    	public static final String EXTRA_MESSAGE_COMMENT = "m_com";
    	
    	/**
    	 * This is the only request code defined for this service.
    	 */
    	public static final int EXTRA_REQUEST_LOCATE_MESSAGE = 1; 
    }
	
	/**
	 * Requests are 1 to 3. Responses sent under EXTRA_RESPONSE_ACTION carry their kind under
	 * "type": 10 started, 20 finished, 30 error, 40 status.
	 */
	public static final class AudioRecordingService{
		public static final String EXTRA_REQUEST = "req";
		public static final String EXTRA_RESPONSE_ACTION = "org.ralravo.es.trackgps.AudioRecordingService.resp";
		public static final String EXTRA_RESPONSE_TYPE = "type";
		public static final String EXTRA_RESPONSE_PARAM_FILE_PATH = "file";
		public static final String EXTRA_RESPONSE_PARAM_ERR_DESC = "error";
		public static final String EXTRA_RESPONSE_PARAM_STATUS = "status";
		public static final int EXTRA_REQUEST_START_RECORDING = 1;
		public static final int EXTRA_REQUEST_STOP_RECORDING = 2;
		public static final int EXTRA_REQUEST_GET_STATUS = 3;
		public static final int EXTRA_RESPONSE_RECORDING_ERROR = 30;
		public static final int EXTRA_RESPONSE_RECORDING_FINISHED = 20;
		public static final int EXTRA_RESPONSE_RECORDING_STARTED = 10;
		public static final int EXTRA_RESPONSE_STATUS = 40;
	}
	
	/**
	 * SOS responses reuse the recording codes 10, 20 and 30 for started, finished and error, and
	 * use 40 for progress, sent with "prog" and "msg".
	 */
	public static final class SOSService{
		public static final String EXTRA_REQUEST = "req";
		public static final String EXTRA_RESPONSE_ACTION = "org.ralravo.es.trackgps.SOSService.resp";
		public static final String EXTRA_RESPONSE_TYPE = "type";
		public static final String EXTRA_RESPONSE_PARAM_PROGRESS = "prog";
		public static final String EXTRA_RESPONSE_PARAM_MESSAGE = "msg";
		public static final int EXTRA_REQUEST_START_SOS = 1;
		public static final int EXTRA_RESPONSE_SOS_ERROR = 30;
		public static final int EXTRA_RESPONSE_SOS_FINISHED = 20;
		public static final int EXTRA_RESPONSE_SOS_PROGRESS = 40;
		public static final int EXTRA_RESPONSE_SOS_STARTED = 10;
	}
}
