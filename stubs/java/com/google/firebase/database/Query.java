// Stand-in for the Firebase Realtime Database client, which is not served here (see README).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The children at a path, all of them or the last few by key. Listeners get the current state
 * when they are added, then each change.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final int limit;
    private final List<ValueEventListener> valueListeners = new ArrayList<>();
    private final List<ChildEventListener> childListeners = new ArrayList<>();
    private Map<String, Object> seen = new LinkedHashMap<>();

    Query(FirebaseDatabase database, List<String> path, int limit) {
        this.database = database;
        this.path = path;
        this.limit = limit;
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        valueListeners.add(listener);
        listen();
        // The first snapshot is delivered inside this call, on the caller's thread; the real
        // client delivers it later, on the main thread.
        listener.onDataChange(new DataSnapshot(getRef(), window()));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        childListeners.add(listener);
        listen();
        String previous = null;
        for (Map.Entry<String, Object> child : children().entrySet()) {
            listener.onChildAdded(new DataSnapshot(getRef().child(child.getKey()), child.getValue()), previous);
            previous = child.getKey();
        }
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        valueListeners.remove(listener);
        unlisten();
    }

    public void removeEventListener(ChildEventListener listener) {
        childListeners.remove(listener);
        unlisten();
    }

    private void listen() {
        synchronized (database) {
            if (!database.queries.contains(this)) {
                seen = children();
                database.queries.add(this);
            }
        }
    }

    private void unlisten() {
        if (valueListeners.isEmpty() && childListeners.isEmpty()) {
            synchronized (database) {
                database.queries.remove(this);
            }
        }
    }

    boolean touches(List<String> written) {
        int common = Math.min(path.size(), written.size());
        return path.subList(0, common).equals(written.subList(0, common));
    }

    /**
     * Tells the listeners what changed since they were last told.
     */
    void dispatch() {
        // Runs on the thread that wrote, so listeners are called from within setValue, unlike the
        // real client, which posts them to the main thread; onCancelled and onChildMoved are never
        // called here.
        Map<String, Object> now = children();
        for (Map.Entry<String, Object> old : seen.entrySet()) {
            if (!now.containsKey(old.getKey())) {
                for (ChildEventListener listener : new ArrayList<>(childListeners)) {
                    listener.onChildRemoved(new DataSnapshot(getRef().child(old.getKey()), old.getValue()));
                }
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> child : now.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(getRef().child(child.getKey()), child.getValue());
            Object before = seen.get(child.getKey());
            for (ChildEventListener listener : new ArrayList<>(childListeners)) {
                if (before == null) {
                    listener.onChildAdded(snapshot, previous);
                } else if (!before.equals(child.getValue())) {
                    listener.onChildChanged(snapshot, previous);
                }
            }
            previous = child.getKey();
        }
        seen = now;
        for (ValueEventListener listener : new ArrayList<>(valueListeners)) {
            listener.onDataChange(new DataSnapshot(getRef(), window()));
        }
    }

    /**
     * A copy of the children in key order, only the last ones when the query has a limit.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> children() {
        Map<String, Object> children = new LinkedHashMap<>();
        Object value = database.read(path);
        if (value instanceof Map) {
            List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
            int from = limit > 0 ? Math.max(0, entries.size() - limit) : 0;
            for (Map.Entry<String, Object> entry : entries.subList(from, entries.size())) {
                children.put(entry.getKey(), DataSnapshot.copy(entry.getValue()));
            }
        }
        return children;
    }

    private Object window() {
        Object value = database.read(path);
        if (value instanceof Map) {
            Map<String, Object> children = children();
            return children.isEmpty() ? null : children;
        }
        return value;
    }
}
