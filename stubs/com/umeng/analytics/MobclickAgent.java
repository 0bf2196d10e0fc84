// Stand-in for the analytics SDK's event agent: events are kept in the public list MobclickAgent.events.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    public enum EScenarioType { E_UM_NORMAL }

    public static class Event {
        public final String id;
        public final Map<String, String> params;
        public final int value;

        Event(String id, Map<String, String> params, int value) {
            this.id = id;
            this.params = params;
            this.value = value;
        }
    }

    /** Every event sent, in order (value 0 for onEvent). */
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static void setScenarioType(Context context, EScenarioType type) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        events.add(new Event(eventId, params, 0));
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> params, int value) {
        events.add(new Event(eventId, params, value));
    }
}
