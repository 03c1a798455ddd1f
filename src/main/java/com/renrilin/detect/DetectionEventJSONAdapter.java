package com.renrilin.detect;

import com.renrilin.detect.openfile.OpenFileDetectionEvent;
import com.google.common.base.Preconditions;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * JSON form of detection events, limited to the fields of format version 1.0. The full form
 * carries the files; the internal form, which is encrypted into the plan event, leaves them out.
 */
public class DetectionEventJSONAdapter {

	private static final double VERSION = 1.0;

	private static final Gson GSON = new GsonBuilder().setVersion(VERSION).create();

	private static final Gson GSON_INTERNAL = new GsonBuilder().setVersion(VERSION).setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getDeclaringClass() == DetectionEvent.class && f.getName().equals("files");
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();

	public static String toJson(DetectionEvent event) throws IllegalArgumentException {
		Preconditions.checkArgument(event != null, "event is null");
		return GSON.toJson(event);
	}

	public static String toJsonInternal(DetectionEvent event) throws IllegalArgumentException {
		Preconditions.checkArgument(event != null, "event is null");
		return GSON_INTERNAL.toJson(event);
	}

	/**
	 * Length of the JSON of the files, using the fields of the given format version.
	 */
	public static int getJsonSize(List<DetectionFile> files, double version) {
		return new GsonBuilder().setVersion(version).create().toJson(files).length();
	}

	/**
	 * Reads an event written by toJson back into the class of its event type, and validates it.
	 */
	public static DetectionEvent fromJson(String json) throws IllegalArgumentException {
		try {
			JsonObject object = JsonParser.parseString(json).getAsJsonObject();
			DetectionEventType eventType = GSON.fromJson(object.get("eventType"), DetectionEventType.class);
			Preconditions.checkArgument(eventType != null, "eventType is missing");
			DetectionEvent event = GSON.fromJson(object, getEventClass(eventType));
			event.validate();
			return event;
		} catch (JsonParseException | IllegalStateException e) {
			throw new IllegalArgumentException("Invalid detection event json", e);
		}
	}

	private static Class<? extends DetectionEvent> getEventClass(DetectionEventType eventType) {
		switch (eventType) {
		case DEVICE_APPEARED:
		case DEVICE_DISAPPEARED:
		case DEVICE_FILE_ACTIVITY:
			return DeviceDetectionEvent.class;
		case DEVICE_SCAN_RESULT:
			return DeviceScanResultDetectionEvent.class;
		case PERSONAL_CLOUD_FILE_ACTIVITY:
			return PersonalCloudDetectionEvent.class;
		case PERSONAL_CLOUD_SCAN_RESULT:
			return PersonalCloudScanResultDetectionEvent.class;
		case RESTORE_JOB:
			return RestoreJobDetectionEvent.class;
		case RESTORE_FILE:
			return RestoreFileDetectionEvent.class;
		case FILE_OPENED:
			return OpenFileDetectionEvent.class;
		case RULE_MATCH:
			return RuleMatchDetectionEvent.class;
		default:
			throw new IllegalArgumentException("Unknown event type: " + eventType);
		}
	}
}
