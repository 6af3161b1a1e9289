/*
 * Keeps a JSON object on disk in FileApp.FILE_DATA_FILE that maps each Type's id, written as a
 * string key, to an object holding that Type's fields. Each change reads the whole file through
 * readJsonDashboardFile, edits the parsed object and rewrites it indented by four spaces. getList
 * turns every entry back into a Type using the same key names and sorts the result. Parse and JSON
 * errors are swallowed; when the file fails to parse, an update writes nothing.
 */
package com.lorbeto.file.manager.explorer.fragments;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileJsonHelper {

    /**
     * Inserts or replaces the entry for type.id. The key mapping (date under "data_download_url",
     * duration under "dash", parent under ".json", files under "data_path") must stay in step with
     * getList.
     */
    public static void addEntryToJsonFile(Type type) {
		JSONObject obj = null;
		String json = readJsonDashboardFile();
		JSONObject dataGroup = new JSONObject();
		try {
			obj = new JSONObject(json);
			obj.optJSONObject(String.valueOf(type.id));
			JSONArray array = new JSONArray(type.files);
			dataGroup.put("_id", type.id);
			dataGroup.put("data_download_url", type.date);
			dataGroup.put("dash",type.duration);
			dataGroup.put(".json", type.parent);
			dataGroup.put("data_type", type.type.getValue());
			dataGroup.put("data_path", array);
			obj.put(String.valueOf(type.id), dataGroup);
		} catch (JSONException e) {
		}

		// If the file did not parse, obj is still null and toString throws NullPointerException,
		// which is caught, so nothing is written.
		try {
			String jsonString = obj.toString(4);
			Util.writeToFile(FileApp.FILE_DATA_FILE, jsonString);
		} catch (JSONException | NullPointerException ex) {
		}
	}

    /**
     * Returns the stored entry for serverId, or null when the file fails to parse or lacks that
     * key, because getJSONObject throws in both cases.
     */
    public static JSONObject getJSON(long serverId) {
        JSONObject obj = null;
        String json = readJsonDashboardFile();
        try {
            obj = new JSONObject(json);
            obj.has(String.valueOf(serverId));
            obj = obj.getJSONObject(String.valueOf(serverId));
        } catch (JSONException e) {
            obj = null;
        }
        return obj;
    }

    public static void removeEntryFromJsonFile(long id) {
		JSONObject obj = null;
		String json = readJsonDashboardFile();
		try {
			obj = new JSONObject(json);
			obj.remove(String.valueOf(id));
		} catch (JSONException e) {
		}

		try {
			String jsonString = obj.toString(4);
			Util.writeToFile(FileApp.FILE_DATA_FILE, jsonString);
		} catch (JSONException | NullPointerException ex) {
		}
	}

	public static void clear(){
		try{
			JSONObject obj = new JSONObject("{}");
			Util.writeToFile(FileApp.FILE_DATA_FILE, obj
					.toString(4));
		}catch (Exception ex){
			AppConfig.log("FileJsonHelper exception in clear "+ex);
		}
	}

	/**
	 * Falls back to "{}" when the file is missing or reading throws IOException, so callers get an
	 * empty object rather than an exception.
	 */
	public static String readJsonDashboardFile() {
		String json = "{}";
		if (FileApp.FILE_DATA_FILE.exists()) {
			try {
                json = Util.readFromFile(FileApp.FILE_DATA_FILE);
			} catch (IOException e) {
			}
		}
		return json;
	}

	public static ArrayList<Type> getList() {
		String json = readJsonDashboardFile();
		ArrayList<Type> items = new ArrayList<>();
		JSONObject obj;
		try {
			obj = new JSONObject(json);
			Iterator<?> keys = obj.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				JSONObject object = obj.getJSONObject(key);
				Type item = new Type();
				item.duration = object.getLong("dash");
				item.parent = object.getString(".json");
				item.type = AppConfig.FileType.fromInt(object.getInt("data_type"));
                item.date = object.getString("data_download_url");
				item.id = object.getInt("_id");
				JSONArray jArr = object.getJSONArray("data_path");
				ArrayList<String> strings = new ArrayList<>();
				for (int i = 0; i < jArr.length(); i++) {
					String url = jArr.getString(i);
					strings.add(url);
				}
				item.files = strings;
				items.add(item);
			}
		} catch (JSONException e) {
			// A malformed or incomplete entry ends the loop and deletes the file so later reads
			// start from "{}"; entries parsed before it are still returned.
			AppConfig.log("JsonHelper", "" + e.getMessage());
			FileApp.FILE_DATA_FILE.delete();
		}
		// Ordered by Type's own compareTo.
		Collections.sort(items);
		return items;
	}

}
