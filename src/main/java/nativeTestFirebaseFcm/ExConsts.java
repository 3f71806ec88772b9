/*
 * Messaging extension constants: the shared preferences file and its keys, and the codes of the
 * status events sent to AIR.
 */
package nativeTestFirebaseFcm;

public class ExConsts
{
	public static final boolean DEBUGGING = true;
	public static final String TAG = "FirebaseFcmANE";

	// shared preferences file and its keys
	public static final String SHARED_PREFERENCES = "com.zalvolio.firebase.fcm";
	/**
	 * The messaging test writes a value under this key in that file, as the queue of data messages
	 * waiting for a context.
	 */
	public static final String KEY_DATA_MSG = "dataMessagesStack";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_IS_TOKEN_REFRESHED = "isTokenRefreshed";

	// status event codes
	public static final String ON_MESSAGE = "onMessage";
	public static final String TOKEN_REFRESHED = "tokenRefreshed";
}
