/*
 * Bridges AIR native-extension calls to the Firebase Realtime Database on Android: call() reads a
 * command name from params[0], runs the matching database operation and returns an FREObject or
 * null. References, queries, onDisconnect objects and event listeners are kept in lists, and AIR
 * refers to each one by its list index, passing that index back in later calls along with a type
 * string that chooses the cast to apply. Asynchronous results go back as status events through
 * MyExtension.AS3_CONTEXT, with a payload that starts with a handle id, then "|||", then a message
 * or a JSON snapshot. Transactions run through an AsyncTask whose doTransaction waits on the
 * shared static MutableData until AIR calls continueSuccess or continueAbort, so AIR can read and
 * edit the data in between. init must run before any other command except isTestVersion and
 * getSdkVersion, because it creates the database instance and the lists.
 */
package com.zalvolio.firebase.realtimeDB;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.OnDisconnect;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nativeTestFirebaseRealtimeDB.Conversions;
import nativeTestFirebaseRealtimeDB.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the FREFunction behind every command, so all handles and listeners live in its
 * instance lists and survive between calls until init, dispose or cleanAllReferences replaces or
 * clears them.
 */
public class AirCommand implements FREFunction {

    /**
     * Set only by init; goOffline, goOnline, purgeOutstandingWrites, setPersistenceEnabled, the
     * createReference commands and setLogLevel all use it.
     */
    private FirebaseDatabase _db;
    private Activity _activity;

    /**
     * Holds both DatabaseReference and Query objects in one list, and the index of an entry is the
     * handle returned to AIR. Entries are only appended, never removed singly, so a handle stays
     * valid until the list is cleared or replaced. Commands cast an entry to DatabaseReference or
     * Query according to a type string sent by AIR.
     */
    private ArrayList<Query> _dbReferences;
    /**
     * Numbered apart from _dbReferences, so the first onDisconnect handle is 0 even when several
     * references already exist.
     */
    private ArrayList<OnDisconnect> _dbRefOnDisconnectList;

    /**
     * Removing a listener from its query leaves it in this list, so the listener handles issued
     * after it keep their indexes.
     */
    private ArrayList<ValueEventListener> _listenersValue;
    private ArrayList<ChildEventListener> _childListeners;
    /**
     * Replaced on each accepted runTransaction; the continueSuccess and continueAbort commands set
     * their flags on whichever task was created last.
     */
    private RunTransactionTask _transactionTask;
    /**
     * Static and shared by every instance: set true in onPreExecute and false in the transaction's
     * onComplete, and runTransaction refuses to start while it is true.
     */
    public static boolean isTransactionBusy = false;
    /**
     * The MutableData of the transaction step now in progress. doTransaction sets it before it
     * waits, and the DBMutableData commands read and change it, and lock on it to notify, from the
     * AIR side while that thread is waiting.
     */
    public static MutableData currMutableData;

    /**
     * Each constant's name must match, letter for letter, the command string AIR sends in
     * params[0], because call() resolves it with valueOf.
     */
    private enum commands {
        isTestVersion,

        init,
        cleanAllReferences,
        dispose,

        goOffline,
        goOnline,
        purgeOutstandingWrites,
        getSdkVersion,
        setPersistenceEnabled,

        createReference,
        createReferenceWithPath,
        createReferenceWithURL,

        DBReference_child,
        DBReference_getKey,
        DBReference_getParent,
        DBReference_getRoot,
        DBReference_onDisconnect,
        DBReference_push,
        DBReference_removeValue,
        DBReference_runTransaction,
        DBReference_setPriority,
        DBReference_setValue,
        DBReference_updateChildren,

        DBMutableData_continueSuccess,
        DBMutableData_continueAbort,
        DBMutableData_getValue,
        DBMutableData_setValue,
        DBMutableData_getKey,
        DBMutableData_getPriority,
        DBMutableData_setPriority,

        DBQuery_addValueEventListener,
        DBQuery_removeValueEventListener,
        DBQuery_addChildEventListener,
        DBQuery_removeChildEventListener,
        DBQuery_addSingleValueEventListener,
        DBQuery_startAt,
        DBQuery_endAt,
        DBQuery_limitToFirst,
        DBQuery_limitToLast,
        DBQuery_equalTo,
        DBQuery_getRef,
        DBQuery_keepSynced,
        DBQuery_orderByChild,
        DBQuery_orderByKey,
        DBQuery_orderByPriority,
        DBQuery_orderByValue,

        DBWhenDisconnect_cancel,
        DBWhenDisconnect_removeValue,
        DBWhenDisconnect_setValue,
        DBWhenDisconnect_updateChildren
    }

    /**
     * Both flags are set only by showTestVersionDialog and its OK button.
     */
    private boolean isDialogCalled = false;
    private boolean isDialogClicked = false;

    /**
     * Shows a dialog that can only be closed by its OK button, on the activity taken from the most
     * recent call. isDialogCalled is set right after show() returns, and isDialogClicked only once
     * the user presses OK.
     */
    private void showTestVersionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

