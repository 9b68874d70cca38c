package tow.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lnw.lnwshoplib.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchJSONParser {
	
	/**
	 * Reads the "shops" array and appends each shop to countryList. Results build up across calls
	 * until clearAll is called.
	 */
	public List<HashMap<String, Object>> parse(JSONObject jObject){

		JSONArray jCountries = null;
		try {
			/** Retrieves all the elements in the 'shops' array */
			jCountries = jObject.getJSONArray("shops");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		/** Invoking getCountries with the array of json object
		 * where each json object represent a shop
		 */
		return getCountries(jCountries);
	}
	
	
	private List<HashMap<String, Object>> getCountries(JSONArray jCountries){
		if (jCountries == null) {
			return countryList;
		}
		int countryCount = jCountries.length();
		
		
		/** Taking each shop, parses and adds to list object */
		for(int i=0; i<countryCount;i++){
			try {
				/** Call getCountry with shop JSON object to parse the shop */
				HashMap<String, Object> country = getCountry((JSONObject)jCountries.get(i));
				countryList.add(country);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return countryList;
	}
	
	/** Parsing the shop JSON object */
	private HashMap<String, Object> getCountry(JSONObject jCountry){
		
		HashMap<String, Object> country = new HashMap<String, Object>();
		String name;
		String flag;
		
		String desc;
		String id;
		String domain;
		try {
			// Keys are read in order, so a missing field stops the parse at that point; the map is
			// returned holding only the keys stored before the failure, possibly none.
			name = jCountry.getString("name");		
			flag = jCountry.getString("avatar");
			desc = jCountry.getString("desc");
			id = jCountry.getString("id");
			domain = jCountry.getString("domain");
		
			
			country.put("name", name);
				// "flag" is always the local placeholder drawable, and the avatar path from the
				// JSON goes into "flag_path" instead.
				country.put("flag", R.drawable.no_avartar_shop);
				country.put("flag_path", flag);
			
			country.put("desc", desc);
			country.put("id", id);			
			country.put("domain", domain);


		} catch (JSONException e) {
			e.printStackTrace();
		}			
		return country;
	}
	
	public List<HashMap<String, Object>> countryList = new ArrayList<HashMap<String, Object>>();
	
	public void clearAll(){
		countryList.clear();
	}
}
