/*
 * Queues statistics events as JSON strings, mirrors them to a private dump file so they survive
 * restarts, and posts them in batches to a statistics URL. init builds the single instance, which
 * reloads the dump file and starts a StatisticsSender thread; events are queued only after init.
 * The sender wakes every ten minutes, or earlier when ten events are pending or an event is
 * forced, and drops events only after the server answers with a true status. eventsList is shared
 * by callers and the sender and is guarded by synchronizing on it, and every addEvent overload
 * also forwards to Dev2Dev.
 */
package me.narr8.statistic;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import me.narr8.http.HttpRequest;
import me.narr8.utils.Log;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class Narr8Stat {

	private static final String FIELD_ID = "id";
	private static final String FIELD_DATA = "data";
	public static final String FILED_TIME = "time";
	public static String TAG = "NARR8_STAT";

	
	private static Narr8Stat instance = null;
	private File DUMP_FILE = null;
	/**
	 * Pending events; each entry is one serialized JSON object holding an id and data.
	 */
	private ArrayList<String> eventsList = new ArrayList<String>();
	private StatisticsSender sender = new StatisticsSender();
	private String staticticsUrl;
	private Context context;
	private IOnEventHandler onEventHandler;

	public interface OnInitListener {
		public void onComplete();
	}
	
	private Narr8Stat(String staticticsUrl, Context context) {
		this.staticticsUrl = staticticsUrl;
		this.context = context;
		// The dump file must exist before restoreEvents reads it, and events are restored before
		// the sender starts so that its first pass can send them.
		initializeDumpFile();
		restoreEvents();
		sender.start();
	}
	
	public static void init(String staticticsUrl, Context context) {
		// Later calls are ignored, even with a different URL or context.
		if (instance == null) {
			instance = new Narr8Stat(staticticsUrl, context);
		}
	}

	private class StatisticsSender extends Thread {
		private boolean stop = false;

		private void sendStatistics() {
			if (eventsList.size() == 0) {
				return;
			}
			// The copy lets the network request run without holding the lock on eventsList.
			ArrayList<String> eventsCopy = new ArrayList<String>(
					eventsList.size());
			synchronized (eventsList) {
				eventsCopy.addAll(eventsList);
			}

			MultipartEntity entity = new MultipartEntity();
			try {
				// ArrayList.toString joins the JSON strings as [a, b], which forms a JSON array
				// for the data field.
				entity.addPart(FIELD_DATA,
						new StringBody(eventsCopy.toString()));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Error: ", e);
			}
            
			String jsonResult = HttpRequest.sendRequest(staticticsUrl, entity, true);
			// A null result leaves every event queued for the next cycle.
			if (jsonResult != null) {
				try {
					// Anything other than response.status true, including unparseable JSON, is
					// logged and the events are kept.
					if (!(new JSONObject(jsonResult).getJSONObject("response").getBoolean("status"))) {
						throw new Exception(jsonResult.toString());
					}

					synchronized (eventsList) {
						// Removes one matching entry per sent string, so events added during the
						// request stay queued.
						for (String string : eventsCopy) {
							eventsList.remove(string);
						}
						// The file is recreated empty and refilled with the remaining events,
						// because writeLinesTofile appends.
						DUMP_FILE.delete();
						try {
							DUMP_FILE.createNewFile();
						} catch (IOException e) {
							Log.e(TAG, "Error: ", e);
						}
						Log.i(TAG, "Events sended: " + eventsCopy.size());
						if (eventsList.size() != 0) {
							dumpEvents();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.getMessage(), e);
				}
			}
		}

		@Override
		public void run() {
			while (!stop) {
				sendStatistics();
				synchronized (this) {
					try {
						// Waits up to 600000 ms (ten minutes) unless putEventString or
						// stopStaticticsSending calls notify; stop is checked again after each
						// wake.
						wait(600000);
					} catch (InterruptedException e) {
						Log.e(TAG, "Error: ", e);
					}
				}
			}
		}
	}

	public interface IOnEventHandler {
		public void onEventHandled(int eventId);
	}

	public static void setOnEventHandler(IOnEventHandler eventHandler) {
		// Requires init to have run, because it writes to the instance.
		instance.onEventHandler = eventHandler;
	}

	private void putEventString(String eventJsonString, boolean force) {
		synchronized (eventsList) {
			eventsList.add(eventJsonString);
			Narr8StatUtils.writeLineTofile(DUMP_FILE, eventJsonString);
			Log.i(TAG, "Event added: " + eventJsonString);
			// With fewer than ten pending events and no force, the event waits for the next timed
			// send.
			if (eventsList.size() < 10 && !force)
				return;
		}
		synchronized (sender) {
			sender.notify();
		}

	}

	private static void addEventImpl(int id, JSONObject dataJSonObject,
			boolean force) {
		try {
			// Ids of zero or below are not queued but still reach the handler below; a missing
			// time field is set to the current Unix time in seconds.
			if (id > 0) {
				if (!dataJSonObject.has(FILED_TIME)) {
					dataJSonObject.put(FILED_TIME,
							System.currentTimeMillis() / 1000);
				}

				JSONObject jData = new JSONObject();
				jData.put(FIELD_DATA, dataJSonObject);
				jData.put(FIELD_ID, id);
				String eventJsonString = jData.toString();
				if (instance != null)
					instance.putEventString(eventJsonString, force);
			}
			
			// Any exception here is ignored, including the one raised when no instance exists.
			try {
				if (instance.onEventHandler != null)
				instance.onEventHandler.onEventHandled(id);
			} catch (Exception e) {
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error: ", e);
		}
	}

	public static void addEvent(int id, boolean force) {
		addEventImpl(id, new JSONObject(), force);
		Dev2Dev.onEvent(id);
	}
	
	public static void addEvent(int id, Map<String, Object> dataMap, boolean force) {
		addEventImpl(id, new JSONObject(dataMap), force);
		Dev2Dev.onEvent(id, dataMap);
	}

	public static void addEvent(int id, Map<String, Object> dataMap) {
		addEvent(id, dataMap, false);
	}

	public static void addEvent(int id, String[] dataIds,
			Object[] dataValues, boolean force) {
		JSONObject obj = new JSONObject();
		// Pairs beyond the shorter array are dropped, so three ids and two values store two
		// entries.
		for (int i = 0; i < Math.min(dataIds.length, dataValues.length); ++i) {
			try {
				obj.put(dataIds[i], dataValues[i]);
			} catch (JSONException e) {
				Log.e(TAG, "Error: ", e);
			}
		}
		addEventImpl(id, obj, force);
		Dev2Dev.onEvent(id, dataIds, dataValues);
	}
	
	public static void addEvent(int id, String[] dataIds,
			String[] dataValues) {
		addEvent(id, dataIds, dataValues, false);
	}

	public static void addEvent(int id, String dataId,
			Object dataValue, boolean force) {
		JSONObject obj = new JSONObject();
		try {
			// The value is stored as its string form.
			String dataStr = dataValue.toString();
			obj.put(dataId, dataStr);
		} catch (JSONException e) {
			Log.e(TAG, "Error: ", e);
		}
		addEventImpl(id, obj, force);
		Dev2Dev.onEvent(id, dataId, String.valueOf(dataValue));
	}
	
	private void dumpEvents() {
		synchronized (eventsList) {
			Narr8StatUtils.writeLinesTofile(DUMP_FILE, eventsList);
		}
	}

	private void restoreEvents() {
		synchronized (eventsList) {
			eventsList.addAll(Narr8StatUtils.readLinesFromFile(DUMP_FILE));
		}
	}

	private void initializeDumpFile() {
		DUMP_FILE = new File(context.getDir("stat", Context.MODE_PRIVATE), Narr8StatUtils.md5(staticticsUrl));
		if (!DUMP_FILE.exists()) {
			try {
				DUMP_FILE.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Error: ", e);
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		stopStaticticsSending();
		super.finalize();
	}
	
	public void stopStaticticsSending(){
		// Sets stop and wakes the sender, so its loop ends after the current pass.
		synchronized (sender) {
			sender.stop = true;
			sender.notify();
		}
	}

}