        dialogBuilder.setTitle("FIREBASE BETA VERSION");
        dialogBuilder.setMessage("Thank you for beta testing this ANE! www.ane-vendor.example");
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                        isDialogClicked = true;
                    }
                }
        );

        //Create alert dialog object via builder
        AlertDialog myAlert = dialogBuilder.create();

        //Show the dialog
        myAlert.show();
        isDialogCalled = true;
    }

    /**
     * Resolves params[0] to a command, then reads the remaining params in a layout fixed for each
     * command. Commands that create a reference, query or onDisconnect return the new entry's
     * index; commands that only start asynchronous work return null and report later through
     * status events.
     */
    @Override
    public FREObject call(FREContext context, FREObject[] params) {
        FREObject result = null;
        // params[0] is always the command name; the meaning of every later index depends on the
        // command.
        String command = Conversions.AirToJava_String(params[0]);

        // Taken again on every call so the dialog always uses the context's current activity.
        _activity = context.getActivity();

        // valueOf throws IllegalArgumentException for any string that names no constant, so an
        // unknown command never reaches the switch.
        switch (commands.valueOf(command)) {

            case isTestVersion:
                showTestVersionDialog();
                break;

            // Calling init again creates new, empty lists, so every handle issued before it stops
            // pointing at anything.
            case init:
                _db = FirebaseDatabase.getInstance();

                _dbReferences = new ArrayList<Query>();
                _dbRefOnDisconnectList = new ArrayList<OnDisconnect>();

                _listenersValue = new ArrayList<ValueEventListener>();
                _childListeners = new ArrayList<ChildEventListener>();


                toTrace("init");
                setLogLevel(com.zalvolio.firebase.core.MyExtension.GLOBAL_LOGGER_LEVEL);
                break;
            // dispose shares cleanAllReferences' cleanup; _db is kept, so the database commands
            // still work after either one, but every handle must be created again.
            case dispose:
            case cleanAllReferences:
                // Every handle issued so far becomes invalid, and new handles restart at 0.
                // Listeners are detached first, since AIR can no longer name them to remove them.
                for (Query q : _dbReferences) {
                    for (ValueEventListener l : _listenersValue) q.removeEventListener(l);
                    for (ChildEventListener l : _childListeners) q.removeEventListener(l);
                }
                _dbReferences.clear();
                _dbRefOnDisconnectList.clear();

                _listenersValue.clear();
                _childListeners.clear();

                break;
            // These three act on the whole database instance, not on any handle.
            case goOffline:
                _db.goOffline();
                break;
            case goOnline:
                _db.goOnline();
                break;
            case purgeOutstandingWrites:
                _db.purgeOutstandingWrites();
                break;
            case getSdkVersion:
                result = Conversions.JavaToAir_String(FirebaseDatabase.getSdkVersion());
                break;
            // params[1] is the flag.
            case setPersistenceEnabled:
                _db.setPersistenceEnabled(Conversions.AirToJava_Boolean(params[1]));
                break;

            // The handle is the index of the new entry: if two references already exist, this one
            // is added third and 2 is returned.
            case createReference:
                _dbReferences.add(_db.getReference());
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            case createReferenceWithPath:
                _dbReferences.add(_db.getReference(Conversions.AirToJava_String(params[1])));
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            case createReferenceWithURL:
                _dbReferences.add(_db.getReferenceFromUrl(Conversions.AirToJava_String(params[1])));
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;

            // params[1] is the parent's handle and params[2] the child path; the child is appended
            // as a new handle, and the parent entry is left as it is.
            case DBReference_child:
                DatabaseReference currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                _dbReferences.add(currRef.child(Conversions.AirToJava_String(params[2])));
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            case DBReference_getKey:
                currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                result = Conversions.JavaToAir_String(currRef.getKey());
                break;
            // getParent() returns null at the root, and -1 is sent back in that case so AIR can
            // tell there is no parent.
            case DBReference_getParent:
                currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                DatabaseReference parent = currRef.getParent();
                if(parent != null){
                    _dbReferences.add(parent);
                    result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                }else {
                    result = Conversions.JavaToAir_Integer(-1);
                }
                break;
            case DBReference_getRoot:
                currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                _dbReferences.add(currRef.getRoot());
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            // The returned index points into _dbRefOnDisconnectList, and the DBWhenDisconnect
            // commands expect that index, not a reference handle.
            case DBReference_onDisconnect:
                currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                _dbRefOnDisconnectList.add(currRef.onDisconnect());
                result = Conversions.JavaToAir_Integer(_dbRefOnDisconnectList.size() - 1);
                break;
            // push() makes a child with a new generated key; its handle lets AIR read the key with
            // getKey or write to it.
            case DBReference_push:
                currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                _dbReferences.add(currRef.push());
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            case DBReference_removeValue:
                DBReference_removeValue(Conversions.AirToJava_Integer(params[1]));
                break;
            // Only one transaction may be open at a time: while one is busy, false is returned at
            // once and nothing starts; true means a task was launched and AIR should wait for
            // TRANSACTION_PROGRESS.
            case DBReference_runTransaction:
                if(isTransactionBusy) {
                    result = Conversions.JavaToAir_Boolean(false);
                } else {
                    currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));

                    if(_transactionTask != null) {
                        _transactionTask = null;
                    }

                    // A new task is needed each time because an AsyncTask instance can be executed
                    // only once.
                    _transactionTask = new RunTransactionTask();
                    _transactionTask.set_ref(currRef);
                    // The reference handle doubles as the id in every transaction event, so AIR
                    // matches TRANSACTION_PROGRESS, COMPLETE and FAILURE by the handle it passed.
                    _transactionTask.set_id(Conversions.AirToJava_Integer(params[1]));

                    // onPreExecute runs before the background work starts, so isTransactionBusy
                    // becomes true there.
                    _transactionTask.execute();
                    result = Conversions.JavaToAir_Boolean(true);
                }
                break;
            case DBReference_setPriority:
                DBReference_setPriority(
                        Conversions.AirToJava_Integer(params[1]),
                        Conversions.AirToJava_String(params[2])
                );
                break;
            case DBReference_setValue:
                DBReference_setValue(params);
                break;
            case DBReference_updateChildren:
                DBReference_updateChildren(
                        Conversions.AirToJava_Integer(params[1]),
                        Conversions.AirToJava_String(params[2])
                );
                break;

            // Needs a runTransaction before it, because it sets the flag on the last task and
            // notifies the MutableData that doTransaction is waiting on. wait() gives up the
            // monitor, so this block can lock it while that thread waits.
            case DBMutableData_continueSuccess:
                _transactionTask.set_transactionSuccess(true);
                synchronized (currMutableData) {
                    currMutableData.notify();
                }
                break;
            // Same handshake as continueSuccess, except that the waiting doTransaction then
            // returns Transaction.abort().
            case DBMutableData_continueAbort:
                _transactionTask.set_transactionAbort(true);
                synchronized (currMutableData) {
                    currMutableData.notify();
                }
                break;
            // Valid only while a transaction step is waiting, because it reads currMutableData.
            case DBMutableData_getValue:
                result = DBMutableData_getValue();
                break;
            case DBMutableData_setValue:
                DBMutableData_setValue(params);
                break;
            // The root of the database has a null key, and "" is sent in its place.
            case DBMutableData_getKey:
                result = Conversions.JavaToAir_String(currMutableData.getKey() != null ? currMutableData.getKey() : "");
                break;
            case DBMutableData_getPriority:
                result = Conversions.JavaToAir_String((String) currMutableData.getPriority());
                break;
            // The priority is read from params[2]; params[1] is not used here.
            case DBMutableData_setPriority:
                currMutableData.setPriority(Conversions.AirToJava_String(params[2]));
                break;

            // params[1] is the query or reference handle and params[2] the type string; the
            // returned value is a listener handle for the later remove call.
            case DBQuery_addValueEventListener:
                result = Conversions.JavaToAir_Integer(
                        DBQuery_addValueEventListener(
                                Conversions.AirToJava_Integer(params[1]),
                                Conversions.AirToJava_String(params[2])
                        ));
                break;
            // params[1] is the query handle, params[2] the listener handle and params[3] the type
            // string.
            case DBQuery_removeValueEventListener:
                DBQuery_removeValueEventListener(
                        Conversions.AirToJava_Integer(params[1]),
                        Conversions.AirToJava_Integer(params[2]),
                        Conversions.AirToJava_String(params[3])
                );
                break;
            case DBQuery_addChildEventListener:
                result = Conversions.JavaToAir_Integer(
                        DBQuery_addChildEventListener(
                                Conversions.AirToJava_Integer(params[1]),
                                Conversions.AirToJava_String(params[2])
                        ));
                break;
            case DBQuery_removeChildEventListener:
                DBQuery_removeChildEventListener(
                        Conversions.AirToJava_Integer(params[1]),
                        Conversions.AirToJava_Integer(params[2]),
                        Conversions.AirToJava_String(params[3])
                );
                break;
            // Nothing is stored and no handle is returned, since the listener fires once; its
            // event carries the query handle.
            case DBQuery_addSingleValueEventListener:
                DBQuery_addSingleValueEventListener(
                        Conversions.AirToJava_Integer(params[1]),
                        Conversions.AirToJava_String(params[2])
                );
                break;
            // The helper appends the new query, so the last index of the list is its handle.
            case DBQuery_startAt:
                DBQuery_startAt(params);
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            case DBQuery_endAt:
                DBQuery_endAt(params);
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            // params[1] is the handle, params[2] the count and params[3] the type string that
            // picks the cast.
            case DBQuery_limitToFirst:
                String classType = Conversions.AirToJava_String(params[3]);
                if (classType.equals("DBReference")) {
                    currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currRef.limitToFirst(Conversions.AirToJava_Integer(params[2])));
                } else if (classType.equals("DBQuery")) {
                    Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currQuery.limitToFirst(Conversions.AirToJava_Integer(params[2])));
                }
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            case DBQuery_limitToLast:
                classType = Conversions.AirToJava_String(params[3]);
                if (classType.equals("DBReference")) {
                    currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currRef.limitToLast(Conversions.AirToJava_Integer(params[2])));
                } else if (classType.equals("DBQuery")) {
                    Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currQuery.limitToLast(Conversions.AirToJava_Integer(params[2])));
                }
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            case DBQuery_equalTo:
                DBQuery_equalTo(params);
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            // getRef() yields the reference a query was built on, added as a new handle even when
            // an entry for that location already exists.
            case DBQuery_getRef:
                classType = Conversions.AirToJava_String(params[2]);
                if (classType.equals("DBReference")) {
                    currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currRef.getRef());
                } else if (classType.equals("DBQuery")) {
                    Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currQuery.getRef());
                }
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            // Changes the existing entry in place; nothing is appended and null is returned.
            case DBQuery_keepSynced:
                classType = Conversions.AirToJava_String(params[3]);
                if (classType.equals("DBReference")) {
                    currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                    currRef.keepSynced(Conversions.AirToJava_Boolean(params[2]));
                } else if (classType.equals("DBQuery")) {
                    Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(params[1]));
                    currQuery.keepSynced(Conversions.AirToJava_Boolean(params[2]));
                }
                break;
            // params[2] is the child path to order by, and params[3] the type string.
            case DBQuery_orderByChild:
                classType = Conversions.AirToJava_String(params[3]);
                if (classType.equals("DBReference")) {
                    currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currRef.orderByChild(Conversions.AirToJava_String(params[2])));
                } else if (classType.equals("DBQuery")) {
                    Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currQuery.orderByChild(Conversions.AirToJava_String(params[2])));
                }
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            // These three take no argument, so the type string sits in params[2] instead of
            // params[3].
            case DBQuery_orderByKey:
                classType = Conversions.AirToJava_String(params[2]);
                if (classType.equals("DBReference")) {
                    currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currRef.orderByKey());
                } else if (classType.equals("DBQuery")) {
                    Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currQuery.orderByKey());
                }
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            case DBQuery_orderByPriority:
                classType = Conversions.AirToJava_String(params[2]);
                if (classType.equals("DBReference")) {
                    currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currRef.orderByPriority());
                } else if (classType.equals("DBQuery")) {
                    Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currQuery.orderByPriority());
                }
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;
            case DBQuery_orderByValue:
                classType = Conversions.AirToJava_String(params[2]);
                if (classType.equals("DBReference")) {
                    currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currRef.orderByValue());
                } else if (classType.equals("DBQuery")) {
                    Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(params[1]));
                    _dbReferences.add(currQuery.orderByValue());
                }
                result = Conversions.JavaToAir_Integer(_dbReferences.size() - 1);
                break;

            // Each takes an index into _dbRefOnDisconnectList as params[1], the one
            // DBReference_onDisconnect returned.
            case DBWhenDisconnect_cancel:
                DBWhenDisconnect_cancel(
                        Conversions.AirToJava_Integer(params[1])
                );
                break;
            case DBWhenDisconnect_removeValue:
                DBWhenDisconnect_removeValue(
                        Conversions.AirToJava_Integer(params[1])
                );
                break;
            case DBWhenDisconnect_setValue:
                DBWhenDisconnect_setValue(params);
                break;
            case DBWhenDisconnect_updateChildren:
                DBWhenDisconnect_updateChildren(
                        Conversions.AirToJava_Integer(params[1]),
                        Conversions.AirToJava_String(params[2])
                );
                break;
        }

        // Null for commands with no result of their own.
        return result;
    }

    /**
     * Queues a multi-path update to run on the server when this client disconnects. The string is
     * parsed as a JSON object and turned into a map of child paths to values; a parse error is
     * reported at once with the FAILURE event and nothing is queued.
     */
    private void DBWhenDisconnect_updateChildren(int id, String str) {
        OnDisconnect currOnDisconnect = findRefOnDisconnect(id);

        Map<String, Object> childUpdates = null;

        try {
            JSONObject obj = new JSONObject(str);
            childUpdates = Conversions.jsonToMap(obj);
        } catch (JSONException e) {
            toTrace("DBWhenDisconnect_updateChildren json error = " + e.getLocalizedMessage());
            e.printStackTrace();
            // Payload is the onDisconnect index, "|||" and the parse message, in the same layout
            // as a server-side failure.
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DBWhenDisconnect_updateChildren_FAILURE, id + "|||" + e.getLocalizedMessage());
            return;
        }

        //noinspection unchecked
        currOnDisconnect.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // The listener reports when the server has accepted the queued operation, not when
                // the disconnect happens.
                if (databaseError != null) {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DBWhenDisconnect_updateChildren_FAILURE, id + "|||" + databaseError.getMessage());
                } else {
                    // Success events end with an empty message after the separator, such as
                    // "3|||".
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DBWhenDisconnect_updateChildren_SUCCESS, id + "|||");
                }
            }
        });
    }

    /**
     * params[1] is the onDisconnect index, params[2] the value, params[3] the priority string and
     * params[4] the type code read by identifyTheValue.
     */
    private void DBWhenDisconnect_setValue(FREObject[] params) {
        int id = Conversions.AirToJava_Integer(params[1]);
        final OnDisconnect currOnDisconnect = findRefOnDisconnect(id);
        String priority = Conversions.AirToJava_String(params[3]);
        Object theValue;
        try {
            // A failure to parse JSON ends the call with the FAILURE event, and nothing is queued.
            theValue = identifyTheValue(Conversions.AirToJava_Integer(params[4]), params[2]);
        } catch (JSONException e) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DBWhenDisconnect_setValue_FAILURE, id + "|||" + e.getLocalizedMessage());
            return;
        }

        DatabaseReference.CompletionListener listener = new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DBWhenDisconnect_setValue_FAILURE, id + "|||" + databaseError.getMessage());
                } else {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DBWhenDisconnect_setValue_SUCCESS, id + "|||");
                }
            }
        };

        // An empty priority string means no priority, so the overload without one is used; any
        // other string is sent as the priority.
        if(priority.length() < 1) {
            currOnDisconnect.setValue(theValue, listener);
        } else {
            currOnDisconnect.setValue(theValue, priority, listener);
        }
    }

    /**
     * Queues removal of the location for when the connection drops; the outcome of queuing comes
     * back tagged with the onDisconnect index.
     */
    private void DBWhenDisconnect_removeValue(final int id) {
        OnDisconnect currOnDisconnect = findRefOnDisconnect(id);

        currOnDisconnect.removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DBWhenDisconnect_removeValue_FAILURE, id + "|||" + databaseError.getMessage());
                } else {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DBWhenDisconnect_removeValue_SUCCESS, id + "|||");
                }
            }
        });
    }

    /**
     * Cancels the operations queued at this location through onDisconnect.
     */
    private void DBWhenDisconnect_cancel(final int id) {
        OnDisconnect currOnDisconnect = findRefOnDisconnect(id);
        currOnDisconnect.cancel(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DBWhenDisconnect_CANCEL_FAILURE, id + "|||" + databaseError.getMessage());
                } else {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DBWhenDisconnect_CANCEL_SUCCESS, id + "|||");
                }
            }
        });
    }

    /**
     * Looks up the listener by its handle, then detaches it from the query whose handle is id; the
     * listener stays in _childListeners, so its handle is not reused.
     */
    private void DBQuery_removeChildEventListener(int id, int listenerId, String classType) {
        ChildEventListener listener = findChildListener(listenerId);

        if (classType.equals("DBQuery")) {
            Query q = (Query) findRef(id);
            q.removeEventListener(listener);
        } else if (classType.equals("DBReference")) {
            DatabaseReference r = (DatabaseReference) findRef(id);
            r.removeEventListener(listener);
        }
    }

    /**
     * Same steps as the child version but with _listenersValue, so a value listener handle must
     * not be passed here as a child one.
     */
    private void DBQuery_removeValueEventListener(int id, int listenerId, String classType) {
        ValueEventListener listener = findListenerValue(listenerId);

        if (classType.equals("DBQuery")) {
            Query q = (Query) findRef(id);
            q.removeEventListener(listener);
        } else if (classType.equals("DBReference")) {
            DatabaseReference r = (DatabaseReference) findRef(id);
            r.removeEventListener(listener);
        }
    }

    /**
     * Builds {exists, key, priority, value} from a snapshot. Android's JSONObject.put drops a key
     * whose value is null, so the root's key or a missing priority simply does not appear. If put
     * throws, the fields filled so far are still returned.
     */
    private JSONObject convertDataSnapshotToJson(DataSnapshot snapshot) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("exists", snapshot.exists());
            obj.put("key", snapshot.getKey());
            obj.put("priority", snapshot.getPriority());
            // Maps and Lists are wrapped so the value serializes as nested JSON rather than as the
            // collection's toString text; other values such as String, Long, Double or Boolean are
            // stored as they are.
            if (snapshot.getValue() instanceof Map)
                obj.put("value", new JSONObject((Map) snapshot.getValue()));
            else if (snapshot.getValue() instanceof List)
                obj.put("value", new JSONArray((List) snapshot.getValue()));
            else
                obj.put("value", snapshot.getValue());
        } catch (JSONException e) {
            toTrace("convertDataSnapshotToJson json error = " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Fires once with the current data and is then dropped by the library, which is why it is not
     * stored in _listenersValue.
     */
    private void DBQuery_addSingleValueEventListener(final int id, String classType) {
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The id in the payload is the query handle, not a listener handle.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SINGLE_VALUE_CHANGED, id + "|||" + convertDataSnapshotToJson(snapshot).toString());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SINGLE_VALUE_CHANGE_FAILED, id + "|||" + error.getMessage());
            }
        };

        if (classType.equals("DBQuery")) {
            Query q = (Query) findRef(id);
            q.addListenerForSingleValueEvent(listener);
        } else if (classType.equals("DBReference")) {
            DatabaseReference r = (DatabaseReference) findRef(id);
            r.addListenerForSingleValueEvent(listener);
        }
    }

    /**
     * Reports every child change under the query as its own event, with the query handle first.
     */
    private int DBQuery_addChildEventListener(final int id, String classType) {
        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Payload is "id|||snapshot JSON|||previous child name"; string concatenation
                // turns a null previous name into the text "null".
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CHILD_ADDED, id + "|||" + convertDataSnapshotToJson(snapshot).toString() + "|||" + previousChildName);

            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CHILD_CHANGE, id + "|||" + convertDataSnapshotToJson(snapshot).toString() + "|||" + previousChildName);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // onChildRemoved has no previous child name, so the third field is empty.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CHILD_REMOVED, id + "|||" + convertDataSnapshotToJson(snapshot).toString() + "|||");
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CHILD_MOVED, id + "|||" + convertDataSnapshotToJson(snapshot).toString() + "|||" + previousChildName);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CHILD_FAILED, id + "|||" + error.getMessage());
            }
        };

        // The listener is attached and stored in the same branch, so one in the list is always one
        // that was attached.
        if (classType.equals("DBQuery")) {
            Query q = (Query) findRef(id);
            q.addChildEventListener(listener);
            _childListeners.add(listener);
        } else if (classType.equals("DBReference")) {
            DatabaseReference r = (DatabaseReference) findRef(id);
            r.addChildEventListener(listener);
            _childListeners.add(listener);
        }

        // The listener's handle is its index: with two child listeners already stored, this
        // returns 2.
        return _childListeners.size() - 1;
    }

    /**
     * Like the child version, but one VALUE_CHANGED event carries the whole snapshot at the query
     * each time it changes.
     */
    private int DBQuery_addValueEventListener(final int id, String classType) {
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The payload id is the query handle, so two value listeners on the same query
                // both send events with the same id.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.VALUE_CHANGED, id + "|||" + convertDataSnapshotToJson(dataSnapshot).toString());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.VALUE_CHANGE_FAILED, id + "|||" + error.getMessage());
            }
        };

        if (classType.equals("DBQuery")) {
            Query q = (Query) findRef(id);
            q.addValueEventListener(listener);
            _listenersValue.add(listener);
        } else if (classType.equals("DBReference")) {
            DatabaseReference r = (DatabaseReference) findRef(id);
            r.addValueEventListener(listener);
            _listenersValue.add(listener);
        }

        return _listenersValue.size() - 1;
    }

    /**
     * params layout: [1] handle, [2] value, [3] optional child key, [4] value type (1 string, 2
     * number, 3 boolean), [5] type string. The value is read with the converter matching its type
     * code, so the call goes to the String, double or boolean overload.
     */
    private void DBQuery_equalTo(FREObject[] params) {
        DatabaseReference currRef = null;
        Query currQuery = null;

        String classType = Conversions.AirToJava_String(params[5]);
        if (classType.equals("DBReference")) {
            currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
        } else if (classType.equals("DBQuery")) {
            currQuery = (Query) findRef(Conversions.AirToJava_Integer(params[1]));
        }

        // Numbers are read as double, so an AIR integer such as 5 filters as 5.0, the single
        // numeric type the database keeps.
        int valueType = Conversions.AirToJava_Integer(params[4]);
        String key = Conversions.AirToJava_String(params[3]);
        // An empty key means no key was given, and the one-argument overload is used; otherwise
        // the key narrows the match among equal values.
        if (key.length() < 1) key = null;

        switch (valueType) {
            case 1: // string
                String stringValue = Conversions.AirToJava_String(params[2]);

                if (currRef != null) {
                    if (key == null)
                        _dbReferences.add(currRef.equalTo(stringValue));
                    else
                        _dbReferences.add(currRef.equalTo(stringValue, key));
                } else if (currQuery != null) {
                    if (key == null)
                        _dbReferences.add(currQuery.equalTo(stringValue));
                    else
                        _dbReferences.add(currQuery.equalTo(stringValue, key));
                }

                break;
            case 2: // number
                double numberValue = Conversions.AirToJava_Double(params[2]);

                if (currRef != null) {
                    if (key == null)
                        _dbReferences.add(currRef.equalTo(numberValue));
                    else
                        _dbReferences.add(currRef.equalTo(numberValue, key));
                } else if (currQuery != null) {
                    if (key == null)
                        _dbReferences.add(currQuery.equalTo(numberValue));
                    else
                        _dbReferences.add(currQuery.equalTo(numberValue, key));
                }
                break;
            case 3: // boolean
                boolean booleanValue = Conversions.AirToJava_Boolean(params[2]);

                if (currRef != null) {
                    if (key == null)
                        _dbReferences.add(currRef.equalTo(booleanValue));
                    else
                        _dbReferences.add(currRef.equalTo(booleanValue, key));
                } else if (currQuery != null) {
                    if (key == null)
                        _dbReferences.add(currQuery.equalTo(booleanValue));
                    else
                        _dbReferences.add(currQuery.equalTo(booleanValue, key));
                }

                break;
        }
    }

    /**
     * Takes the same params layout as DBQuery_equalTo and appends endAt(value) or endAt(value,
     * key) for the chosen type.
     */
    private void DBQuery_endAt(FREObject[] params) {
        DatabaseReference currRef = null;
        Query currQuery = null;

        String classType = Conversions.AirToJava_String(params[5]);
        if (classType.equals("DBReference")) {
            currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
        } else if (classType.equals("DBQuery")) {
            currQuery = (Query) findRef(Conversions.AirToJava_Integer(params[1]));
        }

        int valueType = Conversions.AirToJava_Integer(params[4]);
        // Logs the type code before the switch, so the trace shows which branch was meant to run.
        toTrace("DBQuery_endAt - valueType = " + valueType);
        String key = Conversions.AirToJava_String(params[3]);
        if (key.length() < 1) key = null;

        switch (valueType) {
            case 1: // string
                String stringValue = Conversions.AirToJava_String(params[2]);

                if (currRef != null) {
                    if (key == null)
                        _dbReferences.add(currRef.endAt(stringValue));
                    else
                        _dbReferences.add(currRef.endAt(stringValue, key));
                } else if (currQuery != null) {
                    if (key == null)
                        _dbReferences.add(currQuery.endAt(stringValue));
                    else
                        _dbReferences.add(currQuery.endAt(stringValue, key));
                }

                break;
            case 2: // number
                double numberValue = Conversions.AirToJava_Double(params[2]);

                if (currRef != null) {
                    if (key == null)
                        _dbReferences.add(currRef.endAt(numberValue));
                    else
                        _dbReferences.add(currRef.endAt(numberValue, key));
                } else if (currQuery != null) {
                    if (key == null)
                        _dbReferences.add(currQuery.endAt(numberValue));
                    else
                        _dbReferences.add(currQuery.endAt(numberValue, key));
                }
                break;
            case 3: // boolean
                boolean booleanValue = Conversions.AirToJava_Boolean(params[2]);

                if (currRef != null) {
                    if (key == null)
                        _dbReferences.add(currRef.endAt(booleanValue));
                    else
                        _dbReferences.add(currRef.endAt(booleanValue, key));
                } else if (currQuery != null) {
                    if (key == null)
                        _dbReferences.add(currQuery.endAt(booleanValue));
                    else
                        _dbReferences.add(currQuery.endAt(booleanValue, key));
                }

                break;
        }
    }

    /**
     * Takes the same params layout as DBQuery_equalTo and appends startAt(value) or startAt(value,
     * key) for the chosen type.
     */
    private void DBQuery_startAt(FREObject[] params) {
        DatabaseReference currRef = null;
        Query currQuery = null;

        String classType = Conversions.AirToJava_String(params[5]);
        if (classType.equals("DBReference")) {
            currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(params[1]));
        } else if (classType.equals("DBQuery")) {
            currQuery = (Query) findRef(Conversions.AirToJava_Integer(params[1]));
        }

        int valueType = Conversions.AirToJava_Integer(params[4]);
        toTrace("DBQuery_startAt - valueType = " + valueType);
        String key = Conversions.AirToJava_String(params[3]);
        if (key.length() < 1) key = null;

        switch (valueType) {

            case 1: // string
                String stringValue = Conversions.AirToJava_String(params[2]);

                if (currRef != null) {
                    if (key == null)
                        _dbReferences.add(currRef.startAt(stringValue));
                    else
                        _dbReferences.add(currRef.startAt(stringValue, key));
                } else if (currQuery != null) {
                    if (key == null)
                        _dbReferences.add(currQuery.startAt(stringValue));
                    else
                        _dbReferences.add(currQuery.startAt(stringValue, key));
                }

                break;
            case 2: // number
                double numberValue = Conversions.AirToJava_Double(params[2]);

                if (currRef != null) {
                    if (key == null)
                        _dbReferences.add(currRef.startAt(numberValue));
                    else
                        _dbReferences.add(currRef.startAt(numberValue, key));
                } else if (currQuery != null) {
                    if (key == null)
                        _dbReferences.add(currQuery.startAt(numberValue));
                    else
                        _dbReferences.add(currQuery.startAt(numberValue, key));
                }
                break;
            case 3: // boolean
                boolean booleanValue = Conversions.AirToJava_Boolean(params[2]);

                if (currRef != null) {
                    if (key == null)
                        _dbReferences.add(currRef.startAt(booleanValue));
                    else
                        _dbReferences.add(currRef.startAt(booleanValue, key));
                } else if (currQuery != null) {
                    if (key == null)
                        _dbReferences.add(currQuery.startAt(booleanValue));
                    else
                        _dbReferences.add(currQuery.startAt(booleanValue, key));
                }

                break;
        }
    }

    /**
     * Writes several child paths of the reference at once from a JSON object string such as
     * {"a/b":1,"c":"x"}, each key a path relative to the reference. The outcome comes back as a
     * status event with the reference handle.
     */
    private void DBReference_updateChildren(final int id, String str) {
        DatabaseReference ref = (DatabaseReference) findRef(id);

        Map<String, Object> childUpdates = null;

        try {
            // A parse failure returns early after sending the FAILURE event, so updateChildren
            // never runs with a null map.
            JSONObject obj = new JSONObject(str);
            childUpdates = Conversions.jsonToMap(obj);
        } catch (JSONException e) {
            toTrace("DBReference_updateChildren json error = " + e.getLocalizedMessage());
            e.printStackTrace();
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DB_DBReference_updateChildren_FAILURE, id + "|||" + e.getLocalizedMessage());
            return;
        }

        //noinspection unchecked
        ref.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DB_DBReference_updateChildren_FAILURE, id + "|||" + databaseError.getMessage());
                } else {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DB_DBReference_updateChildren_SUCCESS, id + "|||");
                }
            }
        });
    }

    /**
     * Type codes: 1 JSON object, 2 string, 3 number, 4 boolean, 5 JSON array. A JSON parse error
     * is thrown, and an unknown code returns null.
     */
    private Object identifyTheValue(int type, FREObject airValue) throws JSONException {
        Object value = null;

        switch (type) {

            // 1 => JSON object
            case 1:
                try {
                    JSONObject obj = new JSONObject(Conversions.AirToJava_String(airValue));
                    //noinspection unchecked
                    value = Conversions.jsonToMap(obj);
                } catch (JSONException e) {
                    toTrace("identifyTheValue json error = " + e.getLocalizedMessage());
                    e.printStackTrace();
                    throw e;
                }
                break;

            // 2 => string, empty means null
            case 2:
                // A non-empty string goes through checkForServerValue, so a marker string becomes
                // a server placeholder and any other text is kept as typed.
                if(Conversions.AirToJava_String(airValue).length() < 1) value = null;
                else value = checkForServerValue(Conversions.AirToJava_String(airValue));
                break;

            // 3 => number
            case 3:
                // Numbers always arrive as Double, even for whole values.
                value = Conversions.AirToJava_Double(airValue);
                break;

            // 4 => boolean
            case 4:
                value = Conversions.AirToJava_Boolean(airValue);
                break;

            // 5 => JSON array
            case 5:
                // Arrays go through jsonToList, so nested objects inside them are converted the
                // same way as in case 1.
                try {
                    JSONArray arr = new JSONArray(Conversions.AirToJava_String(airValue));
                    //noinspection unchecked
                    value = Conversions.jsonToList(arr);
                } catch (JSONException e) {
                    toTrace("identifyTheValue json error = " + e.getLocalizedMessage());
                    e.printStackTrace();
                    throw e;
                }
                break;
        }

        return value;
    }
    
    /**
     * Turns the marker "DBServerValue_TIMESTAMP" into ServerValue.TIMESTAMP, a placeholder the
     * server replaces with its own time when it writes; every other string is returned unchanged,
     * so setting "hello" stores "hello".
     */
    public static Object checkForServerValue(String value) {

        switch (value) {
            case "DBServerValue_TIMESTAMP":
                return ServerValue.TIMESTAMP;
        }
        
        return value;
    }

    /**
     * Returns a JSON string for Map or List values, a string, number or boolean for scalars, and
     * null when the data is empty or of any other type.
     */
    private FREObject DBMutableData_getValue() {
        FREObject result = null;

        if (currMutableData.getValue() instanceof Map){
            //noinspection unchecked,ConstantConditions
            result = Conversions.JavaToAir_String(new JSONObject((Map) currMutableData.getValue()).toString());
        }else if (currMutableData.getValue() instanceof List){
            //noinspection unchecked,ConstantConditions
            result = Conversions.JavaToAir_String(new JSONArray((List) currMutableData.getValue()).toString());
        }else if (currMutableData.getValue() instanceof String){
            result = Conversions.JavaToAir_String((String) currMutableData.getValue());
        }else if (currMutableData.getValue() instanceof Double){
            result = Conversions.JavaToAir_Double((Double) currMutableData.getValue());
        }else if (currMutableData.getValue() instanceof Long){
            // Whole numbers come back from MutableData as Long and are sent to AIR as a double, so
            // AIR gets one number type whichever form was stored.
            result = Conversions.JavaToAir_Double((Long)currMutableData.getValue());
        }else if (currMutableData.getValue() instanceof Boolean){
            result = Conversions.JavaToAir_Boolean((Boolean) currMutableData.getValue());
        }

        return result;
    }


    /**
     * params[2] is the value and params[3] its type code. A JSON error ends the call without
     * changing the data and without an event.
     */
    private void DBMutableData_setValue(FREObject[] params) {
        Object theValue;
        try {
            theValue = identifyTheValue(Conversions.AirToJava_Integer(params[3]), params[2]);
        } catch (JSONException e) {
            return;
        }

        // The change stays local to the MutableData until continueSuccess lets doTransaction
        // return it as the commit.
        currMutableData.setValue(theValue);
    }

    /**
     * params[1] is the reference handle, params[2] the value, params[3] the priority string and
     * params[4] the type code. A parse failure is reported at once and nothing is written.
     */
    private void DBReference_setValue(FREObject[] params) {
        final int id = Conversions.AirToJava_Integer(params[1]);
        DatabaseReference ref = (DatabaseReference) findRef(id);
        String priority = Conversions.AirToJava_String(params[3]);
        Object theValue;
        try {
            theValue = identifyTheValue(Conversions.AirToJava_Integer(params[4]), params[2]);
        } catch (JSONException e) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DB_DBReference_setValue_FAILURE, id + "|||" + e.getLocalizedMessage());
            return;
        }

        DatabaseReference.CompletionListener listener = new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError != null) {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DB_DBReference_setValue_FAILURE, id + "|||" + databaseError.getMessage());
                } else {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DB_DBReference_setValue_SUCCESS, id + "|||");
                }
            }
        };

        // An empty priority string writes only the value; any other string is set as the priority
        // together with the value.
        if(priority.length() < 1) {
            ref.setValue(theValue, listener);
        } else {
            ref.setValue(theValue, priority, listener);
        }
    }

    /**
     * The priority is always sent as a string, and the result comes back as a status event tagged
     * with the reference handle.
     */
    private void DBReference_setPriority(final int id, String priority) {
        DatabaseReference ref = (DatabaseReference) findRef(id);

        ref.setPriority(priority, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DB_DBReference_setPriority_FAILURE, id + "|||" + databaseError.getMessage());
                } else {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DB_DBReference_setPriority_SUCCESS, id + "|||");
                }
            }
        });
    }

    /**
     * Deletes the data at the reference; success or failure comes back as a status event tagged
     * with the handle.
     */
    private void DBReference_removeValue(final int id) {
        DatabaseReference ref = (DatabaseReference) findRef(id);

        ref.removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DB_DBReference_removeValue_FAILURE, id + "|||" + databaseError.getMessage());
                } else {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DB_DBReference_removeValue_SUCCESS, id + "|||");
                }
            }
        });
    }

    /**
     * A handle that was never issued, or one from before a clear, makes get throw
     * IndexOutOfBoundsException.
     */
    private Object findRef(int id) {
        return _dbReferences.get(id);
    }

    private OnDisconnect findRefOnDisconnect(int id) {
        return _dbRefOnDisconnectList.get(id);
    }

    private ValueEventListener findListenerValue(int id) {
        return _listenersValue.get(id);
    }

    private ChildEventListener findChildListener(int id) {
        return _childListeners.get(id);
    }

    /**
     * Starts a transaction on one reference and tells AIR about each step. The two flags carry
     * AIR's decision for the current step into doTransaction, and the outer class's setters write
     * them from the AIR side.
     */
    private class RunTransactionTask extends AsyncTask<Void, String, String> {
        private int _id;
        private DatabaseReference _ref;
        private boolean _transactionSuccess = false;
        private boolean _transactionAbort = false;

        public RunTransactionTask() {
        }

        public void set_ref(DatabaseReference ref) {
            _ref = ref;
        }

        public void set_id(int id) {
            _id = id;
        }

        /**
         * Written from the AIR call thread and read by the waiting transaction thread inside the
         * same monitor it waits on.
         */
        public void set_transactionSuccess(Boolean x) {
            _transactionSuccess = x;
        }

        public void set_transactionAbort(Boolean x) {
            _transactionAbort = x;
        }

        /**
         * Marks the transaction busy before any background work begins, so a second runTransaction
         * sent straight after this one is already refused.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            toTrace("onPreExecute");
            isTransactionBusy = true;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(Void... params) {

            toTrace("doInBackground");

            _ref.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    toTrace("01) currentData.getValue() = " + currentData.getValue());

                    // Published before the progress event is sent, so AIR's DBMutableData commands
                    // see this step's data.
                    currMutableData = currentData;
                    // Firebase may run doTransaction again, so the last run's answer is cleared.
                    _transactionSuccess = false;
                    _transactionAbort = false;

                    // Tells AIR to inspect or change currMutableData and then call continueSuccess
                    // or continueAbort; Firebase may call doTransaction again, and AIR then gets
                    // one more progress event.
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TRANSACTION_PROGRESS, _id + "|||");

                    // wait until the AIR side calls continueSuccess or continueAbort, which may
                    // come before this thread gets here
                    synchronized (currentData) {
                        try {
                            // The loop waits until one flag is set, so a wake-up with neither flag
                            // set goes back to waiting.
                            while (!_transactionSuccess && !_transactionAbort) {
                                currentData.wait();
                            }
                        } catch (InterruptedException e) {
                            // If the wait is interrupted the loop ends early and the return value
                            // below depends on whichever flags are set.
                            toTrace("transaction doInBackground error = " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }

                    toTrace("02) $mutableData.getValue() = " + currentData.getValue());

                    // success commits currentData with any changes AIR made. abort leaves the
                    // stored data as it is. If neither flag is set, null is returned.
                    return _transactionSuccess ? Transaction.success(currentData) : (_transactionAbort ? Transaction.abort() : null);
                }

                @Override
                public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                    // Cleared whatever the outcome, so a new runTransaction can be accepted once
                    // this event has been sent.
                    isTransactionBusy = false;

                    if (error == null) {
                        // The payload holds the final snapshot as JSON, whether the data was
                        // committed or the step was aborted.
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TRANSACTION_COMPLETE, _id + "|||" + convertDataSnapshotToJson(currentData).toString());
                    } else {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TRANSACTION_FAILURE, _id + "|||" + error.getMessage());
                    }
                }
            });

            // Nothing uses the result; the outcome reaches AIR through the transaction events.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs once doInBackground has returned, which is when the transaction has been started,
         * and the transaction may still be in progress.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            toTrace("onPostExecute");
        }
    }

    /**
     * Codes 0, 1 and 2 map to NONE, WARN and DEBUG; any other value leaves the log level
     * unchanged.
     */
    private void setLogLevel(int level) {
        switch (level) {
            case 0:
                _db.setLogLevel(Logger.Level.NONE);
                break;
            case 1:
                _db.setLogLevel(Logger.Level.WARN);
                break;
            case 2:
                _db.setLogLevel(Logger.Level.DEBUG);
                break;
        }
    }

    /**
     * Every trace is tagged with the extension name and this class's simple name.
     */
    private void toTrace(String msg) {
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), msg);
    }

}
