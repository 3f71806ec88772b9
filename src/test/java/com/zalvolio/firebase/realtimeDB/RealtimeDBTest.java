/*
 * Tests the realtime database extension through AirHost, by its handles and status events.
 * Commands return int handles for references, queries, listeners and onDisconnect objects, and
 * later commands take a handle back with a string naming its kind. Results arrive as status events
 * whose level splits on "|||", with a snapshot JSON as the second field. Each test gets a fresh
 * context and init before it and dispose after it. The data itself stays across tests, so each
 * test writes under its own path, r1 to r8.
 */
package com.zalvolio.firebase.realtimeDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.firebase.database.FirebaseDatabase;
import com.zalvolio.firebase.example.AirHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import nativeTestFirebaseRealtimeDB.ExConsts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The database lives as long as the JVM, so each test works under its own path. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeDBTest {
    /**
     * The context of the current test, replaced in start and disposed in stop.
     */
    private FREContext db;

    @Before
    public void start() throws Exception {
        db = AirHost.start(new MyExtension(), Robolectric.buildActivity(Activity.class).setup().get());
        call("init");
    }

    @After
    public void stop() {
        // Disposing runs the context's onDispose, which sets MyExtension.AS3_CONTEXT back to null.
        db.dispose();
    }

    private FREObject call(Object... args) throws Exception {
        return AirHost.call(db, args);
    }

    private int ref(String path) throws Exception {
        // Returns the new reference's handle. Within a fresh context the first is 0, the next 1,
        // and so on.
        return call("createReferenceWithPath", path).getAsInt();
    }

    private String key(int handle) throws Exception {
        return call("DBReference_getKey", handle).getAsString();
    }

    private List<String> events(String code) {
        return AirHost.levels(db, code);
    }

    /** The snapshot of the last event with this code. */
    private JSONObject last(String code) throws Exception {
        List<String> levels = events(code);
        // Splits on "|||", escaped because | is regex alternation, and parses the second field.
        // For example, "0|||{\"exists\":false}|||" gives {"exists":false}. The trailing empty
        // field is dropped by split.
        return new JSONObject(levels.get(levels.size() - 1).split("\\|\\|\\|")[1]);
    }

    /** The keys that the query handle selects now, in its order. */
    private List<String> selected(int query) throws Exception {
        // The keys are read right after this call returns, so the test relies on the single-value
        // event having been sent during the call.
        call("DBQuery_addSingleValueEventListener", query, "DBQuery");
        List<String> keys = new ArrayList<>();
        // optJSONObject gives null when the selection is empty or not an object, and the list is
        // then empty. The key order of the parsed snapshot is taken as the query's order.
        JSONObject value = last(ExConsts.SINGLE_VALUE_CHANGED).optJSONObject("value");
        for (Iterator<String> it = value == null ? new ArrayList<String>().iterator() : value.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    @Test
    public void versionAndCleaningHandles() throws Exception {
        assertEquals(FirebaseDatabase.getSdkVersion(), call("getSdkVersion").getAsString());
        // Persistence is accepted after init without error.
        call("setPersistenceEnabled", true);
        ref("r1/a");
        // Handles are numbered from 0 in creation order, so the second reference is 1.
        assertEquals(1, ref("r1/b"));
        call("cleanAllReferences");
        // cleanAllReferences restarts the numbering, so the next reference is 0 again.
        assertEquals(0, ref("r1/c"));
        call("dispose");
        assertEquals(0, ref("r1/d"));
        // After dispose, handle 0 refers to the newest reference, r1/d.
        assertEquals("d", key(0));
    }

    @Test
    public void handles() throws Exception {
        int root = call("createReference").getAsInt();
        // The root has no parent, and the parent command returns -1 for it.
        assertEquals(-1, call("DBReference_getParent", root).getAsInt());
        // A child path with a slash goes two levels down, so the key is "c" and the parent's key
        // is "b".
        int c = call("DBReference_child", ref("r2"), "b/c").getAsInt();
        assertEquals("c", key(c));
        assertEquals("b", key(call("DBReference_getParent", c).getAsInt()));
        assertEquals(-1, call("DBReference_getParent", call("DBReference_getRoot", c).getAsInt()).getAsInt());
        // A reference built from a full URL has the path's last segment as its key.
        assertEquals("r2", key(call("createReferenceWithURL", "https://demo.firebaseio.com/r2").getAsInt()));
        int first = call("DBReference_push", c).getAsInt();
        int second = call("DBReference_push", c).getAsInt();
        // Push keys sort in the order the pushes were made.
        assertTrue(key(first).compareTo(key(second)) < 0);
        int query = call("DBQuery_orderByKey", c, "DBReference").getAsInt();
        // getRef on a query returns a reference handle for the queried location.
        assertEquals("c", key(call("DBQuery_getRef", query, "DBQuery").getAsInt()));
    }

    @Test
    public void writesOfEachType() throws Exception {
        int item = ref("r3/item");
        call("DBQuery_addValueEventListener", item, "DBReference");
        // Type code 1 parses the value as a JSON object and stores it nested, so the snapshot
        // gives back the same JSON.
        call("DBReference_setValue", item, "{\"n\":1,\"tags\":[\"x\",\"y\"]}", "", 1);
        assertEquals("{\"n\":1,\"tags\":[\"x\",\"y\"]}", last(ExConsts.VALUE_CHANGED).get("value").toString());
        // Type code 2 stores the string as it is, here with the priority "p".
        call("DBReference_setValue", item, "hi", "p", 2);
        assertEquals("hi", last(ExConsts.VALUE_CHANGED).get("value"));
        assertEquals("p", last(ExConsts.VALUE_CHANGED).get("priority"));
        // An empty string with type code 2 deletes the value, so the snapshot reports exists
        // false.
        call("DBReference_setValue", item, "", "", 2);
        assertFalse(last(ExConsts.VALUE_CHANGED).getBoolean("exists"));
        long before = System.currentTimeMillis();
        // The string DBServerValue_TIMESTAMP is written as the server time. The test checks that
        // it lies between the clock readings taken before and after.
        call("DBReference_setValue", item, "DBServerValue_TIMESTAMP", "", 2);
        long time = last(ExConsts.VALUE_CHANGED).getLong("value");
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // Type code 3 is a number, 4 a boolean, and 5 a JSON array.
        call("DBReference_setValue", item, 2.5, "", 3);
        assertEquals(2.5, last(ExConsts.VALUE_CHANGED).getDouble("value"), 0);
        call("DBReference_setValue", item, true, "", 4);
        assertEquals(true, last(ExConsts.VALUE_CHANGED).get("value"));
        call("DBReference_setValue", item, "[3,4]", "", 5);
        assertEquals("[3,4]", last(ExConsts.VALUE_CHANGED).get("value").toString());
        // Malformed JSON sends one failure event and leaves the stored value [3,4].
        call("DBReference_setValue", item, "{bad", "", 1);
        assertEquals("[3,4]", last(ExConsts.VALUE_CHANGED).get("value").toString());
        assertEquals(1, events(ExConsts.DB_DBReference_setValue_FAILURE).size());
        call("DBReference_setPriority", item, "q");
        assertEquals("q", last(ExConsts.VALUE_CHANGED).get("priority"));
        // The path "item/1" in updateChildren replaces the array's index 1, turning [3,4] into
        // [3,5]. "other" lies outside item, so the listener's value shows only that change.
        call("DBReference_updateChildren", ref("r3"), "{\"item/1\":5,\"other\":\"o\"}");
        assertEquals("[3,5]", last(ExConsts.VALUE_CHANGED).get("value").toString());
        call("DBReference_removeValue", item);
        assertFalse(last(ExConsts.VALUE_CHANGED).getBoolean("exists"));
        // Seven setValue calls succeeded: every write from the JSON object through the array. The
        // malformed one is not counted.
        assertEquals(7, events(ExConsts.DB_DBReference_setValue_SUCCESS).size());
        assertEquals(1, events(ExConsts.DB_DBReference_setPriority_SUCCESS).size());
        assertEquals(1, events(ExConsts.DB_DBReference_updateChildren_SUCCESS).size());
        // The level is item's handle, 0 as the first reference of this test, then "|||" with
        // nothing after it.
        assertEquals("0|||", events(ExConsts.DB_DBReference_removeValue_SUCCESS).get(0));
    }

    @Test
    public void valueListenersUntilRemoved() throws Exception {
        int r = ref("r4");
        int listener = call("DBQuery_addValueEventListener", r, "DBReference").getAsInt();
        call("DBQuery_addSingleValueEventListener", r, "DBReference");
        // Trace: the listener first reports r4 as not existing, then 1. The second write of the
        // same value 1 sends no event, and the write of 2 comes after removal. That leaves two
        // value events, the last one holding 1.
        call("DBReference_setValue", r, 1.0, "", 3);
        call("DBReference_setValue", r, 1.0, "", 3);
        call("DBQuery_removeValueEventListener", r, listener, "DBReference");
        call("DBReference_setValue", r, 2.0, "", 3);
        assertEquals(2, events(ExConsts.VALUE_CHANGED).size());
        assertEquals(1, last(ExConsts.VALUE_CHANGED).getInt("value"));
        assertEquals(1, events(ExConsts.SINGLE_VALUE_CHANGED).size());
        // The single listener reported only the state before the writes, when r4 did not exist.
        assertFalse(last(ExConsts.SINGLE_VALUE_CHANGED).getBoolean("exists"));
    }

    /** Writes the value, of the given type code, to the parent's child. */
    private void put(int parent, String key, Object value, String priority, int type) throws Exception {
        // Makes the child handle first, then writes to it with setValue's type codes.
        call("DBReference_setValue", call("DBReference_child", parent, key).getAsInt(), value, priority, type);
    }

    @Test
    public void childEventsInQueryOrder() throws Exception {
        int r = ref("r5");
        // Trace under value order: adding the listener reports a, b and c, with previous keys
        // null, a and b. The update removes b and raises a to 10, which moves a after c. Raising c
        // to 4 keeps it first, so its previous key is null. The write of d comes after removal and
        // sends nothing.
        call("DBReference_setValue", r, "{\"a\":1,\"b\":2,\"c\":3}", "", 1);
        int byValue = call("DBQuery_orderByValue", r, "DBReference").getAsInt();
        int listener = call("DBQuery_addChildEventListener", byValue, "DBQuery").getAsInt();
        call("DBReference_updateChildren", r, "{\"a\":10,\"b\":null}");
        put(r, "c", 4.0, "", 3);
        call("DBQuery_removeChildEventListener", byValue, listener, "DBQuery");
        put(r, "d", 0.0, "", 3);
        List<String> added = events(ExConsts.CHILD_ADDED);
        assertEquals(3, added.size());
        assertTrue(added.get(0).endsWith("\"key\":\"a\",\"value\":1}|||null"));
        assertTrue(added.get(2).endsWith("\"key\":\"c\",\"value\":3}|||b"));
        // A removal's level ends with an empty field in place of a previous key.
        assertEquals("1|||{\"exists\":true,\"key\":\"b\",\"value\":2}|||", events(ExConsts.CHILD_REMOVED).get(0));
        assertEquals(Arrays.asList("1|||{\"exists\":true,\"key\":\"a\",\"value\":10}|||c"), events(ExConsts.CHILD_MOVED));
        List<String> changed = events(ExConsts.CHILD_CHANGE);
        assertEquals(Arrays.asList("1|||{\"exists\":true,\"key\":\"a\",\"value\":10}|||c",
                "1|||{\"exists\":true,\"key\":\"c\",\"value\":4}|||null"), changed);
    }

    @Test
    public void queriesByEachOrder() throws Exception {
        int r = ref("r6");
        // Data: 8 and 9 are objects with s=1; 10 is 1 with priority k; a is 3 with priority m; b
        // is "x" with priority p; c is true with no priority.
        put(r, "8", "{\"s\":1}", "", 1);
        put(r, "9", "{\"s\":1}", "", 1);
        put(r, "10", 1.0, "k", 3);
        put(r, "a", 3.0, "m", 3);
        put(r, "b", "x", "p", 2);
        put(r, "c", true, "", 4);

        int q = call("DBQuery_orderByKey", r, "DBReference").getAsInt();
        // Query bounds take the value, a key, and a type code: 1 for strings, 2 for numbers, 3 for
        // booleans. This differs from setValue's codes. By key, numeric keys come first in number
        // order, then the rest: 8, 9, 10, a, b, c. Starting at "10" and taking two gives 10 and a.
        q = call("DBQuery_startAt", q, "10", "", 1, "DBQuery").getAsInt();
        assertEquals(Arrays.asList("10", "a"), selected(call("DBQuery_limitToFirst", q, 2, "DBQuery").getAsInt()));

        q = call("DBQuery_orderByValue", r, "DBReference").getAsInt();
        // By value: the boolean first, then the numbers 1 and 3, the string, and the objects by
        // key.
        assertEquals(Arrays.asList("c", "10", "a", "b", "8", "9"), selected(q));
        q = call("DBQuery_startAt", q, 1.0, "", 2, "DBQuery").getAsInt();
        q = call("DBQuery_endAt", q, "x", "", 1, "DBQuery").getAsInt();
        // From 1 up to "x" selects 10, a and b, and the last two of these are a and b.
        assertEquals(Arrays.asList("a", "b"), selected(call("DBQuery_limitToLast", q, 2, "DBQuery").getAsInt()));

        q = call("DBQuery_orderByPriority", r, "DBReference").getAsInt();
        // By priority: children with no priority come first in key order (8, 9, c), then the
        // priorities k, m and p.
        assertEquals(Arrays.asList("8", "9", "c", "10", "a", "b"), selected(q));
        q = call("DBQuery_startAt", q, "k", "", 1, "DBQuery").getAsInt();
        q = call("DBQuery_endAt", q, "m", "", 1, "DBQuery").getAsInt();
        // From k to m selects 10 and a, and limiting to the first one leaves 10.
        assertEquals(Arrays.asList("10"), selected(call("DBQuery_limitToFirst", q, 1, "DBQuery").getAsInt()));

        q = call("DBQuery_orderByChild", r, "s", "DBReference").getAsInt();
        assertEquals(Arrays.asList("8", "9"), selected(call("DBQuery_equalTo", q, 1.0, "", 2, "DBQuery").getAsInt()));
        // With a key, equalTo starts and ends at that key among equal values, so only 9 remains.
        assertEquals(Arrays.asList("9"), selected(call("DBQuery_equalTo", q, 1.0, "9", 2, "DBQuery").getAsInt()));
        q = call("DBQuery_orderByValue", r, "DBReference").getAsInt();
        // Type code 3 makes the bound a boolean, which selects c, the only true.
        assertEquals(Arrays.asList("c"), selected(call("DBQuery_equalTo", q, true, "", 3, "DBQuery").getAsInt()));
        call("DBQuery_keepSynced", q, true, "DBQuery");
    }

    @Test
    public void transactionsCommitAbortAndRunOneAtATime() throws Exception {
        int count = ref("r7/count");
        call("DBReference_setValue", count, 1.0, "", 3);
        // runTransaction returns true when it starts a transaction.
        assertTrue(call("DBReference_runTransaction", count).getAsBool());
        AirHost.await(db, ExConsts.TRANSACTION_PROGRESS, 1);
        // A second transaction while one waits for AIR's answer is refused with false.
        assertFalse(call("DBReference_runTransaction", count).getAsBool());
        // The mutable data holds the current value, 1, and the location's key.
        assertEquals(1.0, call("DBMutableData_getValue").getAsDouble(), 0);
        assertEquals("count", call("DBMutableData_getKey").getAsString());
        call("DBMutableData_setValue", count, 2.0, 3);
        call("DBMutableData_setPriority", count, "hi");
        assertEquals("hi", call("DBMutableData_getPriority").getAsString());
        // continueSuccess commits the new value 2 and the priority "hi", and COMPLETE carries
        // both.
        AirHost.complete(db, "DBMutableData_continueSuccess");
        JSONObject done = last(ExConsts.TRANSACTION_COMPLETE);
        assertEquals(2, done.getInt("value"));
        assertEquals("hi", done.getString("priority"));

        assertTrue(call("DBReference_runTransaction", count).getAsBool());
        AirHost.await(db, ExConsts.TRANSACTION_PROGRESS, 2);
        call("DBMutableData_setValue", count, 99.0, 3);
        // continueAbort discards 99, so a fresh read still gives 2.
        AirHost.complete(db, "DBMutableData_continueAbort");
        call("DBQuery_addSingleValueEventListener", count, "DBReference");
        assertEquals(2, last(ExConsts.SINGLE_VALUE_CHANGED).getInt("value"));

        // The data changes meanwhile, so doTransaction runs again, and AIR aborts that run.
        assertTrue(call("DBReference_runTransaction", count).getAsBool());
        AirHost.await(db, ExConsts.TRANSACTION_PROGRESS, 3);
        call("DBReference_setValue", count, 7.0, "", 3);
        // The write of 7 while the run waits makes continueSuccess lead to a fourth PROGRESS
        // rather than a commit. Aborting that run leaves 7, and COMPLETE still reports it.
        call("DBMutableData_continueSuccess");
        AirHost.await(db, ExConsts.TRANSACTION_PROGRESS, 4);
        call("DBMutableData_setValue", count, 99.0, 3);
        AirHost.complete(db, "DBMutableData_continueAbort");
        done = last(ExConsts.TRANSACTION_COMPLETE);
        assertEquals(7, done.getInt("value"));

        // AIR answers before the transaction's thread waits.
        db.setStatusEventHandler((code, level) -> {
            try {
                if (code.equals(ExConsts.TRANSACTION_PROGRESS)) call("DBMutableData_continueSuccess");
            } catch (Exception e) {
                // The handler cannot throw the checked exception from call, so it is wrapped.
                throw new RuntimeException(e);
            }
        });
        assertTrue(call("DBReference_runTransaction", count).getAsBool());
        AirHost.await(db, ExConsts.TRANSACTION_COMPLETE, 4);
    }

    @Test
    public void disconnectWritesApplyWhenOffline() throws Exception {
        int r = ref("r8");
        call("DBReference_setValue", r, "{\"status\":\"online\",\"temp\":1}", "", 1);
        call("DBQuery_addValueEventListener", r, "DBReference");
        // Each onDisconnect call returns its own handle, here one for each child and one for r8.
        int status = call("DBReference_onDisconnect", call("DBReference_child", r, "status").getAsInt()).getAsInt();
        int temp = call("DBReference_onDisconnect", call("DBReference_child", r, "temp").getAsInt()).getAsInt();
        int all = call("DBReference_onDisconnect", r).getAsInt();
        call("DBWhenDisconnect_setValue", status, "offline", "", 2);
        call("DBWhenDisconnect_removeValue", temp);
        // Cancelling temp's removal keeps temp at 1 when the connection drops.
        call("DBWhenDisconnect_cancel", temp);
        call("DBWhenDisconnect_updateChildren", all, "{\"last\":\"bye\"}");
        // Registering onDisconnect writes changes nothing yet, so there is still only the
        // listener's first event.
        assertEquals(1, events(ExConsts.VALUE_CHANGED).size());
        call("goOffline");
        // Going offline applies the registered writes: status becomes offline, last is added, and
        // temp stays.
        assertEquals("{\"last\":\"bye\",\"status\":\"offline\",\"temp\":1}", last(ExConsts.VALUE_CHANGED).get("value").toString());
        call("goOnline");
        call("purgeOutstandingWrites");
        for (String code : new String[] {ExConsts.DBWhenDisconnect_setValue_SUCCESS, ExConsts.DBWhenDisconnect_removeValue_SUCCESS,
                ExConsts.DBWhenDisconnect_CANCEL_SUCCESS, ExConsts.DBWhenDisconnect_updateChildren_SUCCESS}) {
            // Each onDisconnect operation sent exactly one success event.
            assertEquals(code, 1, events(code).size());
        }
    }
}
