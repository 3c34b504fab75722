/*
 * Gson adapter that turns a response envelope into BaseData, reading each field leniently so that
 * a missing, JSON-null or wrongly typed value gives an empty string, 0, or an empty object for
 * Output instead of an exception. deserialize needs a JSON object, since getAsJsonObject throws on
 * any other element.
 */
package com.lorvotor.trial.netprotocol;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BaseDataDeserializer implements JsonDeserializer<BaseData> {

	@Override
	public BaseData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseBaseData(json.getAsJsonObject());
	}
	
	private BaseData parseBaseData(JsonObject jsInfo) {
		BaseData data = null;
		if (jsInfo != null) {
			data = new BaseData();
	        data.Status = readString(jsInfo, "Status");
	        data.StatusCode = readInt(jsInfo, "StatusCode");
	        data.StatusDescription = readString(jsInfo, "StatusDescription");
	        // readObject returns null when Output is absent, null or not an object, which maps
	        // to an empty object in that case.
	        JsonObject joOutput = readObject(jsInfo, "Output");
	        data.Output = joOutput != null ? joOutput.toString() : "{}";
		}
		
		return data;
	}
	/**
	 * A JsonNull prints as "null", so that check skips explicit nulls; an element getAsString
	 * cannot convert throws, is caught and yields "".
	 */
	private String readString(JsonObject jsInfo, String label) {
		try {
			JsonElement jeRtn = jsInfo.get(label);
			if (jeRtn != null) {
				String sRtn = jeRtn.toString();
				if (!"null".equals(sRtn)) {
					return jeRtn.getAsString();
				}
			}
		} catch (Exception e) {
		}
		
		return "";
	}
	
	/**
	 * Gson parses numeric strings too, so "42" gives 42, while "abc" throws NumberFormatException,
	 * is caught and yields 0.
	 */
	private int readInt(JsonObject jsInfo, String label) {
		try {
			JsonElement jeRtn = jsInfo.get(label);
			if (jeRtn != null) {
				String sRtn = jeRtn.toString();
				if (!"null".equals(sRtn)) {
					return jeRtn.getAsInt();
				}
			}
		} catch (Exception e) {
		}
		
		return 0;
	}
	
	/**
	 * Unlike the other readers this one is public and returns null, not an empty value, for absent
	 * or non-object fields.
	 */
	public JsonObject readObject(JsonObject jsInfo, String label) {
		try {
			JsonElement jeRtn = jsInfo.get(label);
			if (jeRtn != null) {
				String sRtn = jeRtn.toString();
				if (!"null".equals(sRtn)) {
					return jeRtn.getAsJsonObject();
				}
			}
		} catch (Exception e) {
		}
		
		return null;
	}
}
