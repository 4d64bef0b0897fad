/*
 * Sends JSON payloads as HTTP POSTs on background threads and hands the parsed reply to a
 * callback, or an error object with type, error_code and error_msg. Each request method runs the
 * same attempt loop. It loads the last saved round-trip time as the timeout, tries again on a
 * socket timeout while the NetworkTimeChecker allows it, and stores the new round-trip time.
 * requestInnerSync chains further calls on the same instance. A guest key reply leads to an
 * RSA-encrypted guest generate or login request. A reply that carries user ids leads to one
 * profile request per block of up to 300 uids, whose names and pictures are merged into the reply
 * before the original callback gets it. The chained steps and their worker threads share the
 * fields mUrl, mType, userInfo, userInfoListKey and the two counters, and every call overwrites
 * mUrl and mType.
 */
package com.daldavel.peppermint;

import android.text.TextUtils;

import com.daldavel.module.analytics.C2SAnalyticsManager;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.peppermint.util.PeppermintEncryption;
import com.daldavel.peppermint.util.PeppermintLog;
import com.galvivo.ResultAPI;
import com.galvivo.repayment.Repayment;
import com.galvivo.standalone.HiveLifecycle;
import com.galvivo.v1.impl.AnalyticsImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeppermintRequest {
	private String mType; // 응답 JSON에 넣는 요청 type
	private String mUrl; // 실제 request 날릴 url
	/**
	 * Raw body of the latest reply, written by whichever worker thread last finished reading; each
	 * method parses it right after writing it.
	 */
	private String mResponseJSONString = new String();

	/**
	 * Starts a worker thread and returns this at once, before any network work; cb runs on that
	 * worker thread with the server's JSON object or with an error object whose type is subPath.
	 * url and subPath are joined with no separator added, so url must carry any trailing slash.
	 */
	public PeppermintRequest request(final String url, final String subPath, final JSONObject jObj, final PeppermintCallback cb) {
		PeppermintLog.i("request url=" + url + " subPath=" + subPath + " jObj=" + jObj);		
		this.mUrl = url + subPath;
		this.requestUrl = url;
		this.mType = subPath;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
					
				String jsonStr = (jObj == null) ? "" : jObj.toString();
					
				// The payload is jObj after network data and cookie-type data are added and its
				// cookies.appid is aligned with the current app id; the plain jsonStr from jObj is
				// kept only if that enrichment returns null.
				JSONObject tempObj = (jObj != null) ? jObj : new JSONObject();
				tempObj = ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).addNetworkDataFromJson(tempObj);
				tempObj = ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).addCookiesTypeDataForPeppermint(tempObj);
				changeCookiesAppId(tempObj);
				jsonStr = (tempObj != null) ? tempObj.toString() : jsonStr;
				
				PeppermintLog.i("request, jsonStr : " + jsonStr);
				NetworkTimeoutProperties.loadProperties();
				String responseTime = NetworkTimeoutProperties.getProperty("peppermint_rq");
				
				// The first connect and read timeout is the last saved round trip, or
				// NetworkTimeChecker.MIN_TIME_TO_WAIT when nothing is saved. The checker allows up
				// to 3 tries.
				int waitTime = responseTime != null ? Integer.parseInt(responseTime) : (int) NetworkTimeChecker.MIN_TIME_TO_WAIT;
				// timeout 발생 시 재시도
				NetworkTimeChecker timeChecker = new NetworkTimeChecker(3, waitTime);
				
				// Each pass is one attempt. A reply and every final error call stopRetry, so
				// another pass happens only when a timeout is accepted by errorOccured without it
				// throwing.
				while (timeChecker.shouldRetry()) {
					// Taken before the connection is opened, so the measured round trip covers
					// connect, write and read.
					long currentTime = System.currentTimeMillis();
						
					try {
						PeppermintLog.i("mUrl : " + mUrl);
						conn = (HttpURLConnection) new URL(mUrl).openConnection();
						if (conn instanceof HttpsURLConnection) {
							HttpsURLConnection connHttps = (HttpsURLConnection)conn;
							// The verifier passes every check to the platform default verifier, so
							// host-name matching is the same as without it.
							connHttps.setHostnameVerifier(new HostnameVerifier() {
								@Override
								public boolean verify(String urlHost, SSLSession session) {
									return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHost, session);
								}
							});
						}
						conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						PeppermintLog.i("Accept-Language : " + ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage() + "-" + Locale.getDefault().getCountry());
						// The header joins the game language with the device's country; for
						// example "ko" and "KR" give "ko-KR".
						conn.setRequestProperty("Accept-Language", ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage() + "-" + Locale.getDefault().getCountry());
						// Connect and read timeouts both use the checker's current wait in
						// milliseconds.
						conn.setConnectTimeout((int)timeChecker.getTimeToWait());
						conn.setReadTimeout((int)timeChecker.getTimeToWait());
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);
							
						// Opening the output stream and writing the body sends the request, and
						// getResponseCode then waits for the status; a SocketTimeoutException from
						// either step goes to the timeout handler below.
						OutputStream out = conn.getOutputStream();
						out.write(jsonStr.getBytes());
						out.flush();
						out.close();
							
						int responseCode = conn.getResponseCode();
							
						PeppermintLog.i("ResponseCode=" + responseCode);
							
						InputStream is;
						// A status of 400 or higher carries its body on the error stream, so error
						// replies are read and parsed the same way as successes, and an error body
						// that is valid JSON reaches cb unchanged.
						if (responseCode >= 400) {
							is = conn.getErrorStream();
						} else {
							is = conn.getInputStream();
						}
							
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte buf[] = new byte[8096];
						int len;
						// read returns -1 at end of stream, which ends the loop; the buffer size
						// only sets the chunk size, not a limit on the body.
						while ((len = is.read(buf)) > 0) {
							baos.write(buf, 0, len);
						}
						mResponseJSONString = baos.toString();
						PeppermintLog.i("response=" + mResponseJSONString);
						
						// The last round-trip time is saved under "peppermint_rq" and read back as
						// the starting connect and read timeout for the next request.
						currentTime = (System.currentTimeMillis() - currentTime);
						timeChecker.setTimeToWait((int)currentTime);
						NetworkTimeoutProperties.setProperty("peppermint_rq", String.valueOf(timeChecker.getTimeToWait()));
						NetworkTimeoutProperties.storeProperties();
						// stopRetry comes before parsing and the callback, so nothing after this
						// point leads to another attempt.
						timeChecker.stopRetry();
						JSONObject retJsonObject;
						try {
							retJsonObject = new JSONObject(mResponseJSONString);
						} catch (JSONException e) {
							retJsonObject = new JSONObject();
							retJsonObject.put("type", mType);
							retJsonObject.put("error_code", 2101);
							retJsonObject.put("error_msg", "Invalid JSON Format");
						}
						cb.run(retJsonObject);

					} catch (SocketTimeoutException e) {
						try {
							timeChecker.errorOccured();
						} catch (Exception e1) {
							PeppermintLog.i("PeppermintRequest request : " + e1.toString());
							currentTime = (System.currentTimeMillis() - currentTime);
							timeChecker.setTimeToWait((int)currentTime);
							NetworkTimeoutProperties.setProperty("peppermint_rq", String.valueOf(timeChecker.getTimeToWait()));
							NetworkTimeoutProperties.storeProperties();
							timeChecker.stopRetry();
							JSONObject retJsonObject = new JSONObject();
							try {
								retJsonObject.put("type", mType);
								retJsonObject.put("error_code", 2100);
								retJsonObject.put("error_msg", "Connection Timeout");
							} catch (JSONException e2) {
							}
							cb.run(retJsonObject);
						}
					} catch (Exception e) {
						timeChecker.stopRetry();
						JSONObject retJsonObject = new JSONObject();
						try {
							retJsonObject.put("type", mType);
							retJsonObject.put("error_code", 2000);
							retJsonObject.put("error_msg", e.toString());
						} catch (JSONException e1) {
						}
						cb.run(retJsonObject);
						
					} finally {
						// conn holds the connection of the current attempt, so each attempt's
						// connection is released here, whether it ended in a reply, a timeout or
						// an error.
						if (conn != null) {
							PeppermintLog.i("connection is not null. so try to disconnect.");
							conn.disconnect();
						}
					}
				}
			}
		}).start();

		return this;
	}

	/**
	 * Works like request, but the reply may start chained requests on this same instance before
	 * originCb is called. Guest key replies go to requestGuestSyncWithKey, and replies carrying
	 * uids go to requestUserProfile. innerCb is kept in requestInnerCallback for the refund case
	 * in requestGuestSyncWithKey, and url is kept in requestUrl so the chained guest request can
	 * build its own URL.
	 */
	public PeppermintRequest requestInnerSync(final String url, final String peppermint_origin_type, final String subPath, final JSONObject jObj, final PeppermintCallback originCb, final PeppermintCallback innerCb) {
		PeppermintLog.i("requestInnerSync url=" + url + " subPath=" + subPath + " jObj=" + jObj);		
		
		this.mUrl = url + subPath;
		this.requestUrl = url;
		this.requestInnerCallback = innerCb; 
		
		// mType is the type reported back to the caller. For "guest/key" it is the caller's
		// original type, such as "guest/create" or "guest/auth", which
		// getGuestGenerateOrLoginSubPath later maps. For subPaths holding the v2 marker, the first
		// "v2/" is removed, so "v2/user/me" is reported as "user/me", and the user/me check below
		// relies on that.
		if (subPath.equals("guest/key")) {
			this.mType = peppermint_origin_type;
			PeppermintLog.i("requestInnerSync, mType(convert guest api type) : " + this.mType);
		} else if (subPath.contains(PeppermintURL.PEPPERMINT_V2_URL)) {
			this.mType = subPath.replaceFirst("v2/", "");
			PeppermintLog.i("requestInnerSync, mType(convert v2 api type) : " + this.mType); 
		} else {
			this.mType = subPath;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
					
				String jsonStr = (jObj == null) ? "" : jObj.toString();
				JSONObject tempObj = (jObj != null) ? jObj : new JSONObject();
				tempObj = ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).addNetworkDataFromJson(tempObj);
				tempObj = ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).addCookiesTypeDataForPeppermint(tempObj);
				changeCookiesAppId(tempObj);
				jsonStr = (tempObj != null) ? tempObj.toString() : jsonStr;
				PeppermintLog.i("request, jsonStr : " + jsonStr);
				NetworkTimeoutProperties.loadProperties();
				String responseTime = NetworkTimeoutProperties.getProperty("peppermint_rq");
				int waitTime = responseTime != null ? Integer.parseInt(responseTime) : (int) NetworkTimeChecker.MIN_TIME_TO_WAIT;
				// timeout 발생 시 재시도
				NetworkTimeChecker timeChecker = new NetworkTimeChecker(3, waitTime);
				
				// Same attempt loop as request; only the handling of the parsed reply differs.
				while (timeChecker.shouldRetry()) {
					long currentTime = System.currentTimeMillis();
						
					try {
						conn = (HttpURLConnection) new URL(mUrl).openConnection();
						if (conn instanceof HttpsURLConnection) {
							HttpsURLConnection connHttps = (HttpsURLConnection)conn;
							connHttps.setHostnameVerifier(new HostnameVerifier() {
								@Override
								public boolean verify(String urlHost, SSLSession session) {
									return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHost, session);
								}
							});
						}
						conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						PeppermintLog.i("Accept-Language : " + ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage() + "-" + Locale.getDefault().getCountry());
						conn.setRequestProperty("Accept-Language", ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage() + "-" + Locale.getDefault().getCountry());
						
						conn.setConnectTimeout((int)timeChecker.getTimeToWait());
						conn.setReadTimeout((int)timeChecker.getTimeToWait());
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);
						
						OutputStream out = conn.getOutputStream();
						out.write(jsonStr.getBytes());
						out.flush();
						out.close();
						
						int responseCode = conn.getResponseCode();
						PeppermintLog.i("ResponseCode=" + responseCode);
												
						InputStream is;
						if (responseCode >= 400) {
							is = conn.getErrorStream();
						} else {
							is = conn.getInputStream();
						}
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte buf[] = new byte[8096];
						int len;
						while ((len = is.read(buf)) > 0) {
							baos.write(buf, 0, len);
						}
						mResponseJSONString = baos.toString();
						PeppermintLog.i("response=" + mResponseJSONString);
						
						currentTime = (System.currentTimeMillis() - currentTime);
						timeChecker.setTimeToWait((int)currentTime);
						NetworkTimeoutProperties.setProperty("peppermint_rq", String.valueOf(timeChecker.getTimeToWait()));
						NetworkTimeoutProperties.storeProperties();
						timeChecker.stopRetry();
						JSONObject retJsonObject;
						try {
							retJsonObject = new JSONObject(mResponseJSONString);
							// put overwrites any guest_uid the server returned with the one taken
							// from the request payload.
							if (mType.equals("guest/auth")) {
								retJsonObject.put("guest_uid", jObj.optString("guest_uid"));
							}
						} catch (JSONException e) {
							retJsonObject = new JSONObject();
							retJsonObject.put("type", mType);
							retJsonObject.put("error_code", 2101);
							retJsonObject.put("error_msg", "Invalid JSON Format");
						}
						// The branch tests the requested subPath and not mType, because mType was
						// rewritten above.
						if (subPath.equals("guest/key")) {
							if (retJsonObject.has("public_key")) {
								// The key connection is closed before the chained request starts;
								// the finally block below calls disconnect on it again afterwards.
								if(conn != null) {
									conn.disconnect();
								}
								// The chained request runs on its own thread, so this worker goes
								// on to the finally block and ends. The mapped subPath is
								// "guest/generate" for guest/create, "guest/login" for guest/auth
								// and "" for anything else; with "" the key reply's JSON is posted
								// to requestUrl itself.
								PeppermintRequest.this.requestGuestSyncWithKey(requestUrl, getGuestGenerateOrLoginSubPath(mType), mType, retJsonObject, originCb);
							} else {
								if (retJsonObject.has("type")) {
									retJsonObject.remove("type");
								}
								// A missing public_key is reported as error 2000 "can not find
								// key" under the caller's original type, and no chained request is
								// made.
								try {
									retJsonObject.put("type", mType);
									retJsonObject.put("error_code", 2000);
									retJsonObject.put("error_msg", "can not find key");
									originCb.run(retJsonObject);
								} catch(Exception e) {
									PeppermintLog.i("json put type exception (about guest key) : " + e.toString());
								}
							}
						} else if (subPath.contains(PeppermintURL.PEPPERMINT_V2_URL)) {
							// A single-user reply with a uid becomes the userInfo accumulator, and
							// one profile request is made for index 0.
							if (mType.equals("user/me") || PeppermintURL.isUserHubUidApi(mType)) {
								if(conn != null) {
									conn.disconnect();
								}
								if (retJsonObject.has("uid")) {	//uid 값이 정상 파싱된 case
									PeppermintRequest.this.setUserInfo(retJsonObject, mType);
									profileGetUserReqCnt = 0;
									// The max count must be computed before requestUserProfile,
									// because the same call sets userInfoListKey, which getUidList
									// and renewProfileImageAndName read.
									profileGetUserMaxReqCnt = getRequestUserProfileCnt(retJsonObject); 
									PeppermintLog.i("profileGetUserMaxReqCnt(single user data) : " + profileGetUserMaxReqCnt );
									// requestUserProfile joins its own thread, so this worker
									// waits here until the profile reply is merged; if the count
									// then reaches the max, that call hands userInfo to originCb.
									PeppermintRequest.this.requestUserProfile(requestUrl, "profile/get-user", mType, retJsonObject, 0, originCb);
								} else {		//parse error case
									if (retJsonObject.has("type")) {
										retJsonObject.remove("type");
									}
									try {
										retJsonObject.put("type", mType);
										originCb.run(retJsonObject);
									} catch(Exception e) {
										PeppermintLog.i("json put type exception (about user/me, user{hub_uid} error) : " + e.toString());
									}
									PeppermintLog.i("new response(about v2 api) : " + retJsonObject.toString());			
								}
							} else {
								// friend list, user list 등 profilserver에서 user 정보를 가진 api
								if(conn != null) {
									conn.disconnect();
								}
								// A list reply gets one profile request per block of 300 uids. The
								// requests run one after another, since each call blocks until its
								// reply is merged, and only the call that brings
								// profileGetUserReqCnt up to the max calls originCb.
								if (retJsonObject.has("user_list") || retJsonObject.has("friend_list") || retJsonObject.has("receive_list")) {
									PeppermintRequest.this.setUserInfo(retJsonObject, mType);
									profileGetUserReqCnt = 0; // 초기화
									profileGetUserMaxReqCnt = getRequestUserProfileCnt(retJsonObject);
									PeppermintLog.i("profileGetUserMaxReqCnt(Multi users data) : " + profileGetUserMaxReqCnt);
									for (int i=0; i<profileGetUserMaxReqCnt; i++) {
										PeppermintRequest.this.requestUserProfile(requestUrl, "profile/get-user", mType, retJsonObject, i, originCb);
									}
								} else {
									if (retJsonObject.has("type")) {
										retJsonObject.remove("type");
									}
									try {
										retJsonObject.put("type", mType);
										originCb.run(retJsonObject);
									} catch(Exception e) {
										PeppermintLog.i("json put type exception (about user/me, user{hub_uid} error) : " + e.toString());
									}
									PeppermintLog.i("new response(about v2 api): " + retJsonObject.toString());			
								}
							}
						} else {
							// Subpaths that are neither guest/key nor v2 pass the reply straight
							// to originCb.
							originCb.run(retJsonObject);
						}
					} catch (SocketTimeoutException e) {
						try {
							timeChecker.errorOccured();
						} catch (Exception e1) {
							PeppermintLog.i("PeppermintRequest request : " + e1.toString());
							currentTime = (System.currentTimeMillis() - currentTime);
							timeChecker.setTimeToWait((int)currentTime);
							NetworkTimeoutProperties.setProperty("peppermint_rq", String.valueOf(timeChecker.getTimeToWait()));
							NetworkTimeoutProperties.storeProperties();
							timeChecker.stopRetry();
							JSONObject retJsonObject = new JSONObject();
							try {
								retJsonObject.put("type", mType);
								retJsonObject.put("error_code", 2100);
								retJsonObject.put("error_msg", "Connection Timeout");
							} catch (JSONException e2) {
							}
							originCb.run(retJsonObject);
						}
					} catch (Exception e) {
						timeChecker.stopRetry();
						JSONObject retJsonObject = new JSONObject();
						try {
							retJsonObject.put("type", mType);	
							retJsonObject.put("error_code", 2000);
							retJsonObject.put("error_msg", e.toString());
						} catch (JSONException e1) {
							
						}
						originCb.run(retJsonObject);
						
					} finally {
						if ( conn != null ) {
							PeppermintLog.i("connection is not null. so try to disconnect.");
							conn.disconnect();
						}
					}
				}
			}
		}).start();
		return this;
	}
	
	/**
	 * These three list keys are checked in this order by getRequestUserProfileCnt, and the first
	 * one present is used.
	 */
	private static final String UserInfo_UserList = "user_list";
	private static final String UserInfo_FriendList = "friend_list";
	private static final String UserInfo_ReceiveList = "receive_list";
	private static final int ProfileGetUser_MAX_UidListSize = 300; // profile server 정해진 사이즈(300) Max, 300개 이상일 경우는 300개 단위로 묶어서 profile api를 호출 

	/**
	 * The field points to the same object as the reply passed to setUserInfo. It is edited in
	 * place by each profile reply and set back to null after the final callback.
	 */
	private JSONObject userInfo; // peppermint_peuser 관련 jsonObject로 profile 서버 조회 결과까지 모두 넣어 보여주기 위한 변수. 
	/**
	 * Base URL without subPath, set by request and requestInnerSync and passed to the chained
	 * requests started from requestInnerSync.
	 */
	private String requestUrl;
	/**
	 * Set only by requestInnerSync; while it is null, requestGuestSyncWithKey sends every reply to
	 * originCb.
	 */
	private PeppermintCallback requestInnerCallback;
	/**
	 * One of the three list keys, or "" when the reply holds a single uid. It is set by
	 * getRequestUserProfileCnt, read when building uid blocks and merging profiles, and cleared
	 * after the final callback.
	 */
	private String userInfoListKey;
	/**
	 * Number of profile requests the current uid reply needs; profileGetUserReqCnt counts the
	 * finished ones, and the final callback fires when the two become equal.
	 */
	private int profileGetUserMaxReqCnt = 0;
	private int profileGetUserReqCnt = 0;
	
	/**
	 * Returns the uids for block cnt of the list under userInfoListKey, from index cnt*300 up to
	 * cnt*300+299, stopping early at the list's last element; with 650 entries, block 2 holds
	 * indexes 600 to 649. With no list key it returns the single top-level uid, or "" when the
	 * reply has none. An empty list or any JSON error gives null.
	 */
	private ArrayList<String> getUidList(final String type, final JSONObject peppermintPeuserJSON, int cnt) {
		PeppermintLog.i("getUidList");
		ArrayList<String> uidList = new ArrayList<String>();
		try {
			if (!TextUtils.isEmpty(userInfoListKey)) {
				PeppermintLog.i("getUidList, listKey : " + userInfoListKey);
				JSONArray eachUidList = peppermintPeuserJSON.getJSONArray(userInfoListKey);
				if (eachUidList.length() == 0) {
					return null;
				}
				// With exactly 300 entries and cnt 0, the loop covers 0 to 299, and the break at
				// 299 coincides with the loop bound.
				for (int i= (cnt * ProfileGetUser_MAX_UidListSize); i< ((cnt+1) * ProfileGetUser_MAX_UidListSize); i++) {
					PeppermintLog.i("listKey cnt : " + i);
					uidList.add(eachUidList.getJSONObject(i).optString("uid"));
					if ((eachUidList.length()-1) == i) {
						break;
					}
				}
			} else {
				PeppermintLog.i("getUidList, not listKey, only one uid");
				uidList.add(peppermintPeuserJSON.optString("uid"));
			}
		} catch (Exception e) {
			uidList = null;
			PeppermintLog.i("getUidList exception");
		}
		return uidList;
	}
	
	/**
	 * Sends the profile request for block requestCnt and blocks the caller until it finishes,
	 * because the worker thread is joined below. For profile/get-user the URL comes from
	 * PEPPERMINT_PROFILE_API_URL and url is not used. Failures are only logged. The merged
	 * userInfo is still delivered once the count reaches the max, but without renewed names or
	 * pictures for the failed block.
	 */
	public PeppermintRequest requestUserProfile(final String url, final String subPath, final String originSubPath, final JSONObject jObj, final int requestCnt, final PeppermintCallback originCb) {
	// Next Step, 프로필 API 호출.
		PeppermintLog.i("requestUserProfile");
		if (subPath.equals("profile/get-user")) {
			this.mUrl = PeppermintURL.PEPPERMINT_PROFILE_API_URL + subPath;
			PeppermintLog.i("requestUserProfile mUrl : " + this.mUrl);
		} else {
			this.mUrl = url + subPath;
		}
		PeppermintLog.i("requestUserProfile url = " + url + ", "
				 + "subPath = " + subPath + ", " 
				 + "jObj = " +  jObj + ", "
				 + "requestCnt = " + requestCnt + ", "
				 + "originSubPath = " + originSubPath);
		this.mType = originSubPath;
		Thread requestUserProfileThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				String jsonStr = (jObj == null) ? "" : jObj.toString();
				JSONObject profileRequestJSON = new JSONObject();
				// profile/get-user
				if (subPath.equals("profile/get-user")) {
					try {
						PeppermintLog.i("requestUserProfile profile/get-user");
						profileRequestJSON.put("hive_country", ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).getHiveCountry());
						ArrayList<String> uidList = new ArrayList<String>();
						uidList = getUidList(mType, jObj, requestCnt);		
						// user_id is a plain string for one uid, an array for several, and JSON
						// null when getUidList returns null or an empty list.
						if (uidList != null && uidList.size() == 1) {
							PeppermintLog.i("requestUserProfile only one uid");
							profileRequestJSON.put("user_id", uidList.get(0));
						} else if (uidList != null && uidList.size() > 1){
							PeppermintLog.i("requestUserProfile uid list (size : " + uidList.size() + ")");
							profileRequestJSON.put("user_id", new JSONArray(uidList));
						} else {
							profileRequestJSON.put("user_id", JSONObject.NULL);
						}
					} catch (Exception e) {
						PeppermintLog.i("exception : put json data exception for profile API : " + e.toString());
						// On an error the body falls back to an empty object, which is still
						// posted.
						profileRequestJSON = new JSONObject();
					}
				}
				PeppermintLog.i("profile/get-user request data : " + profileRequestJSON.toString()); 
				NetworkTimeoutProperties.loadProperties();
				String responseTime = NetworkTimeoutProperties.getProperty("peppermint_rq");
				
				int waitTime = (responseTime != null) ? Integer.parseInt(responseTime) : (int) NetworkTimeChecker.MIN_TIME_TO_WAIT;
				// timeout 발생 시 재시도
				NetworkTimeChecker timeChecker = new NetworkTimeChecker(3, waitTime);
				
				while (timeChecker.shouldRetry()) {
					long currentTime = System.currentTimeMillis();
					try {
						conn = (HttpURLConnection) new URL(mUrl).openConnection();
						if (conn instanceof HttpsURLConnection) {
							HttpsURLConnection connHttps = (HttpsURLConnection)conn;
							connHttps.setHostnameVerifier(new HostnameVerifier() {
								@Override
								public boolean verify(String urlHost, SSLSession session) {
									return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHost, session);
								}
							});
						}	
						
						conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						PeppermintLog.i("Accept-Language : " + ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage() + "-" + Locale.getDefault().getCountry());
						conn.setRequestProperty("Accept-Language", ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage() + "-" + Locale.getDefault().getCountry());
						
						conn.setConnectTimeout((int)timeChecker.getTimeToWait());
						conn.setReadTimeout((int)timeChecker.getTimeToWait());
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);
							
						OutputStream out = conn.getOutputStream();
						out.write(profileRequestJSON.toString().getBytes());
						out.flush();
						out.close();
							
						int responseCode = conn.getResponseCode();
							
						PeppermintLog.i("ResponseCode=" + responseCode);
							
						InputStream is;
						if (responseCode >= 400) {
							is = conn.getErrorStream();
						} else {
							is = conn.getInputStream();
						}
							
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte buf[] = new byte[8096];
						int len;
						while ((len = is.read(buf)) > 0) {
							baos.write(buf, 0, len);
						}
						mResponseJSONString = baos.toString();
						PeppermintLog.i("response=" + mResponseJSONString);
						
						PeppermintLog.i("asyncRequest, timestamp(end) : " + System.currentTimeMillis());

						currentTime = (System.currentTimeMillis() - currentTime);
						timeChecker.setTimeToWait((int)currentTime);
						NetworkTimeoutProperties.setProperty("peppermint_rq", String.valueOf(timeChecker.getTimeToWait()));
						NetworkTimeoutProperties.storeProperties();
						timeChecker.stopRetry();
						try {
							JSONObject cloneJSONObject;
							cloneJSONObject = new JSONObject(mResponseJSONString);
							// optInt gives 0 when result_code is absent or not numeric, so a reply
							// without result_code is merged as a success; a reply that is not JSON
							// is only logged.
							if(cloneJSONObject.optInt("result_code") == 0) {
								// renewProfileImageAndName edits userInfo in place and returns it,
								// so this assignment keeps the same object.
								userInfo = PeppermintRequest.this.renewProfileImageAndName(userInfo, cloneJSONObject);
							}
						} catch (JSONException e) {
							PeppermintLog.i("response data JSONException : " + e.toString());
						}
					} catch (SocketTimeoutException e) {
						try {
							timeChecker.errorOccured();
						} catch (Exception e1) {
							PeppermintLog.i("PeppermintRequest request : " + e1.toString());
							currentTime = (System.currentTimeMillis() - currentTime);
							timeChecker.setTimeToWait((int)currentTime);
							NetworkTimeoutProperties.setProperty("peppermint_rq", String.valueOf(timeChecker.getTimeToWait()));
							NetworkTimeoutProperties.storeProperties();
							timeChecker.stopRetry();
						}
					} catch (Exception e) {
						timeChecker.stopRetry();
					} finally {
						if (conn != null) {
							PeppermintLog.i("connection is not null. so try to disconnect.");
							conn.disconnect();
						}
					}
				}
			}
		});
		requestUserProfileThread.start();
		try {
			// join blocks until the worker above ends, so the counter is raised only after this
			// block's reply is merged, and blocks are requested strictly one after another.
			requestUserProfileThread.join();
			profileGetUserReqCnt ++;
			PeppermintLog.i("requestUserProfile, now profileGetUserReqCnt : " + profileGetUserReqCnt + ", profileGetUserMaxReqCnt : " + profileGetUserMaxReqCnt);
			// With 650 uids the max is 3, so the third call to reach this point delivers userInfo
			// and resets the list key and both counters for the next flow. An InterruptedException
			// from join skips the count and is swallowed.
			if ( profileGetUserReqCnt == profileGetUserMaxReqCnt ) {	
				PeppermintLog.i("requestUserProfile, finally response, userInfo : " + userInfo.toString());
				originCb.run(userInfo);
				userInfo = null; 
				userInfoListKey = null;
				profileGetUserMaxReqCnt = 0; // 초기화
				profileGetUserReqCnt = 0; // 초기화
			} 
		} catch (Exception e) {
		}
		return this;
	}
	
	/**
	 * The uid reply itself becomes the userInfo accumulator and is tagged with originSubPath as
	 * its type, so profile data is merged into the same object the caller later receives.
	 */
	private void setUserInfo(final JSONObject jObj, final String originSubPath) {
		PeppermintLog.i("setUserInfo");
		try {
			this.userInfo = jObj;
			if (this.userInfo.has("type")) {
				this.userInfo.remove("type"); // 중복 방지
			}
			this.userInfo.put("type", originSubPath); // peppermint_peuser type put
		} catch (Exception e) {
			PeppermintLog.i("setUserInfo exception");
		}
		PeppermintLog.i("setUserInfo, userInfo : " + userInfo.toString());
	}
	
	/**
	 * For a list, every stored entry is compared with every profile entry, and each entry whose
	 * uid equals a user_id gets that profile's profile_img as picture and profile_name as name.
	 * For a single uid, only data[0] is compared. Entries with no match keep their values, and an
	 * exception stops the merge but keeps the edits already made.
	 */
	private JSONObject renewProfileImageAndName(final JSONObject oldJSONObject, final JSONObject newJSONObject) {
		PeppermintLog.i("renewProfileImageAndName");
		PeppermintLog.i("renewProfileImageAndName, match data");
		try {
			if (!TextUtils.isEmpty(userInfoListKey)) {
				PeppermintLog.i("renewProfileImageAndName, process list(" + userInfoListKey + ") data");
				JSONArray tmpPeuser = oldJSONObject.getJSONArray(userInfoListKey);
				JSONArray pUser = newJSONObject.getJSONArray("data");
				for (int i=0; i < tmpPeuser.length(); i++) {
					for (int j=0; j < pUser.length(); j++) {
						if (tmpPeuser.getJSONObject(i).optString("uid").equals(pUser.getJSONObject(j).optString("user_id"))) {
							PeppermintLog.i("renewProfileImageAndName. renewing..");
							oldJSONObject.getJSONArray(userInfoListKey).getJSONObject(i).put("picture", pUser.getJSONObject(j).optString("profile_img"));
							oldJSONObject.getJSONArray(userInfoListKey).getJSONObject(i).put("name", pUser.getJSONObject(j).optString("profile_name"));
						}
					}
				}
			} else {
				PeppermintLog.i("renewProfileImageAndName, process only one uid");
				JSONArray pUser = newJSONObject.getJSONArray("data");
				if (oldJSONObject.optString("uid").equals(pUser.getJSONObject(0).optString("user_id"))) {
					PeppermintLog.i("renewProfileImageAndName, renewing...");
					oldJSONObject.put("picture", pUser.getJSONObject(0).optString("profile_img"));
					oldJSONObject.put("name", pUser.getJSONObject(0).optString("profile_name"));
				}
			}
		} catch (Exception e) {
			PeppermintLog.i("renewProfileImageAndName exception");
		}
		return oldJSONObject;
	}
	
	/**
	 * Sets userInfoListKey as a side effect and returns how many 300-uid blocks the reply needs:
	 * length/300 rounded up. The result is 1 for a single uid, for an empty list, or when the
	 * key's value is not an array.
	 */
	private int getRequestUserProfileCnt(final JSONObject tempJSONObject) {
		PeppermintLog.i("getRequestUserProfileCnt");
		JSONArray uidList = new JSONArray();
		if (tempJSONObject.has(UserInfo_UserList)) {
			this.userInfoListKey = UserInfo_UserList;
		} else if (tempJSONObject.has(UserInfo_FriendList)) {
			this.userInfoListKey = UserInfo_FriendList;
		} else if (tempJSONObject.has(UserInfo_ReceiveList)) {
			this.userInfoListKey = UserInfo_ReceiveList;
		} else {
			this.userInfoListKey = "";
		}
		try {
			if (!TextUtils.isEmpty(userInfoListKey)) {
				PeppermintLog.i("getRequestUserProfileCnt, listKey : " + userInfoListKey);
				uidList = tempJSONObject.getJSONArray(userInfoListKey);
				if (uidList == null) {
					return 1;
				}
				else
				if (uidList.length() == 0) {
					return 1; // uid 0개 return
				}
				// Example: 650 % 300 = 50, so 650/300 + 1 = 3 blocks; 600 % 300 = 0, so 600/300 =
				// 2 blocks.
				if (uidList.length() % ProfileGetUser_MAX_UidListSize > 0) {
					return (uidList.length()/ProfileGetUser_MAX_UidListSize) + 1;
				} else {
					return (uidList.length()/ProfileGetUser_MAX_UidListSize); //nCnt값이 1일 경우는 profile api 1번만 호출 즉, profile api에서 최대 300개의 리스트만 리턴이 가능하므로.
				}
			} else {
				PeppermintLog.i("getRequestUserProfileCnt, not listKey, only one uid");
			}
		} catch (Exception e) { 
			PeppermintLog.i("getRequestUserProfileCnt exception");
		}
		return 1;
	}
	
	/**
	 * Second step of the guest flow. It posts an RSA-encrypted guest/generate or guest/login
	 * payload built from the key reply, then sends the reply to originCb or, for a refund user,
	 * shows the repayment screen instead. It returns before the request runs, since its worker
	 * thread is started and not joined.
	 */
	public PeppermintRequest requestGuestSyncWithKey(final String url, final String subPath, final String peppermint_origin_type, final JSONObject originKeyJObj, final PeppermintCallback originCb) {
		PeppermintLog.i("requestGuestGenerate url = " + url + ", subPath = " + subPath + ", jObj = " + originKeyJObj + ", originSubPath = " + peppermint_origin_type);
		this.mUrl = url + subPath;
		this.mType = peppermint_origin_type;
		Thread requestGuestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				String jsonStr = (originKeyJObj == null) ? "" : originKeyJObj.toString();
				String signature = "";
						
				JSONObject tempObj = new JSONObject();
				// && binds tighter than ||, so guest/generate needs a non-empty key reply while
				// guest/login always enters. Any other subPath skips the block and posts jsonStr,
				// the key reply's JSON text, unchanged.
				if (!TextUtils.isEmpty(jsonStr) && subPath.equals("guest/generate") || subPath.equals("guest/login")) { // guest/generate
					try { 
						tempObj.put("signature", originKeyJObj.optString("signature"));
						tempObj.put("appid", Peppermint.getAppId());
						tempObj.put("did", ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).getDID());
						tempObj.put("native_version", Peppermint.getVersion());
						tempObj.put("hive_country", ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).getHiveCountry());
						// expire_time is the current time in whole seconds; for example, 12345678
						// ms gives "12345".
						tempObj.put("expire_time", (Long.valueOf(System.currentTimeMillis()/1000).toString()));
					    // For a login, guest_uid is also kept in signature, which becomes the
					    // stored UID only once the login reply carries peppermint_guest.
					    if (subPath.equals("guest/login")) {
						  tempObj.put("guest_uid", originKeyJObj.optString("guest_uid")); // guest login
						  signature = originKeyJObj.optString("guest_uid");
					   }
					} catch (Exception e) {
						// Any failure while building the payload, including a null key reply on
						// the login path, reports error 2000 and ends the thread before a
						// connection is opened.
						PeppermintLog.i("exception : put json data exception for GUEST API");
						JSONObject retJsonObject = new JSONObject();
						try { 
							retJsonObject.put("type", mType);
							retJsonObject.put("error_code", 2000);
							retJsonObject.put("error_msg", "set json data error");
						} catch (JSONException je) {
							PeppermintLog.i("put json exception1 : " + je.toString());
						}
						originCb.run(retJsonObject);
						return;
					}
					// RSA Encrypt
					PeppermintLog.i("RSA Encrypt start");
					try { 
						// The payload is encrypted with the key reply's public_key, and the cipher
						// text replaces jsonStr as the posted body; an encryption failure ends the
						// thread with error 2000 "encrypt error".
						jsonStr = PeppermintEncryption.RsaEncrypt(tempObj.toString(), originKeyJObj.optString("public_key"));
					} catch (Exception e) {
						PeppermintLog.i("exception : encrypt exception for GUEST API");
						JSONObject retJsonObject = new JSONObject();
						try { 
							retJsonObject.put("type", mType);
							retJsonObject.put("error_code", 2000);
							retJsonObject.put("error_msg", "encrypt error");
						} catch (JSONException je) {
							PeppermintLog.i("put json exception2");
						}
						originCb.run(retJsonObject);
						return;
					}
					PeppermintLog.i("RSA Encrypt end, cipher data : " + jsonStr.toString());
				} 

				NetworkTimeoutProperties.loadProperties();
				String responseTime = NetworkTimeoutProperties.getProperty("peppermint_rq");
				
				int waitTime = (responseTime != null) ? Integer.parseInt(responseTime) : (int) NetworkTimeChecker.MIN_TIME_TO_WAIT;
				// timeout 발생 시 재시도
				NetworkTimeChecker timeChecker = new NetworkTimeChecker(3, waitTime);
				
				while (timeChecker.shouldRetry()) {
					long currentTime = System.currentTimeMillis();
					try {
						conn = (HttpURLConnection) new URL(mUrl).openConnection();
						if (conn instanceof HttpsURLConnection) {
							HttpsURLConnection connHttps = (HttpsURLConnection)conn;
							connHttps.setHostnameVerifier(new HostnameVerifier() {
								@Override
								public boolean verify(String urlHost, SSLSession session) {
									return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHost, session);
								}
							});
						}
						conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						PeppermintLog.i("Accept-Language : " + ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage() + "-" + Locale.getDefault().getCountry());
						conn.setRequestProperty("Accept-Language", ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage() + "-" + Locale.getDefault().getCountry());
						
						conn.setConnectTimeout((int)timeChecker.getTimeToWait());
						conn.setReadTimeout((int)timeChecker.getTimeToWait());
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);
						OutputStream out = conn.getOutputStream();
						out.write(jsonStr.getBytes());
						out.flush();
						out.close();
							
						int responseCode = conn.getResponseCode();
						PeppermintLog.i("ResponseCode=" + responseCode);
							
						InputStream is;
						if (responseCode >= 400) {
							is = conn.getErrorStream();
						} else {
							is = conn.getInputStream();
						}
							
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte buf[] = new byte[8096];
						int len;
						while ((len = is.read(buf)) > 0) {
							baos.write(buf, 0, len);
						}
						mResponseJSONString = baos.toString();
						PeppermintLog.i("response=" + mResponseJSONString);
						
						PeppermintLog.i("asyncRequest, timestamp(end) : " + System.currentTimeMillis());

						currentTime = (System.currentTimeMillis() - currentTime);
						timeChecker.setTimeToWait((int)currentTime);
						NetworkTimeoutProperties.setProperty("peppermint_rq", String.valueOf(timeChecker.getTimeToWait()));
						NetworkTimeoutProperties.storeProperties();
						timeChecker.stopRetry();
						JSONObject retJsonObject;
						
						try {
							retJsonObject = new JSONObject(mResponseJSONString);
							// The server's type is dropped or overwritten with mType, so the
							// caller sees its own type, such as "guest/auth" rather than
							// "guest/login".
							if (retJsonObject.has("type")) {
								if (retJsonObject.optString("type").equals("guest/generate")) {
									retJsonObject.remove("type");
								} else if(retJsonObject.optString("type").equals("guest/login") && retJsonObject.has("peppermint_guest")) {
									JSONObject tmp = new JSONObject();
									tmp.put("peppermint_guest", retJsonObject.getString("peppermint_guest"));
									ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).setCookieTypeDataToPropForPeppermint(tmp, false);
									retJsonObject.remove("peppermint_guest");
									ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).setUID(signature);
									C2SAnalyticsManager.getInstance().sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN);
									ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).activateConCurrentUserLog();
									PeppermintLog.i("requestGuestSyncWithKey, send Funnels Guest uid success.");
									List<String> cookieKeys = Arrays.asList("peppermint", "auth_by", "sessionkey", "uid");
									ModuleData.getInstance(Peppermint.getPeppermintMainActivity()).removeCookieTypeDataToProp(cookieKeys);
									PeppermintLog.i("requestGuestSyncWithKey, set peppermint_guest");
								}
							}
							retJsonObject.put("type", mType);
						} catch (JSONException e) {
							retJsonObject = new JSONObject();
							retJsonObject.put("type", mType);
							retJsonObject.put("error_code", 2101);
							retJsonObject.put("error_msg", "Invalid JSON Format");
						}
						
						// 환불 대상 유저는 repayment 화면을 띄운 뒤 innerCallback으로 재로그인 요청
						try {
							// originCb gets the reply unless all three hold: an inner callback was
							// set, the reply has error_code, and that code equals the RefundUser
							// value. In that case originCb is not called, and when the repayment
							// screen completes it calls requestInnerCallback with type
							// "guest_login_repayment_complete".
							if (requestInnerCallback == null || !retJsonObject.has("error_code") || retJsonObject.getInt("error_code") != ResultAPI.Code.RefundUser.getValue()) {
								PeppermintLog.i("requestGuestSyncWithKey, need not to show repayment");
								originCb.run(retJsonObject);
							} else {
								PeppermintLog.i("requestGuestSyncWithKey, need to show repayment");
								try {
									new Repayment(Peppermint.getPeppermintMainActivity(), HiveLifecycle.INSTANCE.getAccount()).show(new Function0<Unit>() {
										@Override
										public Unit invoke() {
											JSONObject repaymentJsonObject = new JSONObject();
											try {
												PeppermintLog.i("requestGuestSyncWithKey, end repayment, re-login");
												repaymentJsonObject.put("type", "guest_login_repayment_complete");
												requestInnerCallback.run(repaymentJsonObject);
											} catch (Exception e) {
												PeppermintLog.i("requestGuestSyncWithKey, repayment exception : " + e.toString());
											}
											return null;
										}
									});
								} catch (Exception e) {
									// If the repayment screen cannot be shown, the reply goes to
									// originCb as for any other user.
									PeppermintLog.i("requestGuestSyncWithKey, repayment exception : " + e.toString());
									originCb.run(retJsonObject);
								}
							}
						} catch (Exception e) {
							PeppermintLog.i("PeppermintRequest request exception(guest login innerCallback) : " + e.toString());
							originCb.run(retJsonObject);
						}
						
					} catch (SocketTimeoutException e) {
						try {
							timeChecker.errorOccured();
						} catch (Exception e1) {
							PeppermintLog.i("PeppermintRequest request : " + e1.toString());
							currentTime = (System.currentTimeMillis() - currentTime);
							timeChecker.setTimeToWait((int)currentTime);
							NetworkTimeoutProperties.setProperty("peppermint_rq", String.valueOf(timeChecker.getTimeToWait()));
							NetworkTimeoutProperties.storeProperties();
							timeChecker.stopRetry();
							JSONObject retJsonObject = new JSONObject();
							try {
								retJsonObject.put("type", mType);
								retJsonObject.put("error_code", 2100);
								retJsonObject.put("error_msg", "Connection Timeout");
							} catch (JSONException e2) {
							}
							originCb.run(retJsonObject);
						}
					} catch (Exception e) {
						timeChecker.stopRetry();
						JSONObject retJsonObject = new JSONObject();
						try {
							retJsonObject.put("type", mType);
							retJsonObject.put("error_code", 2000);
							retJsonObject.put("error_msg", e.toString());
						} catch (JSONException e1) {
						}
						originCb.run(retJsonObject);
						
					} finally {
						if ( conn != null ) {
							PeppermintLog.i("connection is not null. so try to disconnect.");
							conn.disconnect();
						}
					}
				}
			}
		});
		requestGuestThread.start();
		return this;
	}
	
	/**
	 * Maps the caller's guest type to the chained endpoint: "guest/create" to "guest/generate" and
	 * "guest/auth" to "guest/login". Anything else, including null or empty, gives "".
	 */
	private String getGuestGenerateOrLoginSubPath(final String type) {
		PeppermintLog.i("getGuestGenerateOrLoginSubPath");
		if (!TextUtils.isEmpty(type)) {
			if (type.equals("guest/create")) {
				return "guest/generate";
			} else if (type.equals("guest/auth")) {
				return "guest/login";
			}
		}
		return "";
	}
	
	/**
	 * Edits jsonData in place, setting cookies.appid to the current app id when the two differ. A
	 * payload without cookies is left alone, and a cookies object without appid makes getString
	 * throw, which is only logged.
	 */
	private void changeCookiesAppId(final JSONObject jsonData) {
		PeppermintLog.i("changeCookiesAppId");
		try {
			PeppermintLog.i("changeCookiesAppId jsonData (before) : " + jsonData);
			if (jsonData.has("cookies")) {
				JSONObject tempJSONObject = jsonData.getJSONObject("cookies");
				String originCookiesAppId = tempJSONObject.getString("appid");
				PeppermintLog.i("changeCookiesAppId originCookiesAppId : " + originCookiesAppId);
				if (!originCookiesAppId.equals(Peppermint.getAppId())) {
					tempJSONObject.put("appid", Peppermint.getAppId());
					PeppermintLog.i("changeCookiesAppId appid change");
				} else {
					PeppermintLog.i("changeCookiesAppId appid do not change (same)");
				}
			}
			PeppermintLog.i("changeCookiesAppId jsonData (after) : " + jsonData);
		} catch (JSONException e) {
			PeppermintLog.i("changeCookiesAppId exception");
		}
	}
}
