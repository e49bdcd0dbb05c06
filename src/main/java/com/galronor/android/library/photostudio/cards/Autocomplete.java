/*
 * Fetches place predictions and place details from a JSON places web service over HTTP and turns
 * them into a JSONArray or an Address. Both methods read the whole response body into a string,
 * disconnect, and then parse it. Any I/O, encoding or JSON failure is rethrown as ZException with
 * R.string.de_internal and the cause attached.
 */
package com.galronor.android.library.photostudio.cards;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////////////
public class Autocomplete
{
	
	/** The places service's base address. It is a setting: tests and the start point it at a stand-in. */
	public static String SERVER_URL = "https://maps.googleapis.com/maps/api/place";
	private static final String LIST_URL = "/autocomplete/json";
	private static final String DETAILS_URL = "/details/json";
	private static final String API_KEY = "YOUR_PLACES_API_KEY";
	
	////////////////////////////////////////////////////////////////////////////////////////
	public static JSONArray autocomplete(String input) throws ZException 
	{
	    // make http request
	    HttpURLConnection conn = null;
	    StringBuilder jsonResults = new StringBuilder();
        String url;
	    try{
	        // The input is URL-encoded as UTF-8, so spaces and symbols in typed text survive in
	        // the query string.
	        String uinput = URLEncoder.encode(input, "utf8");
	        url = SERVER_URL+LIST_URL+"?sensor=false&key="+API_KEY+"&input="+uinput;
	        conn = (HttpURLConnection)new URL(url).openConnection();
	        InputStreamReader in = new InputStreamReader(conn.getInputStream());
	        // Characters are appended in chunks of up to 8192 until read returns -1; the reader
	        // uses the platform default charset.
	        char[] buff = new char[8192];
	        int read;
	        while ((read=in.read(buff))!=-1) jsonResults.append(buff, 0, read);
	    }catch (Exception e){
	        throw new ZException(R.string.de_internal, e);
	    } finally {
	    	if (conn!=null) conn.disconnect();
	    }
	
	    // parse JSON string
	    try{
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			// A response without a predictions array throws JSONException, which becomes a
			// ZException.
			JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
	        return predsJsonArray;
	    } catch (JSONException e){
	        throw new ZException(R.string.de_internal, e);
	    }
	}	
	////////////////////////////////////////////////////////////////////////////////////////
	public static Address details(String placeid) throws ZException {
	    // make HTTP request
	    HttpURLConnection conn = null;
	    StringBuilder jsonResults = new StringBuilder();
	    String url;
	    try{
	        url = SERVER_URL+DETAILS_URL+"?sensor=false&key="+API_KEY+"&placeid="+URLEncoder.encode(placeid, "utf8");
	        conn = (HttpURLConnection)new URL(url).openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            char[] buff = new char[8192];
            int read;
            while ((read=in.read(buff))!=-1) jsonResults.append(buff, 0, read);
	    } catch (Exception e){
	        throw new ZException(R.string.de_internal, e);
	    } finally {
	    	if (conn != null) conn.disconnect();
	    }
	
	    // parse JSON string
	    try {
	        JSONObject jsonObj = new JSONObject(jsonResults.toString());
	        JSONObject result = jsonObj.getJSONObject("result");
	        
	        // try to parse JSON Fields
	        JSONArray adrcomps = result.getJSONArray("address_components");
	        // street_number is appended after the route with a space, so route Main St with number
	        // 12 gives Main St 12, but only when both are present.
	        String street=null, street_number=null, city=null, state=null, cc=null, zip=null;
	        
	        final int length = adrcomps.length();
	        // Each component's types are scanned in order, and the first recognised type decides
	        // which field takes the value; break then ends the scan, while unrecognised types
	        // continue. A later component with the same type overwrites an earlier one, and fields
	        // with no matching component stay null.
	        for (int i=0; i<length; ++i){
	        	JSONObject adr = adrcomps.getJSONObject(i);
	        	JSONArray types = adr.getJSONArray("types");
	        	final int typecount = types.length();
	        	for (int j=0; j<typecount; ++j){
	        		String type = types.getString(j);
	        		if (type.equals("street_number")) {
	        			street_number = adr.getString("long_name");
	        		} else if (type.equals("route")) {
	        			street = adr.getString("long_name");
	        		} else if (type.equals("locality")) {
	        			city = adr.getString("long_name");
	        		} else if (type.equals("administrative_area_level_1")) {
	        			state = adr.getString("short_name");
	        		} else if (type.equals("country")) {
	        			cc = adr.getString("short_name");
	        		} else if (type.equals("postal_code")) {
	        			zip = adr.getString("long_name");
	        		} else continue;
	        		break;
	        	}
	        }
	
	        // check street (and sn) parts
	        if (street!=null && street_number!=null) street+= " "+street_number;
	    
	        // parse address
	        String adr_address = result.getString("adr_address");
	        // When the street-address span is present, its text overrides the component street.
	        // The marker is 29 characters long, so ps then points at the span text, which is cut
	        // at the first '<' or comma. Example: <span class="street-address">12 Main St, Apt
	        // 3</span> gives 12 Main St.
	        int ps = adr_address.indexOf("<span class=\"street-address\">");
	        if (ps>=0){
	        	ps+=29;
	            int pe = adr_address.indexOf('<', ps);
	            int pe2 = adr_address.indexOf(',', ps);
	            if (pe>0) street = adr_address.substring(ps, ((pe2>0 && pe2<pe)?pe2:pe));
	        }
	        
	        // put all data together
	        return new Address(street, city, state, cc, zip);
	        
	    } catch (JSONException e) {
	        throw new ZException(R.string.de_internal, e);
	    }
	}

}
