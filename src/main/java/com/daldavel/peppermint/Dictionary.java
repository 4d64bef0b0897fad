/*
 * Parses URL query strings into Dictionary objects, a JSONObject holding the string pairs of each
 * name=value part. queryDictionary goes through java.net.URL and percent-decodes in decodeUrl. The
 * two scheme methods split the raw text themselves and store pairs undecoded. No method keeps
 * state; each call returns a new Dictionary.
 */
package com.daldavel.peppermint;

import com.daldavel.peppermint.util.PeppermintLog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Dictionary extends JSONObject {
	
	/**
	 * Returns null when the query is absent or empty, but an empty Dictionary when the URL can't
	 * be parsed, so callers must handle both. Every "c2shub" becomes "http" first, since
	 * java.net.URL rejects protocols it has no handler for.
	 */
	public static Dictionary queryDictionary(String url) {
		url = url.replace("c2shub", "http");
		try {
			URL u = new URL(url);
		    String query = u.getQuery();
		    if (query == null || query.length() == 0) return null;
		    return decodeUrl(query);
		} catch(MalformedURLException e) {
			return new Dictionary();
		}
	}
	
	private static Dictionary decodeUrl(String s) {
		Dictionary params = new Dictionary();
	    if (null != s) {
	        // Pairs without '=', or with a malformed percent escape, are skipped. For a repeated key
	        // the last value wins.
	        String array[] = s.split("&");
	        for(String parameter : array) {
	            // The limit of 2 keeps any further '=' in the value: "a=b=c" gives key "a" and
	            // value "b=c".
	            String v[] = parameter.split("=",2);
	            if (v.length != 2) {
	            	continue;
	            }
	            try {
	        		String key = URLDecoder.decode(v[0], "UTF-8");
	        		try {
	        			String value = URLDecoder.decode(v[1], "UTF-8");
	        			try {
	        				params.put(key, value);
	        			} catch (JSONException e) {
	        				PeppermintLog.i("Dictionary decodeUrl exception : " + e.toString());    					
	        			}
	        		} catch (UnsupportedEncodingException e1) {
	        			PeppermintLog.i("Dictionary decodeUrl exception1 : " + e1.toString());
	        		}
	        	} catch (UnsupportedEncodingException | IllegalArgumentException e2) {
	        		PeppermintLog.i("Dictionary decodeUrl exception2 : " + e2.toString());
	        	}
	        }
	    }
		return params;
	}
	
	public static Dictionary queryDictionaryForHandleLoginScheme(String url) {
		PeppermintLog.i("queryDictionaryForHandleLoginScheme");
		Dictionary params = new Dictionary();
		// Reads only the text after a literal "login?", and only when it occurs exactly once;
		// pairs are not percent-decoded. split("=") has no limit, so "a=b=c" (three parts) and
		// "a=" (trailing empty part dropped, one part) are both skipped.
		String parts[] = url.split("login\\?");
		if(parts.length==2) {
			String parameters[] = parts[1].split("&");
			for(String parameter : parameters) {
	            String v[] = parameter.split("=");
	            if (v.length != 2) {
	            	continue;
	            }
	            try {
	            	params.put(v[0], v[1]);
	            	PeppermintLog.i("queryDictionaryForHandleLoginScheme key : " + v[0] + ", value : " + v[1]);
	            } catch(Exception e) {
	    			PeppermintLog.i("queryDictionaryForHandleLoginScheme exception : " + e.toString());
	    		}
	        }
		}
		return params;
	}
	
	public static Dictionary queryDictionaryForAllScheme(String url) {
		PeppermintLog.i("queryDictionaryForAllScheme");
		Dictionary params = new Dictionary();
		// Needs exactly one '?': with none, or with a URL ending in "?" (the empty tail is
		// dropped), the result is empty.
		String parts[] = url.split("\\?");
		if(parts.length==2) {
			String parameters[] = parts[1].split("&");
			for(String parameter : parameters) {
	            String v[] = parameter.split("=");
	            if (v.length != 2) {
	            	continue;
	            }
	            try {
	            	params.put(v[0], v[1]);
	            	PeppermintLog.i("queryDictionaryForAllScheme key : " + v[0] + ", value : " + v[1]);
	            } catch(Exception e) {
	    			PeppermintLog.i("queryDictionaryForAllScheme exception : " + e.toString());
	    		}
	        }
		}
		return params;
	}
	
	public static boolean isNumeric(String s) {
		// Optional minus, digits, then an optional '.' with digits: "-1.5" matches, while ".5",
		// "+1" and "1e3" don't.
		return s.matches("-?\\d+(\\.\\d+)?");
	}
}
