/*
 * Names the realtime database extension and lists the codes of its status events. The tests find
 * each event by these codes and parse its level, whose fields are separated by "|||".
 */
package nativeTestFirebaseRealtimeDB;

/**
 * The realtime database extension's name and its status event codes.
 */
public class ExConsts {
    public static final String ANE_NAME = "FirebaseRealtimeDB";

    /**
     * Value listener events. The tests take the second field of the level as the snapshot JSON,
     * with exists, key, value and priority.
     */
    public static final String VALUE_CHANGED = "valueChanged";
    public static final String VALUE_CHANGE_FAILED = "valueChangeFailed";
    /**
     * Sent by single-value listeners. In the tests each listener sends this once, even when the
     * value later changes.
     */
    public static final String SINGLE_VALUE_CHANGED = "singleValueChanged";
    public static final String SINGLE_VALUE_CHANGE_FAILED = "singleValueChangeFailed";

    /**
     * Child listener events. In the tests the level holds a number, the child's snapshot, and the
     * key of the previous sibling in query order: "null" when the child is first, and empty for
     * removals.
     */
    public static final String CHILD_ADDED = "childAdded";
    public static final String CHILD_CHANGE = "childChange";
    public static final String CHILD_REMOVED = "childRemoved";
    public static final String CHILD_MOVED = "childMoved";
    public static final String CHILD_FAILED = "childFailed";

    /**
     * PROGRESS is sent each time the transaction function runs, and the run then waits for
     * continueSuccess or continueAbort. COMPLETE carries the resulting snapshot, even after an
     * abort.
     */
    public static final String TRANSACTION_PROGRESS = "transactionProgress";
    public static final String TRANSACTION_COMPLETE = "transactionComplete";
    public static final String TRANSACTION_FAILURE = "transactionFailure";

    /**
     * Success and failure codes for each DBReference write. In the tests, a malformed JSON value
     * sends only the failure code, and the removeValue success level is the reference handle
     * followed by "|||".
     */
    public static final String DB_DBReference_setValue_SUCCESS = "DBReference_setValue_success";
    public static final String DB_DBReference_setValue_FAILURE = "DBReference_setValue_failure";
    public static final String DB_DBReference_setPriority_SUCCESS = "DBReference_setPriority_success";
    public static final String DB_DBReference_setPriority_FAILURE = "DBReference_setPriority_failure";
    public static final String DB_DBReference_updateChildren_SUCCESS = "DBReference_updateChildren_success";
    public static final String DB_DBReference_updateChildren_FAILURE = "DBReference_updateChildren_failure";
    public static final String DB_DBReference_removeValue_SUCCESS = "DBReference_removeValue_success";
    public static final String DB_DBReference_removeValue_FAILURE = "DBReference_removeValue_failure";

    /**
     * Codes for the onDisconnect operations. The disconnect test sees one success event for each
     * of its four calls.
     */
    public static final String DBWhenDisconnect_setValue_SUCCESS = "DBWhenDisconnect_setValue_success";
    public static final String DBWhenDisconnect_setValue_FAILURE = "DBWhenDisconnect_setValue_failure";
    public static final String DBWhenDisconnect_removeValue_SUCCESS = "DBWhenDisconnect_removeValue_success";
    public static final String DBWhenDisconnect_removeValue_FAILURE = "DBWhenDisconnect_removeValue_failure";
    public static final String DBWhenDisconnect_updateChildren_SUCCESS = "DBWhenDisconnect_updateChildren_success";
    public static final String DBWhenDisconnect_updateChildren_FAILURE = "DBWhenDisconnect_updateChildren_failure";
    public static final String DBWhenDisconnect_CANCEL_SUCCESS = "DBWhenDisconnect_cancel_success";
    public static final String DBWhenDisconnect_CANCEL_FAILURE = "DBWhenDisconnect_cancel_failure";
}
